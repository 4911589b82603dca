/*
 * Checks that locking a ProgressMonitor makes progress calls throw ProgressLockedException, both
 * on the locked monitor and on a child created before the lock.
 */
package com.jalvilia.rapiddeploy.utilities.progress;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;

import org.junit.jupiter.api.Test;

class ProgressMonitorTest {

    @Test
    void lockedParentStopsChildren() {
        ProgressMonitor root = new ProgressMonitor();
        ProgressMonitor step = root.createChild(50f);
        root.lock();
        assertThrows(ProgressLockedException.class, step::completed);
        assertThrows(ProgressLockedException.class, () -> root.increase(5f));
    }
}
