package com.jalvilia.rapiddeploy.domain;

public class Message {
}
