package com.norbevia.pogo.handlers.regulate;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This is a Singleton class that implements a multi-threaded
 * plug, that can be set and waited on by multiple threads.
 */
public class Stopper {
    
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(Stopper.class.getName());

    private static  Stopper instance = new Stopper();


    private Stopper(){
        
    }
    
    public static Stopper getInstance(){
        return instance;
    }
    
 

    /**
     * Read and written only in synchronized methods, under this object's monitor.
     */
    boolean stopped = false;

    /**
     * Waits while requests are plugged.
     * @param timeout maximum time to wait in milliseconds
     * @return true if we are unplugged
     */
    public synchronized boolean check(long timeout) {
       if (stopped == false) {
           return true;
       }
       long startTime = System.currentTimeMillis();
       long remaining = timeout;
       try{
           do{
               // Re-checked after every wake because notifyAll or a spurious wakeup can come while
               // still plugged; a timeout of 0 makes wait block until notified.
               wait(remaining);
               if (stopped == false){
                   return true;
               }
               remaining = timeout - (System.currentTimeMillis() - startTime);
           }while (remaining > 0);

       }catch (InterruptedException e) {
        
    }
    // Reached on interrupt or when the time has elapsed, meaning requests are still plugged.
    return false;
    }



    /**
     * Plug requests so they don't proceed
     */
    public synchronized void plug() {
        if(cat.isDebugEnabled()) {
            cat.debug("Stopper: Plug requests");
        }
        stopped = true; 
    }

    /**
     * unplug requests so they proceed
     */
    public synchronized void unplug() {
        if(cat.isDebugEnabled()) {
            cat.debug("Stopper: Unplug requests");
        } 
        stopped = false;
        // Wakes every thread waiting in check.
        notifyAll();
    }


}
