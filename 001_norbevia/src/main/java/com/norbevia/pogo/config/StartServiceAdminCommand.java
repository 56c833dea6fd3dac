/*
 * Resumes a dispatcher service. executeImpl gets the service name and path from the name parser.
 * doStartService then asks checkServiceWithCM whether the path is allowed, looks up the service,
 * logs the change and calls resume. Any failure is reported as a fault instead of being thrown.
 */
package com.norbevia.pogo.config;

import com.norbevia.pogo.bibus.BIBusResponse;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.util.PogoIPFLog;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * The StartService admin command tells the service to resume, once the
 * request has been checked with the CM.
 */
public class StartServiceAdminCommand extends ServiceAdminCommand {
    static final Logger cat =
        Hierarchy.getDefaultHierarchy().getLoggerFor(StartServiceAdminCommand.class.getName());
    
    public StartServiceAdminCommand(Element e, MessageContext mc, PogoEngine engine) {
        super(e, mc, engine);
    }
    
    @Override
    public boolean executeImpl(BIBusResponse response) {
        // Set before the try, so the status update is requested whether or not the start succeeds.
        setNeedToUpdateDispatcherStatus("true");
        try {
            DispatcherNameParser parser = getNameParser();
            doStartService(parser.getService(), parser.getObjectPath());
            return true;
        }
        catch (Exception e) {
            // Any exception, including a refused request or an unknown service, is turned into the
            // localized startFailed message added as a fault.
            String msg = formatExceptionMessage("StartServiceAdminCommand.startFailed", e);
            response.addFault(msg);
            return false;
        }
    }
    
    private void doStartService(String serviceName, String servicePath) 
                                                            throws PogoException {
        // need to verify the execution context of the request before proceeding.
        if(!checkServiceWithCM(servicePath)) {
            // The content manager check comes first, so a refused request fails before the service
            // lookup and nothing is logged.
            String msg = DispatcherStrings.getInstance().getString("startService.requestNotAllowed");
            throw new PogoException(msg);
        }
        
        Service service = getService(serviceName);
        // The change is logged before resume, so the entry is written even if resume throws.
        PogoIPFLog.getInstance().logServiceChange(servicePath, "StartService");
        service.resume();
    }

    @Override
    String getResponseName() {
        return "startServiceResponse";
    }
}
