package com.norbevia.pogo.async.service;

import com.norbevia.pogo.util.timer.PogoTimer;

import java.io.StringReader;
import java.util.Timer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class will maintain the list of AsyncRequestPassportIdManagerTasks currently active and
 * refresh the expiry of each based the configuration parameters.  It lets each refresh task
 * run every X minutes as configured by the inactivityTimeout parameter.
 */
public class AsyncRequestPassportIdManager
{
    
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(AsyncRequestPassportIdManager.class.getName());        
    
    //if no config information is available use 45 minutes
    private long passportRefreshRate = 45 * 60 * 1000;
    /**
     * Default 45 minutes is 2,700,000 ms, so the first refresh comes after 1,350,000 ms, then
     * every 2,700,000 ms.
     */
    private long passportRefreshDelay = passportRefreshRate / 2;
    
    private Timer passportIdExpiryResetTimer = null;
    
    public void setPassportRefreshRate(int passportRefreshRate)
    {
        this.passportRefreshRate = passportRefreshRate;
        // Both values are in milliseconds; the first run always waits half a period.
        this.passportRefreshDelay = passportRefreshRate / 2;
    }
    
    public void setPassportIdExpiryRefreshRate(String aaaConfig)
    {
        //passport refresher should refresh based on the refresh rate which in turn is set by the passport inactivity timeout
        //by default use 45 minutes
        if (aaaConfig.length() > 0)
        {
            try
            {
                SAXReader reader = new SAXReader();
                try
                {
                    // External entities are turned off where the parser allows it; parsers without
                    // these features still read the config.
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (SAXException e)
                {
                    // parser does not support these features
                }
                Document document = reader.read(new StringReader(aaaConfig));
                // Matching on local-name ignores namespace prefixes; only the first
                // inactivityTimeout value is used.
                Element value = (Element)document.getRootElement().selectSingleNode("./*[local-name()='parameter' and @*[local-name()='name']='inactivityTimeout']/*[local-name()='value']");
                if (value != null)
                {
                    int intValue = Integer.parseInt(value.getText());
                    //use 3 quarters of the passport expiry period by default and have the delay be half of that
                    setPassportRefreshRate(intValue * 3000 / 4);
                }
            }
            catch (Exception e)
            {
            }
        }               
    }    
    
    /**
     * Create the timer used to run the tasks
     */
    public synchronized void start()
    {
        passportIdExpiryResetTimer = PogoTimer.createNativeTimer("AsyncRequestPassportIdManagerTimer");
    }
    
    /**
     * Stop the tasks gracefully
     */
    public synchronized void stop()
    {
        if (passportIdExpiryResetTimer != null)
        {
            // Timer.cancel drops every scheduled task but lets one that is already running finish.
            passportIdExpiryResetTimer.cancel();   //cancel timerTask if already scheduled, and allow for the current iteration of each task to finish
            passportIdExpiryResetTimer = null;
        }
    }
    
    /**
     * Add an AsyncRequestPassportIdManagerTask to the list
     */
    public synchronized AsyncRequestPassportIdManagerTask addPassportIdManagerTask(String passportId)
    {
        AsyncRequestPassportIdManagerTask passportIdManagerTask = null;
        // Returns null before start or after stop, so callers must accept a null task.
        if (passportIdExpiryResetTimer != null)
        {
            logger.debug("Activating passport id expiry reset task");
            passportIdManagerTask = new AsyncRequestPassportIdManagerTask();
            passportIdManagerTask.setPassportId(passportId);
            // java.util.Timer fixed-delay scheduling: each run is spaced from the end of the
            // previous one.
            passportIdExpiryResetTimer.schedule(passportIdManagerTask, passportRefreshDelay, passportRefreshRate);
        }
        
        return passportIdManagerTask;
    }

    /**
     * Remove an AsyncRequestPassportIdManagerTask from the list
     */
    public void removePassportIdManagerTask(AsyncRequestPassportIdManagerTask passportIdManagerTask)
    {
        if (passportIdManagerTask != null)
        {
            logger.debug("Deactivating passport id expiry reset task");
            // Clearing first means a run already under way stops refreshing and cancels itself
            // instead of validating again.
            passportIdManagerTask.setPassportId(""); //clear the passportId
            passportIdManagerTask.cancel();
        }
    }
}
