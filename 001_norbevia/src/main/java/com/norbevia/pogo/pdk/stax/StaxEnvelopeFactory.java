package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Dereferencer;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.CompatibleEnvelopeFactory;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.stax.stream.XMLStreamFactory;
import com.norbevia.pogo.stax.utils.SOAPReferenceException;
import com.norbevia.pogo.util.PogoLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamReader;

import org.apache.log.Priority;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/*
 * A <code>StaxEnvelopeFactory</code> is used to create <code>StaxEnvelope</code> objects.  It assumes the XML is in the UTF-8 character set encoding.
 */
public class StaxEnvelopeFactory extends CompatibleEnvelopeFactory {
    /**
     * Sizes both the read buffers and the mark limit, so a rewind after a SOAP reference only
     * works if the parser has read no more than 10240 bytes or chars past the start.
     */
    public final static int BUFFER_SIZE = 10240;
	private final static PogoLogger log = PogoLogger.getLogger();

	/**
	 * Creates an StaxEnvelope from an InputStream object.
	 * This InputStream must be in UTF-8 character set encoding.
	 *
	 * @param envelopeStream - InputStream containing envelope XML.
	 * @param bodyHandler - Handler for the contents of the body element.
	 * @throws Exception - Invalid bodyHandler.
	 */
	public static StaxEnvelope createStaxEnvelope(InputStream envelopeStream, BodyHandler bodyHandler) throws Exception {
		StaxEnvelope envelope = null;
		BufferedInputStream bufferedStream = null;

		try {
			// With debug logging on, this reads the whole envelope into memory and swaps in a
			// copy. It must run before buffering so that the mark below covers the stream actually
			// parsed.
			envelopeStream = logEnvelope(envelopeStream);
			bufferedStream = new BufferedInputStream(envelopeStream, BUFFER_SIZE);
			// Marks the start so readRequestDocument can rewind here. The mark stays valid only
			// while at most BUFFER_SIZE bytes have been read past it.
			bufferedStream.mark(BUFFER_SIZE);
			XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(bufferedStream);
			envelope = new StaxEnvelope(xsr, bodyHandler);
			envelope.parse();
		} catch (SOAPReferenceException ref) {  // body contained a soap reference so document should be dereferenced
			InputStream derefStream = createNewStreamFrom(bufferedStream);
			XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(derefStream);
			envelope = new StaxEnvelope(xsr, bodyHandler);
			envelope.parse();
			// Set only after the second parse succeeds, so callers can tell the envelope came from
			// a dereferenced document.
			envelope.setDetectedHREF(true);
		}
		return envelope;
	}
	/**
	 * Creates an StaxEnvelope from a Reader object.
	 * This Reader must have a character set encoding of UTF-8.
	 *
	 * @param envelopeReader - Reader containing envelope XML.
	 * @param bodyHandler - Handler for the contents of the body element.
	 * @throws Exception - Invalid bodyHandler.
	 */
	public static StaxEnvelope createStaxEnvelope(Reader envelopeReader, BodyHandler bodyHandler) throws Exception {
		StaxEnvelope envelope = null;
		BufferedReader bufferedReader = null;

		try {
			envelopeReader = logEnvelope(envelopeReader);
			// The Reader counts its mark limit in characters, not bytes.
			bufferedReader = new BufferedReader(envelopeReader, BUFFER_SIZE);
			bufferedReader.mark(BUFFER_SIZE);   // allows the reader to be reset when a soap reference is found
			XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(bufferedReader);
			envelope = new StaxEnvelope(xsr, bodyHandler);
			envelope.parse();
		} catch (SOAPReferenceException ref) {  // body contained a soap reference so document should be dereferenced
			InputStream derefStream = createNewStreamFrom(bufferedReader);
			XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(derefStream);
			envelope = new StaxEnvelope(xsr, bodyHandler);
			envelope.parse();
			envelope.setDetectedHREF(true);
		}
		return envelope;
	}

	/**
	 * Creates an empty StaxEnvelope.
	 */
	public static StaxEnvelope createStaxEnvelope() {
		log.debug("Creating empty StaxEnvelope");
		// No body handler is attached.
		return new StaxEnvelope(null);
	}

