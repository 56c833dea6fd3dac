/*
 * Writes dumps as indented XML: start opens a dumps element tagged with the dispatcher.name
 * property, and each beginDump/endDump pair adds a timestamped dump element holding mbean elements
 * with their attributes. terminate closes the dumps element.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.p2pd.util.DOMWriter;
import com.norbevia.p2pd.util.PropertyInserter;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

public class MBeanDumpSimpleXMLOutputter extends MBeanDumpOutputter
{
	/**
	 * True from beginDump until the first putMBean, so an mbean element is closed only when one is
	 * open; e.g. a dump with no MBeans writes no stray closing tags.
	 */
	private boolean atBeginning;
	private String dispatcherName = PropertyInserter.getProperty("dispatcher.name");
	
	public void putMBean(ObjectName objectName)
	    throws IOException
	{
		if(!atBeginning)
			writeMBeanEnd();
		
		writer.write("<mbean name=\"");
		writer.write(DOMWriter.normalize(objectName.toString(), false));
		writer.write("\">\n");
		writer.write("\t<attributes>\n");
		atBeginning = false;
	}

	private void writeMBeanEnd() throws IOException {
		writer.write("\t</attributes>\n");
		writer.write("</mbean>\n");
	}

	public void putAttribute(Attribute attribute) throws IOException
	{
		writer.write("\t\t<attribute name=\"");
		writer.write(attribute.getName());
		writer.write("\">\n");
		writer.write("\t\t\t<value>\n\t\t\t\t");
		stringify(attribute.getValue());
		writer.write("\n\t\t\t</value>\n\t\t</attribute>\n");
	}

	/**
	 * A null value writes nothing, which leaves an empty value element. CompositeData is written
	 * recursively as nested composite, attribute and value elements, and any other value is
	 * written through its toString.
	 */
	private void stringify(Object value) throws IOException 
	{
	    if(value == null)
			return;
						
		if (value instanceof CompositeData) {
			CompositeData composite = (CompositeData) value;
			CompositeType type = composite.getCompositeType();
			Set keySet = type.keySet();
			// getAll returns values in the order of the names passed, so itemNames[i] pairs with
			// all[i].
			String[] itemNames = (String[]) keySet.toArray(new String[keySet.size()]) ;
			Object[] all = composite.getAll(itemNames);
			writer.write("<composite>\n");
			for(int i = 0; i < all.length; i ++)
			{
			    writer.write("<attribute name =\"");
			    writer.write(itemNames[i]);
			    writer.write("\">\n");
			    writer.write("<value>\n");

			    stringify(all[i]);

			    writer.write("\n</value>\n");
			    writer.write("</attribute>\n");
			}
		    writer.write("</composite>\n");
		} else {
			writer.write(DOMWriter.normalize(value.toString(), false));
		}
	}

	public void beginDump()
	    throws IOException
	{
		writer.write("<dump time=\"");
		Date now = new Date();
		writer.write(now.toString());
		writer.write("\">\n");
		atBeginning = true;
	}

	public void endDump()
	    throws IOException
	{
		// only close an mbean element if one was opened in this dump
		if(!atBeginning)
			writeMBeanEnd();
	    writer.write("</dump>\n");
	    // Flushing after every dump puts each completed dump on disk without waiting for the
	    // buffer to fill.
	    writer.flush();
	}

    public void start()
        throws IOException
    {
        writer.write("<dumps dispatcher=\"");
        writer.write(dispatcherName);
        writer.write("\">\n");
        writer.flush();
    }

    public void terminate()
        throws IOException
    {
        // Skipped when no writer was ever set, so terminating an unused outputter writes nothing.
        if(writer != null)
        {
            writer.write("</dumps>\n");
            writer.flush();
        }
    }

}
