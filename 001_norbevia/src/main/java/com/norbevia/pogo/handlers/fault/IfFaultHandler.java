/*
 * Runs a configured delegate handler only when the message context holds a fault. Optionally, it
 * also skips the delegate when a response was already sent. The delegate is looked up by name and
 * composed during composition, so an unknown name fails at setup rather than per request.
 */
package com.norbevia.pogo.handlers.fault;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class IfFaultHandler extends BasicHandler
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(IfFaultHandler.class.getName());

	private Handler fault_handler;
	boolean skip_if_already_responded;
	
	public IfFaultHandler()
	{
		super(cat);
	}
	
	public void compose_impl( PogoEngine engine ) throws PogoException
	{
		// The "fault_handler" attribute names a handler in the engine's pool.
		String name = getRequiredAttribute( cat, "fault_handler" );
		this.fault_handler = engine.getHandlerPool().find(name);
		if( fault_handler == null )
		{ 
			cat.error("cannot find fault_handler \"" + name + "\"");
			throw new PogoException("cannot find fault_handler");
		}
		
		String s = getRequiredAttribute(cat, "skip_if_already_responded");
		// Only the exact string "true" enables skipping; any other value leaves it off.
		skip_if_already_responded = s != null && s.equals("true");
		
		// The delegate is composed here because this handler owns when it gets invoked.
		fault_handler.compose(engine);
	}
	
	public void invokeImpl(MessageContext mc) throws PogoException
	{
		// With no fault, the delegate is never invoked.
		if( mc.getFault() == null ) return;
		if(skip_if_already_responded && mc.hasResponded() ) return;
		fault_handler.invoke(mc);
	}

	public Handler getFaultHandler(){ return fault_handler; }
}
