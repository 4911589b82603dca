package com.jalvilia.rapiddeploy.domain.jobplan;

public class ServerRestartStepAction extends AbstractServerStepAction {
}
