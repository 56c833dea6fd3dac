/*
 * Sends a ready-made BIBus envelope over one given report server connection, without changing it
 * and without reading the reply. The constructor passes no request to the superclass. It picks an
 * envelope factory that matches the envelope and stores the envelope as the request. The overrides
 * then return the stored connection, log send and receive timings, and supply a body handler,
 * while leaving the request and the response body untouched.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.EnvelopeFactory;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;
import com.norbevia.pogo.util.PogoLogger;

import javax.mail.internet.InternetHeaders;

public class ReportServicePassThroughCommand extends BIBusPassThroughCommand {
    /**
     * The logger name is built from ReportServerRequest's class with a "perf." prefix, not from
     * this class, so these timing lines go under that name.
     */
    private PogoLogger perfLog = PogoLogger.getLoggerFor("perf." + ReportServerRequest.class.getName());
    private ServerConnection aConnection;

    public ReportServicePassThroughCommand(BIBusEnvelope envelope, InternetHeaders headers, ServerConnection connection) {
        super(null, headers);
        aConnection = connection;
        // The factory is chosen from the same envelope and set before the envelope itself.
        EnvelopeFactory envelopeFactory = EnvelopeFactorySelector.getFactoryFor(envelope);
        setEnvelopeFactory(envelopeFactory);
        setRequestEnvelope(envelope);
    }

    @Override
    protected ServerConnection fetchServerConnection() {
        return aConnection;
    }

    @Override
    protected void logPerformanceRequestSent() {
        perfLog.info("Request sent to report Server");
    }

    @Override
    protected void logPerformanceResponseReceived() {
        perfLog.info("Response received from report Server");
    }

    @Override
    protected BodyHandler getResponseBodyHandler() {
        return new ReportServerBodyHandler();
    }

    @Override
    protected void processResponseBody() throws CommandExecutionException {
        // the response body is not examined, not even for a SOAP fault
    }

    @Override
    protected void updateRequest() throws CommandExecutionException {
        // the envelope given to the constructor is sent unchanged
    }
}
