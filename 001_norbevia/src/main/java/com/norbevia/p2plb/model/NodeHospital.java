package com.norbevia.p2plb.model;

import com.norbevia.p2pd.util.ServletUtils;
import com.norbevia.p2plb.clerver.Pinger;
import com.norbevia.p2plb.util.Action;
import com.norbevia.p2plb.util.ActionQueue;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * 
 * Admit a node to the hospital if it goes down.
 * If it answers pings with "ok" again, discharge it and mark it up.
 * 
 */
public class NodeHospital {

	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(NodeHospital.class.getName());

	static final Logger ttcat = Hierarchy.getDefaultHierarchy().getLoggerFor(DoTheRounds.class.getName());

	/**
	 * Holds only SickNode entries, which the loops cast to. The list itself is the lock for admit,
	 * discharge, the rounds and reconfigure.
	 */
	ArrayList<Node> sick_nodes = new ArrayList<Node>(); 
	
	ActionQueue ping_queue;
	Pinger pinger = new Pinger();
	DoTheRounds do_the_rounds = new DoTheRounds();
		
	NodeViewPool the_pool;
	Timer timer;
	Random random = new Random();
	
	// configuration defaults
	int check_interval_ms = 1;
	/**
	 * These field values apply only when init(Element) finds no nodeHospital element; init(Map)
	 * overwrites all five.
	 */
	int min_interval_ticks = 10;
	int max_interval_ticks = 10;
	int slope_mult = 1;
	int slope_div = 1;
	
	public NodeHospital(ActionQueue action_queue, Timer timer) {
		this.ping_queue = action_queue;
		this.timer = timer;
	}
	
	public void setThePool(NodeViewPool nvp) {
		this.the_pool = nvp;
	}
	
	/**
	 * Configure the NodeHospital.
	 * @param config
	 */
	public void init(Element config) {
		Element eNH = config.element("nodeHospital");
		if (eNH == null) {
			// no configuration, so use hard coded defaults.
			cat.error("nodeHospital configuration is missing, will use hard coded defaults.");
		}
		else {
			try {
				// Parsed in this order. If one value fails, those already read are kept and the
				// rest keep their earlier values.
				check_interval_ms = Integer.parseInt(eNH.elementText("nh_check_interval_ms"));
				min_interval_ticks = Integer.parseInt(eNH.elementText("nh_min_interval_ticks"));
				max_interval_ticks = Integer.parseInt(eNH.elementText("nh_max_interval_ticks"));
				slope_mult = Integer.parseInt(eNH.elementText("nh_slope_mult"));
				slope_div = Integer.parseInt(eNH.elementText("nh_slope_div"));
			}
			catch (Exception x) {
				cat.error("Invalid or missing NodeHospital parameter value.");
			}
		}	
	}
	/**
	 * configure the NodeHospital using params in the servlet configuration.
	 * Missing parameters will get defaults.
	 * @param initparms
	 */
	public void init(Map<?,?> initparms) {
		// protect against a screwed up configuration by supplying reasonable, if not the
		// best defaults.
		this.check_interval_ms = ServletUtils.getParmInt(initparms,"nh_check_interval_ms",1000);
		this.min_interval_ticks = ServletUtils.getParmInt(initparms,"nh_min_interval_ticks",5);
		this.max_interval_ticks = ServletUtils.getParmInt(initparms,"nh_max_interval_ticks",300);
		this.slope_mult = ServletUtils.getParmInt(initparms,"nh_slope_mult",2);
		this.slope_div = ServletUtils.getParmInt(initparms,"nh_slope_div",1);
	}

