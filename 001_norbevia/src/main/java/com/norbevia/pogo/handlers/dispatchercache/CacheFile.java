package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.CMByteRange;

import java.io.IOException;

/**
 * Represents the content of a cached file
 */
public abstract class CacheFile
{
	/*
	 * File size
	 */
	protected long size;

	/*
	 * session cache folder containing the file
	 */
	protected CacheFileDescriptor cacheFolder;

	/*
	 * Filename
	 */
	protected String fileName;

	/*
	 * Compression type
	 */
	protected String compressionType;

	/*
	 * Indicates if the file is closed.
	 */
	protected boolean closed = false;

	/**
	 * Name of the compression type, "gzip".
	 */
	public static final String COMPRESSION = "gzip";

	/*
	 * Constructor
	 * @param cacheFolder The session cache folder containing the file
	 * @param fileName The name of the file
	 * @param compressionType The type of compression
	 */
	public CacheFile(CacheFileDescriptor cacheFolder, String fileName, String compressionType)
	{
		// cacheFolder must not be null. The size is read from the folder once, here, and getSize
		// returns that snapshot.
		this.cacheFolder = cacheFolder;
		this.fileName = fileName;
		this.compressionType = compressionType;
		this.size = cacheFolder.getSize(fileName);
	}

	/**
	 * Gets the file size
	 */
	public long getSize()
	{
		// Not refreshed if the file changes after construction.
		return size;
	}

	/**
	 * Reads the file.
	 * @param buffer The buffer in which to put the data
	 * which was already read.
	 * @return The data that was read or null if failed.
	 */
	public abstract byte[] read(byte[] buffer);

	/**
	 * Reads the file.
	 * @param buffer The buffer in which to put the data
	 * which was already read.
	 * @param range The byte range to read
	 * @return The data that was read or null if failed
	 */
	public abstract byte[] read(byte[] buffer, CMByteRange range);
	
	/**
	 * Closes the file 
	 */
	public abstract void close() throws IOException;
	
	/**
	 * Indicates if the file is open
	 */
	public abstract boolean isOpen();
	
	
}
