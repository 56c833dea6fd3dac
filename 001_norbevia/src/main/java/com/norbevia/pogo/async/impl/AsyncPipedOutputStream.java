package com.norbevia.pogo.async.impl;

import java.io.IOException;
import java.io.PipedOutputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class AsyncPipedOutputStream extends PipedOutputStream
{
  static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor( AsyncPipedOutputStream.class.getName() );

  /**
   * Only the first write checks for a reader. Later writes go straight to the pipe.
   */
  private boolean firstWrite = true;
  /* The sink (AsyncPipedInputStream) notifies when a read has been attempted,
   * so we can know if anyone is actually reading the stream. If no read has
   * been attempted within the time limit, the first write throws an IOException.
   */
  private AsyncPipedInputStream sink;
  /**
   * Milliseconds passed to Object.wait; 0 means wait with no limit.
   */
  private int sinkActiveTimeLimit;

  public AsyncPipedOutputStream( AsyncPipedInputStream pis, int sinkActiveTimeLimit ) throws IOException
  {
    super( pis );
    sink = pis; // to call waitForSinkReader
    this.sinkActiveTimeLimit = sinkActiveTimeLimit;
  }

  /** Writes a sub array as a sequence of bytes.
   *  @param b the data.
   *  @param off the start offset in the data.
   *  @param len the number of bytes to write.
   *  @exception      IOException If an I/O error has occurred.
  */
  public void write( byte[] b, int off, int len ) throws IOException
  {
    checkSinkActive();
    super.write( b, off, len );
  }

  /*
   * On the first write, make sure the other end of the pipe is actively reading.
   * The wait is ended by notify as soon as the reader has called read() once.
   * If there is no reader, waitForSinkReader() will sit for the full time
   * period.
   */
  private void checkSinkActive() throws IOException
  {
    // firstWrite is cleared before waiting. After a failed first write, the next write skips the
    // check.
    if ( firstWrite == true )
    {
      firstWrite = false;
      logger.debug( "calling waitForSinkReader()" );
      boolean thereIsAReader = sink.waitForSinkReader( sinkActiveTimeLimit );
      if ( thereIsAReader == false )
      {
        logger.warn( "no reader is active, give up." );
        throw new IOException( "Sink not read within timelimit" );
      }
      else
      {
        logger.debug( "someone started reading the sink" );
      }
    }
  }

  /**
   * The single-byte write goes through the same first-write check.
   */
  public void write( int b ) throws IOException
  {
    checkSinkActive();
    super.write( b );
  }

}
