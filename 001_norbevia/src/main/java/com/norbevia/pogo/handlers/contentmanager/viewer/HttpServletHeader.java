/*
 * Writes headers to a servlet response without replacing any header already present. Each value is
 * first passed through a JavaMail header parse of its UTF-8 bytes, and the raw value is used if
 * that parse throws.
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletResponse;

public class HttpServletHeader implements ServletHeaderSetter
{
    private final HttpServletResponse response;

    public HttpServletHeader(HttpServletResponse response)
    {
        this.response = response;
    }

    public void setHeader(String name, String value)
    {
        // dont overwrite headers
        if (!response.containsHeader(name))
        {
            try
            {
                String encodedValue = this.encodeUtf8HeaderValue(name, value);
                response.setHeader(name, encodedValue);
            }
            catch (Exception e)
            {
                // we just want to set the header with the non-encoded value if we have any problem while encoding
                response.setHeader(name, value);
            }
        }
    }

    protected String encodeUtf8HeaderValue(String name, String value) throws Exception
    {
        // The value is parsed as the line "name: value", and the first value parsed under that
        // name is returned. If none is found, header is null; the exception from indexing it is
        // caught in setHeader, which then sets the raw value.
        String line = name + ": " + value;
        InputStream is = new ByteArrayInputStream(line.getBytes("utf-8"));
        InternetHeaders internetHeaders = new InternetHeaders(is);
        String[] header = internetHeaders.getHeader(name);
        return header[0];
    }

}
