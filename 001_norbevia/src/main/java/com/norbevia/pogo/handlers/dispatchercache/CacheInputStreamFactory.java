/*
 * Opens a cached file for reading. It first chooses the source: a cipher stream from CAMUtils when
 * encrypted, otherwise a plain file stream, with both wrapped in a buffer. It then optionally
 * layers a gzip decoder on top. Because the two source methods are protected, subclasses can
 * replace where the bytes come from.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.CAMUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class CacheInputStreamFactory {
	
	private final CAMUtils camUtils;

	public CacheInputStreamFactory(CAMUtils camUtils) {
		super();
		this.camUtils = camUtils;
	}

	public InputStream createInputStream(String filePath, boolean compressed, boolean encrypted) throws IOException{
		InputStream inputStream;

        if (encrypted) {
            inputStream = getEncryptedInputStream(filePath); 
        }
        else {
            inputStream =  getClearInputStream(filePath);
        }

        // Decryption happens below decompression, so encrypted files are expected to hold gzip
        // data inside the cipher layer.
        if (compressed) {
            try {
                inputStream = getUncompressedInputStream(inputStream);
            } catch (IOException e) {
                // The GZIPInputStream constructor reads the gzip header and can fail, for example
                // on a file that is not gzip, so the already opened source is closed before the
                // exception is rethrown.
                IOUtils.closeQuietly(inputStream);
                throw e;
            }
        }
        return inputStream;
	}

	private InputStream getUncompressedInputStream(InputStream inputStream)
			throws IOException {
		return new GZIPInputStream(inputStream);
	}

	protected InputStream getClearInputStream(String filePath)
			throws IOException {
		return new BufferedInputStream(new FileInputStream(filePath));
	}

	/**
	 * The file is read through the CAMUtils cipher stream.
	 */
	protected InputStream getEncryptedInputStream(String filePath)
			throws IOException {
		return new BufferedInputStream(camUtils.createCipherInputStream(filePath));
	}
}
