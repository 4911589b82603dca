package com.jalvilia.rapiddeploy.exceptions;

/**
 * 
 * This exception is thrown when there is an attempt to create a file that already exists.
 *
 */
public class FileExistsException extends RapidDeployBusinessException {

    private static final long serialVersionUID = 2515218828291674710L;

    /**
     * The file name is stored as the exception message and nowhere else.
     */
    public FileExistsException(String filename) {
        super(filename);
    }

    /**
     * This reads the message back, so whatever the constructor got is returned, null included.
     */
    public String getFilename() {
        return this.getMessage();
    }

    /**
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "FileExistsException [" + super.toString() + "]";
    }

}
