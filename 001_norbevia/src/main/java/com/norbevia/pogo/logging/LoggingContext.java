/*
 * Holds the session, request, sub-request and step IDs for logging and copies them onto a
 * LogIndication. It is also a ThreadLocal, so each thread that reads it first gets its own context
 * filled with the defaults below.
 */
package com.norbevia.pogo.logging;

import com.norbevia.indications.LogIndication;

public class LoggingContext extends ThreadLocal<Object>
{

	private String sessionID;
	private String requestID;
	private String subRequestID;
	private String stepID;

	private final static String defStepID = "";
	private final static String defRequestID = "na";
	private final static String defSessionID = "na";
	private final static String  defSubRequestID = "";

	/**
	 * Runs on a thread's first get() with no prior set(), giving that thread a new default context
	 * rather than a shared one.
	 */
	protected Object initialValue()
	{
		return LoggingContext.createDefaultContext();
	}

	LoggingContext()
	{
	}

	/**
	 * The hop count becomes the sub-request ID in decimal text, so 3 gives "3".
	 */
	public LoggingContext(String requestID, long hopCount)
	{
		this.requestID = requestID;
		this.subRequestID = Long.toString(hopCount);
		this.stepID = this.defStepID;
		this.sessionID = this.defSessionID;
	}

	public String getRequestID()
	{
		return requestID;
	}
	public String getSessionID()
	{
		return sessionID;
	}
	public String getStepID()
	{
		return stepID;
	}
	public String getSubRequestID()
	{
		return subRequestID;
	}
	

	public void setRequestID(String requestID)
	{
		this.requestID = requestID;
	}

	public void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	public void setStepID(String stepID)
	{
		this.stepID = stepID;
	}

	public void setSubRequestID(String subRequestID)
	{
		this.subRequestID = subRequestID;
	}

	
	static LoggingContext createDefaultContext()
	{
		LoggingContext defaultContext = new LoggingContext();

		defaultContext.requestID = defRequestID;
		defaultContext.sessionID = defSessionID;
		defaultContext.stepID = defStepID;
		defaultContext.subRequestID = defSubRequestID;

		return defaultContext;
	}

	/**
	 * Overwrites all four IDs on the indication with this context's current values.
	 */
	void prepareIndication(LogIndication ind)
	{
		ind.setRequestID(getRequestID());
		ind.setSessionID(getSessionID());
		ind.setStepID(getStepID());
		ind.setSubRequestID(getSubRequestID());
	}
}
