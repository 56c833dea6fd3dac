/*
 * Answers each incoming message with the proxy response bytes from a ProxyServerControl, sent as
 * text/xml, and hands every lifecycle and notification call to that one control object. The
 * control is built once in the constructor from a ProxyServerCreatorFactory, so all calls act on
 * the same shared state.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.handlers.debug.UtilHandlerBase;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;

import org.dom4j.Element;

/**
 * This class handles the request from other DPs to check the dispatcher's role
 * as active proxy server.
 * 
 */
public class CheckProxyHandler extends UtilHandlerBase {
	private static final PogoLogger log = PogoLogger.getLogger();
	private final ProxyServerControl proxyServerControl;
    
    public CheckProxyHandler() {
    	// The no-argument form supplies the default factory implementation; the other constructor
    	// lets a caller inject a different factory.
    	this(new ProxyServerCreatorFactoryImpl());
	}

	public CheckProxyHandler(ProxyServerCreatorFactory proxyServerCreatorFactory) {
		super(log.getNativeLogger());
		proxyServerControl = new ProxyServerControl(proxyServerCreatorFactory);
	}

	@Override
	public void invokeImpl(MessageContext mc) throws PogoException {
		byte[] proxyResponse = proxyServerControl.getProxyResponse();
        try {
            // An IOException while writing the response is logged at debug level and rethrown as a
            // PogoException, so the caller sees a single failure type.
            prepareResponse(mc, "text/xml", proxyResponse);
        } catch (IOException e) {
        	log.debug("Exception creating response ", e);
        	throw new PogoException("Exception creating response", e);
        }
	}
    
	public void configure(Configuration configuration) {
		proxyServerControl.configure(configuration);
	}
	
	public void reconfigure(Configuration configuration) {
		proxyServerControl.reconfigure(configuration); 
	}
	
	public void start() {
		proxyServerControl.start();
	}
	
	public void contextualize(Element config) throws PogoException {
		// The base class is contextualized first, then the same element is passed to the control.
		super.contextualize(config);
		proxyServerControl.contextualize(config);		
	}

	public void updateReceived() {
		proxyServerControl.updateReceived();		
	}
	
	public void registerForNotifications(EventSubscriber subscriber) {
		proxyServerControl.registerForNotifications(subscriber);
	}
}
