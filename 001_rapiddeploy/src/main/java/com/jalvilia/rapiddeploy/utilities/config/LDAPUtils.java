package com.jalvilia.rapiddeploy.utilities.config;

public class LDAPUtils {
}
