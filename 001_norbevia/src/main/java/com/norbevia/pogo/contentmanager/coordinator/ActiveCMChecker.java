/*
 * Periodically polls the active content manager over HTTP and reports each result to an
 * ActiveCMControl, which decides on plugging requests and failover. The constructor builds the
 * connection for the given URI. startChecking schedules a daemon timer task that runs checkCM
 * every heartbeat. updateCmUri swaps in a new connection when the active manager moves. A
 * connection that cannot be created is held as null, which turns the checks into no-ops until a
 * later URI update succeeds.
 */
package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.pogo.http.SimpleHttpConnection;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;
import com.norbevia.pogo.util.timer.NullTimer;

import java.util.Timer;

public class ActiveCMChecker {
  private static final PogoLogger cat = PogoLogger.getLogger();

  private int heartbeatInMillis;
  private Timer checkTimer = NullTimer.getInstance();
  private ActiveCMControl cmControl;
  
  protected SimpleHttpConnection cmConnection;
  protected String activeCmUri;
  
  public ActiveCMChecker(int heartbeatInMillis, String activeCmUri) throws Exception {
  	this(heartbeatInMillis, activeCmUri, ActiveCMControl.getInstance());
  }

  public ActiveCMChecker(int heartbeatInMillis, String activeCmUri, ActiveCMControl instance) throws Exception {
    this.heartbeatInMillis = heartbeatInMillis;
    this.activeCmUri = activeCmUri;
    this.cmControl = instance;
    // Creation failures are logged and leave cmConnection null rather than making the constructor
    // throw.
    this.cmConnection = createSimpleHttpConnection();
    
    // The heartbeat is used as both connect and socket timeout, e.g. a 5000 ms heartbeat allows 5
    // s to connect and 5 s per read.
    setTimeouts(heartbeatInMillis);
  }
  
  private void setTimeouts(int heartbeatInMillis) {
  	// no connection could be created; checking is skipped in that case
  	if (cmConnection == null)
  	  return;
  	cmConnection.setConnectionTimeout(heartbeatInMillis);
  	cmConnection.setSocketTimeout(heartbeatInMillis);
}

public void startChecking() {
    cat.debug("Starting CM check. Active CM: ", activeCmUri);
    startTimer();
  }

  public void stopChecking() {
    cat.debug("Stopping CM check");
    stopTimer();
    // Stopping also cancels the shared control's recovery timer, so any failover search or
    // election it started stops too.
    stopCmControlTimer();
  }

  private void stopCmControlTimer() {
    cmControl.stopTimer();
  }

  public void updateCmUri(String newCmUri) {
    // An unchanged URI keeps the existing connection; only a change rebuilds it and reapplies the
    // heartbeat timeouts.
    if (!newCmUri.equals(activeCmUri)) {
      cat.debug("Updating active CM URI: from ", activeCmUri, " to ", newCmUri);
      activeCmUri = newCmUri;
      cmConnection = createSimpleHttpConnection();
      setTimeouts(heartbeatInMillis);
    }
  }

  private SimpleHttpConnection createSimpleHttpConnection() {
    try {
      return getNewSimpleHttpConnection();
    } catch (Exception e) {
      cat.error("Unable to create connection to " + activeCmUri + " Will not ping for failover", e);
      return null;
    }
  }

  protected SimpleHttpConnection getNewSimpleHttpConnection() throws Exception {
    return DispatcherConnectionManager.createSimpleHttpConnection(activeCmUri);
  }

  public String getCmUriForTesting() {
    return activeCmUri;
  }

  private void startTimer() {
    checkTimer = getNewTimer();
    // The first check runs one heartbeat after start and then repeats at that fixed rate on a
    // daemon timer.
    checkTimer.scheduleAtFixedRate(new CMCheckTask(), getHeartbeatInMillis(), getHeartbeatInMillis());
  }

  protected Timer getNewTimer() {
    return new Timer(true);
  }

  private void stopTimer() {
    checkTimer.cancel();
  }

  protected int getHeartbeatInMillis() {
    return heartbeatInMillis;
  }

  private void checkCM() {
    // Without a connection nothing is reported, neither success nor failure.
    if (cmConnection == null)
      return;
    if (isCmConnectionOK())
      notifySuccess();
    else
      notifyFailure();
  }

  private boolean isCmConnectionOK() {
    cat.debug("Checking CM: ", activeCmUri);
    String cmResponse = cmConnection.get();
    
    return isCmResponseOK(cmResponse);
  }

  private boolean isCmResponseOK(String cmResponse) {
    // The manager counts as healthy only when the page contains ">Running<" or ">Running
    // suspended<"; a null body or any other state is reported as a failure.
    return cmResponse != null && (cmResponse.contains(">Running<") || cmResponse.contains(">Running suspended<"));
  }

  private void notifySuccess() {
    cat.debug("CM OK");
    cmControl.cMOkNotify();
  }

  private void notifyFailure() {
    cat.debug("CM connection failed");
    cmControl.cMIOErrorNotify();
  }

  private class CMCheckTask extends SafeTimerTask {
    public CMCheckTask() {
      super("CMHeartBeat");
    }
    @Override
    public void safeRun() {
      checkCM();
    }
  }

}
