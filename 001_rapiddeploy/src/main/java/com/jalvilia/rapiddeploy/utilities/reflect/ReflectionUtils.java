package com.jalvilia.rapiddeploy.utilities.reflect;

public class ReflectionUtils {
}
