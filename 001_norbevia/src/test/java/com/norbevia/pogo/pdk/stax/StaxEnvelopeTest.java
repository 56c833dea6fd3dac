/*
 * Exercises the StAX envelope. It reads the cookie, CAF, conversation context and fault from a
 * parsed envelope, writes them with asXML and reads them back. A copied header is shown to be
 * independent of its source, cleared cookies are dropped, and an empty cookie array survives a
 * copy. The tests also cover a fault built from nothing, a body recorded by a body handler and
 * replayed, a hop count too big for an int, and the recorder and DOM4j writer used for such
 * replays.
 */
package com.norbevia.pogo.pdk.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.pdk.common.ConversationContext;
import com.norbevia.pogo.reportservice.ReportServerBodyHandler;
import com.norbevia.pogo.stax.utils.DOM4jXMLStreamWriter;
import com.norbevia.pogo.stax.utils.recorder.StartElementRecorder;

/** The StAX envelope model: header parts and fault read, written and read back, and body recording. */
public class StaxEnvelopeTest
{
    /**
     * One cookie, c1 = v1, plus a CAF secure state and a conversation context. String.format puts
     * the body in place of %s.
     */
    private static final String ENVELOPE =
        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">"
        + "<SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\">"
        + "<bus:hdrSession><bus:cookieVars SOAP-ENC:arrayType=\"bus:cookieVar[1]\"><item><name>c1</name><value>v1</value></item></bus:cookieVars></bus:hdrSession>"
        + "<bus:CAF><secureState>s-1</secureState></bus:CAF>"
        + "<bus:tracking><bus:conversationContext><id>cc-1</id><nodeID>n-1</nodeID><processID>7</processID>"
        + "<affinityStrength>2</affinityStrength><status>ok</status></bus:conversationContext></bus:tracking>"
        + "</bus:biBusHeader></SOAP-ENV:Header>"
        + "<SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /**
     * One exception with one message, at nesting level 1.
     */
    private static final String FAULT = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>bad</faultstring>"
        + "<detail><bus:exception><severity>error</severity><errorCode>E-1</errorCode>"
        + "<bus:message><messageString>m-1</messageString><nestingLevel>1</nestingLevel></bus:message></bus:exception></detail></SOAP-ENV:Fault>";

    /**
     * Checks every header and fault value that ENVELOPE and FAULT carry, so it can be run on the
     * first parse and again on the reparse.
     */
    private static void assertParts(StaxEnvelope envelope)
    {
        assertEquals("v1", envelope.getCookieValue("c1"));
        assertEquals("s-1", envelope.getCAFSecureState());
        ConversationContext context = envelope.getBiBusHeader().getTracking().getConversationContext();
        assertEquals("cc-1", context.getId());
        assertEquals("n-1", context.getNodeId());
        assertEquals(7, context.getProcessId());
        assertEquals(2, context.getAffinityStrength());
        assertEquals("ok", context.getStatus());
        assertEquals("SOAP-ENV:Client", envelope.getBodyFault().getFaultCode());
        assertEquals("bad", envelope.getBodyFault().getFaultString());
        BodyFaultException exception = envelope.getBodyFault().getDetail().getExceptions().get(0);
        assertEquals("E-1", exception.getErrorCode());
        assertEquals("error", exception.getSeverity());
        assertEquals("m-1", exception.getMessages().get(0).getMessageString());
        assertEquals(Integer.valueOf(1), exception.getMessages().get(0).getNestingLevel());
    }

    @Test
    public void headerPartsAndFaultSurviveParseWriteAndParse() throws Exception
    {
        // A null body handler means the body is not recorded by any handler.
        StaxEnvelope envelope = StaxEnvelopeFactory.createStaxEnvelope(String.format(ENVELOPE, FAULT), null);
        assertParts(envelope);
        // Parsing the written XML again must give the same values, so nothing is lost in writing.
        assertParts(StaxEnvelopeFactory.createStaxEnvelope(envelope.asXML(), null));
    }

    @Test
    public void copiedHeaderIsIndependentAndClearedCookiesAreDropped() throws Exception
    {
        StaxEnvelope envelope = StaxEnvelopeFactory.createStaxEnvelope(String.format(ENVELOPE, ""), null);
        // An envelope with no content, used as the copy target.
        StaxEnvelope copy = StaxEnvelopeFactory.createStaxEnvelope();
        envelope.copyBiBusHeaderTo(copy);
        copy.setCookie("c1", "changed");
        copy.getBiBusHeader().getTracking().getConversationContext().setStatus("done");
        // The source keeps v1 and ok after the copy was changed, so the copy shares no objects
        // with it.
        assertEquals("v1", envelope.getCookieValue("c1"));
        assertEquals("ok", envelope.getConversationContextStatus());
        // A body with no Fault gives a fault object that reports it is not present.
        assertFalse(envelope.getBodyFault().isPresent());

        // Clearing the parsed cookie list makes the lookup return null and removes the cookieVars
        // element from the output.
        envelope.getBiBusHeader().getHdrSession().getCookieVars().clear();
        assertNull(envelope.getCookieValue("c1"));
        assertFalse(envelope.asXML(), envelope.asXML().contains("cookieVars"));
    }

