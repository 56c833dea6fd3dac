/*
 * Reads an XML cache descriptor, found through a CacheFileDescriptor, and keeps the text values of
 * four named "parameter" entries. The constructor parses at once, and the getters only return what
 * that parse stored. When debug logging is enabled, the input is copied into a buffer as it is
 * read, so the raw bytes can be logged if XML parsing fails. A failure anywhere in the parse
 * leaves the fields that were not yet set at null.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.EchoInputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DescriptorFileReader {

	private final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DescriptorFileReader.class.getName());
	
	/**
	 * Each field stays null unless a parameter with the matching name was read before any failure.
	 */
	private String dataType = null;
	private String reportName = null;
	private String compressionType = null;
	private String encrypted = null;
	
	public DescriptorFileReader(String fileName, CacheFileDescriptor cacheFolder) {
		parse(fileName, cacheFolder);
	}

	public String parseContentType() {
		return dataType;
	}

	public String parseReportName() {
		return reportName;
	}

	public String parseCompression() {
		return compressionType;
	}

	public String parseEncrypted() {
		return encrypted;
	}
	
	/**
	 * Any exception ends the parse silently. This includes a missing file, a null root from a
	 * failed read, or a parameter lacking a name or value child. Fields assigned before the
	 * failure keep their values.
	 */
	private void parse(String fileName, CacheFileDescriptor cacheFolder) {
		try {
			Element descRootElement = parseRootCacheFileDescriptor(fileName, cacheFolder);
			List<Element> paramList = getParameters(descRootElement);
			
			// Names are compared case-sensitively, and a repeated name overwrites the earlier
			// value, so the last occurrence wins.
			for (Element parameterElem : paramList) {
				String paramName = parameterElem.element("name").getText();

				if (paramName.equals("dataType"))
					dataType = parameterElem.element("value").getText();

				if (paramName.equals("reportName"))
					reportName = parameterElem.element("value").getText();

				if (paramName.equals("compressionType"))
					compressionType = parameterElem.element("value").getText();

				if (paramName.equals("encrypted"))
					encrypted = parameterElem.element("value").getText();
				
			}
		} catch (Exception e) {
			
		}
	}

	private List<Element> getParameters(Element descRootElement) {
		return (List<Element>)descRootElement.elements("parameter");
	}
	
	
	protected Element parseRootCacheFileDescriptor(String fileName, CacheFileDescriptor cacheFolder) throws FileNotFoundException {
		
		// A FileNotFoundException from opening this path propagates to parse, where it is
		// swallowed.
		String fileIdentifier = cacheFolder.getDescriptorIdentifier(fileName);
		FileInputStream fis = new FileInputStream(fileIdentifier);

		// Only the debug path wraps the stream for echoing; the normal path passes a null buffer.
		if (cat.isDebugEnabled())
			return debugParseRootCacheFileDescriptor(fileIdentifier, fis);

		return getRootCacheFileDescriptor(fileIdentifier, fis, null);
	}

	
	
	
	protected Element debugParseRootCacheFileDescriptor(String fileIdentifier, InputStream fis) throws FileNotFoundException {
		
		ByteArrayOutputStream baosEcho = new ByteArrayOutputStream();
		EchoInputStream isEcho = new EchoInputStream(baosEcho, fis);
		
		return getRootCacheFileDescriptor(fileIdentifier, isEcho, baosEcho);
	}

	/**
	 * Returns null when the XML cannot be read. The stream is closed whether reading succeeded or
	 * not.
	 */
	private Element getRootCacheFileDescriptor(String fileIdentifier, InputStream ins, ByteArrayOutputStream baos) {
		
		Element rootElement = null;
		try {
			rootElement = readInputStream(ins);
		} catch (DocumentException e) {
			cat.error("SAXReader exception while processing " + fileIdentifier + " ", e);
			if (baos != null) {
				try {
					// The echoed bytes are decoded as UTF-8 whatever encoding the document
					// declares.
					cat.debug(baos.toString("UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					cat.error("UnsupportedEncodingException,", e1);
				} 
			}
		}
		
		try {
			ins.close();
		} catch (IOException e) {
		}

		return rootElement;
	}

	/**
	 * The three features stop the reader from loading external entities or DTDs. A SAXException
	 * from setFeature is rethrown as a DocumentException, so the caller's single catch covers it.
	 */
	private Element readInputStream(InputStream ins) throws DocumentException {
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		Document doc = reader.read(ins);
		return doc.getRootElement();
	}

}
