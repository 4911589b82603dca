package com.jalvilia.rapiddeploy.utilities.xml;

public class XmlFormatter {
}
