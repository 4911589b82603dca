package com.jalvilia.rapiddeploy.service.rest;

public class RestCallServiceImpl {
}
