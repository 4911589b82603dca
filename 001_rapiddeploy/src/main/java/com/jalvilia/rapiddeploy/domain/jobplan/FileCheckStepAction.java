package com.jalvilia.rapiddeploy.domain.jobplan;

public class FileCheckStepAction extends AbstractServerStepAction {
}
