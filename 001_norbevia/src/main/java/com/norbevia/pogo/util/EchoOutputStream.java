/*
 * Copies every byte written to the wrapped stream onto a second echo stream, writing to the
 * wrapped stream first, so an exception there skips the echo.
 */
package com.norbevia.pogo.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is an output stream which echoes the
 *  output to another stream.
 */

public class EchoOutputStream extends FilterOutputStream {
   OutputStream osEcho;

   public EchoOutputStream(OutputStream osEcho,
      OutputStream os ) {
      super( os );
      this.osEcho = osEcho;
   }

   public void write(byte[] b) throws IOException {
      // Calling out directly avoids FilterOutputStream's default path through the three-argument
      // write, which would echo the bytes twice.
      out.write( b );
      osEcho.write( b );
   }

   public void write(byte[] b, int off, int len) throws IOException {
      out.write( b, off, len );
      osEcho.write( b, off, len );
   }

   public void write(int b) throws IOException {
      super.write( b );
      osEcho.write( b );
   }
}
