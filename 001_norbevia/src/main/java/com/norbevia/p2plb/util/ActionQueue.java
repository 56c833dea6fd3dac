package com.norbevia.p2plb.util;

import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.util.threads.SafeThread;

import java.util.LinkedList;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * An action queue is a designated thread to perform actions.
 */
public class ActionQueue implements Runnable {
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ActionQueue.class.getName());
    static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");

    /**
     * FIFO of pending actions, guarded by its own lock; waiting and notifying use this object's
     * monitor instead.
     */
    LinkedList<Action>   actions = new LinkedList<Action>();
    
    Thread thread;
    boolean alive;

    /**
     * Give some action to the queue's thread to perform later.
     * @param action the action to perform
     */
    public void enqueue(Action action) {
        // Lock order is list, then action. An action still pending or running keeps queued true,
        // so enqueueing it again is dropped.
        synchronized (actions) {
            synchronized (action) {
                if (!action.queued) {
                    action.queued = true;
                    actions.add(action);
                }
            }
        }
        synchronized (this) {
            notify();
        }
    }

    public void start() {
        // A second start while running does nothing, so one worker thread serves the queue.
        if (!alive) {
            thread = new SafeThread(this);
            thread.setDaemon(true);
            alive = true;
            thread.start();
        }
    }

    public void run() {
  	      // Some of the calls we'll make may have error messages logged,
  	      //   And logging requires a logging context, so let's set up a
  	      //   generic one for this thread.
  	      LoggingContext loggingContext = loggingRealm.getLoggingContext();
  	      loggingContext.setSessionID( "actionQueue" );
  	      loggingContext.setStepID( "0" );
  	      loggingContext.setRequestID( "na" );
  	      loggingContext.setSubRequestID( "na" );
        cat.debug("entering ActionQueue::run()");
        while (alive) {
            Action a = null;
            synchronized (actions) {
                if (actions.size() > 0) {
                    a = actions.removeFirst();
                }
            }
            if (a != null) {
                if (cat.isDebugEnabled()) {
                	cat.debug(a.toString());
                }
                try {
                    a.run();
                } catch (Exception x) {
                    // Exceptions are only logged at debug level; the loop goes on to the next
                    // action.
                    cat.debug("Action threw exception: ", x);
                }
                synchronized (a) {
                    // Cleared only after run returns, so an enqueue made from inside run is
                    // ignored.
                    a.queued = false;
                }
            } else {
                synchronized (this) {
                    try {
                        boolean idle;
                        synchronized (actions) {
                            idle = actions.isEmpty();
                        }
                        if (alive && idle) {
                            wait();
                        }
                    } catch (InterruptedException ix) {
                        // loop again and recheck whether still alive
                    }
                }
            }
        }
        cat.debug("leaving ActionQueue::run()");
    }

    public void stop() {
        cat.debug("action queue told to stop.");
        synchronized (this) {
            // Clearing alive and notifying wakes an idle worker so the loop exits; actions left in
            // the list are not run.
            alive = false;
            notify();
        }
        try {
            // Waits for the current action to finish and the worker to leave run.
            thread.join();
        } catch (InterruptedException ix) {
            // fine, go ahead.
        }
    }
}
