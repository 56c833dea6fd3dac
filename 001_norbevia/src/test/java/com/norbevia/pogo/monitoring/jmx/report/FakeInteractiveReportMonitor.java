package com.norbevia.pogo.monitoring.jmx.report;

import java.util.ArrayList;
import java.util.HashMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;

/**
 * Keeps requests added through addRequest in a map keyed by request id. Cancelling does nothing.
 */
public class FakeInteractiveReportMonitor implements
		InteractiveReportMonitorMBean {

	private CountCompositeDataSupport countCompositeDataSupport;
	private final String serviceName;
	private HashMap reportDataList;

	public FakeInteractiveReportMonitor(String serviceName) {
		reportDataList = new HashMap();
		this.countCompositeDataSupport = new CountCompositeDataSupport();
		this.serviceName = serviceName;
	}

	/**
	 * Does nothing.
	 * 
	 * @return always null.
	 */
	public String[] cancelReports(String[] requestLongIDs, String[] pids,
			String requestorUID, String requestorLocale) {
		return null;
	}

	/**
	 * Returns zero counts followed by the details of each known request.
	 * Unknown request ids are skipped.
	 * 
	 * @param requestIDs
	 *            the request ids
	 * @param pids
	 *            the dispatchers
	 * @return the count composite plus one composite per known request, or
	 *         null on error
	 */
	public CompositeData[] getDetails(String[] requestIDs, String[] pids,
			String contentLocale, int offset, int limit,
			String authorPassportID, boolean a_minimize) {
		// Offset, limit, pids, locale, passport and the minimize flag are ignored. The first
		// element always holds zero counts.
		try {
			ArrayList againstType = new ArrayList();
			CompositeDataSupport data = countCompositeDataSupport
					.getCountCompositeData(0, 0, 0);

			againstType.add(data);
			for (int i = 0; i < requestIDs.length; i++) {
				CachedReportData value = (CachedReportData) reportDataList
						.get(requestIDs[i]);
				// Unknown ids are skipped, and a repeated id adds the same request twice.
				if (value != null ) {
					// Only the id was set, so times and durations are 0 and the long-only fields
					// are null.
					againstType.add(value.getLongCompositeData());
				}
			}

			CompositeData[] temp = new CompositeData[againstType.size()];
			// Convert and return the array.
			return ((CompositeData[]) againstType.toArray(temp));
		} catch (OpenDataException e) {
			e.printStackTrace();
		}
		return null;    
	}

	/**
	 * Returns CompositeType for the status of the service
	 * 
	 * @return short status of the service.
	 */
	public CompositeData[] getReports() {

		// Its Status item carries the service name, and the dispatcher name comes from the
		// property.
		CachedReportData cachedReportData = new CachedReportData();
		cachedReportData.setType(serviceName);
		try {
			// Create an array that will be transformed into the returned data
			CompositeData[] temp = new CompositeData[1];

			temp[0] = cachedReportData.getShortCompositeData();

			// Return the array.
			return (temp);

		} catch (OpenDataException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void addRequest(String requestID) {
		CachedReportData cds = new CachedReportData();
		cds.setRequestID(requestID);
		// Adding an id again replaces the earlier entry.
		reportDataList.put(requestID, cds);
	}

	/**
	 * Does nothing.
	 * 
	 * @return always null.
	 */
	public String[] cancelReports(String[] requestLongIDs, String[] pids,
			String requestorUID) {
		return null;
	}

	/**
	 * given a list of request ids returns details about each known report,
	 * starting at offset 0 with at most 1000 records.
	 */
	public CompositeData[] getDetails(String[] requestLongIDs, String[] pids,
			String contentLocale, String authorPassportID) {
		// The limit of 1000 is passed on, but the full overload does not apply it.
		return getDetails(requestLongIDs, pids, contentLocale, 0, 1000,
				authorPassportID, true);
	}

	/**
	 * given a list of request ids returns details about each known report.
	 * 
	 * @param requestLongIDs
	 *            unique request id
	 * @param pids
	 *            dispatchers
	 * @param limit
	 *            maximum number of records to return
	 * @param offset
	 *            starting report to return
	 * @param authorPassportID
	 *            passport id
	 * @return the details
	 */
	public CompositeData[] getDetails(String[] requestLongIDs, String[] pids,
			String contentLocale, int offset, int limit,
			String authorPassportID) {
		return getDetails(requestLongIDs, pids, contentLocale, offset, limit,
				authorPassportID, true);
	}

}
