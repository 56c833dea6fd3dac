package com.norbevia.pogo.handlers.regression;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.services.DispatcherServices;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Sets the pogoEngine to ready.  This handler is a one time setting for
 * ready to process.   So it is only triggered on start not reconfigure
 */

public class SetReady extends BasicHandler {

    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(SetReady.class.getName());
    // Status messages use the category tree rooted at STATUS. 
    private static final Logger catStatus = Hierarchy.getDefaultHierarchy().getLoggerFor("STATUS." + DispatcherServices.class.getName());


    /**
     * Set in compose_impl; start depends on compose having run first.
     */
    private PogoEngine pogoEngine; 

    public SetReady() {
        super(cat);
    }

    /**
     * Requests pass through unchanged; this handler acts only in start.
     */
    public void invokeImpl(MessageContext mc) throws PogoException {
        // Do nothing
    }

    public void compose_impl(PogoEngine engine) throws PogoException {
        pogoEngine = engine;
    }

    public void start() {
        // The ready message is logged only after the flag is set, under the STATUS category.
        pogoEngine.setReadyToProcess(true);
        catStatus.info(DispatcherStrings.getInstance().getString("DISPATCHER_ISREADY"));
    }
}
