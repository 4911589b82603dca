package com.jalvilia.rapiddeploy.exceptions;

public class UnauthorizedUserException extends RapidDeployBusinessException {
}
