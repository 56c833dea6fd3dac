/*
 * Pushes a status update to every configured dispatcher in parallel, through the proxy MBean
 * server. Configuration flattens the dispatcher list into a static list of names. Each propagation
 * builds one task per name and runs them together on a daemon-thread pool. The caller blocks until
 * all tasks have finished.
 */
package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.management.MBeanServer;

public class PropagateStatusGlobal extends PropagateStatus {

    private static PogoLogger log = PogoLogger.getLogger();

    /**
     * Static, so it is shared by every instance; whichever instance was configured last sets the
     * names that all of them use.
     */
    private static ArrayList<String> dispatchers;

    public PropagateStatusGlobal()
    {
        createGlobalExecutor();
    }
    
    private void createGlobalExecutor() 
    {
        log.debug("Create global executor");
        ThreadFactory threadFactory = new DaemonThreadFactory();
        // A cached pool starts a thread for each task that has no idle thread, so all dispatchers
        // can be updated at once; daemon threads do not keep the JVM alive.
        executor =  Executors.newCachedThreadPool(threadFactory);
    }

    protected void configureFromDispatcherList(DispatcherList dispatcherList) {
        super.configureFromDispatcherList(dispatcherList);
        // Runs after the superclass is configured, replacing the shared names with those from this
        // list.
        dispatchers = getDispatchers(dispatcherList);
    }
    

    /** 
     * Convert a status of suspended to dormant.
     */
    public String getServiceStatusFor(String status) {
        // For example, "suspended" becomes "dormant", while "active" or null is returned as it is.
        if ("suspended".equals(status)) {
            return "dormant";
        }
        return status;
    }
    
    public void propagateStatus() {
        this.propagateGlobally();
    }



    private void propagateGlobally() {
       Collection<? extends Callable<Object>> tasks = createCallablesForAllDispatchers();
       
       try {
           // invokeAll waits for every task to complete; the returned futures are not read.
           executor.invokeAll(tasks);
       }
       catch (InterruptedException ie) {
           log.debug("Exception propagating globally ",  ie);
           // Sets the interrupt flag again so that callers can still see the interruption.
           Thread.currentThread().interrupt();
    }
    }

    private Collection<? extends Callable<Object>> createCallablesForAllDispatchers() {
        MBeanServer proxyMBeanServer = PogoMBeanServer.getInstance().getProxyMBeanServer();
        ArrayList<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        // Before any configuration this is null, which yields no tasks, so invokeAll returns at
        // once.
        if (dispatchers != null) {
            for (String dispatcher : dispatchers) {
                Callable<Object> callable = new UpdateDispatcherCallable(proxyMBeanServer, dispatcher);
                callables.add(callable);
            }
        }
        return callables;
    }

    private ArrayList<String> getDispatchers(DispatcherList dispatcherList) {
        ArrayList<String> dispatchers = new ArrayList<String>();
        Collection<String> serverGroups = dispatcherList.getServerGroups();
        
        for (String serverGroup : serverGroups) {
            Collection<DispatcherListElement> allDispatcherListElements = dispatcherList.getDispatcherListElements(serverGroup);
            for(DispatcherListElement dispatcherListElement : allDispatcherListElements) {
                // Names are collected server group by server group, using each element's toString
                // form.
                dispatchers.add(dispatcherListElement.toString());
            }
        }

        return dispatchers;
    }

    final class UpdateDispatcherCallable implements Callable<Object>
    {
        private String dispatcher;
        private MBeanServer proxyMBeanServer;

        public UpdateDispatcherCallable(MBeanServer proxyMBeanServer, String dispatcher)
        {
            this.proxyMBeanServer = proxyMBeanServer;
            this.dispatcher = dispatcher;
        }
        
        public Object call() throws Exception
        {
            log.debug("Propagate status to dispatcher ", dispatcher);
            // Builds a separate object name for this dispatcher from the inherited updater name,
            // then sends the update.
            updateDispatcherOnServer(proxyMBeanServer, MBeanUtils.addDispatcherName(
                    additionalServicesUpdaterObjectName, dispatcher));
            return null;
        }
    }

   
    
}
