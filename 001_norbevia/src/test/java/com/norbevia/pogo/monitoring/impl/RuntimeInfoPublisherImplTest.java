package com.norbevia.pogo.monitoring.impl;

import com.norbevia.pogo.monitoring.RuntimeInfoReporter;

import junit.framework.TestCase;

public class RuntimeInfoPublisherImplTest extends TestCase {
    
    private RuntimeInfoPublisherImpl publisherImpl;
            

    protected void setUp() throws Exception {
        publisherImpl = new RuntimeInfoPublisherImpl();
    }

    
    /**
     * The steps depend on each other and on the interval starting at 0, so their order matters.
     */
    public void testUpdateInterval() {

        // Test that timer hasn't been started initially
        assertEquals("RTIPUBI#001", false, publisherImpl.isTimerStarted());

        // 0 is our initial interval so shouldn't do anything
        publisherImpl.updateInterval( 0 );
        // Passing 0 matches the current interval, so no timer is created.
        assertEquals("RTIPUBI#002", false, publisherImpl.isTimerStarted());
        
        //should start the timer
        publisherImpl.updateInterval( 20 );
        // With 20 ms and no reporters, the daemon timer publishes empty updates in the background.
        assertEquals("RTIPUBI#003", true, publisherImpl.isTimerStarted());
        
        //should restart the timer
        publisherImpl.updateInterval( 30 );
        assertEquals("RTIPUBI#004", true, publisherImpl.isTimerStarted());
        
        // should stop publishing
        publisherImpl.updateInterval( 0 );
        // Going back to 0 cancels the timer and clears it.
        assertEquals("RTIPUBI#005", false, publisherImpl.isTimerStarted());
        
    }


    public void testAddReporter() {
        
        //make sure list is empty initially
        assertEquals("RTIPUBI#006", 0, publisherImpl.getNumberOfReporters());
        
        RuntimeInfoReporter reporter = null;
        // A null reporter is accepted and counted.
        publisherImpl.addReporter( reporter );
        
        //make sure ArrayList grew in size
        assertEquals("RTIPUBI#007", 1, publisherImpl.getNumberOfReporters());
    }

    
    public void testPublishToCM() {
        // With no reporters, any command failure is caught and logged, so this only checks that
        // nothing escapes.
        publisherImpl.publishToCM();
    }

    
    public void testSetDispatcherSearchPath() {
        //call the method 
        publisherImpl.setDispatcherSearchPath("/configuration");
        
        // TODO: can't assert anything, as nothing happens outside of instance variable 
        // get set different string
    }
    
    
    public void testCreateRunTimeInfoObjects() {
       // A fresh instance has no dispatcher path, so this returns false without contacting CM.
       publisherImpl.createRunTimeInfoObjects();
 
       // TODO: can't assert anything, as nothing happens outside of instance variable  
     }
 }
