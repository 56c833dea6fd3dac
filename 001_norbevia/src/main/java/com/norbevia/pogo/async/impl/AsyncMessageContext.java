/*
 * Wraps another MessageContext for an asynchronous service: property, fault, cookie, traceback,
 * arrival-time and identity calls all pass straight to the wrapped context, while hasResponded and
 * respond throw UnsupportedOperationException, so the service cannot send a reply itself.
 */
package com.norbevia.pogo.async.impl;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * AsyncMessageContext - a message context that delegates to a wrapped
 * context but does not allow responding directly.
 *
 */


public class AsyncMessageContext implements MessageContext
{
  static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor( AsyncMessageContext.class.getName() );

  /**
   * Every delegated read and write lands on this context, so properties or faults set through the
   * wrapper appear on it directly.
   */
  private MessageContext wrappedContext;

  /**
   * Package-private, so only code in this package can create the wrapper.
   */
  AsyncMessageContext( MessageContext wrappedContext )
  {
    this.wrappedContext = wrappedContext;
  }

  /**
   * Throws instead of reporting a reply state, so callers must not query it on this wrapper.
   */
  public boolean hasResponded()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Logs an error before throwing, so a service that tries to reply directly leaves a trace in the
   * log.
   */
  public synchronized void respond( String cn ) throws IOException
  {
    logger.error( "async service tried to respond directly after dispatcher replied \"working\"" );
    throw new UnsupportedOperationException();
  }

  public void addCookie( Cookie cookie )
  {
    wrappedContext.addCookie( cookie );
  }

  public void addPreRespondHook( Handler h )
  {
    wrappedContext.addPreRespondHook( h );
  }

  /**
   * Compares the wrapped context with obj, so the wrapper can equal its wrapped context; hashCode
   * delegates the same way, which keeps the two consistent in hash collections.
   */
  public boolean equals( Object obj )
  {
    return wrappedContext.equals( obj );
  }

  public long getArrivalTime()
  {
    return wrappedContext.getArrivalTime();
  }

  public Iterator<Cookie> getCookiesToSet()
  {
    return wrappedContext.getCookiesToSet();
  }

  public List<Cookie> getCookieListToSet()
  {
    return wrappedContext.getCookieListToSet();
  }

  public Fault getFault()
  {
    return wrappedContext.getFault();
  }

  public List<Handler> getHandlerTraceBackSnapShot()
  {
    return wrappedContext.getHandlerTraceBackSnapShot();
  }

  public int getIntProperty( String name, int defval )
  {
    return wrappedContext.getIntProperty( name, defval );
  }

  public Object getProperty( String name )
  {
    return wrappedContext.getProperty( name );
  }

  public String getResponseName()
  {
    return wrappedContext.getResponseName();
  }

  public String getStrProperty( String name )
  {
    return wrappedContext.getStrProperty( name );
  }

  public int hashCode()
  {
    return wrappedContext.hashCode();
  }

  public boolean isFaulted()
  {
    return wrappedContext.isFaulted();
  }

  public Handler popTB()
  {
    return wrappedContext.popTB();
  }

  public void pushTB( Handler h )
  {
    wrappedContext.pushTB( h );
  }

  public void setArrivalTime( long t )
  {
    wrappedContext.setArrivalTime( t );
  }

  public void setFault( Fault f )
  {
    wrappedContext.setFault( f );
  }

  public void setProperty( String name, Object o )
  {
    wrappedContext.setProperty( name, o );
  }

  public void setResponseName( String root_name )
  {
    wrappedContext.setResponseName( root_name );
  }

  public String toString()
  {
    return wrappedContext.toString();
  }

}
