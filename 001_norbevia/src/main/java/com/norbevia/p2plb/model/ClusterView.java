package com.norbevia.p2plb.model;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.config.CfgNode;
import com.norbevia.p2plb.strategy.wt_round_robin.Candidate;
import com.norbevia.p2plb.strategy.wt_round_robin.CandidateList;
import com.norbevia.p2plb.util.ActionQueue;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.config.DispatcherListService;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * <code>ClusterView</code> represents a cluster of nodes, and keeps the
 * candidate lists for each provider.
 */
public class ClusterView implements ClusterViewInterface {
	static final String classname = ClusterView.class.getName();
	static final PogoLogger cat = PogoLogger.getLogger();
	static final Logger catDebugDigest = Hierarchy.getDefaultHierarchy().getLoggerFor(classname + ".DEBUGDIGEST");

	private String cluster_name;

	protected CVNMap nodes_by_id; // set of ClusterNodeView objects

	/**
	 * Candidate lists are created on demand, one per provider name, by getCandidateList.
	 */
	HashMap<String, CandidateList> mapCandidateListByProvider = new HashMap<String, CandidateList>();

	NodeViewPool node_pool;

	ActionQueue actionQueue;

	boolean retired;
	
	private final InProgressRequestFactor inProgressRequestFactor;

	/**
	 * Construct a new <code>ClusterView</code> of nodes.
	 * 
	 * @param node_pool
	 *            the local shared pool
	 * 
	 */
	public ClusterView(String cluster_name, NodeViewPool node_pool, ActionQueue actionQueue) {
		this(cluster_name, node_pool, actionQueue, new InProgressRequestFactor());
	}

	public ClusterView(String cluster_name, NodeViewPool node_pool, ActionQueue actionQueue,
			InProgressRequestFactor inProgressRequestFactor) {
		this.nodes_by_id = new CVNMap();
		this.node_pool = node_pool;
		this.cluster_name = cluster_name;
		this.actionQueue = actionQueue;
		this.inProgressRequestFactor = inProgressRequestFactor;
	}

	public NodeViewPool getNodePool() {
		return node_pool;
	}

	/** Mark this cluster as having been retired */
	public synchronized void retire() {
		retired = true;
	}

	/**
	 * @return true if this cluster has been retired and is no longer the
	 *         current <code>ClusterView</code> for its cluster name.
	 */
	public synchronized boolean isRetired() {
		return retired;
	}

	/**
	 * @return the name of this cluster
	 */
	public String getClusterName() {
		return cluster_name;
	}

	/**
	 * Get a cluster node view from this cluster view given the <code>NodeID</code>
	 * of the node.
	 * 
	 * @param nid
	 *            the <code>NodeID</code> of the node to get
	 * @return the <code>ClusterNodeView</code> for the given
	 *         <code>NodeID</code>
	 */
	public synchronized ClusterNodeView getClusterNodeView(NodeID nid) {
		return nodes_by_id.get(nid);
	}

	/**
	 * Get the cluster node view of the best candidate for the provider.
	 */
	public synchronized ClusterNodeView getFastest(String provider) {
		return getFastestCandidate(provider, null).getClusterNodeView();
	}

	/**
	 * Get the fastest candidate which is not in the visited set
	 * 
	 * @param serviceName
	 * @param visited
	 * @return
	 */
	public synchronized Candidate getFastestCandidate(String serviceName, HashSet<Candidate> visited) {
		CandidateList cl = getCandidateList(serviceName);
		if (cl != null)
			return cl.getBest(visited);
		else
			return null;
	}

	/**
	 * Tells whether requests should be sent back to the local dispatcher or not
	 * when sticky is not met.
	 * 
	 * @param provider
	 * @return
	 */
	public synchronized boolean balanceToSelfOnly(String provider) {
		CandidateList cl = getCandidateList(provider);
		if (cl != null)
			return cl.balanceToSelfOnly();

		cat.warn("unknown provider: ", provider);
		return false;
	}

	/**
	 * Returns true if there are any candidates for this service
	 * 
	 * @param provider
	 * @return
	 */
	public synchronized boolean anyCandidates(String provider) {
		CandidateList cl = getCandidateList(provider);
		if (cl != null)
			return (cl.size() > 0);

		cat.warn("unknown provider: ", provider);
		return false;
	}

	/**
	 * Removes the <code>ClusterNodeView</code> from all candidate lists,
	 * re-preparing each list it was removed from.
	 * 
	 * @param cnv
	 *            ClusterNodeView to remove
	 */
	synchronized void removeCNV(ClusterNodeView cnv) {
		cat.debug("removing cluster view: ", cluster_name, " - ", cnv.getNodeID());
		for (CandidateList candidateList : mapCandidateListByProvider.values()) {
			// Only lists that actually held the node are re-prepared.
			if (candidateList.remove(cnv) != null) {
				candidateList.prepare();
			}
		}
	}

