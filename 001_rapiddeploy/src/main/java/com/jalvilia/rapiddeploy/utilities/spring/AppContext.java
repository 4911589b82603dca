package com.jalvilia.rapiddeploy.utilities.spring;

public class AppContext {
}
