/*
 * Keeps everything from RSComponentFactory and replaces only newReportServerRequest, which returns
 * a ReportServerMultipartRequest built with the queue held by the handler.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

import javax.mail.internet.InternetHeaders;

//specific component instance generator class
public class RSComponentMultipartFactory extends RSComponentFactory {
    
    private PogoLogger category = PogoLogger.getLogger();
   
    
    @Override // otherwise similar to super, but call multipart-flavor ctor
    public ReportServerMultipartRequest newReportServerRequest( MessageContext mc, BIBusEnvelope envelope, InternetHeaders headers, ReportServerQueue queue, String dispatcherGuid, InteractiveReportExecutingRequests executingRequests ) {
        // The handler field is private to the parent, so it is read through getHandler; setHandler
        // must have run first.
        IRSHandler reportServerHandler = getHandler();
        
        if ( category.isDebugEnabled() )
            category.debug( "Using ReportServerMultipartRequest objects" );
        return new ReportServerMultipartRequest( this, envelope, headers, reportServerHandler.getReportServerQueue(), dispatcherGuid, executingRequests );
        }
   
}
