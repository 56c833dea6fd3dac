/*
 * Stands in for a real connection: every request operation returns false without doing any work,
 * except invokeRequest, which first holds the calling thread for about thirty seconds.
 */
package com.norbevia.pogo.async.service.debug;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.MessageContext;

public class MockConnection implements IConnection
{

  public MockConnection() { }
  
  public boolean abandonRequest(MessageContext mc, AsyncContext ac)
  { 
    return false; 
  }

  public boolean cancelRequest(MessageContext mc, AsyncContext ac)
  {
    return false;
  }

  public boolean release()
  {
    return false;
  }

  public boolean getOutputForRequest(MessageContext mc)
  {
    return false;
  }

  public boolean invokeRequest(MessageContext mc)
  {
    // Thread.sleep takes milliseconds, so 30000 is thirty seconds; an interrupt ends the wait
    // early and is swallowed, and the thread's interrupt flag is left cleared.
    try { Thread.sleep(30000); }
    catch ( InterruptedException e ) { }
    return false;
  }

  public boolean releaseRequest(MessageContext mc)
  {
    return false;
  }

  public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac)
  {
    return false;
  }

}
