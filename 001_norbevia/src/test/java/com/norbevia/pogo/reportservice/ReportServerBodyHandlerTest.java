/*
 * Checks the report-server body handler. A request with an empty body gives an empty report path,
 * and a recorded run body reads back as XML.
 */
package com.norbevia.pogo.reportservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.norbevia.pogo.pdk.stax.StaxEnvelopeFactory;

/** The report path read from a request body. */
public class ReportServerBodyHandlerTest
{
    /**
     * Header and Body are both self-closing, so the body has no element to record.
     */
    private static final String EMPTY_BODY =
        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<SOAP-ENV:Header/><SOAP-ENV:Body/></SOAP-ENV:Envelope>";

    @Test
    public void emptyBodyHasAnEmptyReportPath() throws Exception
    {
        ReportServerBodyHandler body = new ReportServerBodyHandler();
        StaxEnvelopeFactory.createStaxEnvelope(EMPTY_BODY, body);

        // An empty body gives an empty string, not null.
        assertEquals("", body.getReportPath());
    }

    @Test
    public void recordedBodyReadsBackAsXML() throws Exception
    {
        ReportServerBodyHandler body = new ReportServerBodyHandler();
        StaxEnvelopeFactory.createStaxEnvelope(EMPTY_BODY.replace("<SOAP-ENV:Body/>",
            "<SOAP-ENV:Body><run><searchPath>/content/r1</searchPath></run></SOAP-ENV:Body>"), body);

        // asXML gives only the recorded body element, with no envelope around it.
        assertEquals("<run><searchPath>/content/r1</searchPath></run>", body.asXML());
    }
}
