package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 *
 * A handler which keeps track of dispatcher metrics.
 *
 */
public class DispatcherMetricsHandler extends BasicHandler {
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherMetricsHandler.class.getName());

	private DispatcherMetrics dispatcherMetrics;
	private String localSearchPath;

	/**
	 * Creates a DispatcherMetricsHandler instance
	 */
	public DispatcherMetricsHandler() {
		super (cat);
	}

	/**
	 * Initiates the metrics object and register it as a MBean.
	 */
	public void start() {
		// configure and start may run in either order. Each caches or pushes the search path, so
		// whichever runs second delivers it to the metrics object.
		dispatcherMetrics =  new DispatcherMetrics("dispatcherMetrics", getPogoEngine());
		PogoMBeanServer pogoMBeanServer = PogoMBeanServer.getInstance();
		pogoMBeanServer.registerMBean(dispatcherMetrics, "dispatcher");
		setDispatcherSearchPath();
	}

	/**
	 * Caches the local search path from the configuration in this handler.
	 *
	 * @param configuration the configuration details
	 */
	public void configure(Configuration configuration) {
		localSearchPath = configuration.getLocalSearchPath();
		setDispatcherSearchPath();
	}

	/**
	 * Does nothing until start has created the metrics object. The path cached by configure is
	 * applied then.
	 */
	private void setDispatcherSearchPath() {
		if (dispatcherMetrics != null) {
			dispatcherMetrics.setDispatcherSearchPath(localSearchPath);
		}
	}

	/**
	 * Recaches the local search path from the configuration in this handler.
	 *
	 * @param configuration the configuration details
	 */
    public void reconfigure (final Configuration configuration) {
    	// Reconfiguring repeats configure, so the new search path replaces the old one on the
    	// registered MBean.
    	configure(configuration);
    }


	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.BasicHandler#invokeImpl(com.norbevia.pogo.pdk.MessageContext)
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
	}
}
