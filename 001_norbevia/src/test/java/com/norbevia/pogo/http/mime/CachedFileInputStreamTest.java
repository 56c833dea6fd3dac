package com.norbevia.pogo.http.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class CachedFileInputStreamTest {

    @Test
    public void inputExactlyAsLongAsTheLimitIsReadWithALargerBuffer() throws IOException {
        byte[] data = "0123456789".getBytes("US-ASCII");
        CachedFileInputStream in = new CachedFileInputStream(new ByteArrayInputStream(data), data.length);
        try {
            byte[] buf = new byte[64];
            assertEquals(data.length, in.read(buf, 0, buf.length));
            assertArrayEquals(data, Arrays.copyOf(buf, data.length));
            assertEquals(-1, in.read(buf, 0, buf.length));
        } finally {
            in.close();
        }
    }
}
