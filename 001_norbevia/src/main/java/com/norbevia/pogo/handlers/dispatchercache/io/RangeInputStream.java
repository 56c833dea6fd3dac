/*
 * Exposes the bytes of a wrapped stream from position start through end, inclusive, one byte at a
 * time, skipping ahead lazily on the first read; closing it closes the wrapped stream.
 */
package com.norbevia.pogo.handlers.dispatchercache.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides access to a range of bytes within a stream.
 */
public class RangeInputStream extends InputStream {
    private final InputStream baseInputStream;
    private final long start;
    private final long end;
    private long current;

    public RangeInputStream(InputStream baseInputStream, long start, long end) {
        this.baseInputStream = baseInputStream;
        this.start = start;
        this.end = end;
    }

    public int read() throws IOException {
        if (current == 0) {
            long remaining = start;
            while (remaining > 0) {
                // skip may return 0 before the stream ends, so one byte is read instead; a read of
                // -1 stops skipping early.
                long skipped = baseInputStream.skip(remaining);
                if (skipped <= 0) {
                    if (baseInputStream.read() == -1) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            current = start;
        }

        // end is inclusive: start 10 and end 12 yield bytes 10, 11 and 12, then -1.
        if (current++ <= end) {
            return baseInputStream.read();
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        baseInputStream.close();
    }
}
