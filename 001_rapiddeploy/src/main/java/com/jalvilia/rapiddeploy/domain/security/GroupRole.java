package com.jalvilia.rapiddeploy.domain.security;

public class GroupRole {
}
