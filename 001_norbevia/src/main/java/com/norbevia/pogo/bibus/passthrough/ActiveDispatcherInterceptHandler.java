/*
 * Routes SOAP requests either to handlers captured on this dispatcher or, through a pass-through
 * command, to the dispatcher hosting the active content manager. initialize reads the "soapAction"
 * children of the "intercepts" config element. For each action it records the handler already
 * registered, then hands the path to the dispatcher services with this handler. configure and
 * reconfigure choose the relay target from the dispatcher list. On each request invokeImpl checks
 * whether the active content manager is local, and either runs the captured handler or relays the
 * request and sends back the remote reply.
 */
package com.norbevia.pogo.bibus.passthrough;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.contentmanager.coordinator.CMUri;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.services.DispatcherServices;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

public class ActiveDispatcherInterceptHandler extends BasicHandler
{
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final String REQUEST_SOAPACTION = "request.soapaction";
    /**
     * Null until configure finds a matching dispatcher, and configure never clears it, so a list
     * with no match keeps any earlier value.
     */
    private NodeID activeDispatcherNodeID;
    private DispatcherServices dispatcherServices;

    /**
     * Maps each SOAP action, as configured and as expanded by the dispatcher services, to the
     * handler registered for it before interception; filled only during initialize.
     */
    private HashMap<String, Handler> interceptHandlers = new HashMap<String, Handler>();

    public ActiveDispatcherInterceptHandler()
    {
        super(log.getNativeLogger());
    }

    /**
     * For a given configuration this will add active dispatcher information.
     * 
     * @param configuration
     */
    @Override
    public void configure(Configuration configuration)
    {
        NodeID cmNodeID = NodeIdGuidMapper.getContentManagerNID();
        DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();

        // The loop has no early exit, so when several elements share the content manager's
        // dispatcher, the last one in list order wins.
        for (DispatcherListElement dle : dispatcherList.getDispatcherListElements())
            if (cmNodeID.isSameDispatcher(dle.getNodeID()))
                activeDispatcherNodeID = dle.getNodeID();
    }

    /**
     * For a reconfigure this will replace the old active dispatcher
     *
     * @param configuration
     */
    @Override
    public void reconfigure(Configuration configuration)
    {
        configure(configuration);
    }
    /**
     * The main method that is called to handle the request. If the active
     * content manager is local or on this dispatcher, we pass through to
     * handle the request, otherwise we pass through to another Dispatcher.
     *
     * @param mc the message context for the request
     * @throws PogoException
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException
    {
        // Locality is asked of CMUri on every request, but the relay target only changes when
        // configure runs.
        if (activeCMIsLocal())
        {
            forwardRequest(mc);
        }
        else
        {
            sendRequestToActive(mc);
        }
    }

    private boolean activeCMIsLocal()
    {
        return CMUri.isActiveCMLocal();
    }

    private void forwardRequest(MessageContext mc) throws PogoException
    {
        log.debug("ActiveDispatcher request is local");

        String soapAction = getSoapAction(mc);
        Handler handler = getInterceptedHandler(soapAction);

        // An action with no map entry gets an UNKNOWN_SERVICE fault carrying the action as its
        // message parameter instead of an exception.
        if (handler == null)
        {
            setFault(mc, soapAction);
        }
        else
        {
            mc.setProperty(REQUEST_SOAPACTION, soapAction);

            // forward to interceptHandler 
            handler.invoke(mc);
        }
    }

    /**
     * Package-private, so same-package code can query the map; null means the action was never
     * captured.
     */
    Handler getInterceptedHandler(String soapAction)
    {
        return interceptHandlers.get(soapAction);
    }

    private void setFault(MessageContext mc, String soapAction)
    {
        log.error("SOAPAction ", soapAction, " is not handled by ActiveDispatcherInterceptHandler");
        Fault f = new Fault("UNKNOWN_SERVICE");
        f.setMessageParameters(new Object[]{soapAction});
        mc.setFault(f);
    }

    private void sendRequestToActive(MessageContext mc) throws PogoException
    {
        log.debug("ActiveDispatcher request forwarded to: ", activeDispatcherNodeID);
        InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
        BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");

        BIBusCommand command = createPassThroughCommand(headers, envelope);

        try
        {
            command.execute();
        }
        catch (SoapFaultException sfex)
        {
            // A remote SOAP fault becomes a fault holding the remote response envelope. Execution
            // then falls through, so that envelope, the headers and the status code are still set
            // and sent as the response.
            mc.setFault(new Fault("", command.getResponseEnvelope()));
        }
        catch (CommandExecutionException e)
        {
            // A failed relay is logged and raised, so no response is built from the command.
            log.error("Exception caught while trying to relay a request to active CM dispatcher", e);
            throw new PogoException("Exception relaying request to active CM dispatcher", e);
        }
        // These reads follow execute because the command's response fields come from that call;
        // respond then sends the response named here.
        mc.setResponseName("response");
        mc.setProperty("response.envelope", command.getResponseEnvelope());
        mc.setProperty("response.headers", command.getResponseMIMEHeaders());
        // Stored as a string, e.g. status 500 becomes "500".
        mc.setProperty("response.status_code", Integer.toString(command.getStatusCode()));

        try
        {
            mc.respond("response");
        }
        catch (IOException e)
        {
            throw new PogoException("Exception responding", e);
        }
    }

    /**
     * Protected so a subclass can supply another command; the target is whatever
     * activeDispatcherNodeID holds at call time.
     */
    protected BIBusCommand createPassThroughCommand(InternetHeaders headers, BIBusEnvelope envelope)
    {
        return new ActiveDispatcherPassThroughCommand(envelope, headers, activeDispatcherNodeID);
    }

    @Override
    public void initialize()
    {
        // Must be set before processIntercepts, since every lookup and handler change goes through
        // dispatcherServices.
        dispatcherServices = getPogoEngine().getDispatcherServices();

        Element interceptElements = getConfig().element("intercepts");

        processIntercepts(interceptElements);
    }
    
    protected void processIntercepts(Element interceptElements)
    {
        List<Element> elements = interceptElements.elements("soapAction");

        for (Element soapActionElement : elements)
        {
            // Surrounding whitespace is trimmed so the text matches the registered action.
            String soapAction = soapActionElement.getTextTrim();
            transferHandlersForSoapAction(soapAction);
        }
    }

    private void transferHandlersForSoapAction(String soapAction)
    {
        log.debug("intercepting soapAction: ", soapAction);

        // The lookup runs before changeHandlerForPath is called with this handler, so the captured
        // handler is the one registered beforehand.
        Handler handler = interceptSoapAction(soapAction);

        ArrayList<String> expandedSoapActions = dispatcherServices.changeHandlerForPath(soapAction, this);

        // With no local handler the path is still handed to this handler, but no entries are
        // added. Its requests therefore end in the UNKNOWN_SERVICE fault whenever the active
        // content manager is local.
        if (handler != null)
        {
            for (String expandedSoapAction : expandedSoapActions)
            {
                interceptHandlers.put(expandedSoapAction, handler);
            }
        }
    }

    private Handler interceptSoapAction(String soapAction)
    {
        Handler localHandler = dispatcherServices.lookupHandler(soapAction);

        if (localHandler != null)
        {
            // found a local handler so intercept this soap action
            log.debug("intercepted soapAction: ", soapAction, " Local handler is ", localHandler);
            interceptHandlers.put(soapAction, localHandler);
        }

        // could be null but that is handled by the caller
        return localHandler;
    }

    private String getSoapAction(MessageContext mc)
    {
        return mc.getStrProperty(REQUEST_SOAPACTION);
    }
}
