package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.updates;

/**
 * MBean that allows remote update of a dispatcher name and values list
 */
public interface RemoteDispatcherUpdatesMBean {

	/**
	 * Update dispatcher lists
	 * 
	 * @param dispatcherNames String that contains the dispatcher names
	 * @param values String that contains the dispatcher values
	 */
	public void updateDispatchers(String[] dispatcherNames, String[] values);

	/**
	 * Exposed as a no-argument MBean operation. What it refreshes is left to each implementation.
	 */
	public void update();
}
