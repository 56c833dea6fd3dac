/*
 * Reads facts about a request from a SOAP body: the method name, and a report path worked out by a
 * decoder class.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.monitoring.jmx.report.ReportNameDecoder;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.BodyHandler;

import java.util.Iterator;

import org.dom4j.Element;

public class Dom4jBodyHandler implements BodyHandler
{
   private final SOAPEnvelope envelope;

   public Dom4jBodyHandler(SOAPEnvelope envelope)
   {
      this.envelope = envelope;
   }

   @Override
   public String getMethodName()
   {
      Element body = envelope.getBody();
      Iterator<Element> it = body.elementIterator();
      // The method is taken to be the first child element of the body; an empty body gives null.
      Element method = it.hasNext() ? it.next() : null;
      return method != null ? method.getName() : null;
   }

   @Override
   public String getReportPath()
   {
      return ReportNameDecoder.getReportName(envelope.getBody());
   }

}
