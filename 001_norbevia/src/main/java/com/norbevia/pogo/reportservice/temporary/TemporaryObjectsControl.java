/*
 * Keeps one cleanup timer shared by the whole process: start() creates and starts it, stop() halts
 * it, and configure() passes the configured lifetime and temp folder into it. configure() has no
 * effect until start() has created the shared timer. It resolves the temp folder only once, reads
 * the lifetime as a duration, and reconfigures the timer only when the lifetime in milliseconds
 * changes.
 */
package com.norbevia.pogo.reportservice.temporary;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.Duration;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class TemporaryObjectsControl
{
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(TemporaryObjectsControl.class.getName());
    /**
     * Static, so every instance drives the same timer, while each instance keeps its own folder
     * and lifetime fields.
     */
    private static TemporaryObjectsTimer temporaryObjectsTimer = null;
    private String temporaryObjectsFolder; // dispatcher mounted temp, cache folder for looking for temp session files
    long temporaryObjectLifetime = 0L;
    public Configuration localConfiguration;
    
    /**
     * Applies the configuration to the temporary objects timer
     *
     */
    public void configure(Configuration configuration) 
    {
        // Before the first start() the timer is null, so the whole update is dropped, including
        // the folder.
        if (configuration == null || temporaryObjectsTimer == null) 
        {
            return;
        }
        
        localConfiguration = configuration;
        
        // The folder is resolved only while it is unset, so later changes to the "temp" value are
        // not picked up.
        if (temporaryObjectsFolder == null || temporaryObjectsFolder.length() == 0) {
            temporaryObjectsFolder = localConfiguration.getICCLConfiguration().resolveEffectivePath(localConfiguration.getValue("temp"));
        }
        
        String tmpTTLString = configuration.getValue("temporaryObjectLifetime");
        try
        {
            // A missing or empty value leaves the current lifetime and timer as they are.
            if (tmpTTLString != null && tmpTTLString.length() > 0) {
                long tmpTemporaryObjectLifetime = Duration.valueOf(tmpTTLString).getMilliseconds();
                // A repeated value leaves the running timer untouched.
                if(tmpTemporaryObjectLifetime != temporaryObjectLifetime)
                {
                    temporaryObjectLifetime = tmpTemporaryObjectLifetime;
                    temporaryObjectsTimer.configure(temporaryObjectLifetime, temporaryObjectsFolder);
                }
            }
        } catch ( IllegalArgumentException e )
        {
            // couldn't convert to a Duration object. Ignore the config update
            cat.warn( "Configuration property 'temporaryObjectLifetime' " +
                    "did not return a duration ('PnDTnHnMnS').  Ignoring " +
                    "configuration update", e );
        }
    }  

    /**
     * Instantiates and starts the TemporaryObjectsTimer
     */
    public void start()
    {
        if (temporaryObjectsTimer == null)
        {
            // Created lazily, so later start() calls reuse the same shared timer.
            temporaryObjectsTimer = new TemporaryObjectsTimer();
        }
        temporaryObjectsTimer.start();
    }    
    
    /**
     * Stops the temporary objects timer if it is started.
     */
    public void stop()
    {
        if (temporaryObjectsTimer != null)
        {
            temporaryObjectsTimer.stop();
        }
    }

    public String getTemporaryObjectsLocation()
    {
        return temporaryObjectsFolder;
    }
    
    /**
     * Stays zero until a valid lifetime has been applied.
     */
    public long getTemporaryObjectsLifetime()
    {
        return temporaryObjectLifetime;
    }   
}
