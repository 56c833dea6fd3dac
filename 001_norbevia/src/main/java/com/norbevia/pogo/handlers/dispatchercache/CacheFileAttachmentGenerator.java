/*
 * Declares three ways of turning a cached file into a list of attachment streams: the whole file,
 * one byte range, or several byte ranges, with each list element being one attachment.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.CMByteRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface CacheFileAttachmentGenerator {
	List<InputStream> generateFullContentAttachment(SessionCacheInfo sessionCacheInfo) throws IOException;
	List<InputStream> generateMultiRangeAttachments(SessionCacheInfo sessionCacheInfo, List<CMByteRange> rangeList) throws IOException;
	List<InputStream> generateOneRangeAttachment(SessionCacheInfo sessionCacheInfo, CMByteRange cmByteRange) throws IOException;
}
