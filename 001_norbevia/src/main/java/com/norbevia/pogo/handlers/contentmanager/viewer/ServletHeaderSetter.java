/*
 * Sink for header name/value pairs, implemented by HttpServletHeader.
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

public interface ServletHeaderSetter {
	public void setHeader(String name, String value);
}
