package com.jalvilia.rapiddeploy.repository.security;

public class GroupRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.security.Group> {
}
