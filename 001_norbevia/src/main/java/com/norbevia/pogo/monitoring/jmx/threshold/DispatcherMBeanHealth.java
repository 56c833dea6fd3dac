/*
 * Polls a metric DynamicMBean on a timer and checks every attribute that has a threshold, turning
 * each health change into an attribute change notification. The constructor reads the polling
 * period in seconds from the ConsolidatedHealthPolling property, keeps the 30 second default on a
 * blank, non-positive or unparsable value, and then schedules the first check with no delay. All
 * instances share one daemon Timer. Each tick of that timer, and each incoming "reset"
 * notification, runs checkThresholds against the current attribute values.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.Timer;
import java.util.TimerTask;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.Notification;

public class DispatcherMBeanHealth extends MBeanHealth {
    protected final DynamicMBean metricMBean;
    /**
     * Milliseconds between polls; changed only by a positive seconds value from the property,
     * before the timer task is scheduled.
     */
    protected long pollingInterval = 30000;
    /**
     * Daemon thread, so it does not keep the JVM running; its single thread runs every instance's
     * polls one after another.
     */
    protected static Timer timer = new Timer( true );
    /**
     * This bean's task on the shared timer, cancelled when the bean is unregistered.
     */
    protected TimerTask poller;
    
    public DispatcherMBeanHealth( MBeanInfo mBeanInfo, String serviceName,
            DynamicMBean metricMBean ) {
        super( mBeanInfo, serviceName );
        this.metricMBean = metricMBean;
        String property = PropertyInserter.getProperty( "ConsolidatedHealthPolling" );
        if ( property != null && property.length() != 0 ) {
            try {
                long seconds = Long.parseLong( property );
                // For example "10" gives 10000 ms, while "0" or "-5" keeps 30000 and logs a
                // warning.
                if ( seconds > 0 )
                    pollingInterval = seconds * 1000;
                else
                    cat.warn( "ConsolidatedHealthPolling is invalid: " + property
                              + " Default used: " + pollingInterval );
            }
            catch ( NumberFormatException e ) {
                cat.warn( "ConsolidatedHealthPolling is invalid: " + property
                          + " Default used: " + pollingInterval );
            }
        }
        // Scheduling comes last so the task uses the interval parsed above.
        createTimer();
    }


    /**
     * Timer.schedule with delay 0 runs the first check as soon as the timer thread is free, then
     * repeats pollingInterval ms after each run.
     */
    protected void createTimer() {
        poller = new Poller();
        timer.schedule( poller, 0L, pollingInterval );
    }

    @Override
    public void postDeregister() {
        // The shared timer would otherwise poll an unregistered bean forever and keep it alive.
        poller.cancel();
    }
    

    
    /**
     * Fetches all threshold attributes from the metric bean in a single getAttributes call, wraps
     * each value for comparison and asks its ThresholdAttribute for a new health. A non-null
     * health yields a notification built from the attribute's old value and the fresh value. With
     * no thresholds the metric bean is never queried.
     */
    protected void checkThresholds() {
        if ( thresholdAttributeList.size() == 0 )
            return;
            
        AttributeList attributeList = metricMBean.getAttributes( thresholdAttributeList
                .getAttributeNames() );
        for ( Attribute attribute : attributeList.asList() ) {
            String name = attribute.getName();
            ThresholdAttribute thresholdAttribute = thresholdAttributeList.get( name );
            // Attribute values must be Comparable; any other type throws ClassCastException here.
            Comparable<?> value = (Comparable<?>) attribute.getValue();
            ThresholdComparable comparable = ThresholdComparable
                    .createThresholdComparable( value );
            ThresholdHealth newHealth = thresholdAttribute.check( comparable );
            if ( newHealth != null ) {
                AttributeChangeNotification notification = createNotification( name,
                        thresholdAttribute.getOldValue(), value );
                fillNotification( notification, thresholdAttribute, newHealth );
            }
        }
    }
    
    public void handleNotification(Notification notification, Object handback )
    {
        // A "reset" runs a check at once on the caller's thread instead of waiting for the next
        // poll; other types go to the parent class.
        if ( notification.getType().equals( "reset" ) ) {
            checkThresholds();
        } else {
            super.handleNotification( notification, handback );
        }
    }


    private class Poller extends SafeTimerTask {

        @Override
        public void safeRun() {
            checkThresholds();
        }
    }
}
