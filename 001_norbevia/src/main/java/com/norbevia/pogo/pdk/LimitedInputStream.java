package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.io.InputStream;

/*
 * this is a helper class to avoid an attack on a server by huge SOAP messages.
 * It takes the base InputStream (normally this would be the servlet InputStream)
 * and a maximum length allowed to be read.  It will throw an IOException when
 * one of the read methods is called and the stream has read more than this number of
 * bytes.
 */
public class LimitedInputStream extends InputStream {

    private int currentPosition = 0;
    //set the max length to max int value.
    private int maxReadLength = Integer.MAX_VALUE;
    private InputStream ins;
    private boolean exceededLimit = false;

    /**
     * This creates a wrapper input stream arround the passed in stream.
     * By default the max length allowed to be read is Integer.MAX_VALUE.
     */
    public LimitedInputStream(InputStream ins) {
	this.ins = ins;
    }

    /**
     * method to dynamically change the max length
     * @param maxMB the max number of bytes allowed to be read
     */
    public void setMaxReadLength(int maxMB) {
	// Applies from the next read on. A limit below the count already read makes the next read
	// throw.
	this.maxReadLength = maxMB;
    }

    /**
     * will return the max bytes allowed to be read from this stream.
     */
    public int getMaxReadLength() {
	return maxReadLength;
    }

    public int read() throws IOException {
	// Counted after reading, so with a limit of 10, ten single-byte reads pass and the eleventh
	// throws; the end of stream is not counted.
	int ret = ins.read();
	if (ret != -1) {
	    currentPosition++;
	    checkPosition();
	}
	return ret;
    }

    public int read(byte[] b) throws IOException {
	int ret = ins.read(b);
	// The check runs after the underlying read, so the bytes of the call that crosses the limit
	// are already in b when it throws.
	currentPosition = currentPosition + ret;
	checkPosition();
	return ret;
    }
    public int read(byte[] b, int off, int len) throws IOException {
	int ret = ins.read(b, off, len);
	currentPosition = currentPosition + ret;
	checkPosition();
	return ret;
    }

    public boolean hasExceededLimit() {
        return exceededLimit;
    }
    
    private void checkPosition() throws IOException{
	if(currentPosition > maxReadLength) {
		// The flag stays set, letting callers tell this failure from other IOExceptions.
		this.exceededLimit = true;
		throw new IOException("ReportServerHandler.LimitedInputStreamError");
	}
    }
}
