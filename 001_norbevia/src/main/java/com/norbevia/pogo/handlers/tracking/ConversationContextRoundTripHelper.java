package com.norbevia.pogo.handlers.tracking;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.base64;

import java.util.StringTokenizer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Helper for the ConversationContextRoundTripHandler class that builds and parses conversation context
 * tracking strings.
 */
public class ConversationContextRoundTripHelper
{
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(ConversationContextRoundTripHelper.class.getName());

    /**
     * These defaults must stay equal to the ones in reset(). The getters return them before a
     * parse and after a failed one.
     */
    private int    affinityStrength = 5000;
    private String id = "";
    private String nodeId = NodeID.getSelf().getGuid();
    private int    processId = 1;
    private String status = "conversationComplete";

    private void reset()
    {
        affinityStrength = 5000;
        id = "";
        nodeId = NodeID.getSelf().getGuid();
        processId = 1;
        status = "conversationComplete";
    }

    public int getProcessId()
    {
        return processId;
    }

    public String getStatus()
    {
        return status;
    }

    public int getAffinityStrength()
    {
        return affinityStrength;
    }

    public String getId()
    {
        return id;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    /**
     * Common code to create the conversation context tracking string element.
     * @param affinityStrength  The affinity strength to put first in the element.
     * @param status  The status to put last in the element.
     * @param reqEnv  The Envelope that contains the conversation context id, node id and process id.
     * @return Returns the tracking string element.
     */
    public String createTrackingElement(int affinityStrength, String status, BIBusEnvelope reqEnv)
    {
        // The field order is strength;id;nodeId;processId;status, which is the order
        // parseTrackingString reads, with nodeId as base64 text. For example, 5000;abc;TjE;3;conversationComplete.
        StringBuffer tracking = new StringBuffer(Integer.toString(affinityStrength));
        tracking.append(";");
        tracking.append(reqEnv.getConversationContextID()).append(";").append(base64.encode(2, reqEnv.getConversationContextNodeID().getBytes()));
        tracking.append(";").append(reqEnv.getConversationContextProcessID()).append(";").append(status);

        return tracking.toString();
    }

    public boolean parseTrackingString(String tracking)
        throws PogoException
    {
        // StringTokenizer skips empty fields, so "5000;;N;1;s" gives only four tokens. The id then
        // becomes "N", processId gets "s", and the parse fails.
        StringTokenizer st = new StringTokenizer(tracking, ";");
      try{
        String as = st.nextToken();
        if (as != null)
        {
            affinityStrength = Integer.parseInt(as);
        }
        id = st.nextToken();
        // The third field is base64 text, and the decoded bytes are turned into a string with the
        // platform default charset.
        nodeId = decode64(st.nextToken());
        String pi = st.nextToken();
        if (pi != null)
        {
            processId = Integer.parseInt(pi);
        }
        status = st.nextToken();
        return true;
      }catch(Exception any){
        logger.error("malformed pp_tracking value.  pp_tracking is ignored.");
        reset();
        return false;
      }
    }

    private String decode64(String nodeIdToken)
    {
        byte[] decode = base64.decode(2, nodeIdToken);
        String decoded = new String(decode);
        return decoded;
    }
}