	@Override
	public StaxEnvelope createEnvelope(BodyHandler bodyHandler) {
		return createStaxEnvelope(bodyHandler);
	}

	/**
	 * Creates an empty StaxEnvelope with the specified <code>BodyHandler</code>.
	 *
	 * @param bodyHandler - The <code>BodyHandler</code> for the envelope's body.
	 */
	public static StaxEnvelope createStaxEnvelope(BodyHandler bodyHandler) {
		log.debug("Creating empty StaxEnvelope with BodyHandler ", bodyHandler);
		return new StaxEnvelope(bodyHandler);
	}

	/**
	 * Creates an StaxEnvelope from an InputStream object.
	 * This InputStream must be in UTF-8 character set encoding.
	 *
	 * @param envelopeStream - InputStream containing envelope XML.
	 * @param bodyHandler - Handler for the contents of the body element.
	 * @throws Exception - Invalid bodyHandler.
	 */
	@Override
	public StaxEnvelope createEnvelope(InputStream envelopeStream, BodyHandler bodyHandler) throws Exception {
		// A local response stream already holds an envelope, so it is converted rather than parsed
		// again.
		if (isLocal(envelopeStream)) {
			log.debug("Trying to reuse envelope from local response stream");
			return (StaxEnvelope)getLocalResponseEnvelope(envelopeStream).toStax(bodyHandler);
		} else
			log.debug("Creating StaxEnvelope from InputStream");
		// Reached only for non-local streams, because the branch above returns; the else covers
		// just the log call.
		return createStaxEnvelope(envelopeStream, bodyHandler);
	}

	/**
	 * Creates an StaxEnvelope from a Reader object.
	 * This Reader must have a character set encoding of UTF-8.
	 *
	 * @param envelopeReader - Reader containing envelope XML.
	 * @param bodyHandler - Handler for the contents of the body element.
	 * @throws Exception - Invalid bodyHandler.
	 */
	@Override
	public StaxEnvelope createEnvelope(Reader envelopeReader, BodyHandler bodyHandler) throws Exception {
		log.debug("Creating StaxEnvelope from Reader");
		return createStaxEnvelope(envelopeReader, bodyHandler);
	}

	/**
	 * Create an StaxEnvelope from a String
	 * @param envelopeString - XML string containing envelope XML.
	 * @param bodyHandler - Handler for the contents of the body element.
	 * @throws Exception - Invalid bodyHandler.
	 */
	@Override
	public StaxEnvelope createEnvelope(String envelopeString, BodyHandler bodyHandler) throws Exception {
		log.debug("Creating StaxEnvelope from XML string");
		return createStaxEnvelope(envelopeString, bodyHandler);
	}

	public static StaxEnvelope createStaxEnvelope(String envelopeString, BodyHandler bodyHandler) throws Exception {
		// A string goes through the Reader path, so it gets the same mark-and-retry handling for
		// SOAP references.
		Reader envelopeReader = new StringReader(envelopeString);
		return createStaxEnvelope(envelopeReader, bodyHandler);
	}

	@Override
	public boolean isCompatibleWith(Envelope envelope) {
		// Any StaxEnvelope or subclass is compatible; every other envelope type is not.
		return envelope instanceof StaxEnvelope;
	}

	@Override
	public StaxSoapFaultException createSoapFaultException(BodyFault bodyFault) {
		return new StaxSoapFaultException(bodyFault);
	}

	/**
	 * Reads a Reader fully into a String and closes it.
	 * @param reader a Reader instance to be transformed
	 * @return a String (a Stream a Reader contains)
	 */
	private static String convertReaderToString (final Reader reader) throws Exception {
		final Writer out = new StringWriter();
		try {
			copyReaderToWriter(reader, out);
		} finally {
			// The reader is closed even when copying fails, so the source is always consumed after
			// this call.
			reader.close();
		}
		return out.toString();
	}

