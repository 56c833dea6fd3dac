package com.norbevia.pogo.reportservice;

import org.dom4j.Element;

/**
 * Provides information about a requester request
 */
public interface ReportServerRequestInformation 
{
	
	 /**
	   * Returns the request ID of the request.
	   */
	  public String getRequestID();

	  /**
	   * Returns the ID of the process that is servicing the request.
	   */
	  public int getProcessID();
	  
	  /**
	   * Returns the system time when the request started
	   */
	  public long getStartTime();
	  
	  /**
	   * the system time when the request was last accessed by the reportservice
	   */
	  public long getLastAccessed();
	  
	  /**
	   * Returns the ID of the passport associated with this request
	   */
	  public String getPassportID();
	  
	  /**
	   * Returns the time that the connection for this request was obtained
	   */
	  public long getStartedExecutingTime();
	  
	  /**
	   * Returns the path of the report being executed in this request
	   */
	  public String getReportPath();
	  
	  /**
	   * Returns the body of the request (to report service)
	   */
	  public Element getRequestBody();
	  
}
