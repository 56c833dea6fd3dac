/*
 * When a request has faulted and nothing has responded yet, replaces the reply with an HTML error
 * page that carries the fault. The fault is first turned into an envelope against the request
 * envelope. The result is then written into the page as indented XML, as an exception message with
 * its stack trace, or as its string form, always HTML-escaped inside a PRE block. The page is sent
 * as the single response attachment with status 200, an empty header set and an empty response
 * envelope, so clients see a success status even for faults.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class FakeXTSHandler extends BasicHandler
{
    final static Logger cat =
        Hierarchy.getDefaultHierarchy().getLoggerFor(FakeXTSHandler.class.getName());

    public FakeXTSHandler()
    {
        super(cat);
    }

    public void compose_impl(PogoEngine theEngine) throws PogoException
    {
    }

    public void invokeImpl( MessageContext mc) throws PogoException
    {
        // do nothing if we have already produced a response

        if ( mc.hasResponded() )
            return;

        // do we have a "fault?"  If so, generate the simple response
        // response with the fault's SOAP envelope (as DumpXMLHandler writes
        // it) followed by an 200 HTTP status code

        Object fo = mc.getFault();
        if ( fo == null )
            return;
        // From here fo holds the envelope generated for the fault rather than the fault itself,
        // and the type tests below run against that result.
        fo = mc.getFault().generateEnvelope((BIBusEnvelope) mc.getProperty("request.envelope"));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter w = new PrintWriter(baos);
        try
        {
            // The page starts with its own part header; the embedded newlines plus println's line
            // separator leave a blank line before the HTML.
            w.println("Content-Type: text/html\n\n");
            w.println("<HTML><HEAD><TITLE>Dispatcher Error</TITLE><HEAD><BODY><H1>An error was detected by the dispatcher.</H1><BR>");
            w.println("Please pretend this is a nicely formatted error page.<PRE>");

            if ( fo instanceof SOAPEnvelope || fo instanceof Element )
            {
                // (it might be "nicer" to print soapenvelope by ahem
                // "enveloping" the given body inside a full envelope)

                StringWriter xml_text = new StringWriter();
                // Indents each level by three spaces and starts elements on new lines.
                XMLWriter xml_writer = new XMLWriter(xml_text,  new OutputFormat("   ", true));
                if ( fo instanceof SOAPEnvelope )
                    xml_writer.write( ((SOAPEnvelope) fo).getEnvelope() );
                else
                    xml_writer.write( (Element) fo );
                xml_writer.close();
                // Escaping makes the XML show as literal text in the PRE block instead of being
                // read as HTML tags.
                w.print(StringEscapeUtils.escapeHtml(xml_text.toString()));
                w.println("</PRE></BODY></HTML>\n");
                w.close();
            }
            else if ( fo instanceof Exception)
            {
                Exception x = (Exception) fo;
                w.println("exception: " + StringEscapeUtils.escapeHtml(x.getMessage()));

                StringWriter trace = new StringWriter();
                PrintWriter trace_writer = new PrintWriter(trace);
                // The stack trace is captured into a string so it can be HTML-escaped before it
                // goes into the page.
                x.printStackTrace(trace_writer);
                trace_writer.flush();
                w.print(StringEscapeUtils.escapeHtml(trace.toString()));
                w.println("</PRE></BODY></HTML>\n");
                w.close();
            }
            else
            {
                w.print(StringEscapeUtils.escapeHtml(fo.toString()));
                w.println("</PRE></BODY></HTML>\n");
                w.close();
            }
        }
        catch ( IOException x )
        {
            // A write error is only logged; the response below is still set from whatever bytes
            // reached baos.
            cat.error("error writing fake XTS response", x);
        }

        List<InputStream> al = new ArrayList<InputStream>();
        al.add(new ByteArrayInputStream(baos.toByteArray()));

        mc.setProperty("response.attachments", al.iterator());
        // Every fault page uses this same fixed boundary string.
        mc.setProperty("response.boundary", "hoohaw--wahoow");     // maybe make this random later

        mc.setProperty("response.status_code", "200");
        mc.setProperty("response.status_msg", "OK");

        InternetHeaders response_headers = new InternetHeaders();
        mc.setProperty("response.headers", response_headers);

        // create an empty response envelope and put it into the message context

        SOAPEnvelope resp_env = new BIBusEnvelope();
        mc.setProperty("response.envelope", resp_env);
    }
}
