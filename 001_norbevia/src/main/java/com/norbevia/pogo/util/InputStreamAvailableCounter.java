package com.norbevia.pogo.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The sole purpose of this class is to count the number of available bytes on an inputstream by
 * reading the length of the inputstream. A byte array the exact size of the inputstream is used
 * to create and return a new ByteArrayInputStream - this can be used to replace the original
 * /slow inputstream without losing any data.
 */
public class InputStreamAvailableCounter
{

    private InputStreamAvailableCounter()
    {
        // prevents instantiation
    }

    private static byte[] doubleSize(byte[] oldArray)
    {
        byte[] newArray = new byte[2 * oldArray.length];
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
        return newArray;
    }

    /**
     * Copies all available data from given slow InputStream into a new in-memory ByteArrayInputStream.
     * 
     * @param inStream
     *            given slow inputstream.
     * @return a new ByteArrayInputStream.
     * @throws IOException
     */
    public static InputStream countAvailable(InputStream inStream)
            throws IOException
    {
        Check.notNull(inStream);
        byte[] data = new byte[2048];
        int bytesRead = 0;
        // Reads one byte at a time until -1, so this blocks until the source ends. The source is
        // consumed but not closed.
        int nextByte = inStream.read();
        while (nextByte != -1)
        {
            // The buffer grows 2048, 4096, 8192 and so on. The check runs before the write, so the
            // index stays in range.
            if (bytesRead == data.length)
            {
                // Double the size of data buffer
                data = doubleSize(data);
            }
            data[bytesRead] = (byte) nextByte;
            bytesRead++;
            nextByte = inStream.read();
        }
        // The array may be larger than the data. The length bounds the new stream to the bytes
        // read, and empty input gives an empty stream.
        return new ByteArrayInputStream(data, 0, bytesRead);
    }
}
