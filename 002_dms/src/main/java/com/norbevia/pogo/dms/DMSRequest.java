/*
 * Represents a DMS request by passing the factory, envelope, headers, queue, dispatcher identifier
 * and executing-request tracker to the report server request base.
 */
package com.norbevia.pogo.dms;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.reportservice.ReportServerRequest;

import javax.mail.internet.InternetHeaders;

/**
 * DMS Request process specific and extends ReportServerRequest
 */
public class DMSRequest extends ReportServerRequest{

    public DMSRequest( DMSComponentFactory factory,  
                       BIBusEnvelope anEnvelope,          
                       InternetHeaders headers,   
                       ReportServerQueue queue,   
                       String dispatcherGuid,  
                       InteractiveReportExecutingRequests executingRequests
         ) {
        // Arguments reach the parent in the order received; the class adds no state or behaviour
        // of its own.
        super(factory, anEnvelope, headers, 
              queue, dispatcherGuid , executingRequests);
    }

} //EOC, DMSRequest
