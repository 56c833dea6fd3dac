/*
 * Satisfies the connection-factory contract with no state: compose, configure, init, start,
 * suspend, resume and stop all ignore their arguments and do nothing.
 */
package com.norbevia.pogo.async.service.debug;

import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.IConnectionFactory;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.dom4j.Element;

public class MockConnectionFactory implements IConnectionFactory
{

  public MockConnectionFactory() { }
  
  public void compose(AsyncRequestHandler handler, PogoEngine engine, Element config) 
    throws PogoException
  { }

  public void configure(Configuration config) { }

  /**
   * Builds a new MockConnection on each call, so no two callers share a connection and nothing is
   * pooled or released here.
   */
  public IConnection getConnection() { return new MockConnection(); }

  public void init() { }

  public void resume() { }

  public void start() { }

  public void stop() { }

  public void suspend(boolean value) { }

}
