package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.monitoring.CounterMbeanInterface;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.Version;

import java.util.Date;

/**
 * Collects metrics for the dispatcher.
 */
public class DispatcherMetrics implements DispatcherMetricsMBean, CounterMbeanInterface {

	/**
	 * Name of the MBean
	 */
	private final String name;
	/**
	 * Stays null until the handler pushes a search path.
	 */
	private String dispatcherSearchPath;
	private PogoEngine pogoEngine;

	/**
	 * Creates a DispatcherMetricsObject instance with name as an attribute of the DispatcherMetricsObject. This name
	 * is what the JMX MBean infrastructure will uses as the attribute name.
	 * @param name the name of the DispatcherMetricsObject
	 * @param pogoEngine pogoEngine object used to query for dispatcher status
	 */
	public DispatcherMetrics(String name, PogoEngine pogoEngine) {
		this.name=name;
		this.pogoEngine = pogoEngine;
	}

	/**
	 * Returns the uptime for the dispatcher (in seconds).
	 * @return the uptime in seconds
	 */
	public long getUptime() {
		Date now = new Date();
		// Integer division truncates, so 1999 ms of uptime reports 1 second.
		long uptime = (now.getTime() - PogoServlet.starttime.getTime()) / 1000;
		return uptime;
	}

	/**
	 * Returns the date and time the dispatcher was started.
	 * @return the date/time when the dispatcher was stared
	 */
	public Date getStarttime() {
		// Returns the shared start time object itself.
		return PogoServlet.starttime;
	}

	/**
	 * Returns the version number of the running dispatcher.
	 * @return the version of the running dispatcher
	 */
	public String getVersion() {
		return Version.getVersionStr ();
	}

        /**
         * Returns the Dispatcher URL.
         * @return the URL of the dispatcher
         */
        public String getDispatcherURL() {
            return PropertyInserter.getProperty("dispatcher.uri");
        }

	/**
	 * Returns the name of the DispatcherMetrics object.
	 * @return name of this DispatcherMetrics object
	 */
	public String getName() {
		return name;
	}

	public void setDispatcherSearchPath(String dispatcherSearchPath) {
		this.dispatcherSearchPath = dispatcherSearchPath;
	}

	/**
	 * Returns the search path of the Dispatcher.
	 * @return the search path of the dispatcher
	 */
	public String getDispatcherSearchPath() {
		return dispatcherSearchPath;
	}

	/**
	 * @return the status of the Dispatcher (true or false)
	 */
	public boolean getDispatcherStatus() {
		// This is read from the engine on every call, so it follows the engine's ready state live.
		return pogoEngine.getReadyToProcess();
	}
}
