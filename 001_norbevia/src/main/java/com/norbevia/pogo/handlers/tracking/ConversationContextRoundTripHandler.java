/*
 * Fills in routing and conversation context details on an incoming request envelope from form
 * parameters. invokeImpl reads the param bucket, SOAP action and request envelope from the message
 * context. It first copies a routing server group from the form when the envelope has none. Then,
 * for affine requests only, it parses the pps_tracking form value with
 * ConversationContextRoundTripHelper and copies the helper's five fields into the envelope. It
 * returns early whenever an input is missing, and an envelope that already has a node id keeps its
 * conversation context unchanged.
 */
package com.norbevia.pogo.handlers.tracking;

import com.norbevia.pogo.bibus.SOAPAction;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.ParamBucket;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * This handler is used to roundtrip the Conversation Context. When the request envelope has no conversation
 * context node id yet, the affinity strength, id, node id, process id and status are taken from the
 * pps_tracking form variable and set in the request envelope. Also sets the routing server group from
 * form variables when the envelope does not have one.
 */
public class ConversationContextRoundTripHandler extends BasicHandler
{

    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(ConversationContextRoundTripHandler.class.getName());

    /**
     * Form parameter whose value holds affinity strength, id, base64 node id, process id and
     * status, in that order, separated by semicolons, as parsed by
     * ConversationContextRoundTripHelper.
     */
    public static final String FORM_VAR_NAME = "pps_tracking";

    public ConversationContextRoundTripHandler()
    {
        super(logger);
    }

    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        ParamBucket param_bucket = (ParamBucket) mc.getProperty("request.param_bucket");

        // Without form parameters there is nothing to copy, so the request passes through
        // untouched.
        if (param_bucket == null)
        {
            return;
        }

        String soapAction = mc.getStrProperty("request.soapaction");

        if (soapAction == null)
        {
            logger.warn("No soap action in message context.  This is unexpected.");
            return;
        }

        SOAPAction sa = new SOAPAction(soapAction);
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        // The routing server group is applied before the affinity check, so non-affine requests
        // still get it; the PowerPlay branch only applies to requests with an empty suffix.
        setRoutingServerGroupFromForm(param_bucket, sa, requestEnvelope);

        // non affine request, tracking not required so do nothing.
        if (isNonAffineRequest(sa))
        {
            logger.debug("non affine request, tracking not required so do nothing.");
            return;
        }

        // conversation context is setup already, so do nothing
        String nodeId = requestEnvelope.getConversationContextNodeID();
        if (nodeId != null && nodeId.length() > 0)
        {
            logger.debug("conversation context is setup already, so do nothing");
            return;
        }

        String trackingVar = param_bucket.getValue(FORM_VAR_NAME);

        // no tracking variable value, so do nothing.
        if (trackingVar == null || trackingVar.length() == 0)
        {
            logger.debug("no tracking variable value, so do nothing.");
            return;
        }

        initializeConversationContext(requestEnvelope, trackingVar);
    }

    private boolean isNonAffineRequest(SOAPAction sa)
    {
        // A request counts as affine only when its SOAP action has a non-empty suffix; null and
        // empty are treated alike.
        String affinity = sa.getSuffix();
        return affinity == null || affinity.length() == 0;
    }

    private String getFormRoutingServerGroup (ParamBucket param_bucket, SOAPAction sa, BIBusEnvelope requestEnvelope)
    {
        String formRoutingServerGroup = null;
        String routingServerGroup = requestEnvelope.getRoutingServerGroup();
        boolean bRoutingServerGroupNotSet = routingServerGroup == null || routingServerGroup.length() == 0;
        // A group already on the envelope wins; the form is only consulted when the envelope's
        // group is null or empty.
        if (bRoutingServerGroupNotSet)
            formRoutingServerGroup = getFormRoutingServerGroupForService(param_bucket, sa);

        return formRoutingServerGroup;
    }

    private String getFormRoutingServerGroupForService (ParamBucket param_bucket, SOAPAction sa)
    {
        String formRoutingServerGroup = null;
        if (isPowerplayServiceNonAffineRequest(sa))
        {
            formRoutingServerGroup = param_bucket.getValue("ui.routingServerGroup");
            // The fallback is used only when ui.routingServerGroup is absent; an empty value is
            // returned as is and then set on the envelope.
            if (formRoutingServerGroup == null)
            {
                formRoutingServerGroup = param_bucket.getValue("ppes_routingsg");
            }
        }
        else // non powerplay service
        {
            if (isMetricStudioRequest(sa))
            {
                formRoutingServerGroup = param_bucket.getValue("disp.routingServerGroup");
            }
        }

        return formRoutingServerGroup;
    }

    private boolean isPowerplayServiceNonAffineRequest(SOAPAction sa)
    {
        // Matches powerPlayService anywhere in the root, not only as a prefix, and additionally
        // requires an empty suffix.
        return isNonAffineRequest(sa) && (sa.getRoot().indexOf("powerPlayService") != -1);
    }

    private boolean isMetricStudioRequest(SOAPAction sa)
    {
        // Prefix test on the root, so any root starting with mms or dis, for example one starting
        // with "dispatcher", takes this branch.
        return sa.getRoot().startsWith("mms") || sa.getRoot().startsWith("dis");
    }

    private void setRoutingServerGroupFromForm (ParamBucket param_bucket, SOAPAction sa, BIBusEnvelope requestEnvelope)
    {
        String formRoutingServerGroup = getFormRoutingServerGroup(param_bucket, sa,requestEnvelope);
        if (formRoutingServerGroup != null)
        {
            setRoutingServerGroupInEnvelope(formRoutingServerGroup, requestEnvelope);
        }
    }

    private void setRoutingServerGroupInEnvelope(String routingServerGroup, BIBusEnvelope requestEnvelope)
    {
        requestEnvelope.setRoutingServerGroup(routingServerGroup);
        if (logger.isDebugEnabled())
            logger.debug("set routing server group: " + routingServerGroup);
    }

    private void initializeConversationContext(BIBusEnvelope requestEnvelope, String trackingVar)
        throws PogoException
    {
        logger.debug("Initializing conversationContext from form variable.");

        ConversationContextRoundTripHelper ccrth = new ConversationContextRoundTripHelper();

        // On a malformed string the helper logs an error, resets every field to its defaults and
        // returns false. That result is not checked here, so the defaults (affinity 5000, empty
        // id, this node's GUID, process 1, conversationComplete) are then written to the envelope.
        ccrth.parseTrackingString(trackingVar);

        requestEnvelope.setConversationContextAffinityStrength(ccrth.getAffinityStrength());
        requestEnvelope.setConversationContextID(ccrth.getId());
        requestEnvelope.setConversationContextNodeID(ccrth.getNodeId());
        requestEnvelope.setConversationContextProcessID(ccrth.getProcessId());
        requestEnvelope.setConversationContextStatus(ccrth.getStatus());
    }
}
