package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This allows the Monitoring Handler to register itself as a 
 * Pogo Handler, so that its method stop() can be called.
 * This call will in turn request the PogoMbeanServer instance to stop the server.
 */

public class MonitoringHandler extends BasicHandler {

    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(MonitoringHandler.class.getName());
 
	public MonitoringHandler() {
		super(cat);
	}
	
    /**
     * Invocation does nothing; this handler is registered only for its stop hook.
     */
    @Override
	public void invokeImpl(MessageContext rpc) throws PogoException {
		//Nothing; method must be implemented
	}
    
    @Override
    public void stop() {
        // getInstance creates the singleton if it does not exist yet, so stopping can first create
        // a server.
        PogoMBeanServer.getInstance().stopServer();
    }

}
