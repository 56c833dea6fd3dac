/*
 * Maps content types to file extensions using a Properties table. The default constructor loads
 * the table from a classpath resource found through the thread's context class loader. The other
 * constructor clones a given table, or keeps an empty one when given null. A missing resource or a
 * read failure is only logged, leaving the table empty or partly filled.
 */
package com.norbevia.pogo.util;

import com.norbevia.pogo.transport.PogoServlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.commons.io.IOUtils;

public class ContentTypeFileExtensions {

	private final static String propertiesFile = "contenttype_extensions.properties";
	static final Logger cat = Hierarchy.getDefaultHierarchy()
			.getLoggerFor(PogoServlet.class.getName());
	private Properties contentTypeExts = new Properties();

	public ContentTypeFileExtensions() {
		loadContentTypeExtensionsList(getDefaultFileExtensionsMap());
	}

	public ContentTypeFileExtensions(Properties contentTypeExts) {
		if (contentTypeExts != null) {
			this.contentTypeExts = (Properties) contentTypeExts.clone();
		}
	}
	
	public String getFileExtension(String contentType){ 
		// Returns null for any content type that has no entry.
		return (String)contentTypeExts.get(contentType);
	}

	private static InputStream getDefaultFileExtensionsMap() {
		cat.info("loading contentTypeFileExtensions from: " + propertiesFile);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader.getResourceAsStream(propertiesFile);
	}

	private void loadContentTypeExtensionsList(InputStream is) {
		try {
    		if (is == null) {
    			cat.error("can't find resource " + propertiesFile);
    			// The finally block still runs after this return.
    			return;
    		}
			contentTypeExts.load(is);
		} catch (IOException e) {
			cat.error("failed to load " + propertiesFile);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

}
