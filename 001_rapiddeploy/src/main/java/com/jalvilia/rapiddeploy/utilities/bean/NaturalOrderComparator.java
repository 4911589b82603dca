package com.jalvilia.rapiddeploy.utilities.bean;

public class NaturalOrderComparator {
}
