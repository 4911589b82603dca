package com.jalvilia.rapiddeploy.exceptionlisteners;

import java.beans.ExceptionListener;

/**
 * ExceptionListener implementation that ignores every reported exception.
 *
 */
public class RapidDeployExceptionListener implements ExceptionListener {

    /**
     * Every exception reported here is dropped without logging, so callers never see it.
     */
    @Override
    public void exceptionThrown(Exception exception) {
    }

}
