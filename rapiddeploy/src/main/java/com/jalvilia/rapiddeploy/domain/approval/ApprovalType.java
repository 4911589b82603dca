package com.jalvilia.rapiddeploy.domain.approval;

/**
 * Discriminator values of the three Approval subclasses, stored in lower case.
 */
public enum ApprovalType {
    configuration, deployment, pipeline
}
