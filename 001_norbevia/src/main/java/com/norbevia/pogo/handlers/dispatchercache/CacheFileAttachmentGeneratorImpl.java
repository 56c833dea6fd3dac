/*
 * Builds MIME attachments from a cached session file, each returned as an InputStream that
 * combines a text header block with the file's bytes. Three entry points serve the whole file, one
 * byte range, or two or more ranges. Range requests open the file through getCacheFileInputStream,
 * which decompresses when the cache info says the file is compressed, so range offsets and the
 * reported total length refer to uncompressed bytes. The full-content path instead opens the file
 * without decompression and advertises gzip encoding. Every stream returned is left open for the
 * caller to consume and close.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.handlers.dispatchercache.io.HeaderInputStream;
import com.norbevia.pogo.handlers.dispatchercache.io.RangeInputStream;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.CMByteRange;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CacheFileAttachmentGeneratorImpl implements CacheFileAttachmentGenerator {

	PogoLogger log = PogoLogger.getLogger();

	/**
	 * Opens every cache file stream, so tests or callers can substitute how files are read.
	 */
	private final CacheInputStreamFactory cacheInputStreamFactory;

	/**
	 * Fixed at construction and passed to the factory for every stream opened, whatever the
	 * per-file compression flag says.
	 */
	private final boolean encrypted;

	/**
	 * Uses a factory backed by a fresh CAMUtils, which supplies the cipher stream when encrypted
	 * is true.
	 */
	public CacheFileAttachmentGeneratorImpl(boolean encrypted) {
		this(new CacheInputStreamFactory(new CAMUtils()), encrypted);
	}

	public CacheFileAttachmentGeneratorImpl(CacheInputStreamFactory cacheInputStreamFactory, boolean encrypted) {
		super();
		this.cacheInputStreamFactory = cacheInputStreamFactory;
		this.encrypted = encrypted;
	}

	/*
	 * @see
	 * com.norbevia.pogo.handlers.dispatchercache.CacheFileAttachmentGenerator#
	 * generateFullContentAttachment(com.norbevia.pogo.handlers.dispatchercache.
	 * SessionCacheInfo)
	 */
	@Override
	public List<InputStream> generateFullContentAttachment(SessionCacheInfo sessionCacheInfo) throws IOException {
		log.debug("generateFullContentAttachment");

		String headers = createAttachmentHeaderForFullContentAttachment(sessionCacheInfo);
		// Passing false keeps gzip data compressed, so the bytes match the Content-Encoding: gzip
		// header set in the full-content header builder.
		InputStream inputStream = getCacheFileInputStreamWithCompression(sessionCacheInfo, false);

		List<InputStream> attachments = new ArrayList<InputStream>(1);
		attachments.add(createAttachment(headers, inputStream));
		return attachments;
	}

	/**
	 * Gives the total length placed after the slash in Content-Range headers, measured in the same
	 * decompressed, decrypted bytes that ranges are cut from.
	 */
	long getInputStreamSize(SessionCacheInfo sessionCacheInfo) throws IOException {
		// Compressed data gets uncompressed while reading from file,
		// so its size is unknown until it's uncompressed.
		// Encrypted data must also be read to figure out the size.
		if (encrypted || sessionCacheInfo.isCompressed()) {
			// This costs a full read of the file on every range request: a 10 MB compressed file
			// is inflated and counted before any range is served.
			return getFileSizeFromInputStream(sessionCacheInfo);
		}

		return sessionCacheInfo.getFileSize();
	}

	private long getFileSizeFromInputStream(SessionCacheInfo sessionCacheInfo) throws IOException {
		try (InputStream inputStream = getCacheFileInputStream(sessionCacheInfo)) {
			long size = 0;
			// Counts one byte per read call until end of stream; an empty stream gives 0, and
			// try-with-resources closes the stream even when a read fails.
			while (inputStream.read() != -1) {
				size++;
			}
			return size;
		}
	}

	private InputStream getCacheFileInputStream(SessionCacheInfo sessionCacheInfo) throws IOException {
		boolean compressed = sessionCacheInfo.isCompressed();
		return getCacheFileInputStreamWithCompression(sessionCacheInfo, compressed);
	}

	/**
	 * The compression flag decides whether the factory wraps the stream in a gzip decoder;
	 * encryption always follows the instance field.
	 */
	private InputStream getCacheFileInputStreamWithCompression(SessionCacheInfo sessionCacheInfo, boolean compressed)
			throws IOException {
		String filePath = sessionCacheInfo.getFilePath();
		return cacheInputStreamFactory.createInputStream(filePath, compressed, encrypted);
	}

	/*
	 * @see
	 * com.norbevia.pogo.handlers.dispatchercache.CacheFileAttachmentGenerator#
	 * generateMultiRangeAttachments(com.norbevia.pogo.handlers.dispatchercache.
	 * SessionCacheInfo, java.util.List)
	 */
	@Override
	public List<InputStream> generateMultiRangeAttachments(SessionCacheInfo sessionCacheInfo, List<CMByteRange> rangeList)
			throws IOException {
		log.debug("generateMultiRangeAttachments");

		List<InputStream> attachments = null;
		// A null list or one with fewer than two ranges is rejected with IllegalArgumentException;
		// single ranges belong to generateOneRangeAttachment.
		if ((rangeList != null) && (rangeList.size() >= 2)) {
			// Computed once before the loop, so every part reports the same total length.
			long inputStreamSize = getInputStreamSize(sessionCacheInfo);
			attachments = new ArrayList<>(rangeList.size());
			for (CMByteRange range : rangeList) {
				{ // range
					log.debug("range: ", range);

					// Each range opens its own new stream on the file, so the parts can be read
					// independently of one another.
					RangeInputStream rangeInputStream = getRangeInputStream(sessionCacheInfo, range);
					String headers = createAttachmentHeaderForMultiRangeAttachment(sessionCacheInfo, inputStreamSize, range);
					attachments.add(createAttachment(headers, rangeInputStream));
				}
			}
		} else {
			throw new IllegalArgumentException("Invalid range list: undefined or contains only one range");
		}
		return attachments;
	}

	/*
	 * @see
	 * com.norbevia.pogo.handlers.dispatchercache.CacheFileAttachmentGenerator#
	 * generateOneRangeAttachment
	 * (com.norbevia.pogo.handlers.dispatchercache.SessionCacheInfo,
	 * com.norbevia.pogo.util.CMByteRange)
	 */
	@Override
	public List<InputStream> generateOneRangeAttachment(SessionCacheInfo sessionCacheInfo, CMByteRange range)
			throws IOException {
		log.debug("generateOneRangeAttachment");
		log.debug("range: ", range);

		List<InputStream> attachments = new ArrayList<InputStream>(1);

		// The size is read before the range stream is opened; for compressed or encrypted files
		// this means the file is read twice.
		long inputStreamSize = getInputStreamSize(sessionCacheInfo);
		RangeInputStream rangeInputStream = getRangeInputStream(sessionCacheInfo, range);
		String headers = createAttachmentHeaderForOneRangeAttachment(sessionCacheInfo, inputStreamSize, range);
		attachments.add(createAttachment(headers, rangeInputStream));

		return attachments;
	}

	private RangeInputStream getRangeInputStream(SessionCacheInfo sessionCacheInfo, CMByteRange range) throws IOException {
		InputStream cacheFileInputStream = getCacheFileInputStream(sessionCacheInfo);
		// The start and end bytes are handed on unchanged; no check against the stream size
		// happens here.
		RangeInputStream rangeInputStream = new RangeInputStream(cacheFileInputStream, range.getStartByte(), range.getEndByte());
		return rangeInputStream;
	}

	/*
	 * mime headers:
	 * Content-ID: <report name>
	 * Content-Type: content type of the cached file
	 * headers added by the session cache info
	 * Accept-Ranges: bytes
	 * Content-Encoding: gzip (if compressed)
	 */
	String createAttachmentHeaderForFullContentAttachment(SessionCacheInfo sessionCacheInfo) {
		StringHeaderBuilder headers = new StringHeaderBuilder();
		headers.setHeaderValues("Content-ID", "<", sessionCacheInfo.getReportName(), ">");
		headers.setHeader("Content-Type", sessionCacheInfo.getContentType());
		sessionCacheInfo.addHeaders(headers);
		headers.setHeader("Accept-Ranges", "bytes");
		// Only the full-content path sets this header, because only it serves the still-compressed
		// bytes.
		if (sessionCacheInfo.isCompressed()) {
			headers.setHeader("Content-Encoding", "gzip");
		}
		headers.addEmptyLine();
		return headers.toString();
	}

	/*
	 * mime headers:
	 * Content-ID: <report name>
	 * Content-Type: content type of the cached file
	 * headers added by the session cache info
	 * Content-Range: bytes range/length
	 * Accept-Ranges: bytes
	 */
	String createAttachmentHeaderForOneRangeAttachment(SessionCacheInfo sessionCacheInfo, long length, CMByteRange range) {
		StringHeaderBuilder headers = new StringHeaderBuilder();

		headers.setHeaderValues("Content-ID", "<", sessionCacheInfo.getReportName(), ">");
		headers.setHeader("Content-Type", sessionCacheInfo.getContentType());
		sessionCacheInfo.addHeaders(headers);

		// With a length of 1000, the value is "bytes " followed by the range's own text, then
		// "/1000".
		headers.setHeaderValues("Content-Range", "bytes ", range.toString() + "/" + String.valueOf(length));
		headers.setHeader("Accept-Ranges", "bytes");
		headers.addEmptyLine();
		return headers.toString();
	}

	/*
	 * mime headers:
	 * Content-Type: content type of the cached file
	 * Content-Range: bytes range/length
	 */
	String createAttachmentHeaderForMultiRangeAttachment(SessionCacheInfo sessionCacheInfo, long length, CMByteRange range) {
		// Multi-range parts carry only the content type and range, without Content-ID,
		// Accept-Ranges or the session-supplied headers.
		StringHeaderBuilder headers = new StringHeaderBuilder();
		headers.setHeader("Content-Type", sessionCacheInfo.getContentType());
		headers.setHeaderValues("Content-Range", "bytes ", range.toString() + "/" + String.valueOf(length));
		headers.addEmptyLine();
		return headers.toString();
	}

	/**
	 * The header string is passed together with the payload stream to HeaderInputStream, and
	 * ownership of the payload moves to the returned stream.
	 */
	private InputStream createAttachment(String header, InputStream payload) {
		return new HeaderInputStream(header, payload);
	}

}
