/*
 * Keeps the ClusterNodeView objects of a cluster in a TreeMap keyed by NodeID, so iteration
 * follows NodeID order.
 */
package com.norbevia.p2plb.model;

import java.util.Set;
import java.util.TreeMap;

/**
 * Store a map of <code>ClusterNodeView</code> objects, by their NodeID.
 *
 */

public class CVNMap extends TreeMap<NodeID, ClusterNodeView>
{

	private static final long serialVersionUID = 3116068791048102147L;

	ClusterNodeView getNode (NodeID key)
	{
		return super.get(key);
	}

	public void putNode (NodeID key, ClusterNodeView node)
	{
		super.put(key, node);
	}

	ClusterNodeView removeNode (NodeID key)
	{
		// Looks up before removing, so a missing key returns null and leaves the map untouched.
		ClusterNodeView cnv = this.get(key);
		if (cnv == null)
			return null;
		super.remove(key);
		return cnv;
	}

	public Set<NodeID> keySet()
	{
		return super.keySet();
	}
}
