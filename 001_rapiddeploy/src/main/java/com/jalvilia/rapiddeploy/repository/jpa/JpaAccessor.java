package com.jalvilia.rapiddeploy.repository.jpa;

public class JpaAccessor {
}
