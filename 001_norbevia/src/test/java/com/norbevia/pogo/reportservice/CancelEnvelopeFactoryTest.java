/*
 * Parses a request envelope with a report-server body handler and builds a cancel request from it.
 * The cancel comes out as a dom4j BIBusEnvelope whose SOAP body holds the CANCEL element.
 */
package com.norbevia.pogo.reportservice;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.stax.StaxEnvelope;
import com.norbevia.pogo.pdk.stax.StaxEnvelopeFactory;
import com.norbevia.pogo.util.PogoLogger;

/** The cancel request built from a request's envelope. */
public class CancelEnvelopeFactoryTest
{
    /**
     * The header carries a conversation context with an id and a process id, and the body is a run
     * request for one search path.
     */
    private static final String ENVELOPE =
        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
        + "<SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\">"
        + "<bus:tracking><bus:conversationContext><id>cc-1</id><processID>7</processID></bus:conversationContext></bus:tracking>"
        + "</bus:biBusHeader></SOAP-ENV:Header>"
        + "<SOAP-ENV:Body><run><searchPath>/content/r1</searchPath></run></SOAP-ENV:Body></SOAP-ENV:Envelope>";

    @Test
    public void cancelFromStaxEnvelopeIsInTheSoapBody() throws Exception
    {
        // The body handler reads the run request's body while the envelope is parsed.
        StaxEnvelope request = StaxEnvelopeFactory.createStaxEnvelope(ENVELOPE, new ReportServerBodyHandler());

        BIBusEnvelope cancel = CancelEnvelopeFactory.createCancelEnvelope(request, PogoLogger.getLogger());

        assertNotNull(cancel);
        // The cancel envelope is the message of the assertion, so a failure shows what was built.
        assertNotNull(cancel.toString(), cancel.getBody().element(CancelEnvelopeFactory.CANCEL));
    }
}
