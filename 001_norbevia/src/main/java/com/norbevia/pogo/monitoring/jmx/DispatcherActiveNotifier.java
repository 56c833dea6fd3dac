/*
 * Announces over JMX that this dispatcher is available to every remote dispatcher it knows.
 * notifyOtherDispatchers walks the complete dispatcher list and starts one DispatcherNotifier
 * thread for each entry that has a node ID and is not local. Each thread calls
 * makeDispatcherAvailable, passing this dispatcher's name, on the notifier MBean of its remote
 * dispatcher. setDispatcherList must be called before notifyOtherDispatchers.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.threads.SafeThread;

import java.util.Collection;
import java.util.Iterator;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class DispatcherActiveNotifier {

  static final Logger cat =
          Hierarchy.getDefaultHierarchy().
          getLoggerFor(DispatcherActiveNotifier.class.getName());

  // object name of the dispatcher availability notifier MBean on other dispatchers
  public static final String DISPATCHER_AVAILABILITY_NOTIFIER_NAME =
          MBeanUtils.buildObjectName("type=DispatcherAvailabilityNotifier");


  /**
   * Sent as the only argument of the remote makeDispatcherAvailable call.
   */
  private final String thisDispatcherName;
  private DispatcherList dispatcherList;

  /**
   * Creates a new instance of DispatcherActiveNotifier
   */
  public DispatcherActiveNotifier(String thisDispatcherName) {
    this.thisDispatcherName = thisDispatcherName;
  }

  public void notifyOtherDispatchers() {
    // notify every dispatcher in the list that is not local, each on its own thread
    Collection collection = dispatcherList.getCompleteDispatcherListElements();
    Iterator iter = collection.iterator();
    while (iter.hasNext()) {
      DispatcherListElement dle = (DispatcherListElement) iter.next();
      NodeID aNodeID = dle.getNodeID();
      // Entries with no node ID are skipped as well, since there is no node to test for locality.
      if (aNodeID == null || aNodeID.isLocalToSelf()) {
        continue;
      }
      JMXDispatcher dispatcher = new JMXDispatcher(dle);
      DispatcherNotifier dispatcherNotifier = new DispatcherNotifier(dispatcher);
      // start returns at once, so the notifications run in parallel and no result comes back to
      // this loop.
      dispatcherNotifier.start();
    }
  }

  public void setDispatcherList(DispatcherList dispatcherList) {
    this.dispatcherList = dispatcherList;
  }


  public class DispatcherNotifier extends SafeThread {

    private final JMXDispatcher dispatcher;

    public DispatcherNotifier(JMXDispatcher dispatcher) {
      this.dispatcher = dispatcher;
    }

    public void safeRun() {
      try {
        // A dispatcher that is not connected, or that has no connection object, is skipped without
        // logging.
        if (dispatcher.isConnected()) {
          MBeanServerConnection mbeanServerConnection = dispatcher.getMbeanServerConnection();
          if (mbeanServerConnection != null) {
            // The signature names the single String parameter so the MBean server can match the
            // operation to invoke.
            String[] parameters = new String[] { "java.lang.String" };
            Object[] args = new Object[] { thisDispatcherName };
            if (cat.isDebugEnabled()) {
              cat.debug("reconfiguring proxies at: " + dispatcher.getName());
            }
            mbeanServerConnection.invoke(ObjectName.getInstance(DISPATCHER_AVAILABILITY_NOTIFIER_NAME),
                                         "makeDispatcherAvailable",
                                         args,
                                         parameters);
          }
        }
      } catch (Exception e) {
        // Any failure is logged only at debug level, and it ends only this thread, so the other
        // notifiers are not affected.
        cat.debug("Unable to reconfigure proxies at: " + dispatcher.getName(), e);
      }
    }
  }

}
