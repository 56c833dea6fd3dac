/*
 * Base class for status propagation chosen from a propagate-status attribute value: decodeValue
 * maps "local" and "global", ignoring case, to subclasses and anything else, including null, to
 * this class, whose propagateStatus does nothing. State used by subclasses is static and so shared
 * by all instances: the local dispatcher name set through configure, a JMX object name built once
 * when the class loads, and an executor that shutdown stops if one has been set.
 */
package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Translates the propagate-status attribute into a concrete value.<br>
 * 
 */
public class PropagateStatus {

    private static PogoLogger log = PogoLogger.getLogger();
    private static final String OBJECT_NAME = "com.norbevia:type=RemoteDispatcherUpdates,class=com.norbevia.p2plb.clerver.AdditionalServicesUpdater";

    protected static ExecutorService executor;
    protected static ObjectName additionalServicesUpdaterObjectName;
    protected static String localDispatcherName;

    static {
        try {
            additionalServicesUpdaterObjectName = ObjectName.getInstance(OBJECT_NAME);
        }
        catch (MalformedObjectNameException e) {
            log.debug("This should never happen", e);
        }
    }

    public static PropagateStatus decodeValue(String attributeValue) {
        if (attributeValue == null) {
            return new PropagateStatus();
        }
        if (attributeValue.equalsIgnoreCase("local")) {
            return new PropagateStatusLocal();
        }
        if (attributeValue.equalsIgnoreCase("global")) {
            return new PropagateStatusGlobal();
        }
        return new PropagateStatus();
    }
    
    /**
     * Configure the object
     */
    public void configure(Configuration configuration) {
        if (configuration == null) {
            return;
        }
        DispatcherList dispatcherList = (DispatcherList)configuration.getDispatcherList();
        configureFromDispatcherList(dispatcherList);
    }
    
    protected void configureFromDispatcherList(DispatcherList dispatcherList) {
        localDispatcherName = dispatcherList.getLocalDispatcherName();
    }

    public void propagateStatus() {
    }

    protected static void updateDispatcherOnServer(MBeanServer server, ObjectName objectName) {
        // The operation takes two String arrays, matching the two "[Ljava.lang.String;" entries in
        // signature: the first holds only the local dispatcher name, the second is empty.
        String[][] params = { { localDispatcherName }, new String[0] };
        String[] signature = new String[] { "[Ljava.lang.String;", "[Ljava.lang.String;" };
        try {
            server.invoke(ObjectName.getInstance(objectName), "updateDispatchers", params, signature);
        }
        catch (JMException e) {
            log.debug("Exception updating dispatcher on server ", e);
        }
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    void awaitTermination() {
        try {
            // Waits at most one second for submitted tasks to finish after shutdown.
            executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // keep interrupted
        }
    }

    public final class DaemonThreadFactory implements ThreadFactory {

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Daemon threads do not keep the JVM running at exit.
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Returns the status unchanged; overrides may map it to a different service status string.
     */
    public String getServiceStatusFor(String status)
    {
        return status;
    }
}
