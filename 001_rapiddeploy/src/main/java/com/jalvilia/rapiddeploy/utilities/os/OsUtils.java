package com.jalvilia.rapiddeploy.utilities.os;

public class OsUtils {
}
