package com.jalvilia.rapiddeploy.repository;

public class JpaBase<T> {
}
