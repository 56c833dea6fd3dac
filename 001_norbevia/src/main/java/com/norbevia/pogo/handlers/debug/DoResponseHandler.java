/*
 * Sends a fixed reply with no real payload. It sets a 200 OK status, an empty BIBusEnvelope and an
 * empty header set on the message context, and places the configured text in a single MIME
 * attachment. The text is read once, when the handler is composed, from the "text" element of its
 * configuration.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Vector;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

   public class DoResponseHandler extends BasicHandler
   {
      static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DoResponseHandler.class.getName());
      String message;

      public DoResponseHandler()
      {
         super(cat);
      }

      public void compose_impl( PogoEngine engine ) throws PogoException
      {
         message = getConfig().elementText("text");
      }

      public void invokeImpl( MessageContext mc ) throws PogoException
      {
         mc.setProperty("response.status_code","200");
         mc.setProperty("response.status_msg","OK");
         SOAPEnvelope response_env = new BIBusEnvelope();
         mc.setProperty("response.envelope",response_env);
         InternetHeaders response_hdrs = new InternetHeaders();
         mc.setProperty("response.headers",response_hdrs);
         StringBuffer sb = new StringBuffer();
         // The attachment carries its own part headers, ended by the blank line, ahead of the
         // body, so the text is sent as an uncached UTF-8 HTML part.
         sb.append("Content-Type: text/html; charset=utf-8\n");
         sb.append("Cache-Control: no-cache\n");
         sb.append("Pragma: no-cache\n");
         sb.append("\n");
         sb.append(message);
         Vector<InputStream> attachments = new Vector<InputStream>();
         attachments.add( new ByteArrayInputStream(sb.toString().getBytes(Charset.forName("UTF-8"))) );

         // A fixed boundary string separates the parts when the attachments are written out.
         mc.setProperty("response.boundary", "asdasfsdgrgsr" );
         // The attachments are stored as an iterator, which can be walked only once.
         mc.setProperty("response.attachments", attachments.iterator() );
      }
   }
