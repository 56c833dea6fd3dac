package com.norbevia.pogo.http.mime;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * This input stream will first read data into memory.  If the the stream exceeds the size
 * provided in the constructor, then it will spill the rest of the stream to disk and actually
 * read the data from the disk.  It has the ability to call mark and reset so that the 
 * stream can be read more than once.
 */
public class CachedFileInputStream extends InputStream {
	private static final PogoLogger log = PogoLogger.getLogger();

	private InputStream memoryStream;
	private FileInputStream fileStream;
	private File tempFile;
	/**
	 * The first limit bytes are served from memory and the rest from the temp file. A limit of -1
	 * turns off spilling, so all data stays in memory.
	 */
	private long limit;
	private long filesize;
	private long memorySize;
	/**
	 * pos counts the bytes delivered so far. read, skip and reset use it to choose memory or file.
	 */
	private long pos;
	private long markPos;

	/**
	 * Constucts this input stream from a given inStream.
	 * @param inStream The stream to read from.
	 * @param FIS_LIMIT When this number of bytes has been read, then switch to the spillover.
	 * @throws IOException
	 */
	public CachedFileInputStream(InputStream inStream, long FIS_LIMIT) throws IOException {
		limit = FIS_LIMIT;
		createStreams(inStream);
	}

	/**
	 * Spillover logic for this inputstream. When created, the 
	 * CachedFileInputStream will first read everything into 
	 * memory.  If the amount of memory required exceeds the limit,
	 * then further data will be spilt over to disk.
	 * 
	 * If we write to disk, then we call copyInputToTempFile to copy
	 * data from the input stream to a temp file.
	 * @param inStream The input stream from which to pull data.
	 * @throws IOException
	 */
	private void createStreams(InputStream inStream) throws IOException {
		// read inStream into memory
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Copies at most limit bytes into memory. With -1, commons-io copies the whole input.
		memorySize = (int) IOUtils.copyLarge(inStream, baos, 0, limit);
		memoryStream = new ClearOnCloseByteArrayInputStream(baos.toByteArray());
		log.debug("Created in memory cache size=",memorySize);

		// create disk stream if needed
		if (((memorySize >= limit) && (limit != -1)))
		{
			copyInputToTempFile(inStream);
			fileStream = new FileInputStream(tempFile);
		}
	}

	private void copyInputToTempFile(InputStream inStream) throws IOException {
		String tempdir = PropertyInserter.getProperty("dispatcher.temp");
		// A null directory makes File.createTempFile use the JVM default temp directory.
		this.tempFile = File.createTempFile("Mime",".tmp", (tempdir == null? null: new File(tempdir)));
		OutputStream tempFOS = new FileOutputStream(this.tempFile);
		boolean copied = false;
		try {
			filesize = IOUtils.copyLarge(inStream, tempFOS, 0, -1);
			copied = true;
		} finally {
			// Closed before createStreams opens the file for reading.
			tempFOS.close();
			if (!copied)
				tempFile.delete();
		}
		log.debug("Created temp file ", tempFile, " size= ", filesize);
	}

	/**
	 * Close all streams.
	 */
	@Override
	public void close() throws IOException{
		memoryStream.close();
		if (fileStream != null)
		{
			fileStream.close();
			log.debug("Deleted temp file ", tempFile);
			// The temp file is removed only here, so every instance must be closed.
			tempFile.delete();
		}
	}

	/**
	 * This value is used by the reset() method to read the 
	 * same number of bytes that has been read before reset is
	 * called.
	 */
	@Override
	public synchronized void mark(int readLimit) {
		// readLimit is ignored because all data stays available in memory or on disk.
		markPos = pos;
	}

	/**
	 * This is for now just a fancy skip, but it has to be 
	 * called because we could have switched from managed memory to 
	 * file stream.
	 */
	@Override
	public synchronized void reset() throws IOException {
		if (fileStream != null)
		{
			fileStream.close();
			// Reopening puts the file stream back at its first byte before the skip forward.
			fileStream = new FileInputStream(tempFile);
		}

		// Must be zeroed before skip, because skip adds to pos and uses it to pick memory or file.
		pos = 0;
		// The memory stream is never marked, so this rewinds it to its start.
		memoryStream.reset();
		this.skip(markPos);
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * Reads a byte of data from this input stream.
	 * This method blocks if no input is yet available.
	 * @return the next byte of data, or -1 if the end of the stream is reached.
	 * @throws IOException
	 */
	@Override
	public int read() throws IOException{
		return (pos++ < limit || limit == -1) ? memoryStream.read() : fileStream.read(); 
	}

	/**
	 * Reads some number of bytes from the input stream.
	 * This method blocks until some input is available.
	 * @param buffer - the buffer into which the data is read.
	 * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
	 * @throws IOException
	 */
	@Override
	public int read(byte[] buffer) throws IOException{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Reads up to len bytes of data from the input stream into an array of bytes.
	 * An attempt is made to read as many as len bytes, but a smaller number may be read.
	 * @param buffer - the buffer into which the data is read.
	 * @param off - the start offset in array b at which the data is written.
	 * @param len - the maximum number of bytes to read.
	 * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
	 * @throws IOException
	 */
	@Override
	public int read(byte[] buffer, int off, int len) throws IOException{
		int memBytesRead = 0;
		int fileBytesRead = 0;

		// read from memory
		if (pos < limit || limit == -1) {
			// Caps the read at the spill point. Example: limit 100, pos 90, len 50 gives 10 bytes
			// from memory and up to 40 from the file at off+10.
			int count = limit != -1 ? (int) Math.min(limit - pos, len) : len;
			memBytesRead = memoryStream.read(buffer, off, count);
		}

		// read from file
		if (((memBytesRead != -1) && (memBytesRead < len)) && (limit != -1) && (fileStream != null))
			fileBytesRead = fileStream.read(buffer, off+memBytesRead, len-memBytesRead);

		// End of the stream moves pos to the total length, so later reads stay past the spill
		// point.
		if (((memBytesRead == -1) || ((fileBytesRead == -1) && (memBytesRead == 0)))){
			pos = memorySize + filesize;
			return -1;
		}
		if (fileBytesRead == -1)
			fileBytesRead = 0;

		pos += memBytesRead + fileBytesRead;
		return (memBytesRead + fileBytesRead);
	}

	/**
	 * Skips over and discards n bytes of data from this input stream.
	 * Anything before the limit number of bytes is skipped in memory otherwise on disk.
	 * This method may skip over some smaller number of bytes as there can be split over.
	 * The actual number of bytes skipped is returned.
	 *
	 * @param n - the number of bytes to be skipped.
	 * @return the actual number of bytes skipped.
	 * @throws IOException
	 */
	@Override
	public long skip(long n) throws IOException{
		long memBytesSkiped = 0;
		long fileBytesSkiped = 0;

		// ByteArrayInputStream.skip stops at the end of the buffer, so the remainder falls through
		// to the file.
		if (pos < limit || limit == -1)
			memBytesSkiped = memoryStream.skip(n);

		// the rest is skipped on disk, if there is a spillover file
		if (memBytesSkiped < n && fileStream != null)
			fileBytesSkiped = fileStream.skip(n-memBytesSkiped);

		pos += memBytesSkiped + fileBytesSkiped;
		return (memBytesSkiped + fileBytesSkiped);
	}

	File getTempFile() {
		return tempFile;
	}
}
