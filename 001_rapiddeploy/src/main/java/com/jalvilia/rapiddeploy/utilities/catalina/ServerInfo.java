package com.jalvilia.rapiddeploy.utilities.catalina;

public class ServerInfo {
}
