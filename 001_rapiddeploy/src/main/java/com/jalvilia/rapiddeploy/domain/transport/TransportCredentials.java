package com.jalvilia.rapiddeploy.domain.transport;

public class TransportCredentials {
}