	/** This is the reverse of remove: adds a candidate for each of the node's providers */
	synchronized void addCNV(ClusterNodeView cnv) {
		cat.debug("adding cluster node view: ", cluster_name, " - ", cnv.getNodeID());

		for (Iterator<String> itProviderNames = cnv.getProviderNameIterator(); itProviderNames.hasNext();) {
			String providerName = itProviderNames.next();
			CandidateList candidateList = getCandidateList(providerName);
			if (candidateList == null) {
				cat.error("Logic error: no candidate list for provider name: ", providerName);
			} else {
				// Each call adds a new Candidate with the current capacity. Providers come from
				// the names recorded during prepareFromCfig.
				candidateList.add(new Candidate(cnv.getCapacity(), cnv));
				candidateList.prepare();
			}
		}
	}

	/**
	 * Update the NodeView of a node in the cluster: the node is marked as up
	 * and its node time is set. Nodes that are not members of this cluster
	 * are ignored.
	 * 
	 * @param nid
	 *            the <code>NodeID</code> of the node to update
	 * @param node_time
	 *            the node time for the node
	 * @param pt
	 *            the current process timings for the node
	 * @param affine
	 *            whether the node should be in the cluster
	 */
	public void reviseNodeView(NodeID nid, NodeTime node_time, ProcessTimings pt, boolean affine) {
		ClusterNodeView cnv;
		NodeView nv;

		// Only nodes already in this view are touched. The UP state is set on the shared NodeView,
		// not on the ClusterNodeView.
		if (null == (cnv = getClusterNodeView(nid)))
			return; // not a member of this cluster

		nv = cnv.getNodeView();
		nv.setState(ClusterNodeView.UP); // node is known to be up since it
		// responded
		// set the node time - may be null if node does not support it
		nv.setNodeTime(node_time);
	}

	/**
	 * Perform the steps necessary to deduce the state of the cluster from the
	 * configuration.
	 */
	public synchronized void prepareFromCfig(Configuration configuration) {
		double dService_Capacity;

		// The factor must be current before any candidate list is created, because
		// getCandidateList reads it when building a new list.
		inProgressRequestFactor.updateConfiguration(configuration);

		Iterator<DispatcherListElement> itDisp;
		DispatcherList dispatcherList = (DispatcherList) (configuration.getDispatcherList());

		if (null == dispatcherList) {
			cat.debug("attempt to get prepare cluster before configuration is available.");
			return;
		}

		// A null cluster name takes every dispatcher, and checkSameServerGroup then treats all of
		// them as the same group.
		if (this.cluster_name == null) {
			itDisp = dispatcherList.getAllDispatcherListElements();
		} else {
			itDisp = dispatcherList.getDispatcherListElements(this.cluster_name).iterator();
		}

		while (itDisp.hasNext()) {
			DispatcherListElement dle = itDisp.next();

			// check that this is as expected, and pull out the service
			// capacity
			CfgNode cfgNode = checkDispatcher(dle);

			// check if node validation failed
			if (cfgNode == null) {
				continue;
			}

			String dispServerGroup = dle.getServerGroup();

			NodeID nid = cfgNode.getNodeID();
			NodeView nv = node_pool.get(nid);

			if (nv == null) {
				continue;
			}

			dService_Capacity = cfgNode.getWeight();

			/*
			 * Compensate for general dispatcher capacity.
			 */
			dService_Capacity *= nv.getWeight();

			if (dService_Capacity == 0) {
				cat.debug("Node ", nv.getNodeID(), " has capacity of zero, so not added to cluster.");
				continue;
			}

			ClusterNodeView cnv = createClusterNodeView(nv);
			cnv.setCapacity(dService_Capacity);
			// Providers are cleared so a reused node view lists only the services in this
			// configuration.
			cnv.clearProviders();
			checkDispatcherServices(dle, dispServerGroup, nv, dService_Capacity, cnv);
			// State is synced after the provider names are recorded, so a later UP update can add
			// candidates for them.
			cnv.setStateFromNodeView();
		}

		// Lists are prepared once, after every candidate has been added.
		prepareCandidateLists();
	}
		
