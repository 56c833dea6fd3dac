package com.norbevia.pogo.reportservice.temporary;

import com.norbevia.pogo.handlers.dispatchercache.CacheFileDescriptor;
import com.norbevia.pogo.util.timer.PogoTimer;

import java.util.Timer;
import java.util.TimerTask;

public class TemporaryObjectsTimer
{
    private static final long WAKEUP_TIME = 60000L;

    /**
     * One timer thread per instance, named after the class. stop() cancels only the task, not this
     * timer.
     */
    private Timer tempObjTimer = createTimer();
    private long temporaryObjectLifetime = 0L; // non-zero value allows for temporary directory cleanup timer.
    private String temporaryObjectsFolder = null; // dispatcher mounted temp, cache folder for looking for temp session files
    private CleanupExpiredSessionObjectsTimerTask cleanupTimerTask;
 
    public TemporaryObjectsTimer()
    {
    }
    
    public void configure(long tmpObjectLifetime, String tmpObjectsFolder)
    {
        // Configurable temporary directory cleanup timer values
        temporaryObjectsFolder = new CacheFileDescriptor(tmpObjectsFolder).getCacheLocation();
        
        // A new folder alone does not reach a running task, because the task is rebuilt only when
        // the lifetime changes. A lifetime of 0 or less cancels the old task and schedules none.
        if(temporaryObjectLifetime != tmpObjectLifetime){
            temporaryObjectLifetime = tmpObjectLifetime;
            resetCleanupTimerTask();
            scheduleCleanupTimerTask();
        }
    }
    
    public void start()
    {
        // stop() clears the cancelled task, so start() schedules a fresh one.
        if (null == cleanupTimerTask) {
            scheduleCleanupTimerTask();
        }
    }

    private void scheduleCleanupTimerTask() {
        if( isConfigured() ){
            scheduleCleanupTimerTaskIfConfigured();
        }
    }

    private boolean isConfigured() {
        return temporaryObjectsFolder != null && temporaryObjectLifetime > 0;
    }

    private void scheduleCleanupTimerTaskIfConfigured() {
        // A fresh task is created each time, since a TimerTask can be scheduled only once.
        cleanupTimerTask = new CleanupExpiredSessionObjectsTimerTask(temporaryObjectLifetime, 
                temporaryObjectsFolder);
        // Runs immediately, then every 60 seconds.
        tempObjTimer.schedule(cleanupTimerTask, 0, WAKEUP_TIME);
    }

    private Timer createTimer() {
        String threadName = this.getClass().getSimpleName();
        return createTimer(threadName);
    }

    protected Timer createTimer(String threadName) {
        return PogoTimer.createNativeTimer(threadName);
    }

    public void stop() 
    {
        resetCleanupTimerTask();
    }
    
    private void resetCleanupTimerTask() {
        if(cleanupTimerTask != null ){
            cleanupTimerTask.cancel();
            cleanupTimerTask = null;
        }
    }
    /**
     * used by unit tests to verify the state of the timer task 
     * @return
     */
    TimerTask getTimerTaskForUnitTest(){
        return cleanupTimerTask;
    }
}
