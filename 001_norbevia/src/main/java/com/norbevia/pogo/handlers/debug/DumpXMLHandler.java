/*
 * Writes one XML value from the request to the configured file, replacing the file's contents on
 * each call. The property name and file name are both required attributes read when the handler is
 * composed. Any failure is logged at debug level only, so the request carries on unaffected.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.FileOutputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Write an XML message context property, or the current fault, out to a file.
 */

   public class DumpXMLHandler extends BasicHandler
   {
      static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DumpXMLHandler.class.getName());
      String xml;
      String filename;

      public DumpXMLHandler()
      {
         super(cat);
      }

      public void compose_impl( PogoEngine engine ) throws PogoException
      {
      	xml = getRequiredAttribute(cat,"xml_name");
         filename = getRequiredAttribute(cat,"filename");
      }

      public void invokeImpl( MessageContext mc ) throws PogoException
      {
      	Object o;
      	// The literal name "mc.getFault()" selects the current fault instead of a property.
      	if (xml.equals("mc.getFault()"))
      		o = mc.getFault();
      	else
	      	o = mc.getProperty(xml);
      	FileOutputStream fos = null;
  			try 
  			{
					// The file is created before the value's type is checked, so a null or non-XML
					// value leaves an empty file.
					fos = new FileOutputStream(filename);
					XMLWriter xml_writer = new XMLWriter( fos );
					if (o instanceof Element)
					{
						xml_writer.write((Element)o);
					}
					else if (o instanceof Document)
					{
						xml_writer.write((Document)o);
					}
					else if (o instanceof SOAPEnvelope)
					{
						xml_writer.write(((SOAPEnvelope)o).getEnvelope());
					}
					else if (o instanceof Fault)
					{
               // A fault is first turned into a SOAP envelope built against the request envelope,
               // then written.
               BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
						xml_writer.write(((Fault)o).generateEnvelope(requestEnvelope).getEnvelope());
					}
					xml_writer.close();
   			}
   			catch( Exception x ) 
   			{
   				cat.debug("failed to log xml",x);	
   			}
   			finally
   			{
   				// Closes the file even when writing threw; any error from this close is ignored.
   				if (fos != null)
   				{
   					try { fos.close(); } catch( Exception e ) {}
   				}
   			}
      }
   }
