package com.jalvilia.rapiddeploy.domain.filter;

public class ChartFilter {
}
