/*
 * Exercises the dom4j envelope. A parsed multi-ref that refers to itself is dereferenced into the
 * element pointing at it, and a header copied into a parsed envelope replaces the one it had.
 */
package com.norbevia.pogo.pdk;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

/** The dom4j envelope model: parsing with multi-ref dereferencing, and a header copied into a parsed envelope. */
public class SOAPEnvelopeTest
{
    @Test
    public void selfReferencingMultiRefIsDereferenced() throws Exception
    {
        // next points by href to the item with id n1, and that item's own next points back to n1.
        // Parsing must still finish and put the item's content under next.
        BIBusEnvelope envelope = new BIBusEnvelope(new StringReader(
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + "<node><next href=\"#n1\"/></node>"
            + "<item id=\"n1\"><name>a</name><next href=\"#n1\"/></item>"
            + "</SOAP-ENV:Body></SOAP-ENV:Envelope>"));
        assertEquals("a", envelope.getBody().element("node").element("next").elementText("name"));
    }

    @Test
    public void headerCopiedIntoAParsedEnvelopeReplacesItsHeader() throws Exception
    {
        BIBusEnvelope parsed = new BIBusEnvelope(new StringReader(
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Header><old/></SOAP-ENV:Header><SOAP-ENV:Body/></SOAP-ENV:Envelope>"));
        // Copies the header of a fresh envelope. Exactly one Header remaining shows the old one
        // was replaced, not joined by a second.
        new BIBusEnvelope().copyHeaderTo(parsed);
        assertEquals(parsed.toString(), 1, parsed.getEnvelope().elements("Header").size());
    }
}
