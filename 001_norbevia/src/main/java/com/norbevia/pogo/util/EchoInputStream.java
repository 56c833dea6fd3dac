/*
 * Wraps an input stream and copies each byte read through it to a second output stream, so the
 * echo receives exactly what the reader consumed.
 */
package com.norbevia.pogo.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is an input stream which echoes
 *  what is read to another stream; the twin of EchoOutputStream.
 */
public class EchoInputStream extends FilterInputStream {
   OutputStream osEcho;

   public EchoInputStream(OutputStream osEcho, InputStream is) {
      super( is );
      this.osEcho = osEcho;
   }

   public int read() throws IOException {
      int b = super.read();
      // The end-of-stream marker -1 is not a byte and is not echoed.
      if ( b != -1 ) {
         osEcho.write( b );
      }
      return b;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read( b, off, len );
      if ( n > 0 ) {
         osEcho.write( b, off, n );
      }
      return n;
   }

   public long skip(long n) throws IOException {
      // Skipping reads, and so echoes, at most 4096 bytes per call, so it may skip fewer than n
      // bytes. At end of stream it returns 0.
      byte[] buffer = new byte[(int) Math.min(n, 4096)];
      int read = read( buffer, 0, buffer.length );
      return read < 0 ? 0 : read;
   }
}
