package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Objects implementing this interface can write XML to streams.
 */
public interface SOAPXMLSource
{
	/**
	 * Write the contents of the implementing object to the OutputStream.
	 * @param out The stream to which to write.
	 * @throws java.io.IOException
	 */
	public void writeAsXML (OutputStream out) throws IOException;
}
