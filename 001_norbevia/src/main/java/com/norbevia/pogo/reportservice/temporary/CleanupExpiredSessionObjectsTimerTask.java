package com.norbevia.pogo.reportservice.temporary;

import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.io.File;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Deletes entries in one folder whose last modification is at least timeLimit milliseconds old. A
 * timer runs it repeatedly.
 */
class CleanupExpiredSessionObjectsTimerTask extends SafeTimerTask
{
    static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(CleanupExpiredSessionObjectsTimerTask.class.getName());
    private long timeLimit;
    
    private File sessionTempDir;
    /**
     * Constructor to use when running under the control of a timer.
     *
     */
    CleanupExpiredSessionObjectsTimerTask(long timeToLiveMilliSeconds, String tmpObjectsFolder)
    {
        timeLimit = timeToLiveMilliSeconds;
        sessionTempDir = new File(tmpObjectsFolder);
    }
    
    /**
     * This method is called by a timer thread.  It deletes the files in the
     * temporary directory that are older than the time limit.
     */
    public void safeRun() {
        // Any exception is logged at debug level only and not rethrown out of safeRun.
        try {
            // for safety
            if(timeLimit < 0){
                return;
            }
            deleteFilesFromTempDir();
        } catch (Exception ex) {
            category.debug("Unexpected error while deleting files from the temporary directory", ex);
        }
    }
    
    /**
     * Deletes the files from the temporary directory that are older than
     * the time limit.
     */
    protected void deleteFilesFromTempDir() {
        // This is null when the folder is missing or cannot be listed, and nothing is deleted
        // then.
        File[] files = sessionTempDir.listFiles();
        if(files == null){
            return;
        }
        long curTime = System.currentTimeMillis();
        for (File f : files) {
            if(fileIsOlderThanLimit(f, curTime)){
                // A failed delete is ignored, and the entry is tried again on the next run.
                f.delete();
            }
        }
    }

    /**
     * Example: now 100000, modified 40000, limit 60000 gives 60000 >= 60000, so the entry counts
     * as expired. A lastModified of 0, which File returns on error, makes any entry expired.
     */
    private boolean fileIsOlderThanLimit(File f, long curTime) {
        // returns true if the file was modified longer ago then allowed by limit
        return curTime - f.lastModified() >= timeLimit;
    }
}
