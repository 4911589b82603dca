package com.jalvilia.rapiddeploy.exceptions;

/**
 * The exception class for duplicated names in Groups and Nodes.
 *
 */
public class UniqueNameException extends RapidDeployBusinessException {

    private static final long serialVersionUID = -1151519130149304042L;

    /**
     * The caller supplies the whole description, duplicated name included; no name field is kept
     * separately.
     */
    public UniqueNameException(String errorDescription) {
        super(errorDescription);
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The printed form nests the base class's bracketed wrapper inside this label.
        return "UniqueNameException [" + super.toString() + "]";
    }

}