	/**
	 * Copies all characters of the given Reader to the given Writer.
	 */
	private static void copyReaderToWriter (final Reader input, final Writer output)
	throws IOException
	{
		final char[] buffer = new char[BUFFER_SIZE];
		int n = 0;
		// This wrapper is not closed here; the caller closes the underlying reader.
		final BufferedReader reader = new BufferedReader(input, BUFFER_SIZE);
		while ( (n = reader.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
	}

	public static void setLogPriority(Priority newPriority) {
		log.setPriority(newPriority);
	}

	/**
	 * If in debug mode this method logs the given Stream contents
	 * and returns them as a new InputStream instance
	 */
	private static InputStream logEnvelope (final InputStream inputStream)
		throws UnsupportedEncodingException, Exception
	{
		// With debug off, the original stream passes through untouched and is not read.
		if (!log.isDebugEnabled())
			return inputStream;

		// The bytes are decoded as UTF-8 and encoded back as UTF-8 below, so the parser sees the
		// same encoding it expects.
		String envelopeString = convertReaderToString (new InputStreamReader (inputStream, "UTF-8"));

		log.debug(envelopeString);
		return new ByteArrayInputStream(envelopeString.getBytes("UTF-8"));
	}

	/**
	 * If in debug mode this method logs the given reader contents
	 * and converts it to a new Reader which is returned as a new Reader instance
	 */
	private static Reader logEnvelope (final Reader inputReader)
		throws Exception
	{
		if (!log.isDebugEnabled())
			return inputReader;

		// This drains and closes the caller's reader; only the returned copy remains readable.
		String envelopeString = convertReaderToString(inputReader);

		log.debug(envelopeString);
		return new StringReader(envelopeString);
	}

	/**
	 * Used when a soap reference is detected
	 * @param r, BufferedReader, contents must be fully read!
	 * @return InputStream, with complete contents dereferenced
	 * @throws IOException
	 * @throws DocumentException
	 */
	private static InputStream createNewStreamFrom(BufferedReader r) throws IOException, DocumentException {
		Document requestDocument = readRequestDocument(r);
		return dereferenceDocument(requestDocument);
	}

	private static Document readRequestDocument(BufferedReader r) throws IOException, DocumentException {
		SAXReader sax = newSaxReader();
		// Rewinds to the mark set before the first parse, so this SAX pass re-reads the envelope
		// from its beginning.
		r.reset();
		return sax.read(r);
	}

	// external entities are never resolved
	private static SAXReader newSaxReader() {
		SAXReader sax = new SAXReader();
		sax.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty source is returned, not null, because a null return tells the parser to
				// open the system ID itself.
				return new InputSource(new StringReader(""));
			}
		});
		return sax;
	}

	private static InputStream dereferenceDocument(Document requestDocument) {
		Dereferencer d = new Dereferencer();
		requestDocument = d.dereference(requestDocument);
		// Returns null when the dereferencer yields no document.
		return requestDocument != null ? new ByteArrayInputStream(requestDocument.asXML().getBytes(StandardCharsets.UTF_8)) : null;
	}

	/**
	 * Used when a soap reference is detected
	 * @param in, BufferedInputStream, contents must be fully read!
	 * @return InputStream, with complete contents dereferenced
	 * @throws IOException
	 * @throws DocumentException
	 */
	private static InputStream createNewStreamFrom(BufferedInputStream in) throws IOException, DocumentException {
		Document requestDocument = readRequestDocument(in);
		return dereferenceDocument(requestDocument);
	}

	private static Document readRequestDocument(BufferedInputStream in) throws IOException, DocumentException {
		SAXReader sax = newSaxReader();
		// Rewinds to the mark set before the first parse, so this SAX pass re-reads the envelope
		// from its beginning.
		in.reset();
		return sax.read(in);
	}

	@Override
	public String getParserType() {
		return "stax";
	}

	@Override
	public Envelope convertEnvelope(BIBusEnvelope envelope, BodyHandler bodyHandler, InputStream bodyStream) throws Exception {
		log.debug("Converting ", envelope.getClass().getSimpleName(), " to StaxEnvelope.");
		// The source envelope does its own conversion, using the given body stream.
		return envelope.toStax(bodyHandler, bodyStream);
	}
}
