package com.norbevia.pogo.monitoring.jmx.dump;

import java.io.BufferedWriter;
import java.io.StringWriter;

import javax.management.Attribute;

import junit.framework.TestCase;

public class MBeanDumpSimpleXMLOutputterTest extends TestCase {

	public void testAttributeValueIsEscaped() throws Exception {
		StringWriter out = new StringWriter();
		MBeanDumpSimpleXMLOutputter outputter = new MBeanDumpSimpleXMLOutputter();
		outputter.setWriter(new BufferedWriter(out));
		outputter.putAttribute(new Attribute("Url", "http://host/p?a=1&b=<2>"));
		outputter.writer.flush();
		assertTrue(out.toString(), out.toString().contains("http://host/p?a=1&amp;b=&lt;2&gt;"));
	}
}
