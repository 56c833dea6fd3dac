/*
 * Process-wide coordinator that reacts to failed or successful requests to the content manager by
 * plugging or unplugging request flow and searching for a new active manager. The first failure
 * after a reset plugs the Stopper and starts recovery; later failures are ignored until reset sets
 * currentlyOK again. Recovery runs on one daemon timer that carries a repeating GetActiveCMTask
 * and, for a local manager, a repeating election task. Finding an active manager notifies all
 * observers, and if every observer accepts, reset cancels the timer and wakes any thread waiting
 * in getActive.
 */
package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.StandbyContentManagerElectionCommand;
import com.norbevia.pogo.handlers.regulate.Stopper;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ActiveCMControl {
	private static final PogoLogger cat = PogoLogger.getLogger();
	/**
	 * Both intervals are in milliseconds, and setTimeout overwrites them together.
	 */
	private long timeThreshold = 30 * 1000;
	private long timeDelay = 30 * 1000;
	
	protected static ActiveCMControl instance;
	private List<CMChangeObserver> observerList = new ArrayList<CMChangeObserver>();
	private NodeID localCMNode;
	private boolean currentlyOK = true;
	private Timer timer;
	private boolean localCM;
	// the election failure is only logged once until the next reset
	private boolean electionErrorOutput;
	
	protected ActiveCMControl() {
		String localCmProperty = PropertyInserter.getProperty("localCM");
		if (localCmProperty != null) {
			// Any value other than exactly "true" leaves localCM false, as does a missing
			// property.
			localCM = localCmProperty.equals("true");
		}
	}
	
	public synchronized static ActiveCMControl getInstance() {
		if (instance == null) {
			instance = new ActiveCMControl();
		}
		return instance;
	}
		
	/**
	 * Replaces the shared singleton unconditionally, so later getInstance calls return this fresh
	 * object.
	 */
	protected static ActiveCMControl getNewInstanceForTesting() {
		instance = new ActiveCMControl();
		return instance;
	}

	public void addObserver(CMChangeObserver obs) {
		observerList.add(obs);
	}
	
	private boolean notifyCMChanged(String newCMURI) {
		// Starting at true means that with no observers the change counts as accepted; every
		// observer is still called after one returns false, and any false blocks the reset.
		boolean result = true;
		for (CMChangeObserver obs: observerList) {
			result &= obs.notifyCMChange(newCMURI);
		}
		return result;
	}

	public void setLocalCMNode(NodeID nodeID) {
		localCMNode = nodeID;
	}
	
	public void setTimeout(int timeout) {
		// Converts seconds to milliseconds, e.g. 45 gives 45000 ms for both the first delay and
		// the repeat period.
		timeDelay = timeout * 1000;
		timeThreshold = timeout * 1000;
	}

	
	public void soapFaultNotify() {
		// The synchronized test-and-clear lets only the first fault of a failure episode plug
		// requests; getActive then blocks this caller for up to timeThreshold before searching.
		if (checkAndSetCurrentlyOK()) {
			cat.debug("Plugging requests because our last request to CM was to an inactive (standby) CM");
			Stopper.getInstance().plug();
			getActive();
		}
	}
	
	public void cMIOErrorNotify()
	{
		if (checkAndSetCurrentlyOK()) {
			cat.debug("Plugging requests because our last request to CM caused an IOException");
			Stopper.getInstance().plug();
			startTimer();
		}
	}
	
	private synchronized boolean checkAndSetCurrentlyOK() {
		if (currentlyOK) {
			currentlyOK = false;
			return true;
		}
		return false;
	}
	
	public synchronized void reset() {
		if (!currentlyOK) {
			cat.debug("Active CM Control reset called");
		}
		stopTimer();
		synchronized (this) {
			// Wakes a thread waiting in getActive so that it goes on to its search at once.
			notifyAll();
		}
		currentlyOK = true;
		// Re-arms the one-time election error log for the next failure episode.
		electionErrorOutput = false;
	}


	public void stopTimer() {
		if (timer != null) {
			cat.debug("Cancelling CM control timer");
			timer.cancel();
			timer = null;
		}

	}
	
	public void notifyCM(String cmURI)
	{
	  if (notifyCMChanged(cmURI)) {
	    // reset runs only when all observers accepted the new URI; otherwise currentlyOK stays
	    // false and the recovery timer keeps running.
	    reset();
	  }
	}

	public void startupFindCM() {
		startTimer();
	}
	
	private void getActive() {
		cat.debug("Trying to find active CM after soap fault");
		try
		{
			synchronized (this){
				// The wait ends after the full threshold or earlier through reset's notifyAll; an
				// interrupt abandons the search without starting a timer.
				this.wait(timeThreshold);
			}
		}
		catch ( InterruptedException e )
		{
			cat.debug("ActiveCMControl.getActive wait interrupted", e);
			return;
		}
		ActiveCmFinder cmFinder = new ActiveCmFinder();
		String activecm = cmFinder.findActiveCM();
		if (activecm != null) {
			cat.debug("Found active CM at ", activecm);
			notifyCM(activecm);
			// If an observer rejected the URI, the state is still not OK, so polling continues on
			// the timer.
			if (!isCurrentlyOK()) {
				startTimer();
			}
		} else {
			cat.debug("Unable to find an active CM (interrupt).  Starting timer");
			startTimer();
		}
	}

	private void startTimer() {
		// A local manager first tries to win an election directly and falls back to a repeating
		// election task only on failure; the active-manager search is scheduled in both cases.
		if (localCM)
		{
			if (! sendElectCommand())
			{
				startElectionTimer();
			}
		}
		startGetActiveCMTask();
	}
	
	private void startElectionTimer() {
		// Without a node ID no election task is scheduled.
		if ( localCMNode == null ) {
			return;
		} 
		cat.debug("starting new election timer");
		if (timer == null) {
			timer = createTimer();
		}
		// Runs at once and then every timeDelay until ElectTask cancels itself.
		timer.schedule(new ElectTask(), 0, timeDelay);
	}

	private void startGetActiveCMTask() {
		cat.debug("starting new getActiveCM timer");
		if (timer == null) {
			timer = createTimer();
		}
		// The first search runs after timeThreshold and then every timeDelay, until stopTimer
		// cancels the shared timer.
		timer.schedule(new GetActiveCMTask(), timeThreshold, timeDelay);
	}
	
	protected Timer createTimer() {
		return new Timer(true);
	}
	
	private class GetActiveCMTask extends SafeTimerTask {
		@Override
		public void safeRun() {
			cat.debug("Trying to find active CM");
			ActiveCmFinder cmFinder = new ActiveCmFinder();
			String activecm = cmFinder.findActiveCM();
			if (activecm != null)
			{
				cat.debug("Found active CM at ", activecm);
				notifyCM(activecm);
			} else {
				cat.debug("Unable to find an active CM.  Will try sending an elect command");
				sendElectCommand();
			}
		}
	}

	private boolean sendElectCommand() {
		cat.debug("Sending elect() command to CM");
		StandbyContentManagerElectionCommand election = new StandbyContentManagerElectionCommand(localCMNode);
		try {
			election.executeIfLocal();
			return true;
		} catch (CommandExecutionException e) {
			if (! electionErrorOutput) {
				cat.error(DispatcherStrings.getInstance().getString( "electionFailed"));
				electionErrorOutput = true;
			}
			return false;
		}
	}
	
	private class ElectTask extends SafeTimerTask {
		
		@Override
		public void safeRun() {
			if(sendElectCommand()) {
				// Cancels only this task; a search task on the same timer keeps running.
				cancel();	
			}
		}
	}


	public void cMOkNotify() {
		// Unplugs first, then reports the mapper's content manager URI so that observers follow it
		// and reset can run.
		Stopper.getInstance().unplug();
		NodeID cmNode = NodeIdGuidMapper.getContentManagerNID();
    notifyCM(cmNode.getURI());
	}
	
	

	public boolean isCurrentlyOK() {
		return currentlyOK;
	}

	void setTimer(Timer timer) {
		this.timer = timer;
	}

}
