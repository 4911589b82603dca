package com.jalvilia.rapiddeploy.utilities.lang;

public class StackTraceInfo {
}
