/*
 * Checks that a stream limited to exactly its 10-byte length yields all 10 bytes, one read at a
 * time, before returning -1.
 */
package com.norbevia.pogo.pdk;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The size limit on a read message. */
public class LimitedInputStreamTest
{
    @Test
    public void bodyAsLongAsTheLimitIsReadByteByByteToItsEnd() throws Exception
    {
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[10]));
        in.setMaxReadLength(10);
        int count = 0;
        while (in.read() != -1)
            count++;
        assertEquals(10, count);
    }
}
