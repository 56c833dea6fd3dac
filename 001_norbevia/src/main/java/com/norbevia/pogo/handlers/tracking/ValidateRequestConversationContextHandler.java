/*
 * Checks the conversation context on an incoming request envelope. compose_impl sets the three
 * flags, which are false until it runs. invokeImpl skips envelopes marked prepared by
 * PrepareConversationContextHandler, then checks id, node id and, when enabled, process id and
 * affinity strength, in that order. Each problem is logged. With faultOnValidationError set, the
 * first id, node id or process id problem dumps the envelope, sets a fault and stops, while an
 * affinity problem sets a fault and lets the final dump run.
 */
package com.norbevia.pogo.handlers.tracking;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Handler that validates that the conversation context that is present on the request envelope
 * has a conversation id and node id, and optionally a valid process id and affinity strength.
 *<p>
 * Problems are logged together with the request envelope, and a fault is set on the message context
 * when faultOnValidationError is configured.
 */
public class ValidateRequestConversationContextHandler extends BasicHandler
{
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(ValidateRequestConversationContextHandler.class.getName());

    private boolean validateProcessID;
    private boolean validateAffinityStrength;
    private boolean faultOnValidationError;

    public ValidateRequestConversationContextHandler()
    {
        super(logger);
    }

    public boolean getValidateProcessID()
    {
        return validateProcessID;
    }

    public boolean getValidateAffinityStrength()
    {
        return validateAffinityStrength;
    }

    public boolean getFaultOnValidationError()
    {
        return faultOnValidationError;
    }

    /**
     * Reads the required configuration attributes of this handler.
     */
    public void compose_impl(PogoEngine engine) throws PogoException
    {
        String s = getRequiredAttribute(logger, "validateProcessID");
        // Boolean.valueOf is true only for "true" ignoring case, so any other value, such as "yes"
        // or a blank, turns the check off.
        validateProcessID = Boolean.valueOf(s).booleanValue();

        s = getRequiredAttribute(logger, "validateAffinityStrength");
        validateAffinityStrength = Boolean.valueOf(s).booleanValue();

        s = getRequiredAttribute(logger, "faultOnValidationError");
        faultOnValidationError = Boolean.valueOf(s).booleanValue();
    }

    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        // The marker is a Boolean message context property; a missing property means the context
        // came with the request and is checked.
        Boolean prepared = (Boolean) mc.getProperty("PrepareConversationContextHandler.prepared");
        if (prepared != null && prepared.booleanValue())
        {
            logger.debug("Conversation context was prepared by PrepareConversationContextHandler, so don't check it.");
            return;
        }
        
        // Records whether any check failed, so the envelope is dumped once at the end rather than
        // once per problem when no fault is raised.
        boolean logEnvelope = false;
        BIBusEnvelope reqEnv = (BIBusEnvelope) mc.getProperty("request.envelope");

        String id = reqEnv.getConversationContextID();
        if (id == null || id.length() == 0)
        {
            logger.error("request does not contain conversation id.");
            logEnvelope = true;
            if (faultOnValidationError)
            {
                // The envelope is dumped before returning because the final logging step is not
                // reached on this path.
                logRequestEnvelope(mc);
                mc.setFault(new Fault("MISSING_REQUEST_CONVERSATION_ID"));
                return;
            }
        }
        String nodeID = reqEnv.getConversationContextNodeID();
        if (nodeID == null || nodeID.length() == 0)
        {
            logger.error("request does not contain conversation node id.");
            logEnvelope = true;
            if (faultOnValidationError)
            {
                logRequestEnvelope(mc);
                mc.setFault(new Fault("MISSING_REQUEST_CONVERSATION_NODEID"));
                return;
            }
        }

        if (validateProcessID)
        {
            int processID = reqEnv.getConversationContextProcessID();
            // -2 and -1 are accepted as the special values the debug messages describe; any other
            // negative id such as -3 fails, while 0 and above pass.
            if (processID == -2)
            {
                logger.debug("conversation process id is -2, reportserver was started manually.");
            }
            else if (processID == -1)
            {
                logger.debug("conversation process id is -1, Request comes from some other service.");
            }
            else if (processID < 0)
            {
                logger.error("request does not contain valid conversation process id: " + processID);
                logEnvelope = true;
                if (faultOnValidationError)
                {
                    logRequestEnvelope(mc);
                    mc.setFault(new Fault("INVALID_REQUEST_CONVERSATION_PROCESSID"));
                    return;
                }
            }
        }

        if (validateAffinityStrength)
        {
            int affinityStrength = reqEnv.getConversationContextAffinityStrength();
            if (affinityStrength < 0)
            {
                logger.error("request does not contain valid conversation affinity strength.");
                logEnvelope = true;
                if (faultOnValidationError)
                {
                    // Unlike the earlier checks this branch neither returns nor logs at once; the
                    // dump below still runs because logEnvelope is true.
                    mc.setFault(new Fault("INVALID_REQUEST_CONVERSATION_AFFINITYSTRENGTH"));
                }
            }
        }

        if (logEnvelope)
        {
            logRequestEnvelope(mc);
        }
    }

    void logRequestEnvelope(MessageContext mc)
    {
        // The envelope is serialized only when error logging is on; an IOException while writing
        // silently drops the dump.
        if (logger.isErrorEnabled())
        {
            BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
            StringWriter strWriter = new StringWriter();
            try
            {
                requestEnvelope.writeAsXML(strWriter);
                logger.error("Request envelope: ");
                logger.error(strWriter.toString());
            }
            catch (IOException e)
            {
            }
        }
    }
}
