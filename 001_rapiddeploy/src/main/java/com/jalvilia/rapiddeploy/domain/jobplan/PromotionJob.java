package com.jalvilia.rapiddeploy.domain.jobplan;

public class PromotionJob extends AbstractJob {
}
