package com.jalvilia.rapiddeploy.domain.xml;

public class XmlRapidDeployBackup {
}
