package com.norbevia.pogo.handlers.dispatchercache.io;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.NullCipher;
import javax.crypto.CipherInputStream;

import org.junit.Test;

/** A range of an encrypted cache file, read through a cipher stream that skips only what it holds. */
public class RangeInputStreamTest
{
    @Test
    public void rangeOfCipherStreamStartsAtItsFirstByte() throws Exception
    {
        InputStream cacheFile = new BufferedInputStream(new CipherInputStream(
            new ByteArrayInputStream("0123456789".getBytes("US-ASCII")), new NullCipher()));
        RangeInputStream range = new RangeInputStream(cacheFile, 3, 5);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b = range.read(); b != -1; b = range.read())
            read.write(b);
        assertEquals("345", read.toString("US-ASCII"));
    }
}
