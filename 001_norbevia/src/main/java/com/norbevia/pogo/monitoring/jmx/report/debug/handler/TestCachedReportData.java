/*
 * Cached report data whose report path is always the constant "TestReportPath".
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.monitoring.jmx.report.CachedReportData;

public class TestCachedReportData extends CachedReportData {

	public String getReportPath() {
		return "TestReportPath";
	}

}
