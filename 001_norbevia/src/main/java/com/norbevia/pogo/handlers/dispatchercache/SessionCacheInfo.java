/*
 * Holds one cached file's metadata and builds its Content-Disposition. The content type, report
 * name and compression are read from the file's descriptor once, at construction. The disposition
 * type and user agent are set later, per request. File path and size are looked up through the
 * CacheFileDescriptor on each call.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.handlers.contentmanager.viewer.ContentDispositionCreator;
import com.norbevia.pogo.util.ContentTypeFileExtensions;

public class SessionCacheInfo {

	// session cache
	private String contentType;
	private String reportName;
	protected String compressionType;
	private ContentDispositionCreator.DispositionType dispositionType;
	private ContentTypeFileExtensions contentTypeFileExtensions;
	private String userAgent;
	protected final String fileName;
	private CacheFileDescriptor cacheFileDescriptor;

	
	SessionCacheInfo(CacheFileDescriptor cacheFileDescriptor, String fileName, ContentTypeFileExtensions contentTypeFileExtensions) {
		this.cacheFileDescriptor = cacheFileDescriptor;
		this.fileName = fileName;
		this.contentTypeFileExtensions = contentTypeFileExtensions;
		
		// The descriptor is read here, so each of these values is null when the descriptor is
		// missing, unparsable or lacks that parameter.
		parseDescriptor();
	}

	private void parseDescriptor() {

		DescriptorFileReader descriptorFileReader = new DescriptorFileReader(fileName, this.cacheFileDescriptor);
		
		contentType = descriptorFileReader.parseContentType();
		reportName = descriptorFileReader.parseReportName();
		// The reader's encrypted value is not copied into this object.
		compressionType = descriptorFileReader.parseCompression();
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getReportName() {
		return reportName;
	}
	
	public String getCompression (){
		
		return this.compressionType;
	}
	
    /**
     * Any compressionType parameter counts as compressed, whatever its text, even an empty one;
     * only an absent parameter or a failed parse gives false.
     */
    public boolean isCompressed() {
        return compressionType != null;
    }

	
	public void setContentDispositionType(ContentDispositionCreator.DispositionType dispositionType) {
		this.dispositionType = dispositionType;
	}
	
	/**
	 * A new creator is built on every call. setContentDispositionType and setUserAgent should be
	 * called first, otherwise null is passed for those values.
	 */
	public String getContentDispostion() {

		ContentDispositionCreator contentDispositionCreator = createContentDispositionCreator();
		
		return contentDispositionCreator.createContentDisposition(this.userAgent);
	}

	private ContentDispositionCreator createContentDispositionCreator() {

		ContentDispositionCreator contentDispositionCreator = 
				new ContentDispositionCreator(this.getContentType(), this.getReportName(), this.dispositionType, this.contentTypeFileExtensions);
		
		return contentDispositionCreator;
	}
	
	public void addHeaders(StringHeaderBuilder headers) {

		ContentDispositionCreator contentDispositionCreator = createContentDispositionCreator();
		contentDispositionCreator.addHeadersForUserAgent(headers, this.userAgent);
	}

	public void setUserAgent (String userAgent) {
		
		this.userAgent = userAgent;
	}
	
	String getFilePath() {
		return cacheFileDescriptor.getIdentifier(fileName);
	}
	
	public long getFileSize() {
		return this.cacheFileDescriptor.getSize(fileName);
	}
	
}
