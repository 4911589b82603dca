package com.jalvilia.rapiddeploy.repository.security;

public class UserDetailRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.security.UserDetail> {
}
