/*
 * A report server request that can carry input-stream attachments. setRequestAttachments reads an
 * iterator from the message context property "request.attachments". addRequestAttachments passes
 * that iterator to the command, but only when it still has elements. An empty iterator is the
 * default, so adding attachments does nothing when none were set.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;

public class ReportServerMultipartRequest extends ReportServerRequest {

    private static final PogoLogger log = PogoLogger.getLogger();

    protected Iterator<InputStream> requestAttachments = Collections.<InputStream>emptyList().iterator();

    public ReportServerMultipartRequest(RSComponentFactory factory,
            BIBusEnvelope anEnvelope, InternetHeaders headers,
            ReportServerQueue queue, String dispatcherGuid,
            InteractiveReportExecutingRequests executingRequests)
    {
        super(factory, anEnvelope, headers, queue, dispatcherGuid, executingRequests);
    }

    @Override
    public void setRequestAttachments(MessageContext mc) {

        Iterator<InputStream> attachments = getRequestAttachments(mc);
        // A null property leaves the current iterator in place, which by default is the empty one.
        if (attachments != null ) {
            log.debug("Setting request attachments. Attachments iterator hasNext(): ", attachments.hasNext());
            requestAttachments = attachments;
        }
    }

    private Iterator<InputStream> getRequestAttachments(MessageContext mc) {
        // The unchecked cast fails only if the property holds something that is not an Iterator;
        // element types are not checked here.
        return (Iterator<InputStream>) mc.getProperty("request.attachments");
    }

    @Override
    protected void addRequestAttachments() {
        // Only hasNext is checked; the iterator is handed over as it is, and reading from it is
        // left to the command.
        if (requestAttachments.hasNext()) {
            log.debug("Adding request attachments. Attachments iterator hasNext(): ", requestAttachments.hasNext());
            command.setRequestAttachments(requestAttachments);
        }
    }

}
