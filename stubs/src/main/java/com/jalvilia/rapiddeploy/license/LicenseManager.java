package com.jalvilia.rapiddeploy.license;

public class LicenseManager {
}
