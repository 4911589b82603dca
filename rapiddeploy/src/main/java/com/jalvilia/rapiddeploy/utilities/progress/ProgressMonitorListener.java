package com.jalvilia.rapiddeploy.utilities.progress;

/**
 * Told each time the value (0..100) of a {@link ProgressMonitor} changes.
 */
public interface ProgressMonitorListener {

    /**
     * Called on the thread that made the change, after it is done. progressValue is read just
     * afterwards and is within 0..100.
     */
    void valueChanged(float progressValue);
}
