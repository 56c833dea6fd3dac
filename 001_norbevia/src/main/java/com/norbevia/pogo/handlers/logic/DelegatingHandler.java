/*
 * Stands in for another handler, named by the handler_ref attribute, and forwards every lifecycle
 * call and each message to it. contextualize must run before compose_impl, because it reads the
 * handler_ref that compose_impl then resolves through the engine. If the name does not resolve,
 * delegate stays null and every forwarded call, including invokeImpl, does nothing.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class DelegatingHandler extends BasicHandler {
	
	static final Logger logger  = Hierarchy.getDefaultHierarchy().getLoggerFor(DelegatingHandler.class.getName());
	
	private String handler_ref ;
	
	private Handler delegate ;

	public DelegatingHandler() {
		super(logger);
	}
	
	public void allServicesStarted() {
		if (delegate != null) {
			delegate.allServicesStarted();
		}
	}
	
	public void compose_impl(PogoEngine engine) throws PogoException {
		// The base compose runs first. The lookup below relies on handler_ref having been set
		// earlier by contextualize.
		super.compose_impl(engine);
		
		delegate = engine.lookupHandler( handler_ref );
		
		if (delegate == null) {
			// An unresolved delegate is logged at info level only and does not fail composition.
			logger.info("in compose_impl failed to resolve handler " + handler_ref + " this is likely because some optional component is not installed.");
			return;
		}
		
		logger.debug("resolved handler_ref to: " +  delegate.getClass().getName() );
		
		// The delegate is contextualized with this handler's own configuration element, so it sees
		// the attributes written on the delegating entry.
		delegate.contextualize( getConfig() );
		
		// The delegate is composed only after it has been contextualized, in the same order this
		// handler goes through.
		delegate.compose ( engine );
	}
	public void configure(Configuration configuration) {
		if (delegate != null) {
			delegate.configure( configuration );
		}
	}
	public void contextualize(Element config) throws PogoException {
		super.contextualize( config );

		handler_ref = getRequiredAttribute(logger,"handler_ref");

		logger.debug("value of handler_ref attribute is: " + handler_ref);
	}
	public void dispose() {
		if (delegate != null) {
			delegate.dispose();
		}
	}
	public void initialize() {
		if (delegate != null) {
			delegate.initialize();
		}		
	}
	public void reconfigure(Configuration configuration) {
		if (delegate != null) {
			delegate.reconfigure(configuration);
		}
	}
	public void resume() {
		if (delegate != null) {
			delegate.resume();
		}		
	}
	public void start() {
		if (delegate != null) {
			delegate.start();
		}		
	}
	public void stop() {
		if (delegate != null) {
			delegate.stop();
		}		
	}
	public void suspend() {
		if (delegate != null) {
			delegate.suspend();
		}		
	}
	public void suspend(boolean immediate) {
		if (delegate != null) {
			delegate.suspend( immediate );
		}		
	}
	/**
	 * The delegate is entered through its public invoke rather than invokeImpl.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
		if (delegate != null) {
			delegate.invoke( mc );
		}		
	}
}
