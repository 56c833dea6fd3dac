/*
 * On each timer run, checks every dispatcher in the list by opening a socket to its host and port,
 * and flips the element's available flag when the result differs from the stored flag. Each check
 * gets a PingThread from the factory and runs it through the timeout controller with pingInterval
 * as the limit. Either a connect error or a timeout counts as unavailable. If at least one flag
 * flipped during the run, the ProxyResetter rebuilds the proxy MBeans from the whole list, and it
 * is called once no matter how many dispatchers changed.
 */
package com.norbevia.pogo.monitoring.jmx.ping;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;
import com.norbevia.pogo.util.timer.PogoTimeoutController;

import org.apache.commons.httpclient.util.TimeoutController;

/**
 * Pings every dispatcher in the list and resets the proxy MBeans when the
 * availability of a dispatcher changes.
 */
public class PingTask extends SafeTimerTask {
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Passed to the timeout controller as the wait limit for each node's ping; it does not set how
     * often this task runs.
     */
    private static final int DEFAULT_PING_INTERVAL = 30000;
    private long pingInterval = DEFAULT_PING_INTERVAL;
    private DispatcherList dispatcherList;
    private PogoTimeoutController timeoutController = new PogoTimeoutController();
    private PingThreadFactory pingThreadFactory;

    private ProxyResetter proxyResetter;

    public PingTask(DispatcherList dispatcherList, ProxyResetter proxyResetter)
    {
        this(dispatcherList, proxyResetter, new PingThreadFactory());
    }

    public PingTask(DispatcherList dispatcherList, ProxyResetter proxyResetter, PingThreadFactory pingThreadFactory)
    {
        this.dispatcherList = dispatcherList;
        this.proxyResetter = proxyResetter;
        this.pingThreadFactory = pingThreadFactory;
    }
    
    public void safeRun()
    {
        // Holds only the last element whose flag flipped. It is used for the log line, while the
        // reset below always gets the full list.
        DispatcherListElement changed = null;
        // Nodes are checked one after another, so a run can last up to the number of nodes times
        // pingInterval; for example, four silent nodes at 30000 each give 120000.
        for (DispatcherListElement dle : dispatcherList.getCompleteDispatcherListElements())
        {
            boolean nodeAvailable = checkNode(dle.getNodeID());
            if (dle.isAvailable() && !nodeAvailable)
            {
                dle.setAvailable(false);
                changed = dle;
            }
            else if (!dle.isAvailable() && nodeAvailable)
            {
                dle.setAvailable(true);
                changed = dle;
            }
        }
        // One reset covers any number of flips in this run; with no flips the proxy MBeans are
        // left untouched.
        if (changed != null)
        {
            cat.info("Dispatcher " + changed.getNodeID() + " changed to " + (changed.isAvailable() ? "available" : "unavailable"));
            cat.info("proxyMBeans reset");
            proxyResetter.resetProxyMBeans(dispatcherList);
        }
    }

    private boolean checkNode(NodeID nodeID)
    {
        try {
            PingThread pingThread = pingThreadFactory.getInstance(nodeID);
            timeoutController.execute((Runnable) pingThread, pingInterval);
            // A null exception means the socket opened and closed without an IOException, so the
            // node counts as reachable.
            if (pingThread.getException() == null) {
                return true;
            }
            else {
                cat.debug("Failed ping on node: ", nodeID);
                return false;
            }
        }
        catch (TimeoutController.TimeoutException e) {
            // A ping that outlives pingInterval is treated the same as a failed connect.
            cat.debug("Ping timeout on node: ", nodeID);
            return false;
        }
    }
}