	public void start() {
		// The initial delay and the period are both check_interval_ms; each run is one tick for
		// every sick node.
		timer.schedule(do_the_rounds,check_interval_ms,check_interval_ms);
	}
	public void stop() {
		do_the_rounds.cancel(); // doesn't wipe out the queue
	}
	/**
	 * Iterates without taking the lock; admit calls it while already holding sick_nodes.
	 */
	public boolean isAdmitted(NodeID nid) {
		Iterator<Node> it = sick_nodes.iterator();
		while (it.hasNext()) {
			if (((SickNode) it.next()).node_view.getNodeID().isTheSameAs(nid))
				return true;
		}
		return false;
	}
	SickNode find(NodeID nid) {
		Iterator<Node> it = sick_nodes.iterator();
		while (it.hasNext()) {
			SickNode sn = (SickNode) it.next();
			if (sn.node_view.getNodeID().isTheSameAs(nid))
				return sn;
		}
		return null;
	}
	void discharge(SickNode sn) {
		synchronized (sick_nodes) {
			if (!sick_nodes.remove(sn)) {
				cat.debug("Huh? Tried to discharge node that is not in the hospital: "+sn.node_view.getNodeID().toString());
			}
		}
		cat.info("Node discharged: "+sn.node_view.getNodeID().toString());
	}
	public void discharge(NodeView nv) {
		synchronized (sick_nodes) {
			// arraylist remove calls equals on its argument, so look up the SickNode entry first.
			SickNode sn = find(nv.getNodeID());
			if (sn != null)
				sick_nodes.remove(sn);
		}
		cat.info("Node discharged: "+nv.getNodeID().toString());
	}
	/**
	 * admit the given node to the sick nodes list
	 * @param nv
	 */
	public void admit(NodeView nv) {
		SickNode sn;
		synchronized (sick_nodes) {
			// getState reports the self node as always UP, so the self node is never admitted.
			if (nv.getState() != NodeView.DOWN) {
				cat.debug("Huh? Try to admit node that is not down! "+nv.getNodeID().toString());
				return;
			}
			if (isAdmitted(nv.getNodeID())) {
				cat.debug("Huh? Try to admit node that is already admitted! "+nv.getNodeID().toString());
				return;
			}
			sn = new SickNode(nv,min_interval_ticks);
			sn.calcMarkLimit();
			sn.randomizeMarkLimit(random);	// make next check in a random count of ticks.
			sick_nodes.add(sn);
		}
		cat.info("Node admitted to hospital: "+nv.getNodeID().toString());
	}
	/**
	 * Forces the node DOWN (setState ignores the self node) and takes it out of the hospital, so
	 * no later ping marks it UP.
	 */
	public void makeNodeUnavailable(NodeView nv) {
		synchronized (sick_nodes) {
			if (nv.getState() != NodeView.DOWN) {
				cat.debug("Huh? Try to mark a node that is not down unavailable! "+nv.getNodeID().toString());
				nv.setState(NodeView.DOWN);
			}
			SickNode sn = find(nv.getNodeID());
			if (sn != null) {
				// we need to remove it, or else the node view will 
				// never get marked UP again
				sn.retire();
				sick_nodes.remove(sn);
			}
		}
	}
	
	/**
	 * wrapper class to mix some logic with the NodeView
	 *
	 */
	class SickNode extends Action implements Node {
		NodeView node_view;
		/**
		 * Ticks counted by DoTheRounds since the last check; set to -1 when the node is enqueued.
		 */
		int mark_count = 0;
		int mark_limit;
		/**
		 * Current backoff in ticks. It starts at min_interval_ticks and grows toward
		 * max_interval_ticks after failed pings.
		 */
		int interval;
		/**
		 * retired is set by NodeHospital.reconfigure() when the node has been
		 * removed from CM, and by makeNodeUnavailable(). A retired node is no longer checked or discharged by run().
		 */
		private boolean retired = false;
		
		boolean isRetired() {
			return retired;
		}
		void retire() {
			retired = true;
		}
		
