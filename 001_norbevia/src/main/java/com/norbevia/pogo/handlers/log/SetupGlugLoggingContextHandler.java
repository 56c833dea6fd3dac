/*
 * For each request, this handler reads a transaction id and a logging-session cookie from the
 * request envelope and pushes them into GlugLoggingContext. The transaction id comes from the
 * X-CA-Transaction transport value when it is non-empty. Otherwise it comes from the CATransaction
 * cookie. If neither is present, no transaction id is set.
 */
package com.norbevia.pogo.handlers.log;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.ibm.bi.logging.glug.support.web.GlugLoggingContext;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class SetupGlugLoggingContextHandler extends BasicHandler {

    private static final Logger cat =
            Hierarchy.getDefaultHierarchy().getLoggerFor(SetupGlugLoggingContextHandler.class.getName() );

    public SetupGlugLoggingContextHandler() {
        super(cat);
    }


    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        if(envelope == null) {
            cat.error("null request.envelope property in MessageContext received by dispatcher!");
            // Without an envelope, neither the transaction id nor the session control is set for
            // this request.
            return;
        }
        String value = envelope.getDispatcherTransportValue("X-CA-Transaction");
        if ((null != value)  && (value.length() > 0))
        {
            cat.debug("found transaction id header in soap request, add to logging context");
            GlugLoggingContext.setupLoggingTransactionIDs(value);
        } else {
            value = envelope.getCookieValue("CATransaction");
            if((null != value) && (value.length() > 0))
            {
                cat.debug("found transaction id cookie, add value to logging context: " + value);
                GlugLoggingContext.setupLoggingTransactionIDs(value);
            } else {
                cat.debug("No transaction id context found in request.envelope " + envelope.toString());
            }
        }
        // This runs whatever happened to the transaction id. sessionValue can be null when the
        // cookie is absent, and it is passed on as is.
        String sessionValue = envelope.getCookieValue("ba-logging-session");
        GlugLoggingContext.setupLoggingControl(sessionValue);
    }
}
