/*
 * Builds one shared Woodstox input factory and one output factory in a static block, configures
 * them once, and hands out StAX readers, writers, event readers and filtered readers from them
 * through static methods. Byte-stream readers are decoded into characters with an explicit charset
 * before parsing, and XML text is wrapped in a buffered reader. The input factory can be swapped
 * for tests.
 */
package com.norbevia.pogo.stax.stream;

import com.norbevia.pogo.util.PogoLogger;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Central place for creating configured StAX readers and writers.
 */
public class XMLStreamFactory {
	private static final PogoLogger log = PogoLogger.getLogger();
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private static final boolean OPTIMIZED_FOR_SPEED = true;
	/**
	 * Both factories are static and shared by every caller; they are only replaced through
	 * setInputFactoryForTesting.
	 */
	private static XMLOutputFactory outputFactory;
	private static XMLInputFactory inputFactory;

	static {
		// If construction or a property call throws, the error is only logged. A factory left null
		// makes later create calls fail with NullPointerException.
		try {
			outputFactory = new WstxOutputFactory();
			inputFactory = new WstxInputFactory();
			outputFactory.setProperty("com.ctc.wstx.outputValidateAttr", "false");
			outputFactory.setProperty("com.ctc.wstx.outputValidateContent", "false");
			outputFactory.setProperty("com.ctc.wstx.outputValidateNames", "false");
			// Repairing mode makes the writer add any namespace declarations that the written
			// names need.
			outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", "true");

			// Woodstox-specific settings: input buffer length, minimum text segment size when not
			// coalescing, no attribute normalization, and line-feed normalization.
			inputFactory.setProperty("com.ctc.wstx.inputBufferLength", new Integer(8000));
			inputFactory.setProperty("com.ctc.wstx.minTextSegment", new Integer(16));
			inputFactory.setProperty("com.ctc.wstx.normalizeAttrValues", "false");
			inputFactory.setProperty("com.ctc.wstx.normalizeLFs", "true");
			// Not coalescing, so one text node may arrive as several CHARACTERS events.
			inputFactory.setProperty("javax.xml.stream.isCoalescing", "false");
			inputFactory.setProperty("org.codehaus.stax2.preserveLocation", "false");
			inputFactory.setProperty("org.codehaus.stax2.reportPrologWhitespace", "true");
			// DTD support is switched off, so DOCTYPE declarations are not processed.
			inputFactory.setProperty("javax.xml.stream.supportDTD", "false");
		} catch (final Exception e) {
			log.error("Failed to initialize XML factories", e);
		}
	}

	public static XMLStreamWriter createXMLStreamWriter(Writer writer) throws XMLStreamException {
		return outputFactory.createXMLStreamWriter(writer);
	}

	public static XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException {
		return inputFactory.createXMLStreamReader(reader);
	}

	public static XMLStreamReader createXMLStreamReader(InputStream in) throws XMLStreamException {
		// Defaults to UTF-8. Because the bytes are decoded before the parser sees them, an
		// encoding named in the XML declaration does not change the decoding.
		return createXMLStreamReader(in, "UTF-8");
	}

	public static XMLStreamReader createXMLStreamReader(InputStream in, String encoding) throws XMLStreamException {
		Reader reader = convertInputStreamToReader(in, encoding);
		return createXMLStreamReader(reader);
	}

	private static Reader convertInputStreamToReader(InputStream in, String encoding) throws XMLStreamException {
		try {
			return new InputStreamReader(in, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name surfaces as an XMLStreamException rather than an IO
			// exception.
			throw new XMLStreamException("Can't convert input stream to a reader", e);
		}
	}

	public static XMLStreamWriter createXMLStreamWriter(OutputStream output) throws XMLStreamException {
		return outputFactory.createXMLStreamWriter(output);
	}

	public static XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter)
			throws XMLStreamException {
		return inputFactory.createFilteredReader(reader, filter);
	}

	/**
	 * Unlike the InputStream stream-reader path, this passes raw bytes, so the factory detects the
	 * encoding itself.
	 */
	public static XMLEventReader createXMLEventReader(InputStream input) throws XMLStreamException {
		return inputFactory.createXMLEventReader(input);
	}

	public static XMLEventWriter createXMLEventWriter(OutputStream output) throws XMLStreamException {
		return outputFactory.createXMLEventWriter(output);
	}

	/**
	 * Creates a reader over the given XML text.
	 * 
	 * @param xml
	 *            the XML text to parse
	 * @return a stream reader positioned at the start of the document
	 * @throws XMLStreamException
	 */
	public static XMLStreamReader createXMLStreamReader(String xml) throws XMLStreamException {
		StringReader stringReader = new StringReader(xml);
		BufferedReader bufferedReader = new BufferedReader(stringReader, DEFAULT_BUFFER_SIZE);

		return createXMLStreamReader(bufferedReader);
	}

	/**
	 * Returns the replaced factory so the test can restore it afterwards. The swap affects all
	 * callers, because the field is static.
	 */
	public static XMLInputFactory setInputFactoryForTesting(XMLInputFactory newInputFactory) {
		XMLInputFactory previousInputFactory = inputFactory;
		inputFactory = newInputFactory;
		return previousInputFactory;
	}

}