	private void checkDispatcherServices(DispatcherListElement dle, String dispServerGroup, NodeView nv, double dService_Capacity, ClusterNodeView cnv)
	{
		boolean sameServerGroup = checkSameServerGroup(dispServerGroup);
		for (Iterator<DispatcherListService> itServices = dle.iterator() ; itServices.hasNext(); )
		{
			// process each service for this dispatcher
			DispatcherListService dls = itServices.next();

			if (dls.getDisabled())
			{
				cat.debug("skip stopped provider: " ,
						cnv.getNodeID() , " [" , dls.getName() , "]");
				continue;
			}

			// Services of another server group are skipped unless they are global.
			if (!sameServerGroup && !dls.isGlobalService())
			{
				// skip anything from another server group
				cat.debug("skipped candidate in different serverGroup: ",
						dispServerGroup , ", " , cnv.getNodeID() ,
						" [" , dls.getName() , "]");
				continue;
			}

			// add this provider to the cluster node view
			cnv.addProviderName(dls.getName());

			// Only nodes that are up become candidates now. Down nodes still keep their provider
			// names for addCNV.
			if (nv.getState() == ClusterNodeView.UP) {
				cat.debug("Add candidate: " , cnv.getNodeID() , " [" , dls.getName() , "]");
				getCandidateList(dls.getName()).add(
						new Candidate(dService_Capacity, cnv));
			}
		} // end iteration through services
	}
	
	private boolean checkSameServerGroup(String dispServerGroup)
	{
		// check if the two nodes are on the same server group
		boolean sameServerGroup;
		if (this.cluster_name == null)
		{
			sameServerGroup = true;
		}
		else
		{
			sameServerGroup = isSameServerGroup(this.cluster_name,
					dispServerGroup);
		}
		return sameServerGroup;
	}
	
	private void prepareCandidateLists()
	{
		Collection<CandidateList> candidateLists = mapCandidateListByProvider.values();
		for (CandidateList candidateList : candidateLists)
		{
			candidateList.prepare();
		}
	}
		
	private ClusterNodeView createClusterNodeView(NodeView nodeView)
	{
		NodeID nodeID = nodeView.getNodeID();
		// An existing view for the node is reused, so repeated preparation does not register extra
		// observers.
		ClusterNodeView clusterNodeView = nodes_by_id.getNode(nodeID);
		if (clusterNodeView == null) {
			clusterNodeView = new ClusterNodeView(nodeView, this);
			addNode(nodeID, clusterNodeView);
		}
		return clusterNodeView;
	}

	void addNode(NodeID nodeID, ClusterNodeView clusterNodeView)
	{
		nodes_by_id.putNode(nodeID, clusterNodeView);
	}

	private boolean isSameServerGroup(String myServerGroup,
			String dispServerGroup) {

		// Two null groups count as the same group, but null never matches a named group.
		if (myServerGroup == null) {
			if (dispServerGroup == null) {
				return true;
			} else {
				return false;
			}
		}

		return myServerGroup.equals(dispServerGroup);
	}

	/**
	 * Converts a dispatcher list element Object to a CfgNode object. Returns
	 * null if the capacity is 0.
	 */
	CfgNode checkDispatcher(DispatcherListElement dle) {
		cat.debug("processing dispatcher: ", dle.getName(), " capacity=", dle.getCapacityAsDouble());

		double weight = dle.getCapacityAsDouble();
		// The comparison is exact, so only a capacity of precisely zero drops the node.
		if (weight == 0) {
			cat.debug("Node \"", dle.getName(), "\" ignored because it has capacity of 0.");
			return null;
		}
		NodeID configNid = decodeNid(dle);
		if (configNid == null) {
			return null;
		}
		NodeView nv = node_pool.getOrCreate(configNid);
		NodeID nid = nv.getNodeID();
		
		String newGuid = dle.getGuid();
		String oldGuid = nid.getGuid();
		// dle.getGuid() must not be null here. When the GUID changes, the old GUID mapping is
		// removed so lookups by it no longer find this node.
		if (!newGuid.equals(oldGuid)) {
			cat.debug("GUID of a dispatcher ", nid.toString(), " changed from ", oldGuid, " to ", newGuid);
			if (null != oldGuid) {
				NodeIdGuidMapper.getInstance().remove(oldGuid);
			}
		}
		nid.setGuid(newGuid);
		
		NodeID nidByGuid = NodeIdGuidMapper.getInstance().get(newGuid);
		if (null != nidByGuid) {
			cat.debug("GUID=", newGuid, " was already mapped to node ", nidByGuid);
		}
		cat.debug("add/update mapping in NodeIdGuidMapper: GUID=", newGuid, " ==> nid:", nid);
		// This overwrites any node already mapped to the GUID, and that case is only logged.
		NodeIdGuidMapper.getInstance().put(newGuid, nid);

		nv.setSSLRequired(dle.isSslEnabled());
		nv.setWeight(1.0);
		nv.setEdition(dle.getEdition());

		return new CfgNode(nid, weight);
	}

