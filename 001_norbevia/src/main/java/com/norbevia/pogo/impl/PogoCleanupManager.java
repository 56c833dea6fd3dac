package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.Stoppable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Keeps track of registered timers and stoppable tasks so they can be cleaned up.
 */


public class PogoCleanupManager {
    //keep tracking the timedTask created.

    private static List<Timer> alTimedTask = new ArrayList<Timer>();
    //keep tracking the stoppableTask created.
    private static List<Stoppable> alStoppable = new ArrayList<Stoppable>();

    /**
     * save the created timerTask for clean
     */
    public static void registerTimedTask(Timer tt)
    {
        // The lists are static and shared by all instances. Nothing is removed after cancel or
        // stop.
        alTimedTask.add(tt);
    }

    /**
     * save the created stoppable task for clean
     */
    public static void registerStoppableTask(Stoppable s)
    {
        alStoppable.add(s);
    }

    /**
     * cancel all the registered timers.
     */
    public void cleanupTimedTask()
    {
        for(Timer tt : alTimedTask)
        {
            // Null entries are skipped. Calling this again re-cancels the same timers, which Timer
            // allows.
            if (tt!=null)
                tt.cancel();
        }
    }

    /**
     * stop all the registered stoppable tasks.
     */
    public void shutdownThreads()
    {
        for(Stoppable s : alStoppable)
        {
            // Null entries are skipped. Every registered task is stopped in registration order, on
            // every call.
            if (s!=null)
                s.stop();
        }
    }
}
