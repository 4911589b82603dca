package com.jalvilia.rapiddeploy.domain.jobplan;

public class JobPlanData {
}
