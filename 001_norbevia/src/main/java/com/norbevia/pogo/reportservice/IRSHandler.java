/*
 * Extends Handler with what a report-service handler supplies: process manager, in-progress
 * requests, queue, usage and capacity counts, and message ID building.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.Handler;

public interface IRSHandler extends Handler {

	public ProcessManager getProcessManager();
	public ReportServerInProgressRequests getInProgressRequests();
	
	public ReportServerQueue getReportServerQueue();	
	
	public void testFinishedStopping();	
	
	public String getProcessUseLimitPropertyName();

	public int getRequestUsage();
	
	public int getCurrentCapacity();
	
	public String constructMessageID(String msgTail);
}
