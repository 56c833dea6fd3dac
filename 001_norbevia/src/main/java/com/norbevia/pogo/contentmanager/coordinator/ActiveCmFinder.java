/*
 * Asks every known content manager node in parallel which manager is active, and returns the first
 * answer, or null once every query has failed or the timeout has passed. findActiveCM starts one
 * thread per node and then blocks in timedGet. The threads report back through setFoundCMUri or
 * stopped, both of which notify the waiter on this object's monitor. Each node's status is also
 * set to "OK" or to the command's error code.
 */
package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerGetActiveCommand;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import java.util.List;

public class ActiveCmFinder {
  private static final PogoLogger log = PogoLogger.getLogger();
  private List <NodeID>cmList;
  private String foundCM;
  /**
   * Number of queries still outstanding; failures decrement it, and timedGet stops early when it
   * reaches zero.
   */
  private int started = 0;
  /**
   * 30 s, used when the ActiveCMFinderTimeout property is missing or not a number.
   */
  private long DEFAULT_TIMEOUT = 30*1000;
  private final static String ACTIVE_C_M_FINDER_TIMEOUT = "ActiveCMFinderTimeout";
  private ThreadGroup findThreadGroup;
  private long timeout;

  public ActiveCmFinder() {
    timeout = getTimeout();
  }
  public String findActiveCM() {
    findThreadGroup = new ThreadGroup("findingActiveCmThreadGroup");
    cmList = NodeIdGuidMapper.getInstance().getCmUrlList();
    for (NodeID cmNode: cmList) {
      Thread singleFindCM = new SingleFindCM(findThreadGroup, cmNode);
      // Counting before start means the count already includes this thread by the time it can call
      // stopped.
      synchronized (this) {
        started++;
      }
      singleFindCM.start();
    }
    log.debug("about to wait for active CM");
    return timedGet(timeout);
  }
  
  private long getTimeout() {
    String timeoutStr = PropertyInserter.getProperty( ACTIVE_C_M_FINDER_TIMEOUT );
    if (timeoutStr != null) {
      try {
        // The property value is in milliseconds, e.g. "10000" waits up to 10 s.
        return Long.parseLong(timeoutStr);
      }
      catch (NumberFormatException e) {
        log.info("unable to parse ",  ACTIVE_C_M_FINDER_TIMEOUT, " ", timeoutStr);
      }
    }
    return DEFAULT_TIMEOUT;
  }

  private synchronized String timedGet(long msecs) {
    long startTime = 0;
    if (msecs > 0)
      startTime = System.currentTimeMillis();

    long waitTime = msecs;
    while (true) {
      // With no nodes listed, started is 0 and null is returned without waiting.
      if (started <= 0)
        break;
      try {
        // An interrupt is only logged; the loop then checks the result and the remaining time
        // instead of returning.
        wait(waitTime);
      }
      catch (InterruptedException e) {
        log.debug("Interrupt in active cm finder wait", e);
      }
      if (foundCM != null) {
        log.debug("Done waiting, found active CM");
        return foundCM;
      }
      // The remaining time is measured from the original start, e.g. a 30000 ms budget with 12000
      // ms elapsed leaves 18000 ms for the next wait.
      waitTime = msecs - (System.currentTimeMillis() - startTime);
      log.debug("Done waiting, no active CM found. wait time left = ", waitTime, " started = ", started);
      if (waitTime <= 0)
        break;
    }

    return null;
  }

  private synchronized void setFoundCMUri(String newURI) {
    foundCM = newURI;
    notifyAll();
  }

  private synchronized void stopped() {
    --started;
    notifyAll();
  }
  private class SingleFindCM extends SafeThread {
    private NodeID cmNodeId;

    SingleFindCM(ThreadGroup threadGroup, NodeID cmNodeId) {
      super(threadGroup, "findingActiveCmThread");
      this.cmNodeId = cmNodeId;
    }
    @Override
    public void safeRun() {
      log.info("getting active CM from ", cmNodeId);
      ContentManagerGetActiveCommand command = new ContentManagerGetActiveCommand(cmNodeId);
      command.setDoTrustedRequest(true);
      try {
        command.execute();
        String newActiveCM = command.getActiveCM();
        log.info("got active cm ", newActiveCM, " from ", cmNodeId.getURI());
        // A later successful answer overwrites an earlier one and wakes the waiter again.
        setFoundCMUri(newActiveCM);
        cmNodeId.setCmStatus("OK");
      }
      catch (CommandExecutionException e) {
        String errorcode = command.getErrorCode();
        cmNodeId.setCmStatus(errorcode);
        log.debug("Trouble communicating with " + cmNodeId.getURI() + ", error = " + errorcode, e);
        stopped();
      }
    }
  }

}
