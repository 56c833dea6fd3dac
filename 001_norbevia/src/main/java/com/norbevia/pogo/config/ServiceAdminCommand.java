/*
 * Shared base for admin commands that act on one dispatcher service. getNameParser takes the
 * service path from servicePath, or from the older service element, and caches a ServiceNameParser
 * for it. Subclasses read the service name and path from that parser, and getService resolves the
 * name through the engine's dispatcher services.
 */
package com.norbevia.pogo.config;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.Service;

import org.dom4j.Element;

/**
 * ServiceAdminCommand represents the fundamental behaviour for all service
 * based admin commands such as stop and start.
 * 
 */
public abstract class ServiceAdminCommand extends AdminCommand {

    protected PogoEngine pogoEngine;
    
    public ServiceAdminCommand(Element e, MessageContext mc, PogoEngine engine) {
        super(e, mc);
        pogoEngine = engine;
    }
 
    @Override
    protected DispatcherNameParser getNameParser() throws Exception {
        // Built once per command; if neither element is present, serviceElement is null and
        // getText throws.
        if (nameParser==null) {
            Element serviceElement = getServiceElement();
            String servicePath = serviceElement.getText();
            nameParser = new ServiceNameParser(servicePath);
        }
        return nameParser;
    }
    
    Element getServiceElement()
    {
        Element serviceElement = getServicePathElement();
        if(serviceElement != null)
            return serviceElement;
        return getDeprecatedServiceElement();
    }
    
    Element getServicePathElement()
    {
        return getCommandElement().element("servicePath");
    }
    
    Element getDeprecatedServiceElement()
    {
        return getCommandElement().element("service");
    }
    
    protected Service getService(String serviceName) throws PogoException {
        Service service = pogoEngine.getDispatcherServices().
                                                    getService(serviceName);
        // An unknown name becomes a PogoException with the localized UNKNOWN_SERVICE message
        // naming it, so callers never receive null.
        if (service==null) {
            String msg = DispatcherStrings.getInstance().
                            getString("UNKNOWN_SERVICE", new Object[]{serviceName});
            throw new PogoException(msg);
        }
        return service;
    }
    
    /** 
     * Performs ancillary parsing on the response, passing it to the
     * name parser.
     */
    public void parseResponse(Element requestElement) throws Exception {
        // Lets a response be parsed by the same parser, filling host, port and service as its own
        // query would.
        getNameParser( ).parseResult( requestElement );
            
   }
}
