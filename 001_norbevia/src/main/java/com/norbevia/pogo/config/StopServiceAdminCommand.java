/*
 * Suspends a dispatcher service, immediately when the immediately element says true. executeImpl
 * reads that flag and gets the service name and path from the name parser. doStopService then
 * looks up the service, refuses one that is not suspendable, asks checkServiceWithCM whether the
 * path is allowed, logs the change and calls suspend.
 */
package com.norbevia.pogo.config;

import com.norbevia.pogo.bibus.BIBusResponse;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.util.PogoIPFLog;

import java.util.Locale;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * The StopService admin command suspends the service, optionally
 * immediately.
 */
public class StopServiceAdminCommand extends ServiceAdminCommand {
    static final Logger cat =
        Hierarchy.getDefaultHierarchy().getLoggerFor(StopServiceAdminCommand.class.getName());
    
    
    public StopServiceAdminCommand(Element e, MessageContext mc, PogoEngine engine) {
        super(e, mc, engine);
    }

    @Override
    public boolean executeImpl(BIBusResponse response) {
        // Set before the try, so the status update is requested even when stopping fails.
        setNeedToUpdateDispatcherStatus("true");
        // Read outside the try: a missing immediately element throws out of executeImpl rather
        // than becoming a fault.
        String immediate = getCommandElement().element("immediately").getText();
        try {
            DispatcherNameParser parser = getNameParser();
            doStopService(parser.getService(), parser.getObjectPath(),
                                                    Boolean.valueOf(immediate));
            return true;
        }
        catch (Exception e) {
            String msg = formatExceptionMessage("StopServiceAdminCommand.stopFailed", e);
            response.addFault(msg);
            return false;
        }
    }
    
    private void doStopService(String serviceName, String servicePath, boolean immediate) 
                                                            throws PogoException {
        Service service = getService(serviceName);
        // This check comes before the content manager check, so a service that is not suspendable
        // is rejected without consulting the content manager; its message uses the locale property
        // of the message context.
        if (!service.isSuspendable()) {
            String msg = DispatcherStrings.getInstance().
                                getString("SERVICE_CANNOT_BE_STOPPED",
                                (Locale)messageContext.getProperty("locale"));
            throw new PogoException(msg);
        }

        // need to verify the execution context of the request before proceeding.
        if(!checkServiceWithCM(servicePath)) {
            String msg = DispatcherStrings.getInstance().getString("stopService.requestNotAllowed");
            throw new PogoException(msg);
        }
        
        PogoIPFLog.getInstance().logServiceChange(servicePath, "StopService");
        // The change is logged before suspend, so the entry exists even if suspend throws.
        service.suspend(immediate);
    }

    @Override
    String getResponseName() {
        return "stopServiceResponse";
    }    
}
