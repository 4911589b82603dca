package com.jalvilia.rapiddeploy.utilities.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProgressMonitorTest {

    @Test
    void childMovesParentByItsWeightAndNotifiesListeners() {
        ProgressMonitor root = new ProgressMonitor();
        List<Float> seen = new ArrayList<Float>();
        root.addListener(seen::add);
        root.increase(10f);
        ProgressMonitor step = root.createChild(45f);
        step.set(50f);
        assertEquals(32.5f, root.progress(), 0.001f);
        step.completed();
        assertEquals(55f, root.progress(), 0.001f);
        assertEquals(List.of(10f, 32.5f, 55f), seen);
    }

    @Test
    void lockedParentStopsChildren() {
        ProgressMonitor root = new ProgressMonitor();
        ProgressMonitor step = root.createChild(50f);
        root.lock();
        assertThrows(ProgressLockedException.class, step::completed);
        assertThrows(ProgressLockedException.class, () -> root.increase(5f));
    }
}
