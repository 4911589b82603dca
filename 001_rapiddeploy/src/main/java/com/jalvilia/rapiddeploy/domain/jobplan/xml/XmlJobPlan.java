package com.jalvilia.rapiddeploy.domain.jobplan.xml;

public class XmlJobPlan {
}
