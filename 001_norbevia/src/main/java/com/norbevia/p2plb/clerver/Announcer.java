/*
 * Pings the other nodes of the local server group on a shared housekeeping timer, so that the node
 * pool marks each one well or sick. compose_impl stores the engine and publishes this handler in
 * the engine context. initialize must run after it, because it reads the cluster manager, node
 * pool and timer from that context and period_ms from configuration. start then schedules an
 * AnnouncerTask that calls announce once every few timer runs. configure writes the group name
 * under a lock that announce also takes, and suppressAnnounce makes the task skip one run's count.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeView;
import com.norbevia.p2plb.model.NodeViewPool;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A clerver handler that periodically pings the other nodes of the local
 * server group and marks them well or sick.
 * 
 * <announcer period_ms="..."/>
 * 
 * period_ms - The loop interval in milliseconds.
 * 
 */

public class Announcer extends BasicHandler {

    static final Logger cat = Hierarchy.getDefaultHierarchy()
            .getLoggerFor(Announcer.class.getName());
    static final Logger catAnnouncer = Hierarchy.getDefaultHierarchy()
            .getLoggerFor(AnnouncerTask.class.getName());

    private AnnouncerTask announcerTask;
    private PogoEngine pogoEngine;
    private Timer timer;
    private int period;

    private ClusterManager clusterManager;
    private NodeViewPool nodePool;
    /**
     * Starts as "" so that announce has a group name before the first configuration.
     */
    private String myServerGroup = "";
    /**
     * Guards myServerGroup, which configure writes on the caller's thread while announce reads it
     * on the timer thread.
     */
    private final Object serverGroupLock = new Object();

    public Announcer() {
        super(cat);
    }
    
    /**
     * Not expected to be invoked; only logs a warning.
     * 
     * @param mc
     * @throws PogoException
     */
    public void invokeImpl(MessageContext mc) throws PogoException {
        cat.warn("Unexpected invoke.");
    }    

    /**
     * Bootstrap. Put this object in the context.
     */
    public void compose_impl(PogoEngine pogoEngine) throws PogoException {

        this.pogoEngine = pogoEngine;

        // Publishing under this key makes the handler reachable through the engine context.
        pogoEngine.getContext().setAttribute("com.norbevia.p2plb.announcer", this);
    }

    /**
     * Clears the task's flag so that the next timer run does not advance the tick count, which
     * delays the next announce by one period. It does nothing before start has created the task.
     */
    public void suppressAnnounce() {
        if (announcerTask != null)
            announcerTask.resetMark();
    }
    
    public void initialize() {
        // Missing context entries are only logged here; if the timer is null, start later
        // schedules nothing.
        clusterManager = (ClusterManager) pogoEngine.getContext()
                .getAttribute("com.norbevia.p2plb.clusterManager"); 
        if (clusterManager == null)
            cat.error("Expected ClusterManager in context.");

        nodePool = (NodeViewPool) pogoEngine.getContext().getAttribute("com.norbevia.p2plb.nodepool");
        if (nodePool == null)
            cat.error("Expected NodeViewPool in context.");

        timer = (Timer) pogoEngine.getContext().getAttribute("com.norbevia.p2plb.housekeepingtimer");
        if (timer == null)
           cat.error("Expected timer in context.");
         
        // If period_ms is missing or not a number, period stays 0 and start schedules no task.
        try {
            period = Integer.parseInt(getRequiredAttribute(cat, "period_ms"));
        } catch (Exception x) {
            cat.error("required attribute \"period_ms \" is missing or not a valid number.");
        }

        
    }

    public void start() {
        if (timer != null && period > 0) {
            cat.debug("starting announcer task");
            announcerTask = new AnnouncerTask(this);
            // With period_ms=5000 the task first runs at 60 s. Because tics starts at 8, the first
            // announce happens on the fourth run, at 75 s, and after that on every twelfth run,
            // every 60 s.
            timer.schedule(announcerTask, 60000, period); // 60 second initial delay.
        }
    }

    public void stop() {
        if (announcerTask != null) {
            cat.debug("stopping announcer task.");
            announcerTask.cancel();
        }
    }

    public void configure(Configuration configuration) {
        synchronized (serverGroupLock) {
            myServerGroup = configuration.getLocalServerGroup();
        }
    }

    public void reconfigure(Configuration configuration) {
        configure(configuration);
    }

    private boolean announce() {
        ClusterView cv;

        // Taking the lock lets the timer thread see the latest group name written by configure.
        synchronized (serverGroupLock) {
            cv = clusterManager.getClusterView(myServerGroup);
        }
        
        // Only announce once the cluster view exists and is not retired.
        if( 
            (cv != null) && 
            (cv.isRetired() == false)
        ){ 
            cat.debug("Announcing...");
  
            Pinger pinger = new Pinger();
            boolean hasNodesOtherThanSelf = false;
            
            Iterator<Map.Entry<NodeID,ClusterNodeView>> itCNV = cv.iterator();
            while (itCNV.hasNext()) {
                Map.Entry<NodeID,ClusterNodeView> me = itCNV.next();
                ClusterNodeView cnv = me.getValue();
                NodeView nv = cnv.getNodeView();
                NodeID nid = nv.getNodeID();
                // The local node and nodes that are not UP are skipped and do not count toward
                // hasNodesOtherThanSelf.
                if (nid.isSelf())
                    continue;
                if (nv.getState() != NodeView.UP) {
                    if (cat.isDebugEnabled())
                        cat.debug("Skip announcing to down node: " + nid.toString());
                    continue;
                }
                hasNodesOtherThanSelf = true;
                // A node whose host address is unresolved is marked sick without a ping attempt.
                if (nid.getHostInetAddress() == null) {
                    nodePool.nodeIsSick(nv);
                    cat.info("host unknown for node " + nid.toString());
                    continue;
                }
    
                // The first successful ping ends the pass, so later nodes in the view are neither
                // pinged nor re-marked in this round.
                if (pinger.ping(nv, null)){
                    nodePool.nodeIsWell(nv);
                    cat.info("successfully pinged node " + nid.toString());
                    return true;
                    
                }
                nodePool.nodeIsSick(nv);
                cat.info("failed to ping node " + nid.toString());
            }
            
            cat.debug("Finished announcing...");
            // False means every UP peer was unreachable or had no resolved host; a view with no UP
            // peers counts as a lone node and returns true.
            if ( hasNodesOtherThanSelf == true) {
                return false;
            } else {
                // Single node cluster, so no roundtrip
                return true;
            }
            
        } else {
            cat.debug("skip announce because cluster is not yet initialized.");
            return false;
        }
    }
    
    static class AnnouncerTask extends SafeTimerTask {
        Announcer announcer;
        /**
         * tics starts four short of tic_limit, so the first announce comes earlier than the later
         * ones, which come every tic_limit counted runs.
         */
        private int tic_limit = 12;
        private int tics = 8;
        boolean needToAnnounce = true;

        public void resetMark() {
            this.needToAnnounce = false;
        }

        AnnouncerTask(Announcer announcer) {
            this.announcer = announcer;
        }

        public void safeRun() {
            if (announcer != null) {
                try {
                    // A run that follows resetMark only re-arms the flag, so each suppress costs
                    // exactly one tick.
                    if (needToAnnounce) {
                        if (++tics >= tic_limit) {
                            announcer.announce();
                            tics = 0;
                        }
                    }
                    needToAnnounce = true;
                } catch (RuntimeException e) {
                    catAnnouncer.error("Swallowed unexpected exception:", e);
                }
            }
        }

    }

}
