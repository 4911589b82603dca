/*
 * Signals that the number of active nodes is checked against the number a license allows, keeping
 * both counts as final fields next to a message that the constructor formats once.
 */
package com.jalvilia.rapiddeploy.exceptions;

import java.text.MessageFormat;

public class AllowedNodesLicenseException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -8194266023204109158L;

    private final int allowedNodes;
    private final int activeNodes;

    public AllowedNodesLicenseException(int allowedNodes, int activeNodes) {
        // MessageFormat formats the int arguments with locale grouping, so under an English locale
        // 1500 allowed nodes reads as [1,500] in the text; the getters still return the raw
        // numbers.
        super(MessageFormat.format(
                        "The application has installed an active license which allows [{0}] nodes. "
                                        + "The applicacion has currently [{1}] active nodes. Please submit a new license or contact Examplesoft to request a new one to licensing@examplesoft.example",
                        allowedNodes, activeNodes));
        this.allowedNodes = allowedNodes;
        this.activeNodes = activeNodes;
    }

    /**
     * @return the allowedNodes
     */
    public int getAllowedNodes() {
        return allowedNodes;
    }

    /**
     * @return the activeNodes
     */
    public int getActiveNodes() {
        return activeNodes;
    }

}
