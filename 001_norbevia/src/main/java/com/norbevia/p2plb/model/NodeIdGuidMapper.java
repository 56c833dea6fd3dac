package com.norbevia.p2plb.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * NodeIdGuidMapper
 * 
 * GUID to NodeID mapping
 */

public class NodeIdGuidMapper {
	
	/**
	 * One shared instance, created when the class loads.
	 */
	private static NodeIdGuidMapper instance = new NodeIdGuidMapper();
	
	private HashMap<String, NodeID> map;
	/**
	 * Holds the NodeID for the Content Manager service.
	 */
	private NodeID contentManagerNID;
	
	//Not synchronized.
	private ArrayList<NodeID> cmUrlList;
	
	private NodeIdGuidMapper() {
		map = new HashMap<String, NodeID>();
		cmUrlList = new ArrayList<NodeID>();
	}
	
	public static NodeIdGuidMapper getInstance() {
		return instance;
	}
	
	public void put(String guid, NodeID nodeId) {
		// Stamps the guid on the NodeID, which NodeHospital.reconfigure matches against the
		// dispatcher list. A later put for the same guid replaces the mapping.
		nodeId.setGuid(guid);
		map.put(guid, nodeId);
	}
	
	public void remove(String guid) {
		map.remove(guid);
	}
	public NodeID get(String guid) {
		return map.get(guid);
	}
	/**
	 * @return the NodeID for the Content Manager service.
	 */
	public static NodeID getContentManagerNID() {
		return getInstance().contentManagerNID;
	}
	/**
	 * @param nid the NodeID for the Content Manager service.
	 */
	public static void setContentManagerNID(NodeID nid) {
		getInstance().contentManagerNID = nid;
	}
	public void addCmUrl(String cmUrl) {
		// getNodeID returns null for an empty or unparsable URL, and that null is added as is.
		cmUrlList.add(NodeID.getNodeID(cmUrl));
	}
	/**
	 * @return the list of Content Manager NodeIDs
	 */
	public List<NodeID> getCmUrlList() {
		// Returns the live list, not a copy.
		return cmUrlList;
	}
	/**
	 * useful in debugging when something goes wrong.
	 */
	public String toString() {
		StringBuffer strbuf = new StringBuffer("NodeIdGuidMapper's current state:\r\n\r\n");
		for (String key : map.keySet()) {
			strbuf.append(key);
			strbuf.append(" -> ");
			strbuf.append(map.get(key).toString());
			strbuf.append("\r\n");
		}
		return strbuf.toString();
	}
}
