/*
 * Checks that a remote content manager is reachable by opening a TCP connection to its host and
 * port once per heartbeat interval, and reports failures to ActiveCMControl. startPing sets the
 * interval and target and starts the daemon loop; updateAddressPort can switch the target later.
 * Each cycle starts a fresh PingThread, sleeps one interval, then judges that attempt. The
 * synchronized addrPortChanged flag, cleared at cycle start and set by updateAddressPort,
 * suppresses reports for cycles during which the target changed.
 */
package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.p2plb.model.NodeID;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class CMPinger extends Thread {
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(RuntimeInfoPublishHandler.class.getName());

	private String host;
	private int port;
	private boolean cmIsLocal;
	private boolean addrPortChanged = false;
	private long heartbeatInterval = 5000;
	
		
	public CMPinger() {
		super("CMPinger");
		setDaemon(true);
	}
	/**
	 * @param heartbeatInterval The heartbeatInterval to set.
	 */
	public void setHeartbeatInterval(long heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public synchronized void updateAddressPort(String cmURI) {
		NodeID cmNodeID = NodeID.getNodeID(cmURI);
		cmIsLocal = cmNodeID.isLocalToSelf();
		host = cmNodeID.getHost();
		port = cmNodeID.getPort();
		setAddrPortChanged(true);
	}
	
	public void startPing(long heartbeatInterval, String cmURI){
		setHeartbeatInterval(heartbeatInterval);
		updateAddressPort(cmURI);
		start();
	}
	
	public void run() {
		while (this.isAlive()) {
			PingThread pingThread = new PingThread();
			try {
				// Cleared before pinging, so an address change during this cycle's sleep blocks
				// the report about the old address.
				setAddrPortChanged(false);
				// A local content manager is never pinged; the unstarted PingThread reports
				// neither opening nor an exception, so nothing is notified.
				if (cmIsLocal){
					// CM is local; nothing to ping
				} else {
					try {
						pingThread.start();
					} catch (IllegalThreadStateException e1) {
						cat.debug("Ping thread still running, ping ignored.");
					}
				}
				sleep(heartbeatInterval);
				// opening stays true both while connect is still pending and when connect threw,
				// because the reset to false is skipped, so either counts as a failure.
				if (pingThread.isOpening()){
					pingThread.interrupt();
					notifyActiveCMControl();
				} else {
					if (pingThread.getSavedException() != null)
						notifyActiveCMControl();
				}
			} catch (Exception e) {
				// ignore
				cat.debug("ignored exception in CM ping", e);
			}
		}
	}
	private void notifyActiveCMControl() {
		if (!isAddrPortChanged()) {
			if (cat.isDebugEnabled()) {
				cat.debug("IOException in ping of CM at "+host+":"+port);
			}
			ActiveCMControl.getInstance().cMIOErrorNotify();
		}
	}
	private synchronized boolean isAddrPortChanged() {
		return addrPortChanged;
	}
	private synchronized void setAddrPortChanged(boolean addrPortChanged) {
		this.addrPortChanged = addrPortChanged;
	}
	public class PingThread extends Thread {
		private volatile Exception savedException;
		private volatile boolean opening = false;

		public PingThread() {
			super("PingThread");
		}

		public void run() {
			try {
				opening = true;
				Socket sock = new Socket();
				// Socket.connect takes an int timeout, so a long interval is clamped to
				// Integer.MAX_VALUE milliseconds.
				sock.connect(new InetSocketAddress(host, port), (int) Math.min(heartbeatInterval, Integer.MAX_VALUE));
				opening = false;
				sock.close();
			} catch (Exception e) {
				savedException = e;
			}
		}
		
		public Exception getSavedException() {
			return savedException;
		}

		public boolean isOpening() {
			return opening;
		}
	}
}
