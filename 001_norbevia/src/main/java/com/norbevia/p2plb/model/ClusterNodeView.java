package com.norbevia.p2plb.model;

import com.norbevia.pogo.util.PogoLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * <code>ClusterNodeView</code> represents the association between a NodeView, considered as
 * a dispatcher process, and a cluster.
 */
public class ClusterNodeView implements Observer {
	static final PogoLogger cat = PogoLogger.getLogger();
	static final Logger cat_decay = Hierarchy.getDefaultHierarchy()
			.getLoggerFor(ClusterNodeView.class.getName() + ".DECAY");

	/** server and servlet is up */
	public static final int UP = 1;
	/** server and/or servlet is down */
	public static final int DOWN = 2;

	protected int state = UP;

	protected long determined_at = 0;

	protected NodeView node_view = null;

	protected ClusterView my_cluster_view;

	protected double capacity = 1.0;

	protected HashSet<String> providerNames = new HashSet<String>();

	public ClusterNodeView(NodeView node_view, ClusterView cluster_view) {
		this.node_view = node_view;
		// Registering here means retire must be called to unregister. Until then the node view
		// keeps this object reachable and keeps driving updates into the cluster view.
		node_view.addObserver(this);
		my_cluster_view = cluster_view;
	}

	/**
	 * This leaves node_view and the cluster view null, so getNodeID, retire and update throw
	 * NullPointerException on such an instance.
	 */
	public ClusterNodeView() {
	}

	public ClusterView getClusterView() {
		return my_cluster_view;
	}

	synchronized void retire() {
		node_view.deleteObserver(this);
	}

	public synchronized void setStateString(String s) {
		// Only the exact lowercase "up" means UP, and any other string means DOWN. A null argument
		// throws.
		setState(s.equals("up") ? UP : DOWN);
	}

	public synchronized void setState(int state) {
		// determined_at changes only on a real transition, so it records when the current state
		// began.
		if (this.state == state)
			return;

		this.state = state;

		determined_at = System.currentTimeMillis();
	}

	public int getState() {
		return state;
	}

	public long getDeterminedAt() {
		return determined_at;
	}

	public void setDeterminedAt(long l) {
		determined_at = l;
	}

	/**
	 * Return a String representing the current state, either
	 * <code>up</code> or <code>down</code>.
	 * 
	 * @return the state as a <code>String</code>  
	 */
	public String getStateString() {
		return (state == UP ? "up" : "down");
	}

	public NodeID getNodeID() {
		return node_view.getNodeID();
	}

	public NodeView getNodeView() {
		return node_view;
	}

	/**
	 * Marks this ClusterNodeView as a <i>zombie</i>.
	 * A zombie is no longer part of a cluster, but possibly still
	 * has references pointing to it.
	 */
	private boolean zombie = false;

	void setZombie(boolean b) {
		zombie = b;
	}

	boolean isZombie() {
		return zombie;
	}

	public double getCapacity() {
		return capacity;
	}

	/**
	 * Sets the capacity of the node, which is used as its weight when it
	 * is added as a candidate.
	 * 
	 * @param d the weight of the node relative to all others
	 */
	public void setCapacity(double d) {
		capacity = d;
	}

	public Iterator<String> getProviderNameIterator() {
		return providerNames.iterator();
	}

	public synchronized void addProviderName(String providerName) {
		cat.debug("addProviderName: ", providerName);
		providerNames.add(providerName);
	}

	/**
	 * Update the state of the <code>ClusterNodeView</code> based on the
	 * state of the NodeView.
	 *
	 */
	public void update(Observable o, Object arg) {
		// Notifications from any other observable are logged and ignored.
		if (o == node_view) {
			cat.debug("update called, node_view.state = " + node_view.getState());
			// State is mirrored before the cluster view is told, so removeCNV or addCNV act on the
			// new state.
			setState(node_view.getState());
			if (getState() == DOWN) {
				my_cluster_view.removeCNV(this);
			} else {
				my_cluster_view.addCNV(this);
			}
		} else {
			cat.debug("o didn't match node_view!");
		}
	}

	public void clearProviders() {
		cat.debug("clearProviders");
		providerNames.clear();
	}

	public void setStateFromNodeView() {
		if (getNodeView().getState() == DOWN) {
			setState(DOWN);
		} else {
			setState(UP);
		}
	}

	/**
	 * The string is built once on first use, and later node ID changes are not reflected.
	 */
	private String toString;

	public String toString() {
		if (toString == null) {
			toString = getClass().getSimpleName() + "(nodeID=" + getNodeID() + ")";
		}
		return toString;
	}
}
