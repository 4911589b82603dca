package com.jalvilia.rapiddeploy.exceptions;

public class ApprovalException extends RapidDeployBusinessException {
}
