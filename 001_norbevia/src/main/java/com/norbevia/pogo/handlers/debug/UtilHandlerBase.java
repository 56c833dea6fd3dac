/*
 * Base for the debug handlers. It returns a raw HTTP body as the response by packing the header
 * lines and the body into a single attachment stream, together with a status code. It also offers
 * a helper that renders a localized not-found page through an ErrorPageGenerator and sends it with
 * status 404. The one-argument constructor creates its own generator, and the two-argument one
 * accepts a supplied generator.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.handlers.errorpage.ErrorPageGenerator;
import com.norbevia.pogo.handlers.errorpage.ErrorPageInfo;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Vector;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Logger;

public abstract class UtilHandlerBase extends BasicHandler {

	private static final PogoLogger log = PogoLogger.getLogger();
	private final ErrorPageGenerator errorPageGenerator;
	
    /**
     * Creates a new <code>UtilHandlerBase</code> instance.
     *
     * @param log a <code>Logger</code> value
     */
    public UtilHandlerBase(Logger log)
    {
    	this(log, new ErrorPageGenerator());
    }
    
    public UtilHandlerBase(Logger log, ErrorPageGenerator errorPageGenerator) {
    	super(log);
    	this.errorPageGenerator = errorPageGenerator;
    }

    public static void prepareResponse(MessageContext mc, String contentType, byte[] xmlBytes)
    throws IOException
    {
    	// Both short overloads delegate to the four-argument version with status 200; the String
    	// version first encodes the text as UTF-8.
    	prepareResponse(mc, contentType, xmlBytes, HttpURLConnection.HTTP_OK);
    }
    
    public static void prepareResponse(MessageContext mc, String contentType, String response)
    throws IOException
    {
    	prepareResponse(mc, contentType, response.getBytes("UTF-8"), HttpURLConnection.HTTP_OK);
    }

    /**
     * Builds no-cache headers and a Content-Length equal to the body's byte count; a 5-byte body
     * gives "Content-Length: 5". The blank line then separates the headers from the body. The
     * header text uses the platform default charset.
     */
    public static void prepareResponse(MessageContext mc, String contentType, byte[] xmlBytes, int statusCode)
    throws IOException
    {
        ByteArrayOutputStream baosMsg = new ByteArrayOutputStream();
        StringBuffer sb = new StringBuffer();
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Pragma: No-cache\r\n");
        sb.append("Expires: 0\r\n");
        sb.append("Cache-Control: no-cache\r\n");
        sb.append("Content-Length: ");
        sb.append(xmlBytes.length);
        sb.append("\r\n\r\n");
        baosMsg.write(sb.toString().getBytes());
        baosMsg.write(xmlBytes);

        // An envelope holding only a "response" element is stored as "response.envelope" next to
        // the attachment, and LogResponseHandler looks it up under that name.
        BIBusEnvelope resp_env = new BIBusEnvelope();
        resp_env.getBody().addElement("response");

        InternetHeaders hdrs = new InternetHeaders();
        mc.setProperty("response.headers", hdrs);
        mc.setProperty("response.envelope", resp_env);
        // The headers and body travel as one attachment stream, offered through an iterator.
        Vector<ByteArrayInputStream> v = new Vector<ByteArrayInputStream>(1);
        v.add(new ByteArrayInputStream(baosMsg.toByteArray()));
        mc.setProperty("response.attachments", v.iterator());
        mc.setProperty("response.boundary", "big-bad-boundary");
        mc.setProperty("response.status_code", Integer.toString(statusCode));
        mc.setProperty("response.status_msg", "OK");
        // The name "response" matches the "response." prefix of the properties set above.
        mc.respond("response");
    }
    
    protected void forceNotFoundPage(MessageContext mc) {
    	Locale locale = (Locale) mc.getProperty("locale");
    	ErrorPageInfo epInfo = new ErrorPageInfo("NOT_FOUND", locale);
    	epInfo.setBasehref(mc.getStrProperty("WEB_CONTENT_ROOT"));
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	this.errorPageGenerator.generateErrorPage(baos, epInfo);

    	try {
			// An IOException is logged here and not rethrown, so the caller gets no signal of the
			// failure.
			prepareResponse(mc, "text/html; charset=utf-8", baos.toByteArray(), HttpURLConnection.HTTP_NOT_FOUND);
		} catch (IOException x) {
			log.error("Error while generating page not found error page.", x);
		}
    	mc.setProperty("response.status_code", Integer.toString(HttpURLConnection.HTTP_NOT_FOUND));
    }

}
