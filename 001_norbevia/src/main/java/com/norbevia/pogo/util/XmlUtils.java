/*
 * Pretty-prints XML strings with dom4j and escapes or unescapes the five predefined XML entities.
 * Attribute encoding escapes < > & ' and ", while element encoding escapes only < > &. Both leave
 * an ampersand alone when it already begins one of the five entities, so encoding text again
 * leaves it unchanged. Each encoder has a String form, which allocates its own builder, and a
 * StringBuilder form, which appends to the caller's builder and returns it; all of them return
 * null for null input. xmlDecode reverses the five entities in one left-to-right pass.
 */
package com.norbevia.pogo.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * XML utilities.
 */
public class XmlUtils {
    
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final String ENCODING = "UTF-8";

    private static final String ENCODED_APOS = "&apos;";
    private static final String ENCODED_LT = "&lt;";
    private static final String ENCODED_GT = "&gt;";
    private static final String ENCODED_AMP = "&amp;";
    private static final String ENCODED_QUOT = "&quot;";

    private static final char APOS = '\'';
    private static final char LT = '<';
    private static final char GT = '>';
    private static final char AMP = '&';
    private static final char QUOT = '\"';
    
    /**
     * Returned by prettyPrint instead of parsing when the input is null.
     */
    public static final String NULL_XML =
            "<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>\n\n" +
            "<null_xml/>\n";

    public static String prettyPrint(String xml) throws Exception {
        if (xml == null) {
            return NULL_XML;
        }

        // Malformed XML makes parseText throw, and prettyPrint passes that on to its caller.
        Document doc = DocumentHelper.parseText(xml);
        ByteArrayOutputStream stream = StreamFactory.createByteArrayOutputStream();

        writeDocumentToStream(doc, stream);
        // Decoded with the same UTF-8 the writer used to produce the bytes.
        return stream.toString(ENCODING);
    }

    /**
     * Pretty-prints the XML but catches exceptions and returns them as part of the string.
     * 
     * @param xml
     *            the XML to pretty-print
     * @return a pretty-printed XML String, or an exception message
     */
    public static String prettyPrintAndCatchException(String xml) {
        try {
            return prettyPrint(xml);
        } catch (Exception e) {
            log.debug("Exception caught while pretty-printing XML string: ", e);
            // The message takes the place of the output and may be null for exceptions that carry
            // none.
            return e.getMessage();
        }
    }

    private static void writeDocumentToStream(Document doc, OutputStream stream) throws Exception {
        XMLWriter xmlWriter = createXmlWriter(stream);
        xmlWriter.write(doc);
        // The OutputStreamWriter buffers characters, so without the flush the byte stream can
        // still be short when prettyPrint reads it.
        xmlWriter.flush();
    }

    private static XMLWriter createXmlWriter(OutputStream stream) throws Exception {
        OutputStreamWriter writer = StreamFactory.createOutputStreamWriter(stream, ENCODING);
        return new XMLWriter(writer, OutputFormat.createPrettyPrint());
    }

    public static String xmlEncode(String source) {
        // Uses attribute rules, so quotes and apostrophes are escaped as well.
        return xmlEncodeAttribute(source);
    }
    
    public static StringBuilder xmlEncode(String source, StringBuilder dest) {
        return xmlEncodeAttributeValue(source, dest);
    }

    public static String xmlEncodeAttribute(String source) {
        return source!=null ? encodeAttribute(source) : null;
    }
    
    public static StringBuilder xmlEncodeAttributeValue(String source, StringBuilder dest) {
        // For a null source, dest is not touched and null is returned instead of dest.
        return source!=null ? encodeAttribute(source, dest) : null;
    }
    
    public static String xmlEncodeElement(String source) {
        return source!=null ? encodeElement(source) : null;
    }
    
    public static StringBuilder xmlEncodeElement(String source, StringBuilder dest) {
        return source!=null ? encodeElement(source, dest) : null;
    }

    /**
     * Escape the following chars to xml entities
     * <    &lt;
     * >    &gt;
     * &    &amp;
     * '    &apos;
     * "    &quot;
     */
    private static String encodeAttribute(String source) {
        StringBuilder dest = createRoomForEncodedString(source);
        return encodeAttribute(source, dest).toString();
    }

