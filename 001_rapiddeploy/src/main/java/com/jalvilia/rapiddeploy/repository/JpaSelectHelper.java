package com.jalvilia.rapiddeploy.repository;

public class JpaSelectHelper {
}