	/**
	 * Parses "server[:port][/path]", where the port defaults to 8080 and the context to "/p2pd".
	 * For example, "Host:9300/ctx" gives host, 9300 and /ctx, and "Host" gives host, 8080 and
	 * /p2pd. A non-numeric port returns null.
	 */
	private NodeID decodeNid(DispatcherListElement dle) {
		String name = dle.getName();

		int i = name.lastIndexOf(':');
		int port = 8080;
		String context = "/p2pd";
		String server;
		if (i == -1) {
			int slash = name.indexOf('/');
			if (slash == -1) {
				server = name;
			} else {
				server = name.substring(0, slash);
				context = name.substring(slash);
			}
		} else {
			server = name.substring(0, i);
			// The slash is searched only after the last colon.
			int slash = name.indexOf('/', i);

			try {
				if (slash == -1) {
					port = Integer.parseInt(name.substring(i + 1));
				} else {
					port = Integer.parseInt(name.substring(i + 1, slash));
				}
			} catch (NumberFormatException nfx) {
				cat.warn("Invalid dispatcher configuration in Content Manager for the dispatcher named: \"", name,
						"\": cannot parse the value of port as an integer.");
				return null;
			}

			// keep the default context when the name has no path
			if (slash != -1) {
				context = name.substring(slash);
			}
		}

		// convert name to lower case to prevent confusion
		server = server.toLowerCase();
		
		// add context
		String dispatcherPath = context + PropertyInserter.getProperty("dispatcher.scriptname");
		
		NodeID nid = NodeID.getNodeID(server, port, dispatcherPath);

		// set ssl flag
		if (dle.isSslEnabled()) {
			nid.setProtocol("https");
		} else {
			nid.setProtocol("http");
		}

		return nid;
	}

	/**
	 * Get the list of candidates for a given service. If it doesn't exist, it
	 * is created.
	 * 
	 * @param providerName
	 *            the name of the service
	 * @return the candidate list for the service
	 */
	public synchronized CandidateList getCandidateList(String providerName) {
		CandidateList candidateList = mapCandidateListByProvider.get(providerName);
		if (candidateList != null) {
			return candidateList;
		}

		candidateList = new CandidateList(20);
		// The service's in-progress factor is applied before the list is published in the map.
		updateCandidateList(candidateList, providerName);
		mapCandidateListByProvider.put(providerName, candidateList);
		return candidateList;
	}
	
	private void updateCandidateList(CandidateList cl, String serviceName)
	{
		double inProgressFactor = inProgressRequestFactor.getValueAsDouble(serviceName);
		cl.setInProgressRequestFactor(inProgressFactor);
		cat.debug("Using in-progress request factor ", inProgressFactor, " for service ", serviceName);
	}

	/**
	 * Provides a snapshot view of all currently known CandidateList objects
	 * within this ClusterView. The map can be modified by the caller without
	 * affecting the state of the ClusterView.
	 * 
	 * @return Map of candidate lists by provider name.
	 */
	public synchronized Map<String, CandidateList> getAllCandidateLists() {
		// This copies only the map, and the CandidateList objects are still shared with this view.
		return new HashMap<String, CandidateList>(mapCandidateListByProvider);
	}

	/**
	 * Iterate through all the cluster node views in the cluster, as entries
	 * of the map of node views indexed by the node id.
	 * 
	 * @return the iterator over the cluster node views in the cluster
	 */
	public Iterator<Map.Entry<NodeID, ClusterNodeView>> iterator() {
		// This iterates the live map without locking, so Iterator.remove deletes the node from
		// this view.
		return nodes_by_id.entrySet().iterator();
	}

	/**
	 * Check to see if we can handle the given service locally.
	 * 
	 * @param serviceName
	 *            the service name
	 * @return true if the dispatcher can itself handle the service
	 */
	public boolean isLocalServiceAvailable(String serviceName) {
		CandidateList cl = getCandidateList(serviceName);
		if (cl != null)
			return cl.isAvailableLocally(serviceName);

		cat.error("unknown service: ", serviceName);
		return false;
	}

	public void updateConfiguration(Configuration newConfiguration) {
		inProgressRequestFactor.updateConfiguration(newConfiguration);
		updateCandidateLists(newConfiguration);
	}

	
	private void updateCandidateLists(Configuration newConfiguration)
	{
		// Iterating a copy keeps the map stable during the loop. Only the in-progress factor is
		// refreshed, and membership is unchanged.
		for(Map.Entry<String, CandidateList> entry: getAllCandidateLists().entrySet())
		{
			updateCandidateList(entry);
		}
	}

	private void updateCandidateList(Map.Entry<String, CandidateList> entry)
	{
		updateCandidateList(entry.getValue(), entry.getKey());
	}

	@Override
	public int getCandidateListSize(String serviceName) {
		// An unknown service gets a new empty list registered, so the result is 0 rather than an
		// error.
		return getCandidateList(serviceName).size();
	}						
}
