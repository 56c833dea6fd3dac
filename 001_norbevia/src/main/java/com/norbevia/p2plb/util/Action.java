package com.norbevia.p2plb.util;

/**
 * An Action is placed onto an ActionQueue, and performed when its turn comes
 * on the queue.
 */
public abstract class Action {
    public abstract void run();

    /**
     * Tells whether this action is currently in some queue, to prevent multiple 
     * entries of a single action into a queue.
     */
    public synchronized boolean isQueued() {
        return queued;
    }

    /**
     * Guarded by this action's lock; ActionQueue sets it on enqueue and clears it after run.
     */
    boolean queued = false;
}