		SickNode(NodeView node_view,int interval) {
			this.node_view = node_view;
			this.interval = interval;
		}
		// set the number of ticks before we check the node again.
		void calcMarkLimit() {
			mark_limit = interval;
		}
		// randomize the counter so that not all work queue
		// items become actions at the same time.
		void randomizeMarkLimit(Random random) {
			// nextInt needs a positive bound, and mark_limit+1 is at least 1. With mark_limit 5,
			// mark_count becomes 0 to 5.
			mark_count = random.nextInt(mark_limit+1);
		}
		/**
		 * return true if obj is a NodeView and node_view equals it,
		 * otherwise true only if obj is this same SickNode.
		 */
		public boolean equals(Object o) {
			// we need to compare real NodeViews for the benefit of the arraylist remove
			// function.
			if (o instanceof NodeView)
				return node_view.equals(o);
			// Any other object, including another SickNode for the same NodeView, is unequal;
			// hashCode still matches the NodeView's.
			return this == o;
		}
		public int hashCode() {
			return node_view.hashCode();
		}
		// the action to be run when it comes up.
		public void run() {
			if (isRetired()) {
				cat.debug("node was retired, don't check it.");
				return;
			}
			cat.debug("checking: "+node_view.getNodeID().toString());
			// try to ping it.
			if (pinger.ping(node_view, null)) {
				// we really talked to it.
				String pingResult = pinger.getPingResult();
				if ("ok".equals(pingResult)) {
					// The blocking ping may overlap reconfigure, so a node it retired and marked
					// UP meanwhile is not discharged again.
					if (!isRetired()) {
						// Discharged before being marked UP, so observers notified by setState
						// find it already out of the hospital.
						discharge(this);
						node_view.setState(NodeView.UP);
					}
				}else {
					if(cat.isDebugEnabled()) {
						cat.debug("pinged a node successfully, but it reported a non-ok result: "+pinger.getPingResult());
					}				
					// notReady resets the counter without changing interval, so the node is
					// checked again after the same number of ticks.
					if ("notReady".equals(pingResult)) {
						//not fatal, so report it, reset our counter and leave without backing off
						reportError("notReady");
						// adjust the mark offset to a reasonable value ...
						calcMarkLimit();
						mark_count = 0;
						return;
					}
				}
			}
			else {
				// ping failed, so back off before checking again.
				String errcode = pinger.getErrorCode();
				reportError(errcode);
				if (interval < max_interval_ticks) {
					// Multiply before dividing to keep precision in integer math. With the
					// init(Map) defaults (5, x2, /1, max 300) the interval goes 5, 10, 20, 40, 80,
					// 160, 300. With mult 3 and div 2, 5 becomes 7, then 10.
					interval *= slope_mult;
					interval /= slope_div;
					if (interval > max_interval_ticks)
						interval = max_interval_ticks;
				}
				// adjust the mark offset to a reasonable value ...
				calcMarkLimit();
				mark_count = 0;
			}
		}
		String lastError;
		void reportError(String errorCode) {
			// only report an error msg if it's new.
			if (cat.isErrorEnabled()) {
				// Repeats are suppressed. lastError is updated even when error logging is off, and
				// a null code clears it, so the next non-null code is logged again.
				if (errorCode != null && !errorCode.equals(lastError)) {
			       cat.error("Ping of sick dispatcher "+node_view.getNodeID().toString()+" failed.  Error code = "+errorCode);
				}
			}
			lastError = errorCode;
		}
	}

	/**
	 * We are called periodically by the timer. We find which of our nodes need 
	 * to be pinged and add them to the work queue.
	 */
	class DoTheRounds extends SafeTimerTask {
		/**
		 * A node already queued is skipped so it is never enqueued twice. With mark_limit 10 and
		 * mark_count 0, the node is enqueued on the tenth tick.
		 */
		public void safeRun() {
			//BE CAREFUL!! An exception in here can kill the timer thread for this entire Dispatcher
			synchronized (sick_nodes) {
				Iterator<Node> it = sick_nodes.iterator();
				while (it.hasNext()) {
					SickNode sn = (SickNode) it.next();
					if (sn.isQueued())
						continue;
					if (++sn.mark_count >= sn.mark_limit) {
						ping_queue.enqueue(sn); 
						// run() resets this to 0 after a failed or notReady ping; otherwise the
						// next tick counts from -1.
						sn.mark_count = -1;
					}
				}
			}
		}
	}

	public void configure(Configuration configuration) {}
		
	/**
	 * Remove nodes from the hospital that are no longer in the dispatcher list.
	 * @param configuration
	 */
	public void reconfigure(Configuration configuration) {
		synchronized (sick_nodes) {
			//there are no nodes in the hospital, so no need to look any further. Just return.
			if (sick_nodes.size() == 0) {
				return;
			}
		}
		
		HashSet<String> guidSet = new HashSet<String>();
		DispatcherList dispList = (DispatcherList) configuration.getDispatcherList();
		Iterator<DispatcherListElement> iter = dispList.getAllDispatcherListElements();
		while (iter.hasNext()) {
			DispatcherListElement dle = iter.next();
			guidSet.add(dle.getGuid());
		}
		
		synchronized (sick_nodes) {
			ListIterator<Node> it = sick_nodes.listIterator();
			while (it.hasNext()) {
				SickNode sn = (SickNode) it.next();
				// A node whose guid was never set has null here, and is retired unless the
				// dispatcher list holds a null guid.
				String guid = sn.node_view.nodeid.getGuid();
				if (!guidSet.contains(guid)) {
					//The node is in the hospital, but no longer exists in CM. 
					//Since it could never be reachable, we will retire it, remove
					//it from the hospital and mark it as up.
					if(cat.isDebugEnabled()) {
						cat.debug("Node in the hospital no longer exists in CM, it was probably unregistered.  Removing it from the hospital. "+ sn.node_view.nodeid.toString());
					}
					// Retired first, so a queued run skips it and a run already pinging does not
					// discharge it. Removal goes through the iterator to avoid a
					// ConcurrentModificationException.
					sn.retire();
					it.remove();
					sn.node_view.setState(NodeView.UP);
				}
			}
		}
	}
}
