package com.norbevia.pogo.async.impl;

import java.io.IOException;
import java.io.PipedInputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/*
 * The first read on this sink sets readAttempted[0] and notifies a source
 * waiting in waitForSinkReader(), so the source knows someone is reading the pipe.
 */



public class AsyncPipedInputStream extends PipedInputStream
{
  static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor( AsyncPipedInputStream.class.getName() );
  /**
   * Both read overloads set this flag on the first read, and the array's monitor guards it.
   */
  boolean readAttempted[] = { false }; // an array object so it serves as both the flag and the lock.

  public AsyncPipedInputStream()
  {
    super();
  }

  public synchronized int read() throws IOException
  {
    synchronized ( readAttempted )
    {
      if ( readAttempted[0] == false )
      {
        logger.debug( "first read on sink, notify source." );
        readAttempted[0] = true;
        readAttempted.notify();
      }
    }
    return super.read();
  }

  /**
   * Returns true at once if a read already happened; otherwise it waits up to timeLimit ms. A
   * timeLimit of 0 waits with no limit. An interrupt ends the wait early, and the current flag
   * value is returned.
   */
  boolean waitForSinkReader( long timeLimit )
  {
    if ( logger.isDebugEnabled() )
    {
      logger.debug( "waitForSinkReader(" + timeLimit + ")" );
    }

    synchronized ( readAttempted )
    {
      if ( readAttempted[0] == true )
      {
        return true;
      }
      try
      {
        readAttempted.wait( timeLimit );
      }
      catch ( InterruptedException ix )
      {
      }

      return readAttempted[0];
    }
  }

  public synchronized int read( byte[] b, int off, int len ) throws IOException
  {
    synchronized ( readAttempted )
    {
      if ( readAttempted[0] == false )
      {
        logger.debug( "first read on sink, notify source." );
        readAttempted[0] = true;
        readAttempted.notify();
      }
    }
    return super.read( b, off, len );
  }

}
