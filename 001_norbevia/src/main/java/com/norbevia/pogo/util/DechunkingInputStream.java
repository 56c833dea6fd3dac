/*
 * Reads HTTP chunked transfer-encoded data as plain body bytes, relying entirely on
 * commons-httpclient's ChunkedInputStream.
 */
package com.norbevia.pogo.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.ChunkedInputStream;

public class DechunkingInputStream extends ChunkedInputStream
{
    public DechunkingInputStream(InputStream stream) throws IOException
    {
        super(stream);
    }
}
