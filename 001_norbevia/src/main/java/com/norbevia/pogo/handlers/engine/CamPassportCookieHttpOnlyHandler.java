/*
 * Handler that leaves each request untouched; its work is passing the configuration to
 * SetCookieEncoderFactory, both at first configuration and on each reconfigure, so the cookie
 * encoding settings follow configuration changes.
 */
package com.norbevia.pogo.handlers.engine;

import com.norbevia.pogo.impl.SetCookieEncoderFactory;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Adds "HttpOnly" to CAM-PASSPORT cookie Domain attribute
 */
public class CamPassportCookieHttpOnlyHandler extends BasicHandler {
	private static final PogoLogger cat = PogoLogger.getLogger();

    public CamPassportCookieHttpOnlyHandler() {
        super(cat.getNativeLogger());
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
    	//No action needed
    }

    public void configure(Configuration config){
    	SetCookieEncoderFactory.configure(config);
    }

    /**
     * Repeats the configure step so that a changed configuration also reaches the encoder factory.
     */
    public void reconfigure(Configuration config){
    	SetCookieEncoderFactory.configure(config);
    }
}
