/*
 * Describes the conversationContext element: an id, node id, status and process id, plus an
 * affinity strength that applies to the whole context. Both numeric fields are plain ints, and
 * each is declared with a default of -1. clear resets the section.
 */
package com.norbevia.pogo.pdk.common;

/**
 * Represents the conversationContext element and its children
 *
 */
public interface ConversationContext extends EnvelopeElement
{
	public static final String CONVERSATION_CONTEXT = "conversationContext";
	
	public static final String AFFINITY_STRENGTH = "affinityStrength"; //of entire conversationContext
	public static final String ID = "id";
	public static final String NODE_ID = "nodeID";
	public static final String PROCESS_ID = "processID";
	public static final String STATUS = "status";
	
	public static final int DEFAULT_AFFINITY_STRENGTH = -1;
	public static final int DEFAULT_PROCESS_ID = -1;

	
	public int getAffinityStrength();
	public void setAffinityStrength(int affinityStrength);

	
	public String getId();
	public void setId(String id);
	
	
	public String getNodeId();
	public void setNodeId(String nodeId);
	
	public String getStatus();
	public void setStatus(String status);
	
	public int getProcessId();
	public void setProcessId(int processId);

	public void clear();
}
