package com.jalvilia.rapiddeploy.service.plugin.hostname;

public class ServerHostnameHelper {
}
