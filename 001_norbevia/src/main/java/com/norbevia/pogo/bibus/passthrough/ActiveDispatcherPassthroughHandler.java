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
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import javax.mail.internet.InternetHeaders;

/**
 * This class is used to Pass through requests to the active ContentManager's Dispatcher. It is configured with the
 * attribute property. If the request originates on the Dispatcher that hosts the Active CM, then the named property
 * is set to true. That property should then be used in the pipeline to determine whether to execute a particular
 * service.
 * 
 * 
 * If the request is for an active dispatcher that is not local, then a BIBusPassThroughCommand is created for the
 * request and the request is passed through to the remote Dispatcher.
 */
public class ActiveDispatcherPassthroughHandler extends BasicHandler
{
    private static final PogoLogger log = PogoLogger.getLogger();

    private String property;
    private NodeID activeDispatcherNodeID;

    public ActiveDispatcherPassthroughHandler()
    {
        super(log.getNativeLogger());
    }

    /**
     * @param pogoEngine 
     * @throws PogoException
     */

    @Override
    public void compose_impl(PogoEngine pogoEngine) throws PogoException
    {
        // Read once at compose time. invokeImpl sets this property only when the active Content
        // Manager is local.
        property = getAttribute(log, "property");
    }

    /**
     * For a given configuration this will add active dispatcher information.
     * 
     * @param configuration
     */
    @Override
    public void configure(Configuration configuration)
    {
        // Keeps the last matching dispatcher. If none matches, the earlier value stays, which is
        // null before the first configure.
        NodeID cmNodeID = NodeIdGuidMapper.getContentManagerNID();
        DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();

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
     * The main method that is called to handle the request. If the active content manager is local, then the property
     * is set. If the active is not local the request is passed through to the active Dispatcher. If the pass through
     * returns a SOAP fault, the fault is set on the MessageContext.
     * 
     * @param mc
     *            the message context for the request
     * @throws PogoException
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException
    {
        if (activeCMIsLocal())
        {
            log.debug("ActiveDispatcher request is local");
            // Only the string "true" is ever set, and this handler never clears it. A remote
            // request leaves it unset.
            mc.setProperty(property, "true");
        }
        else
        {
            forwardRequest(mc);
        }
    }

    private boolean activeCMIsLocal()
    {
        return CMUri.isActiveCMLocal();
    }

    /**
     * Only stores the response name and properties. Unlike ActiveDispatcherInterceptHandler, it
     * does not send the response, which is left to the pipeline.
     */
    private void forwardRequest(MessageContext mc) throws PogoException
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
            // The fault wraps the remote response envelope, and the response properties below are
            // still set.
            mc.setFault(new Fault("", command.getResponseEnvelope()));
        }
        catch (CommandExecutionException e)
        {
            // A failed relay is logged and raised, so no response properties are filled.
            log.error("Exception caught while trying to relay a request to active CM dispatcher", e);
            throw new PogoException("Exception relaying request to active CM dispatcher", e);
        }

        mc.setResponseName("response");
        mc.setProperty("response.envelope", command.getResponseEnvelope());
        mc.setProperty("response.headers", command.getResponseMIMEHeaders());
        mc.setProperty("response.status_code", Integer.toString(command.getStatusCode()));
    }

    protected BIBusCommand createPassThroughCommand(InternetHeaders headers, BIBusEnvelope envelope)
    {
        return new ActiveDispatcherPassThroughCommand(envelope, headers, activeDispatcherNodeID);
    }
}
