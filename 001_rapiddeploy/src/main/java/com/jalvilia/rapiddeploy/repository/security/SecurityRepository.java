package com.jalvilia.rapiddeploy.repository.security;

public class SecurityRepository {
}