    private static StringBuilder createRoomForEncodedString(String source) {
        // Guess how much room we'll need (entire string is encoded)
        int sizeEstimate = source.length() * ENCODED_AMP.length();
        // E.g. "abc" reserves 15 chars, enough if each character became a five-character entity;
        // the six-character &apos; and &quot; make the builder grow.
        return new StringBuilder(sizeEstimate);
    }

    private static StringBuilder encodeAttribute(String source, StringBuilder dest) {
        for (int i=0; i<source.length(); i++){
            char x = source.charAt(i);
            encodeAttributeCharacter(source, dest, i, x);
        }
        return dest;
    }
    
    private static String encodeElement(String source) {
        StringBuilder dest = createRoomForEncodedString(source);
        return encodeElement(source, dest).toString();
    }

    private static StringBuilder encodeElement(String source, StringBuilder dest) {
        for (int i=0; i<source.length(); i++){
            char x = source.charAt(i);
            encodeElementCharacter(source, dest, i, x);
        }
        return dest;
    }

    private static void encodeAttributeCharacter(String source, StringBuilder dest, int i, char x) {
        switch (x) {
        case APOS:
            dest.append(ENCODED_APOS);
            break;

        case QUOT:
            dest.append(ENCODED_QUOT);
            break;

        default:
            // Every character except the two quote characters follows the element rules, so < > &
            // are escaped here too.
            encodeElementCharacter(source, dest, i, x);
            break;
        }
    }

    private static void encodeElementCharacter(String source, StringBuilder dest, int i, char x) {
        switch (x) {
        case LT:
            dest.append(ENCODED_LT);
            break;

        case GT:
            dest.append(ENCODED_GT);
            break;

        case AMP:
            encodeAmpersand(source, dest, i, x);
            break;

        default:
            // Quotes and apostrophes stay literal in element text.
            dest.append(x);
            break;
        }
    }

    private static void encodeAmpersand(String source, StringBuilder dest, int i, char x) {
        // An ampersand that already starts one of the five known entities is kept, so encoding
        // twice does not produce "&amp;amp;". Any other "&..." is escaped.
        if (isAlreadyEncoded(source, i)) {
            dest.append(x);
        } else {
            dest.append(ENCODED_AMP);
        }
    }

    private static boolean isAlreadyEncoded(String source, int pos) {
        // Only these five named entities count; e.g. "a&lt;b" stays as it is, while "a&b" and a
        // numeric reference such as "&#38;" get "&amp;".
        return source.startsWith(ENCODED_APOS, pos) ||
            source.startsWith(ENCODED_LT, pos) ||
            source.startsWith(ENCODED_GT, pos) ||
            source.startsWith(ENCODED_AMP, pos) ||
            source.startsWith(ENCODED_QUOT, pos);
    }

    /**
     * Decode an Xml string
     * @param source the string to decode
     * @return Xml decoded string.
     */
	public static String xmlDecode(String source) {
		if (source == null) {
			return null;
		}

		// The source length is enough capacity, since decoding never makes the text longer.
		StringBuffer sbuf = new StringBuffer(source.length());

		int i = 0;
		while (i < source.length()) {
			char x = source.charAt(i);
			if (x != AMP) {
				sbuf.append(x);
				++i;
			} else {
				// Each entity is decoded once and the index jumps past it, so "&amp;lt;" becomes
				// "&lt;", not "<".
				if (source.startsWith(ENCODED_APOS, i)) {
					sbuf.append(APOS);
					i += ENCODED_APOS.length();
				} else if (source.startsWith(ENCODED_LT, i)) {
					sbuf.append(LT);
					i += ENCODED_LT.length();
				} else if (source.startsWith(ENCODED_GT, i)) {
					sbuf.append(GT);
					i += ENCODED_GT.length();
				} else if (source.startsWith(ENCODED_AMP, i)) {
					sbuf.append(AMP);
					i += ENCODED_AMP.length();
				} else if (source.startsWith(ENCODED_QUOT, i)) {
					sbuf.append(QUOT);
					i += ENCODED_QUOT.length();
				} else {
					// An ampersand that starts no known entity, including a numeric reference, is
					// copied unchanged.
					sbuf.append(AMP);
					++i;
				}
        	}
		}

		return sbuf.toString();
		}

}
