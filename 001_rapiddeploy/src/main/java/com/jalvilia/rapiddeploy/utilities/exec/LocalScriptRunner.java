package com.jalvilia.rapiddeploy.utilities.exec;

public class LocalScriptRunner {
}
