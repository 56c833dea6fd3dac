package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

/**
 * This handler sets the request's "soapaction" property to a value
 * that will call a specific operation when the request has no SOAP
 * action.  The handler uses the same semantics of "formFieldVars"
 * to alter the request.
 */
public class DefaultPageHandler
    extends FormFieldModifier
{
    /**
     * Shared by every instance and handed to the superclass, so superclass log lines go to this
     * logger.
     */
    private final static PogoLogger log = PogoLogger.getLogger();

    protected String soapAction;

    public DefaultPageHandler() { super(log); }

    /**
     * Does most of its work from its superclass, but additionally first changes
     * the SOAP Action to hit the default page.
     */
    public void invokeImpl(MessageContext mc)throws PogoException {
        String messageSoapAction = mc.getStrProperty("request.soapaction");
        boolean hasSpecifiedSoapAction = checkMessageSoapAction(messageSoapAction);
        // A request that already names an action passes through untouched, with no fault.
        if (hasSpecifiedSoapAction)
        {
            return;
        }

        BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
        String transport = env.getDispatcherTransportValue("html");
        // Without an action, only html-transport requests may be redirected; anything else gets
        // the noSOAPAction fault.
        if (transport == null || !transport.equals("true"))
        {
            mc.setFault(new Fault("PogoServlet.noSOAPAction"));
            return;
        }

        if (this.isMisconfigured())
        {
            log.warn("can't change request to default page because misconfigured.");
            mc.setFault(new Fault("PogoServlet.noSOAPAction"));
            return;
        }

        log.debug("changing empty request to hit default page.");
        // The action is set before the superclass adds the form field vars, so both changes apply
        // to the same request.
        mc.setProperty("request.soapaction", this.soapAction);
        super.invokeImpl(mc);             
    }

    private boolean checkMessageSoapAction(String messageSoapAction) {
        // Null, empty or all-space actions count as missing. Tabs and other whitespace do not
        // match " *".
        if (messageSoapAction == null)
            return false;
        else if (messageSoapAction.matches(" *")){
            log.warn("Soap action is blank, may be an empty request");
            return false;
        }
        else return true;
    }

    /**
     * Does its work from its superclass, but additionally gets the "soapAction"
     * configuration parameter.
     */
    public void compose_impl(PogoEngine engine)throws PogoException {
        super.compose_impl(engine);
        // Required, unlike the optional lookup in PowerPlayDrillThruHandler.
        this.soapAction = getRequiredAttribute(log.getNativeLogger(),"soapAction");
    }
}
