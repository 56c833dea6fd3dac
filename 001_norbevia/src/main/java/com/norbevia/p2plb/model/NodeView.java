package com.norbevia.p2plb.model;

import java.util.Observable;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 *
 * this file implements a view of a node from the perpective of the current Dispatcher, which maintains
 * a list of NodeViews. NodeView is a view of a remote Node that maintains current state about the remote
 * node, including the NodeTime difference between it and us.
 * 
 */
public class NodeView extends Observable implements Node { 
	
		
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(NodeView.class.getName());
	
	// these values are stored in the state member
	
	/**
	 * state signifying the NodeView is 'Up', available to the cluster
	 * for requests. 
	 */
	public static final int UP = 1;  
	/**
	 * state signifying the NodeView is 'Down', not available for the cluster
	 * to use to route requests.
	 */
	public static final int DOWN = 2;

	
	protected int state = UP;
	
	/**
	 * the NodeID of this NodeView
	 */
	protected final NodeID nodeid;
	
	/**
	 * the weight assigned to this NodeView. If all dispatchers
	 * have non-zero weights, then they will all receive load
	 * based on their assigned proportion of the sum of the 
	 * weights of all the dispatchers.
	 * 
	 * If some dispatchers have 0 assigned, then requests will
	 * only route to those dispatchers with non-zero-valued weights.
	 */
	
	protected double weight = 1.0;
	
	/**
	 * true if only tunnels, not forwarded HTTP requests, are allowed
	 * between the local Dispatcher and this NodeView.
	 */
	private boolean sslRequired = false;
	
	/**
	 * Counts the number of in-progress requests that the Dispatcher has sent through this NodeView.
	 * This is only an estimate.
	 */
	private int inProgressRequestCount = 0;

	/**
	 * constructor
	 * @param id             - NodeID describing this nodes App's IP, port, etc.
	 */
	public NodeView(NodeID id) {
		this.nodeid = id;
	}
	
	/**
	 * return the NodeID for this NodeView
	 */
	public NodeID getNodeID() {
		return nodeid;
	}
	
	/**
	 * Set the weight of the node for routing purposes.
	 * @param weight
	 */
	public void setWeight(double weight) {
		this.weight=weight;
	}
	
	/**
	 * @return the weight of this node for routing purposes
	 */
	public double getWeight() {
		return this.weight;
	}
	
	/**
	 * set whether only secure connections are allowed to this Dispatcher
	 * true: only tunnels are allowed to be created to this Disptacher
	 * false: both http and tunnels are allowed.
	 */
	public void setSSLRequired(boolean sslRequired) {
		this.sslRequired=sslRequired;
	}
	
	/**
	 * 	If true, only tunnels are allowed to be created, else both tunnels and request forwarding
	 *  are allowed to this Dispatcher
	 */
	public boolean getSSLRequired() {
		return this.sslRequired;
	}
	
	/**
	 * return the state of this node
	 * the local system is always in a UP state ...
	 */
	public int getState() {
		// The self node always reports UP whatever state holds, so NodeHospital never admits it.
		if (nodeid.isSelf()) {
			return UP;
		}
		return this.state;
	}
	/**
	 * set the state.
	 * if the state changes, observers are notified.
	 * the state of the self node is never changed.
	 * @param state
	 */
	void setState(int state) {
		// The self node's state never changes, and its observers are never told.
		if (nodeid.isSelf()) {
			return;
		}
		synchronized (this) {
			// Observers are notified only on a real change, on this thread, while this NodeView's
			// monitor is held.
			if (this.state != state) {
				// only build the message when debugging
				if (cat.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("node ").append(nodeid.toString()).append(" changed state from ").
						append(this.state).append(" to ").append(state);
					cat.debug(sb.toString());
				}
				this.state = state;
				// Observable.notifyObservers does nothing unless setChanged was called first.
				setChanged();
				notifyObservers(this);
			}
		}
	}
	/**
	 * Never replaced. setNodeTime copies into it, so references obtained from getNodeTime see
	 * later values.
	 */
	protected NodeTime node_time = new NodeTime();
	public NodeTime getNodeTime() {
		return node_time;
	}
	public void setNodeTime(NodeTime nt) {
		node_time.assign(nt);
	}
	
	public int getInProgressRequestCount() {
		// Read without the lock, so the value may be slightly stale.
		return this.inProgressRequestCount;
	}
	public void incrementInProgressRequestCount() {
		synchronized(this) {
			this.inProgressRequestCount++;
			if(cat.isDebugEnabled()) {
				cat.debug("incremented in-progress count for "+nodeid.getURI()+" to: "+this.inProgressRequestCount);
			}
		}
	}
	
	/**
	 * Decrement the count of in-progress requests for this node.
	 * @param count
	 */
	public void decrementInProgressRequestCount(int count) {
		synchronized(this) {
			// count lets one call account for several finished requests.
			this.inProgressRequestCount -= count;
			if(cat.isDebugEnabled()) {
				cat.debug("decremented in-progress count for "+nodeid.getURI()+" to: "+this.inProgressRequestCount);
			}
		}
	}
	
	private String edition;

	public String getEdition() {
		return edition;
	}
	public void setEdition(String edition) {
		this.edition = edition;
	}

}
