/*
 * Rewrites the request's SOAP action suffix from one configured affinity to another, so a request
 * tagged with the source affinity continues with the target affinity instead. contextualize must
 * run first to read sourceAffinity and targetAffinity from the handler's config element.
 * invokeImpl then checks each message's request.soapaction property and replaces it only when the
 * suffix matches.
 */
package com.norbevia.pogo.handlers.util;

import com.norbevia.pogo.bibus.SOAPAction;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ExecuteLocallyHandler extends BasicHandler
{
    static final PogoLogger log = PogoLogger.getLogger();
    
    private String affinity;
    private String targetAffinity;
    
    public ExecuteLocallyHandler()
    {
        super(log.getNativeLogger());
    }
    
    @Override
    public void contextualize(Element config) throws PogoException 
    {
        super.contextualize(config);
        
        affinity = config.attributeValue("sourceAffinity");
        targetAffinity = config.attributeValue("targetAffinity");
    }

    @Override
    public void invokeImpl(MessageContext mc) throws PogoException 
    {
        String reqSoapAction = mc.getStrProperty("request.soapaction");
        SOAPAction soapAction = new SOAPAction(reqSoapAction);
        
        // StringUtils.equals is null-safe, so if sourceAffinity is absent only a SOAP action whose
        // suffix is null matches.
        if (StringUtils.equals(affinity, soapAction.getSuffix()))
        {
            soapAction.setSuffix(targetAffinity);
            String targetSoapAction = soapAction.getComplete();
            
            // Overwrites the property in place, so later handlers in the chain see the mapped
            // action.
            mc.setProperty("request.soapaction", targetSoapAction);
            log.debug("Mapped soap action from ", reqSoapAction, " to ", targetSoapAction);
        }
    }
}
