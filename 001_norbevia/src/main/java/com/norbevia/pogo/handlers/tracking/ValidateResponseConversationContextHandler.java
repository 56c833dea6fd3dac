/*
 * Logs warnings about an incomplete conversation context on the response envelope, found under the
 * message context's response name plus ".envelope". Responses whose status is conversationComplete
 * skip all checks. Otherwise status, id and node id are checked, and process id and affinity
 * strength are checked when compose_impl enabled them. Nothing is changed or faulted, and when a
 * counted problem is found both request and response envelopes are written to the warning log.
 */
package com.norbevia.pogo.handlers.tracking;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Handler that validates that the conversation context that is present on the response envelope
 * has the conversation id, node id and status populated, and optionally a valid process id and
 * affinity strength.
 *<p>
 * Problems are only logged, together with the request and response envelopes.
 */
public class ValidateResponseConversationContextHandler extends BasicHandler
{
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(ValidateResponseConversationContextHandler.class.getName());

    private boolean validateProcessID;
    private boolean validateAffinityStrength;

    public ValidateResponseConversationContextHandler()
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

    /**
     * Reads the required configuration attributes of this handler.
     */
    public void compose_impl(PogoEngine engine) throws PogoException
    {
        String s = getRequiredAttribute(logger, "validateProcessID");
        validateProcessID = Boolean.valueOf(s).booleanValue();

        s = getRequiredAttribute(logger, "validateAffinityStrength");
        // Both flags stay false until compose_impl runs, and only "true" in any letter case
        // enables them.
        validateAffinityStrength = Boolean.valueOf(s).booleanValue();
    }

    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        // The response property name comes from the message context, not a fixed string as for the
        // request.
        BIBusEnvelope responseEnv = (BIBusEnvelope) mc.getProperty(mc.getResponseName() + ".envelope");
        String status = responseEnv.getConversationContextStatus();

        // Putting the constant first keeps a null status from throwing; a null status then fails
        // the status check below.
        if ("conversationComplete".equals(status))
        {
            // Conversation is complete, don't do any additional checks.
            logger.debug("conversation is complete, so don't do any additional checks on the conversation context.");
            return;
        }

        // Set by a missing status, id or node id, or by a negative affinity strength; it decides
        // whether the envelopes are dumped.
        boolean foundIssue = false;

        if (status != null && status.length() != 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("response status is\"" + status + "\"");
            }
        }
        else
        {
            foundIssue = true;
            logger.warn("response does not contain conversation context status");
        }

        String id = responseEnv.getConversationContextID();
        if (id == null || id.length() == 0)
        {
            foundIssue = true;
            logger.warn("response does not contain conversation id.");
        }

        String nodeID = responseEnv.getConversationContextNodeID();
        if (nodeID == null || nodeID.length() == 0)
        {
            foundIssue = true;
            logger.warn("response does not contain conversation node id.");
        }

        if (validateProcessID)
        {
            int processID = responseEnv.getConversationContextProcessID();
            // A negative process id is warned about but does not set foundIssue, so on its own it
            // triggers no envelope dump; unlike the request check, -1 and -2 are not exempt here.
            if (processID < 0)
            {
                logger.warn("response does not contain valid conversation process id.");
            }
        }

        if (validateAffinityStrength)
        {
            int affinityStrength = responseEnv.getConversationContextAffinityStrength();
            if (affinityStrength < 0)
            {
                foundIssue = true;
                logger.warn("response does not contain valid conversation affinity strength.");
            }
        }

        // The dumps are built only if warnings are enabled; each envelope is written separately,
        // so a failure writing the request still lets the response be logged.
        if (foundIssue && logger.isWarnEnabled())
        {
            StringWriter strWriter = new StringWriter();
            BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
            try
            {
                requestEnvelope.writeAsXML(strWriter);
                logger.warn("Request envelope: ");
                logger.warn(strWriter.toString());
            }
            catch (IOException e)
            {
            }

            strWriter = new StringWriter();
            try
            {
                responseEnv.writeAsXML(strWriter);
                logger.warn("Response envelope: ");
                logger.warn(strWriter.toString());
            }
            catch (IOException e)
            {
            }
        }
    }

}
