/*
 * Runs no real query: it copies the long composite form of each cached query record into the
 * caller's list, in index order. Records whose composite data cannot be built are logged and
 * skipped.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.monitoring.jmx.report.CachedReportData;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportCMQuery;

import java.util.List;

import javax.management.openmbean.OpenDataException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class TestInteractiveReportCMQuery extends InteractiveReportCMQuery {

	static final Logger cat =
		Hierarchy.getDefaultHierarchy().getLoggerFor(TestInteractiveReportCMQuery.class.getName());

	public TestInteractiveReportCMQuery(
			String locale,
			String passport,
			boolean advanced) {
		super(locale,passport,advanced);
	}
	
	/**
	 * For testing, fill the returnlist with the long composite data of the
	 * query data
	 */
	public void execute(List returnList) throws CommandExecutionException {
		// A failed conversion drops only that record; the loop goes on and execute does not throw
		// for it.
		for (int i=0;i<getQueryData().size();i++) {
			CachedReportData cachedReportData =
				getQueryData().get(i);
			try {
				returnList.add(cachedReportData.getLongCompositeData());
			} catch (OpenDataException e) {
				cat.error("Exception getting composite data",e);
			}
		}
	}

}
