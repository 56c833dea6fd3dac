/*
 * Feeds an InteractiveReportAggregator two result arrays built from count and cached-report
 * composites, then checks how many entries merge returns for five requested IDs.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import java.util.ArrayList;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import junit.framework.TestCase;

public class InteractiveReportAggregatorTest extends TestCase {

	public void testMerge() throws OpenDataException {
		
		InteractiveReportAggregator aggregator = new InteractiveReportAggregator();
		String reportIDs[] = {"1", "2", "3", "4", "5"};
		final ArrayList results = new ArrayList();
		CountCompositeDataSupport support = new CountCompositeDataSupport();
		
		// Each array holds a count composite followed by long composites for two request IDs; this
		// one covers IDs 1 and 3.
		Object x = new CompositeData[] {
				support.getCountCompositeData(2L, 0L, 2L),
				getCompositeData("1"),
				getCompositeData("3"),
				};
		results.add(x);
		
		x = new CompositeData[] {
				support.getCountCompositeData(0L, 2L, 2L),
				getCompositeData("2"),
				getCompositeData("5"),
				};
		results.add(x);
		
		ArrayList merge = aggregator.merge(reportIDs, results);
		// IDs 1, 2, 3 and 5 appear across the arrays and ID 4 in none; four entries are expected.
		assertEquals(4, merge.size());
	}

	/**
	 * The user name is "user" plus the ID, for example "user3".
	 */
	private CompositeData getCompositeData(String requestID) throws OpenDataException {
		CachedReportData data = new CachedReportData();
		data.setRequestID(requestID);
		data.setUserName("user"+requestID);
		CompositeData longCompositeData = data.getLongCompositeData();
		return longCompositeData;
	}

}
