package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

// This class is just used for testing. It has attributes whose values
// are read from the file "testattributes" under the p2pd WEB-INF directory.
// The file is scanned every 5 seconds for changes in the attribute values
// and change notifications are sent as appropriate
    

public class TestMetrics extends MetricNotificationSupport implements TestMetricsMBean {

    static final Logger cat = Hierarchy.getDefaultHierarchy().
        getLoggerFor(TestMetrics.class.getName());

    
    private final static long PERIOD = 5000L;
    private volatile long attribute1 = 0;
    private volatile long attribute2 = 0;
    private String fileName;
    
    // This method checks the file once on startup and then sets up a timer to check it every PERIOD milliseconds
    // If there is an exception when reading the file, the file timer is not set up
    public TestMetrics(){        
        // When no configuration instance is available, fileName stays null.
        final String testAttributesFile = "../webapps/p2pd/WEB-INF/testattributes";

        ICCLConfiguration icclconfig = CCLConfigurationFactory.getInstance();
        if (icclconfig != null) {
            fileName = icclconfig.resolveEffectivePath(testAttributesFile);
        }
        
        try {
            // The file is opened and closed only to check it can be read before the timer is
            // scheduled.
            FileReader reader = new FileReader(fileName);
            reader.close();
            
            // Schedule timer to read the file every 5000 milliseconds
            Timer timer = new Timer();
            // Runs every PERIOD ms, first after one PERIOD. No reference to the timer is kept, so
            // it is never cancelled, and Timer() makes a non-daemon thread.
            timer.schedule(new FileTask(), PERIOD,PERIOD); 
        }
        catch (FileNotFoundException fnfe){
            cat.error("File not found", fnfe);                
        }
        catch(IOException ioe){
            cat.error("IOException", ioe);
        }
    }    
    
    public long getAttribute1() {    
        return attribute1;
    }
    
    public long getAttribute2() {
        return attribute2;
    }  
    
    /**
     * Expects the first line to hold attribute1 and the second attribute2, each as a decimal long.
     */
    private class FileTask extends TimerTask {
        public void run() {
              try {
                  // Read attributes from the file
                  BufferedReader reader =new BufferedReader(new FileReader(fileName));
                  long newattribute1;
                  long newattribute2;
                  try {
                      String line = reader.readLine();
                      newattribute1 = Long.parseLong(line);
                      line = reader.readLine();
                      newattribute2 = Long.parseLong(line);
                  } finally {
                      reader.close();
                  }
                  
                  // If something changed, set the new values and send a notification
                  if (newattribute1 != attribute1) {
                      // The notification is sent before the field is updated so it carries the old
                      // value.
                      sendAttributeChangedNotification("Attribute1", attribute1, newattribute1);
                      attribute1 = newattribute1;
                  }
                  
                  if (newattribute2 != attribute2){
                      sendAttributeChangedNotification("Attribute2", attribute2, newattribute2);
                      attribute2 = newattribute2;
                  }
                  
              }
              catch (FileNotFoundException fnfe){   
                  cat.error("File not found", fnfe);
              }
              catch(IOException ioe){ 
                  cat.error("IOException", ioe);
              }
              catch(NumberFormatException nfe){
                  cat.error("Invalid attribute value", nfe);
              }
        }
    }
}
