package com.norbevia.pogo.http.mime;

import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MIME stream parser. All streams, must have a boundary tag associated with 
 * them.  The boundary tag delineates different segments of the stream.
 * This iterator will return MimeParseInputStream
 * that represent of the stream represented by the boundary tag.
 *
 */
public class MIMEPartParser implements Iterator {
	private static final PogoLogger log = PogoLogger.getLogger();

	//scan for the boundary name ='boundary='
	private static final String BOUNDARY_NAME ="boundary=";

	// Here's where we store the separator string for the stream
	private byte[] boundary;

	// Here's where we remember the Input stream we are parsing
	private MimeParseInputStream mpis;

	//this latch will be released once close() is called
	private CountDownLatch fileClosedLatch = new CountDownLatch(1);

	/**
	 * Captures the InputStream and associated boundary tag.
	 * @param is The input stream.
	 * @param sboundary The associated boundary tag.
	 * @throws IOException
	 */
	public MIMEPartParser(InputStream is, String sboundary) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("--").append(sboundary);
		// Parts are separated by "--" followed by the boundary. getBytes uses the platform default
		// charset.
		boundary = sb.toString().getBytes();

		//construct the parsing input stream
		mpis = new MimeParseInputStream(is, boundary);
		// Marks the very start so that rewindAttachment() can return here.
		mpis.mark(0);
	}

	/**
	 * Returns whether the stream has another segment; throws a RuntimeException if checking fails.
	 */
	@Override
	public boolean hasNext() {
		try {
			return mpis.hasNext();
		} catch ( IOException iox ) {
			log.error("IOException while advancing to next part.",iox);
			// An I/O error is logged and rethrown so that a truncated message is not taken as complete.
			throw new RuntimeException("IOException while advancing to next part.", iox);
		}
	}

	/**
	 * Advances to the next segment; returns null if advancing fails.
	 */
	@Override
	public Object next() {
		log.debug("next");
		try {
			// Every call returns the same stream instance, moved on to the next part.
			mpis.advance();
			return mpis;
		} catch ( IOException iox ) {
			log.error("advance failed.",iox);
			// Callers must check for null, because a failed advance does not throw.
			return null;
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Given the HTTP content type, return the multipart boundary.
	 * @param contentType the HTTP content type
	 * @return the multipart boundary, or null if there is none.
	 */
	public static String getBoundaryFromContentType( String contentType ) {
		int boundaryPos;
		String multiPartBoundary;

		// Throws NullPointerException on a null contentType. The match is case-sensitive. Example:
		// multipart/related; boundary="ab c"; type=x gives ab c.
		boundaryPos = contentType.indexOf(BOUNDARY_NAME);
		if( boundaryPos == -1 ) {
			log.debug("'boundary=' is not found.  This is not a proper multipart message");
			return null;
		} else {
			boundaryPos += BOUNDARY_NAME.length();
			int isc = contentType.indexOf ( ';', boundaryPos );
			if( isc != -1 ) {
				multiPartBoundary = contentType.substring( boundaryPos, isc ); 
			} else {
				multiPartBoundary = contentType.substring( boundaryPos ); 
			}
			multiPartBoundary = multiPartBoundary.trim();
			// Quotes are removed only when the value both starts and ends with one.
			if( multiPartBoundary.startsWith("\"") && multiPartBoundary.endsWith("\"") ) {
				multiPartBoundary = multiPartBoundary.substring(1,multiPartBoundary.length() - 1);
			}
			return multiPartBoundary;
		}
	}

	/**
	 * Attempts to reset the attachments stream.  Returns true if it succeeded.
	 */
	public boolean rewindAttachment()
	{
		boolean attachWasReWound = false;
		// Without mark support this returns false and leaves the stream as it is.
		if (mpis.markSupported())
		{
			try
			{
				mpis.reset();
				attachWasReWound = true;
			}
			catch (IOException iox){
				log.error("IOException while rewinding attachment",iox);
			}
		}
		return attachWasReWound;
	}

	/**
	 * Closes off the MimeParseInputStream
	 */
	public void close(){
		// release anyone waiting in await()
		fileClosedLatch.countDown();
		log.debug("Closing the MimeParseInputStream upstream");
		mpis.closeUpstream();
	}

	/**
	 * Waits until close() has been called or the timeout elapses.
	 * @param timeout to wait for the file to get closed, in milliseconds
	 * @throws InterruptedException
	 */
	public void await(long timeout) throws InterruptedException {
		// The latch's boolean result is discarded, so a timeout looks the same to the caller as a
		// close.
		fileClosedLatch.await(timeout, TimeUnit.MILLISECONDS);
	}
}
