/*
 * Invokes requests for this server by delegating entirely to RequestInvoker.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.reportservice.RequestInvoker;

public class BIBusTKServerRequestInvoker extends RequestInvoker
{
    /**
     * The parameter types tie the factory and handler to this server's classes; all behavior comes
     * from the superclass.
     */
    public BIBusTKServerRequestInvoker(BIBusTKServerComponentFactory componentFactory, BIBusTKServerRequestHandler handler, InteractiveReportExecutingRequests executingRequests)
    {
        super(componentFactory, handler, executingRequests);
    }

}
