package com.jalvilia.rapiddeploy.utilities.bean.annotation;

public @interface MaskedMethod {
}
