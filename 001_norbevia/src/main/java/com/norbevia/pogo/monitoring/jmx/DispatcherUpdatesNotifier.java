package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * This class is responsible for signalling remote dispatchers that their proxies need to be reconfigured.
 * This signalling is done via a RemoteDispatcherUpdates MBean that is registered in the remote dispatcher's MBean Server.
 *             
 * These dispatchers are notified asynchronously.
 */
public class DispatcherUpdatesNotifier {
    
    final static PogoLogger cat = PogoLogger.getLogger();     

    /**
     * Pattern matching the RemoteDispatcherUpdates MBeans; null if it could not be created.
     */ 
    private ObjectName remoteDispatcherUpdatesObjectName = null;
    
    private DispatcherList dispatcherList;
    
    
    public DispatcherUpdatesNotifier() {
        try {
            // The trailing ",*" makes this a pattern, so queryNames matches any
            // RemoteDispatcherUpdates MBean whatever its other key properties. If creation fails,
            // every later notification is skipped.
            remoteDispatcherUpdatesObjectName =  MBeanUtils.createObjectNameInstance("type=RemoteDispatcherUpdates,*");
        } catch(Exception e) {
            remoteDispatcherUpdatesObjectName = null;
            cat.error("Unable to create object name 'type=RemoteDispatcherUpdates,*'.", e);
        }        
    }    

	   /**
     * This method notifies remote dispatchers so that they reconfigure their proxies.  This method will notify
     * all of the remote dispatchers mentioned in the dispatcher list. 
     * @param dispList the dispatcher list to notify
     */
    public void notifyDispatchers(DispatcherList dispList) {
        cat.debug("notifyRemoteDispatchers() - Start notifying remote dispatchers for proxies reconfiguration.");
        
        // This field is overwritten on every call. A null list sends nothing.
        this.dispatcherList = dispList;
        if (this.dispatcherList == null) {
            cat.debug("notifyRemoteDispatchers() - the dispatcher list is null, no remote dispatchers to notify.");
            return;            
        }
        
        Collection<DispatcherListElement> aCollection = dispatcherList.getCompleteDispatcherListElements();
        Iterator<DispatcherListElement> iter = aCollection.iterator();
        while (iter.hasNext()) { 
            DispatcherListElement dle = iter.next();
            NodeID aNodeID = dle.getNodeID();
            // Skips the local dispatcher and elements without a NodeID. Each remote dispatcher
            // gets its own thread, so this returns without waiting for any of them.
            if (aNodeID != null && !aNodeID.isLocalDispatcher()) {
                DispatcherNotifier dispatcherNotifier = createDispatcherNotifier(dle);
            	dispatcherNotifier.start();
            }
        }
    }
        
   	/**
   	 * Protected so subclasses can supply a different notifier per element.
   	 */
   	protected DispatcherNotifier createDispatcherNotifier(DispatcherListElement dle) {
   		JMXDispatcher dispatcher = new JMXDispatcher(dle);
    	return new DispatcherNotifier(dispatcher);
    }

    /**
     * Notifies a remote dispatcher that its proxies need to be reconfigured.  This is done by using the remote
     * dispatcher's RemoteDispatcherUpdates MBean. 
     *
     */
    public class DispatcherNotifier extends SafeThread {
        
        private final JMXDispatcher dispatcher;
        
        
        public DispatcherNotifier(JMXDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }
        
        /**
         * Failures are logged only at debug level and never retried.
         */
        public void safeRun() {
            try {  
                if (remoteDispatcherUpdatesObjectName != null) {
                    MBeanServerConnection mbeanServerConnection = dispatcher.getMbeanServerConnection();
                    if (mbeanServerConnection != null) {
                        cat.debug("reconfiguring proxies at dispatcher: ", dispatcher.getName());
                        // Empty signature and argument arrays select the no-argument "update"
                        // operation.
                        String params[] = new String[]{};
                        Object values[] = new Object[]{};
                        Set<ObjectName> storesObjectNames = mbeanServerConnection.queryNames(remoteDispatcherUpdatesObjectName, null);
                        for (ObjectName oName : storesObjectNames) {
                            mbeanServerConnection.invoke(oName, "update", values, params);
                        }
                        return;
                    }
                }
                
                // Reached when the pattern or the remote connection is missing.
                cat.debug("Unable to notify dispatcher '", dispatcher.getName() ,"' since it is not connected.");                
            } catch(Exception e) {
                cat.debug("Unable to reconfigure proxies at dispatcher: " + dispatcher.getName(), e);
            }                
        }
    }
    
    public ObjectName getDispatcherUpdatesObjectName() {
    	return remoteDispatcherUpdatesObjectName;
    }
}
