package com.norbevia.pogo.monitoring.jmx;

import java.util.Date;

/**
 * JMX interface for the DispatcherMetrics instance (MBean).
 */

public interface DispatcherMetricsMBean {

	/**
	 * Returns the uptime for the dispatcher (in seconds).
	 * @return the uptime in seconds
	 */
	public long getUptime();

	/**
	 * Returns the date and time the dispatcher was started.
	 * @return the date/time when the dispatcher was stared
	 */
	public Date getStarttime();

	/**
	 * Returns the version number of the running dispatcher.
	 * @return the version of the running dispatcher
	 */
	public String getVersion();

        /**
         * Returns the URL of the dispatcher.
         * @return the URL of the dispatcher
         */
        public String getDispatcherURL();

	/**
	 * Returns the dispatcher search path.
	 * @return the dispatcher search path
	 */
	public String getDispatcherSearchPath();

	/**
	 * @return the status of the Dispatcher (true or false)
	 */
	public boolean getDispatcherStatus();
    }
