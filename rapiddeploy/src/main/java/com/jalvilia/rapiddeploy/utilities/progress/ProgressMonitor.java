package com.jalvilia.rapiddeploy.utilities.progress;

import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of a job as a value from 0 to 100. A child monitor takes a weight (a share of its
 * parent's 0..100 scale) and moves its parent by that share of its own progress. Once a monitor
 * (or one of its ancestors) is locked, any change throws {@link ProgressLockedException}: this is
 * how a cancelled job stops at its next step.
 */
public class ProgressMonitor {

    public static final float MAX_VALUE = 100f;

    /**
     * Set only by adopt; a monitor with no parent moves nothing else.
     */
    private ProgressMonitor parent;
    /**
     * Share of the parent's 0..100 scale that this monitor's full range stands for; see update for
     * the arithmetic.
     */
    private float weight;
    /**
     * Copy-on-write so listeners may be added while a change is being fired, without a
     * ConcurrentModificationException.
     */
    private final List<ProgressMonitorListener> listeners = new CopyOnWriteArrayList<ProgressMonitorListener>();
    private float value;
    /**
     * Volatile so that lock() called from another thread, as when a job is cancelled, is seen by
     * the next check without synchronizing.
     */
    private volatile boolean locked;

    public ProgressMonitor() {
    }

    /**
     * Creates a child that moves this monitor by up to {@code weight} (of 100) when it completes.
     */
    public ProgressMonitor createChild(float weight) {
        return adopt(new ProgressMonitor(), weight);
    }

    /**
     * Checked first, so no child can be attached under a locked monitor. Adopting the same child
     * again replaces its parent and weight.
     */
    protected synchronized ProgressMonitor adopt(ProgressMonitor child, float weight) {
        checkLocked();
        child.parent = this;
        child.weight = weight;
        return child;
    }

    public void addListener(ProgressMonitorListener listener) {
        listeners.add(listener);
    }

    public void increase(float delta) {
        update(delta, true);
    }

    public void completed() {
        set(MAX_VALUE);
    }

    /**
     * Sets the value (clamped to 0..100).
     */
    public void set(float newValue) {
        // A value below the current one gives a negative delta, which lowers the parents too, down
        // to 0.
        update(newValue, false);
    }

    /**
     * Changes the value and moves the parents by this monitor's weighted share of the change.
     */
    private void update(float amount, boolean relative) {
        // Checked before any change, so a locked monitor keeps its value and its parents are never
        // moved through it.
        checkLocked();
        float delta;
        // Only the read-modify-write is synchronized. Listeners and the parent are called after
        // the lock is released, so this monitor is never held while they run.
        synchronized (this) {
            float old = value;
            value = clamp(relative ? old + amount : amount);
            // The delta is taken after clamping: at 90, increase(30) gives 100 and a delta of 10,
            // not 30.
            delta = value - old;
        }
        // A call that changes nothing, such as increase at 100, fires no listener and leaves the
        // parents alone.
        if (delta != 0f) {
            fireValueChanged();
            if (parent != null) {
                // With weight 40, a child going from 0 to 100 adds 40 to its parent. A child step
                // of 25 adds 25 * 40 / 100 = 10. The parent clamps and passes the change on in the
                // same way.
                parent.increase(delta * weight / MAX_VALUE);
            }
        }
    }

    public synchronized float progress() {
        return value;
    }

    /**
     * Locks this monitor and its children: from now on any change throws {@link ProgressLockedException}.
     */
    public void lock() {
        locked = true;
    }

    private boolean isLocked() {
        // Walks up to the root on every check, so locking any ancestor stops the whole subtree.
        return locked || (parent != null && parent.isLocked());
    }

    private void checkLocked() {
        if (isLocked()) {
            throw new ProgressLockedException();
        }
    }

    private void fireValueChanged() {
        // Re-read under the lock, so a listener may see a later value if another thread changed it
        // in between.
        float current = progress();
        for (ProgressMonitorListener listener : listeners) {
            listener.valueChanged(current);
        }
    }

    private static float clamp(float v) {
        // Keeps the value within 0..100; NaN is not caught by either comparison.
        return v < 0f ? 0f : (v > MAX_VALUE ? MAX_VALUE : v);
    }
}
