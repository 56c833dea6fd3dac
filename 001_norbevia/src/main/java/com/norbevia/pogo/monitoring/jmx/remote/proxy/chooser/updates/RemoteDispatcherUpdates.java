package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.updates;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.CheckProxyHandler;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.PogoLogger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Base class for updates that take information about dispatcher
 * and set them when we recieve a message
 */
public abstract class RemoteDispatcherUpdates implements RemoteDispatcherUpdatesMBean {

	protected static final PogoLogger cat = PogoLogger.getLogger();

	/**
	 * Update dispatcher lists
	 * 
	 * @param names String that contains the dispatcher names
	 * @param values String that contains the dispatcher values
	 */
	public abstract void updateDispatchers(String[] names, String[] values);
	
	public abstract void update();

    /**
     * Subclasses can override this to register with a different server.
     */
    protected MBeanServer getLocalMBeanServer() {
    	return PogoMBeanServer.getInstance().getServer();
    }
    
	/**
	 * All subclasses should call this to register with the MBeanServer
	 */
	public void register() {
		MBeanServer server = getLocalMBeanServer();
		ObjectName name;
		try {
			// The class part holds the runtime subclass name, so each subclass registers under its
			// own name. A second instance of the same subclass fails to register, and that failure
			// is only logged.
			name = MBeanUtils.createObjectNameInstance("type=RemoteDispatcherUpdates,class="
					+ getClassName());
			server.registerMBean(this, name);
			cat.debug("registered MBean ", name);
		} catch (Exception e) {
            cat.error("Unable to register RemoteDispatcherUpdates", e);
		} 
	}
	
	private String getClassName() {
		Class<? extends RemoteDispatcherUpdates> cls = getClass();
		return cls.getName();
	}

	/**
	 * Get the CheckProxyHandler & tell it we've received an update
	 */
    protected void notifyCheckProxyHandler() {
        cat.debug("notifyCheckProxyHandler");
        // The handler may not be installed. With no handler, the update notice is dropped.
        CheckProxyHandler handler = (CheckProxyHandler) PogoServlet
            .getHandler("metricproxysetup.CheckProxyHandler");
        if (handler != null) {
            handler.updateReceived();
        }
    }	

}
