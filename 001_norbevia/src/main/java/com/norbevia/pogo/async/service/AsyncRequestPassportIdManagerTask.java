package com.norbevia.pogo.async.service;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerPassportValidateCommand;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This class knows how to handle the expiry reset of a passport id
 */
public class AsyncRequestPassportIdManagerTask extends SafeTimerTask
{    
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(AsyncRequestPassportIdManagerTask.class.getName());
    
    /**
     * Starts as an empty string, so safeRun's length check never meets null.
     */
    private String passportId = new String();
    
    public AsyncRequestPassportIdManagerTask()
    {
        logger.debug("Adding passport id expiry task to list");
    }
    
    public void safeRun()
    {
        //we get the current passport id and attempt to reset it's expiry
        //if we are unable to we remove this task
        try
        {
            String passportId = this.getPassportId();
            // An empty id means the owning request has finished; the task then stops its own
            // schedule.
            if (passportId.length() > 0)
            {
                logger.debug("Refreshing passport id");
                //this call will reset the expiry of the passport so that it does not die
                ContentManagerPassportValidateCommand validatePassport = new ContentManagerPassportValidateCommand();
                validatePassport.setPassportId(passportId);
                validatePassport.execute();        
                // The command may return a different passport id, and later refreshes must use
                // that one.
                this.setPassportId(validatePassport.getPassportId());    //the passport id could have changed            
            }
            else
            {
                logger.debug("Removing passport id expiry task from list");
                cancel();
            }
        }
        catch (CommandExecutionException e)
        {
            logger.debug("Error executing passport id expiry task - removing task from list");
            cancel();        
        }
    }
    
    //interlocked so that we don't keep updating the passport id value using the old expiring one
    
    public String getPassportId()
    {
        // Locking makes the clear done by removePassportIdManagerTask on another thread visible to
        // the timer thread.
        synchronized (this)
        {
            return passportId;
        }
    }
    
    public void setPassportId(String passportId)
    {
        synchronized (this)
        {
            this.passportId = passportId;
        }     
    }
}
