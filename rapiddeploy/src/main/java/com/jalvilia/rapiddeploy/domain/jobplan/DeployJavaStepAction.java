package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Deploys a Java runtime on the server's hosts.
 */
public class DeployJavaStepAction extends AbstractServerStepAction {

    /**
     * No fields of its own: the server name from the parent is all it carries.
     */
    private static final long serialVersionUID = 1L;
}
