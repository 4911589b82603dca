package com.jalvilia.rapiddeploy.repository.security;

public class GroupRoleRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.security.GroupRole> {
}
