package com.jalvilia.rapiddeploy.utilities.date;

public class DateHelper {
}
