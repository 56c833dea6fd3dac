/*
 * Registers a configured handler as a pre-respond hook on each message. compose_impl looks up the
 * handler named by hookHandlerName in the engine's handler pool and composes it, and invokeImpl
 * adds that same instance to every message context it sees.
 */
package com.norbevia.pogo.handlers.core;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Add an additional handler to the hook list for response handler.
 */

public class AddPreRespondHook extends BasicHandler 
{
  static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(AddPreRespondHook.class.getName());
  private Handler hookHandler = null;

  public AddPreRespondHook ()
  {
    super(cat);
  }

  public void compose_impl (PogoEngine engine) throws PogoException
  {
    String hookHandlerName = getRequiredAttribute(cat,"hookHandlerName");
    hookHandler = engine.getHandlerPool().find(hookHandlerName);
    if (hookHandler == null)
    {
      // A missing handler is logged rather than thrown, so engine composition carries on past this
      // handler.
      cat.error("cannot find handler named: "+hookHandlerName+" hook not added.");
      return;
    }
    hookHandler.compose(engine);
  }
  public void invokeImpl (MessageContext mc) throws PogoException
  {
    mc.addPreRespondHook(hookHandler);
  }
}
