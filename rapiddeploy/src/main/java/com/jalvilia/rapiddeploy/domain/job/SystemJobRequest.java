/*
 * System job kind stored under SYSTEM, holding a system operation type and one text argument of up
 * to 1024 characters. JobRequest.getEnvironmentName reports its operation. The server, node and
 * application helpers return null for it. Its version stays null unless set through the inherited
 * setter.
 */
package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.control.SystemOperationType;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

/**
 * A server maintenance operation (backup, restore) with its argument (a folder).
 */
@Entity
@DiscriminatorValue("SYSTEM")
public class SystemJobRequest extends JobRequest {

    private static final long serialVersionUID = 1L;

    /** Its own column: the plugin jobs' operation type, in the same table, allows other values. */
    @Enumerated(EnumType.STRING)
    @Column(name = "systemOperationType", length = 32)
    private SystemOperationType operationType;
    @Column(length = 1024)
    private String argumentA;

    /**
     * For JPA loading only.
     */
    protected SystemJobRequest() {
    }

    public SystemJobRequest(String userName, SystemOperationType operationType, String argumentA) {
        super(userName);
        this.operationType = operationType;
        this.argumentA = argumentA;
    }

    @Override
    public String getJobType() {
        return "System";
    }

    @Override
    public String getDescription() {
        // Prints the enum name and the argument as given; a null argument shows as "[null]".
        return "System operation " + operationType + " [" + argumentA + "]";
    }

    public SystemOperationType getOperationType() {
        return operationType;
    }

    public String getArgumentA() {
        return argumentA;
    }
}
