/*
 * Propagates a service's status on the local server only. Each propagateStatus call queues one
 * LocalPropagatorRunnable and returns at once. The single-thread executor runs queued updates one
 * at a time, in the order the calls were made. The task passes the server from
 * PogoMBeanServer.getServer() and additionalServicesUpdaterObjectName to updateDispatcherOnServer.
 */
package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.management.MBeanServer;

public class PropagateStatusLocal extends PropagateStatus {

    private static PogoLogger log = PogoLogger.getLogger();
    
    public PropagateStatusLocal() {
        createLocalExecutor();
    }
    
    private void createLocalExecutor() {
        log.debug("Create local executor");
        ThreadFactory threadFactory = new DaemonThreadFactory();
        executor =  Executors.newSingleThreadExecutor(threadFactory);
    }
    
    public void propagateStatus() {
        this.propagateLocally();
    }
    

    private void propagateLocally() {
        executor.execute(new LocalPropagatorRunnable());
    }

    
    static final class LocalPropagatorRunnable extends SafeThread implements Runnable
    {
        @Override
        public void safeRun() {
            log.debug("Propagate status locally");
            MBeanServer server = PogoMBeanServer.getInstance().getServer();
            // Unlike the global variant, no dispatcher name is added to the object name.
            updateDispatcherOnServer(server, additionalServicesUpdaterObjectName);
        }
    }
    
}
