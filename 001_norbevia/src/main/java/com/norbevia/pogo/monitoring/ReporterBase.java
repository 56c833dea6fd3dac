package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.RequestMetrics;
import com.norbevia.pogo.monitoring.jmx.RequestMetricsNoComposite;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * @Class ReporterBase - holds the counters and the service status of a reporter
 */
public class ReporterBase extends RuntimeInfoReporter {
	protected ServiceStatus statusCounter;
	/**
	 * This is set on every status change and cleared only through setStatusChanged, so a consumer
	 * can poll it and then reset it.
	 */
	boolean statusChanged = false;

	protected PogoMBeanServer server;
	protected RequestMetricsNoComposite requestMetrics;

	// the list of counters to be reported on. This list provides the way to
	// access all the counters in a particular reporter.
	private ArrayList<CounterBase> counters = new ArrayList<CounterBase>();

	public ReporterBase(String serviceName, String serviceType) {
		super(serviceName, serviceType);
		statusCounter = new ServiceStatus();
		// The status is the first counter, so it is written first in getXML. Its reset does
		// nothing.
		addCounter(statusCounter);

		server = PogoMBeanServer.getInstance();
		// Both branches are typed as RequestMetricsNoComposite; RequestMetrics is used only when
		// JMX is enabled.
		if (PogoMBeanServer.isNoJMX()) {
			requestMetrics = new RequestMetricsNoComposite("request", serviceType);
		}
		else {
			requestMetrics = new RequestMetrics("request", serviceType);
		}
	}

	/**
	 * Add the service data to an XML StringBuffer
	 *
	 * @param sb
	 */
	public synchronized void getXML(StringBuffer sb) {
		// The output is <serviceName>, then each counter's element in the order added, then the
		// closing tag.
		sb.append('<').append(getServiceName()).append('>');

		Iterator<CounterBase> it = counters.iterator();
		while (it.hasNext()) {
			CounterBase counter = it.next();
			counter.getXML(sb);
		}

		sb.append("</").append(getServiceName()).append('>');
	}

	/**
	 * Reset the counters
	 *
	 */
	public synchronized void reset() {
		Iterator<CounterBase> it = counters.iterator();
		while (it.hasNext()) {
			CounterBase counter = it.next();
			counter.reset();
		}
	}

	protected void addCounter(CounterBase counter) {
		counters.add(counter);
	}

	/**
	 * Set the service status
	 *
	 * @param status
	 *            new status
	 */
	public synchronized void setServiceStatus(String status) {
		// setState accepts any string, but status must be non-null or the equals check below
		// throws.
		statusCounter.setState(status);
		statusChanged = true;
		// the MUWS state is not updated while the service is stopping
		if (!status.equals(ServiceStatus.STOPPING)) {
			requestMetrics.setOperationalStatus(ServiceStatus
					.getMuwsState(status));
		}
	}

	/**
	 * Get the current service status
	 *
	 * @return status
	 */
	public synchronized String getServiceStatus() {
		return statusCounter.getState();
	}

	public void setStatusChanged(boolean b) {
		this.statusChanged = b;
	}

	public boolean isStatusChanged() {
		return statusChanged;
	}
}
