/*
 * Holds a byte payload and its MIME type as a read-only javax.activation DataSource, built from an
 * array, a drained stream or an encoded string.
 */
package com.norbevia.pogo.dms.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource, Serializable {

	private String m_contentType = "text/plain";
	private byte[] m_content;
	private static final String PNG_IMAGE = "png";
	
	public static ByteArrayDataSource getByteArrayDataSource( byte[] content, String contentType ) {

		return new ByteArrayDataSource(content,contentType);
	}
	
	protected ByteArrayDataSource(byte[] content, String contentType) {
		this.m_contentType = contentType != null ? contentType : m_contentType;
		this.m_content = content;
	}
	
	public ByteArrayDataSource(String contentType, InputStream is) throws IOException {
	    
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
        // Copies in 8 KB chunks until read returns -1; the stream is not closed here.
        byte buf[] = new byte[8192];
        int iread = 0;
        while((iread = is.read(buf)) > -1) {
            bos.write(buf, 0, iread);
        }
        this.m_content = bos.toByteArray();
        this.m_contentType = contentType != null ? contentType : m_contentType;        
	}

    public ByteArrayDataSource(String contentType, String data) {
        try {
            // ISO-8859-1 gives one byte per character, so "abc" becomes three bytes.
            this.m_content = data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException uex) {
        }
        this.m_contentType = contentType != null ? contentType : m_contentType;
    }

    public ByteArrayDataSource(String contentType, String data, String encoding) {
        try {
            this.m_content = data.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default encoding.
            this.m_content = data.getBytes();
        }
        this.m_contentType = contentType != null ? contentType : m_contentType;
    }

	
	public String getContentType() {
		return m_contentType;
	}

	public InputStream getInputStream() throws IOException {
		// Each call gives a new stream with its own position; null content reads as empty.
		return new ByteArrayInputStream(m_content != null ? m_content : new byte[0]);
	}

	public String getName() {
		// No toString override exists here, so the name is Object's class-and-hash form.
		return this.toString();
	}

	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public byte[] getBytes() {
		// Returns the internal array itself, so caller changes show in later streams.
		return m_content != null ? m_content : new byte[0];
	}
}
