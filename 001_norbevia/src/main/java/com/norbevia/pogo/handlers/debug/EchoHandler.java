/*
 * Echoes an incoming request back to the caller as plain text, for debugging. invokeImpl writes
 * the request envelope as XML, then each request attachment under a numbered heading, into one
 * buffer. It wraps that buffer in a single text/plain part with its own Content-Type and
 * Content-Length headers. It then sets the response properties on the MessageContext, so the
 * response is a multipart/related message with an empty envelope and that one part as its only
 * attachment.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import com.norbevia.pogo.util.StringUtils;

public class EchoHandler extends BasicHandler
{
	private static final String CRLF		= "\r\n";

	public EchoHandler()
	{
		super(null);
	}

	public void invokeImpl(MessageContext mc)
		throws PogoException
	{
		try
		{
			// create response headers
			String boundary = StringUtils.getUniqueValue();
			InternetHeaders headers = new InternetHeaders();
			// The same boundary value is also stored as response.boundary, so the header and the
			// part separators match.
			headers.addHeader("Content-Type", "multipart/related; boundary=" + boundary);

			// get the request envelope and attachments
			SOAPEnvelope requestEnvelope = (SOAPEnvelope)mc.getProperty("request.envelope");
			// This may be null when the request has no attachments; the body then holds only the
			// envelope and the closing line.
			Iterator<InputStream> it = getRequestAttachments(mc);

			// output it to stream/bytearray
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write("SOAPEnvelope\r\n============\r\n\r\n".getBytes());
			requestEnvelope.writeAsXML(body);

			if ( it != null )
			{
				byte[] buffer = new byte[8192];
				int bytesRead;
				// Attachments are numbered from 1 in the order the iterator yields them.
				int i = 1;
				while (it.hasNext())
				{
					String attachmentLine = CRLF + CRLF + "Attachment " + i + CRLF + "============" + CRLF + CRLF;
					body.write(attachmentLine.getBytes());
					InputStream in = it.next();
					// Each stream is copied to its end in 8192-byte chunks before the next
					// attachment heading is written.
					bytesRead = in.read(buffer);
					while ( bytesRead != -1 )
					{
						body.write(buffer, 0, bytesRead);
						bytesRead = in.read(buffer);
					}
					i++;
				}
			}
			body.write((CRLF + CRLF + "End of Request").getBytes());
			body.flush();
			byte[] bodyBytes = body.toByteArray();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] CRLF_BYTES = CRLF.getBytes();

			// add content type, content length and body to array
			baos.write("Content-Type: text/plain".getBytes());
			baos.write(CRLF_BYTES);
			baos.write("Content-Length: ".getBytes());
			// Content-Length counts the body bytes only, not these part headers. For a 500-byte
			// body it reads "Content-Length: 500".
			baos.write(String.valueOf(bodyBytes.length).getBytes());
			baos.write(CRLF_BYTES);
			baos.write(CRLF_BYTES);
			// writeTo copies the same bytes that were measured into bodyBytes, so the length above
			// matches what follows the blank line.
			body.writeTo(baos);
			baos.flush();

			List<InputStream> content = new ArrayList<InputStream>(1);
			content.add(new ByteArrayInputStream(baos.toByteArray()));

			mc.setResponseName("response");
			// The envelope is a new empty BIBusEnvelope; all of the echoed data travels in the
			// attachment.
			mc.setProperty("response.envelope", new BIBusEnvelope());
			mc.setProperty("response.headers", headers);
			mc.setProperty("response.status_code", "200");
			mc.setProperty("response.status_msg", "OK");
			mc.setProperty("response.boundary", boundary);
			mc.setProperty("response.attachments", content.iterator());
		}
		catch ( Exception ex )
		{
			// A failure is printed and becomes a fault on the message. No response properties are set in that case.
			ex.printStackTrace();
			throw new PogoException("Can't create echo response", ex);
		}
	}

	private Iterator<InputStream> getRequestAttachments(MessageContext mc)
	{
		return (Iterator)mc.getProperty("request.attachments");
	}


}