    @Test
    public void copiedHeaderKeepsAnEmptyCookieArray() throws Exception
    {
        // Swaps the one-item cookie array for an empty one with arrayType cookieVar[0].
        StaxEnvelope envelope = StaxEnvelopeFactory.createStaxEnvelope(String.format(ENVELOPE, "").replace(
            "bus:cookieVar[1]\"><item><name>c1</name><value>v1</value></item></bus:cookieVars>", "bus:cookieVar[0]\"/>"), null);
        StaxEnvelope copy = StaxEnvelopeFactory.createStaxEnvelope();
        envelope.copyBiBusHeaderTo(copy);
        // Unlike a list cleared after parsing, an empty array read from input is still written in
        // the copy.
        assertTrue(copy.asXML(), copy.asXML().contains("cookieVars"));
    }

    @Test
    public void faultBuiltOnAnEmptyEnvelopeIsWritten() throws Exception
    {
        // The fault, its detail, an exception and a message are all created through getters and
        // createAndAdd calls on an envelope that had no fault.
        StaxEnvelope envelope = StaxEnvelopeFactory.createStaxEnvelope();
        envelope.getBodyFault().setFaultCode("Server");
        BodyFaultException exception = envelope.getBodyFault().getDetail().createAndAddException();
        exception.setErrorCode("E-2");
        exception.createAndAddMessage().setMessageString("m-2");
        StaxEnvelope read = StaxEnvelopeFactory.createStaxEnvelope(envelope.asXML(), null);
        assertEquals("Server", read.getBodyFault().getFaultCode());
        assertEquals("m-2", read.getBodyFault().getDetail().getExceptions().get(0).getMessages().get(0).getMessageString());
    }

    @Test
    public void recordedBodyIsReplayedWithItsEndElements() throws Exception
    {
        // The handler receives the body during parsing. It takes the method name from the first
        // body element and the report path from searchPath.
        ReportServerBodyHandler body = new ReportServerBodyHandler();
        StaxEnvelope envelope = StaxEnvelopeFactory.createStaxEnvelope(
            String.format(ENVELOPE, "<run><searchPath>/content/r1</searchPath><opt/></run>"), body);
        assertEquals("run", body.getMethodName());
        assertEquals("/content/r1", body.getReportPath());
        // Whitespace is removed before comparing, so any indentation in the output does not
        // matter. The replayed body must close each element, including the empty opt.
        assertTrue(envelope.asXML(), envelope.asXML().replaceAll("\\s", "").contains("<run><searchPath>/content/r1</searchPath><opt/></run>"));
    }

    @Test
    public void hopCountBeyondAnIntIsWrittenAsAnInteger() throws Exception
    {
        StaxEnvelope envelope = StaxEnvelopeFactory.createStaxEnvelope(
            String.format(ENVELOPE, "").replace("<bus:tracking>", "<bus:tracking><hopCount>3000000000</hopCount>"), null);
        assertTrue(envelope.asXML(), envelope.asXML().contains("xsd:integer\">3000000000</hopCount>"));
    }

    @Test
    public void recordedStartElementWithTextIsReplayedWithItsAttributes() throws Exception
    {
        // nextTag moves the reader onto the start of a, which the recorder then records.
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader("<a xmlns:p=\"urn:p\" p:k=\"v\"/>"));
        reader.nextTag();
        StartElementRecorder recorder = new StartElementRecorder(reader);
        recorder.record();
        recorder.setElementText("t");
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        // Replay writes the start tag, the namespace, the prefixed attribute and the text but not
        // the end tag, so the test writes the end tag itself.
        recorder.replay(writer);
        writer.writeEndElement();
        writer.flush();
        assertEquals("<a xmlns:p=\"urn:p\" p:k=\"v\">t</a>", out.toString());
    }

    @Test
    public void emptyElementTakesItsAttributesButNotTheContentAfterIt() throws Exception
    {
        DOM4jXMLStreamWriter writer = new DOM4jXMLStreamWriter(false);
        writer.writeStartElement("r");
        // An attribute written right after writeEmptyElement belongs to a. b then opens as a's
        // sibling, not its child.
        writer.writeEmptyElement("a");
        writer.writeAttribute("k", "v");
        writer.writeStartElement("b");
        writer.writeEndElement();
        writer.writeEndElement();
        assertEquals("<r><a k=\"v\"/><b/></r>", writer.toElement().asXML());
    }
}
