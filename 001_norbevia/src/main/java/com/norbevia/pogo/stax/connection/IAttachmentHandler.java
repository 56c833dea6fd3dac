package com.norbevia.pogo.stax.connection;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.InternetHeaders;

/** Handler to process a MIME attachment of a SOAP response.
 */
public interface IAttachmentHandler {
    /** process the attachment, whose headers have already been read from the given stream.
     * @param mimeStream InputStream positioned at the start of the body.
     * @param headers Headers for part of the mime message.
     * @throws IOException
     */
	void handle(InputStream mimeStream, InternetHeaders headers) throws IOException;
}
