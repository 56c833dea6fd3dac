/*
 * Specializes the report-server in-progress request tracking for this server type, passing the
 * handler unchanged to the superclass. It adds only a cleanRequest that does no cleanup and a hook
 * that swaps the logger.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.reportservice.IRSHandler;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.util.PogoLogger;

public class BIBusTKServerInProgressRequests extends ReportServerInProgressRequests
{
    private static PogoLogger log = PogoLogger.getLogger();

    public BIBusTKServerInProgressRequests(IRSHandler reportServerHandler)
    {
        super(reportServerHandler);
    }

    public void cleanRequest()
    {
        // Deprecated: only logs a warning with the caller's stack trace
        log.warn("Deprecated method called. ", log.getStackTrace());
    }
    //  static for testability
    static void setLoggerForTesting(PogoLogger log)
    {
        // The logger is static, so a replacement applies to every instance, including those
        // already constructed.
        BIBusTKServerInProgressRequests.log = log;
    }

}
