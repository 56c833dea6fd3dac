package com.norbevia.pogo.pds;

import org.dom4j.Element;

/**
 * A read-only view of a planning data service request. In PlanningDataServiceRequest the times
 * come from System.currentTimeMillis, and the started-executing time stays 0 until sendRequest
 * runs.
 */
public interface PlanningDataServiceRequestInformation {
    /**
     * Retrieve the conversation context id that this request is on.
     * 
     * @return conversation context id
     */
    String getRequestID();

    /**
     * Retrieve the process id where this request is processed
     * 
     * @return process id
     */
    int getProcessID();

    /**
     * Retrieve the time when this request is first created
     * 
     * @return time
     */
    long getStartTime();
    
    /**
     * Retrieve the time when this request is last access
     * 
     * @return time
     */
    long getLastAccessed();
    
    /**
     * Retrieve the passport ID used for this request
     * 
     * @return passport ID
     */
    String getPassportID();

    /**
     * Retrieve the time when this request is starting to execute on the
     * gateway. If this request has not started executing on the gateway, then
     * 0 will return.
     * 
     * @return time 
     */
    long getStartedExecutingTime();

    /**
     * Retrieve the body of this request as an element
     * 
     * @return body in element
     */
    Element getRequestBody();
}
