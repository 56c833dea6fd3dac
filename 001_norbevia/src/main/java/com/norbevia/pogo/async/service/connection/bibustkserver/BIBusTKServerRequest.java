/*
 * Wraps one incoming envelope with its headers, queue, dispatcher id and executing-request
 * registry, all passed unchanged to ReportServerRequest. It differs from the superclass only by
 * overriding isInProgress.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.reportservice.ReportServerRequest;

import javax.mail.internet.InternetHeaders;

public class BIBusTKServerRequest extends ReportServerRequest
{

    public BIBusTKServerRequest(BIBusTKServerComponentFactory componentFactory,
            BIBusEnvelope anEnvelope, InternetHeaders headers,
            ReportServerQueue queue, String dispatcherGuid,
            InteractiveReportExecutingRequests executingRequests)
    {
        // The factory parameter is narrowed to this server's type, but the superclass receives it
        // as is.
        super(componentFactory, anEnvelope, headers, queue, dispatcherGuid, executingRequests);
    }

    // these requests are never reported as in progress
    @Override
    public boolean isInProgress()
    {
        return false;
    }
}
