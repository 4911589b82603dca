package com.jalvilia.rapiddeploy.domain.deploy;

public class ViewNode {
}
