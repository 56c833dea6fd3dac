package com.norbevia.pogo.dms.util;

/**
 * <p>
 *  This class contains constants which are commonly used in MIME message headers.
 * </p>
 */
public interface IMimeHeaderConstants 
{
	/** The Content-Id attribute. */
	static final String HEADER_CONTENT_ID = "Content-ID";
	/** The Content-Type attribute. */
	static final String HEADER_CONTENT_TYPE = "Content-Type";
	/** The Content-Location attribute. */
	static final String HEADER_CONTENT_LOCATION = "Content-Location";
	/** The Content-Encoding attribute.  Used to indicate that an entity has been compressed. Do not get confused with the Content-Transfer-Encoding.*/
	static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	/** The Content-Length attribute. */
	static final String HEADER_CONTENT_LENGTH = "Content-Length";

	/** The Transfer-Encoding attribute.  Used by applications that define intermediary stages in the acquisition of data. */
	static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
	/** The Content-Transfer-Encoding attribute. */
	static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	/** The Content-Disposition attribute. */
	static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

	/** The Content-Transfer-Encoding base64 value. */
	static final String ENC_BASE64 = "base64";
	/** The Content-Transfer-Encoding quoted-printable value. */
	static final String ENC_QUOTED_PRINTABLE = "quoted-printable";
	/** The Content-Transfer-Encoding 7bit value. */
	static final String ENC_7BIT = "7bit";
	/** The Content-Transfer-Encoding 8bit value. */
	static final String ENC_8BIT = "8bit";
	/** The Content-Transfer-Encoding binary value. */
	static final String ENC_BINARY = "binary";
	/** The Content-Transfer-Encoding uuencode value. */
	static final String ENC_UUENCODE = "uuencode";

	/** The mixed subtype of the Content-Type: multipart MIME content type */
	static final String MIME_MESSAGE_MIXED = "mixed";
	/** The related subtype of the Content-Type: multipart MIME content type */
	static final String MIME_MESSAGE_RELATED = "related";
	/** The alternative subtype of the Content-Type: multipart MIME content type */
	static final String MIME_MESSAGE_ALTERNATIVE = "alternative";

	/** 
	 * The plain subtype of the Content-Type: text MIME content type.  
	 * It implies that the message body does not have to be divided into sub parts.
	 */
	static final String MIME_PLAIN = "text/plain";
	/** The html subtype of the Content-Type: text MIME type. */
	static final String MIME_HTML = "text/html";
	/** The xml subtype of the Content-Type: text MIME type. */
	static final String MIME_XML = "text/xml";

	/** The Content-Type: text/xml MIME content type including the charset information. */
	static final String MIME_XML_CONTENT_TYPE = "text/xml; charset=utf-8";
	/** The Content-Type:  text/html MIME content type including the charset information. */
	static final String MIME_HTML_CONTENT_TYPE = "text/html; charset=utf-8";
	/** The Content-Type:  text/plain MIME content type including the charset information. */
	static final String MIME_PLAIN_CONTENT_TYPE = "text/plain; charset=utf-8";

	/** The gzip Content-Encoding value. */
	static final String CONTENT_CODING_GZIP = "gzip";
	/** The compress Content-Encoding value. */
	static final String CONTENT_CODING_COMPRESS = "compress";
	/** The zip deflate Content-Encoding value. */
	static final String CONTENT_CODING_DEFLATE = "deflate";
	/** The identity Content-Encoding value. */
	static final String CONTENT_CODING_IDENTITY = "identity";
}
