/*
 * Holds the fields of ReportServerRequestInformation with no logic: every getter returns exactly
 * what the matching setter stored, with no checks or derived values, so callers can build fake
 * requests field by field.
 */
package com.norbevia.pogo.monitoring.jmx.report.debug.handler;

import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import org.dom4j.Element;

public class TestReportServerRequestInformation implements ReportServerRequestInformation {

	/**
	 * The time fields keep whatever units callers pass; the fake lists pass
	 * System.currentTimeMillis offsets, which are milliseconds.
	 */
	private long lastAccessed;

	private String passportID;

	private int processID;

	/**
	 * May be null; both fake lists set it to null.
	 */
	private Element requestBody;

	private String requestID;

	private long startTime;

	private long startedExecutingTime;

	/**
	 * No code shown here sets it, so getReportPath returns null for the fake requests.
	 */
	private String reportPath;

	public TestReportServerRequestInformation() {
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public String getPassportID() {
		return passportID;
	}

	public int getProcessID() {
		return processID;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public String getRequestID() {
		return requestID;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStartedExecutingTime() {
		return startedExecutingTime;
	}

	public String getReportPath() {
		return reportPath;
	}

	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public void setPassportID(String passportID) {
		this.passportID = passportID;
	}

	public void setProcessID(int processID) {
		this.processID = processID;
	}

	public void setRequestBody(Element requestBody) {
		this.requestBody = requestBody;
	}

	public void setRequestID(String id) {
		requestID = id;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setStartedExecutingTime(long startedExecutingTime) {
		this.startedExecutingTime = startedExecutingTime;
	}

	public void setReportPath(String reportPath) {
		this.reportPath = reportPath;
	}

}
