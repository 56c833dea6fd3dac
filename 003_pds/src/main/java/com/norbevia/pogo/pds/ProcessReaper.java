package com.norbevia.pogo.pds;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log.Logger;

/**
 * Processes move from the live list to recentArrivals, then to deadProcessList. recentArrivals is
 * the hand-off, guarded by its own lock; deadProcessList is touched only by this thread, which
 * sends a stop and kills after the time limit.
 */
public class ProcessReaper extends Thread{

	private static final Logger category = org.apache.log.Hierarchy.getDefaultHierarchy().getLoggerFor(ProcessReaper.class.getName());
	
	private boolean isRunning;
	/** list of live processes */
	List liveProcessList = new LinkedList();
	/** list of dead processes */
	List deadProcessList = new LinkedList();
	/** list of processes that were just added to the dead list */
	List recentArrivals = new LinkedList();
	/** variable is used to store the amount of time that is allotted to a process to shutdown */
	private int shutdownTimeLimit =0;
	
	public ProcessReaper(String name) {
		super(name);
		// Non-daemon, so the JVM waits for killAll to finish at shutdown.
		this.setDaemon(false);
		shutdownTimeLimit=300000; //300secs = 5 min
	}

	/**
	 * This call always adds processes to the list without checking for duplicates.
	 * 
	 * @param p to be added to the list of processes under management for reaping
	 */
	public void registerLiveProcess(ProcessFacade p){
		synchronized(liveProcessList){
			liveProcessList.add(p);
		}
	}
	
	private void removeFromLiveList(ProcessFacade p) {
		synchronized(liveProcessList) {
			liveProcessList.remove(p);
		}
	}
	
	/**
	 * @param processList the processes to examine
	 */
	public void addZombieProcesses(List processList,int timeLimit) {
		// After shutdown there is no grace period, and processes are killed immediately.
		if(!isRunning()){
			for (ListIterator lit = processList.listIterator(); lit.hasNext();) {
				ProcessFacade p = (ProcessFacade)lit.next();
				if(category.isDebugEnabled()){
					category.debug("add called when shutdown, killing: "+p.toString());
				}
				p.kill();
			}
			return;
		}
		synchronized(recentArrivals){
			for (ListIterator lit = processList.listIterator(); lit.hasNext();) {
				ProcessFacade p = (ProcessFacade)lit.next();
				recentArrivals.add(new DeadProcess(p));
				// Lock order is recentArrivals, then liveProcessList; killAll takes
				// liveProcessList alone and releases it before destroyProcesses takes
				// recentArrivals.
				removeFromLiveList(p);
}
			
			recentArrivals.notify();
		}		
	}
	
	/**
	 * @param process a single process to examine
	 */
	public void addZombieProcess(ProcessFacade process, int timeLimit) {
		if(!isRunning()){
			if(category.isDebugEnabled()){
				category.debug("add called when shutdown, killing: "+process.toString());
			}
			process.kill();
			return;
		}

		synchronized(recentArrivals){
			recentArrivals.add(new DeadProcess(process));
			removeFromLiveList(process);
			recentArrivals.notify();
		}		
	}
		
	/**
	 * Visits every process in the dead processes list and makes sure it is actually dead.
	 * If it still lives, it kills it.
	 */
	private void destroyProcesses(boolean checkDeadLock) 
	{
		// Drained under the lock and then released, so callers adding processes are not blocked
		// while stops and kills run.
		synchronized(recentArrivals){
			deadProcessList.addAll(recentArrivals);
			recentArrivals.clear();
		}
		
		ListIterator lit = deadProcessList.listIterator();
		if(!lit.hasNext()){
			if(category.isDebugEnabled()){
				category.debug("deadProcessList is empty. No processes to destroy.");
			}
			return;
		}
		// All stops go out before any exit check, so processes shut down in parallel, and each
		// gets only one stop.
		while (lit.hasNext()) {
			DeadProcess p = (DeadProcess)lit.next();			
			if (!p.stopSent) 
			{
				p.process.sendStop();
				p.stopSent = true;
			}
		}
				
		lit = deadProcessList.listIterator();
		while (lit.hasNext()) {
			if(this.checkProcessIsDead((DeadProcess)lit.next(), checkDeadLock)){
				lit.remove();
			}
		}
	}

	/**
	 * @param dp
	 *            process to check for exit and kill if still alive
	 * @return false to show that the process is still alive or true to show
	 *         that the process has exited
	 */
	boolean checkProcessIsDead(DeadProcess dp,boolean checkDeadLock) {

		// exitValue throws IllegalThreadStateException while the process runs. With checkDeadLock,
		// this polls every second until exit, repeating kill each second once ageLimit has passed.
		final boolean debug = category.isDebugEnabled();
		while (true) {
			try {
				dp.process.exitValue();
				// if we get here then the process is dead
				if (debug) {
					category.debug("process has exited: "+dp.process.toString());
				}
				return true;
			} catch (IllegalThreadStateException itse) {
				if (debug) {
					category.debug("process has not yet exited: "+dp.process.toString());
				}
				if(System.currentTimeMillis() > dp.ageLimit){
					//time has expired
					if(category.isInfoEnabled()){
						StringBuffer msg = new StringBuffer("Process (");
						msg.append(dp.process.toString());
						msg.append(") did not shutdown within the timelimit.  Terminating process forcefully.");
						category.info(msg.toString());					
					}
					dp.process.kill();
				}
				if (checkDeadLock) {
					// keep waiting until the process has exited
					category.debug("waiting for process to exit");
					try {						
						Thread.sleep(1000);
						continue;
					} catch (InterruptedException e) {
						continue;
					}
				}
				// process is still alive
				return false;
			}
		}
	}
	
    /**
     * wait for a notifiy, and then check the list of dead process to see if the 
     * process is still dead.
     */
	public void run() {
		while( isRunning() ) {			
			destroyProcesses(false);
			
			try {
				synchronized(recentArrivals){
					// continue releases the lock and re-tests isRunning. Pending dead processes
					// are rechecked every 2 s; otherwise the thread waits up to 30 s or for a
					// notify.
					if(isRunning() && recentArrivals.size() > 0){
						//don't wait
						continue;
					}else if(isRunning() && deadProcessList.size() > 0){
						//short wait
						recentArrivals.wait(2000);
					}else if(isRunning()){
						// there are no waiting processes to check so wait for some to show up
						recentArrivals.wait(30000);
					}					
				}
			} catch (InterruptedException e) {}
		}		
		killAll();
	}
	
	private void killAll(){
		category.debug("killAll on thread exit");
		if(liveProcessList.size() > 0){
			category.debug("processes were left on the live list at shutdown, will kill them.");
			synchronized(liveProcessList){
				for (ListIterator lit = liveProcessList.listIterator(); lit.hasNext();) {				
					ProcessFacade p = (ProcessFacade)lit.next();
					// Processes still live at shutdown get the stop and time-limit treatment, and
					// destroyProcesses(true) blocks until all have exited.
					deadProcessList.add(new DeadProcess(p));
				}
				liveProcessList.clear();
			}			
		}		
		destroyProcesses(true);
	}

	private boolean isRunning(){
		return isRunning;
	}
	
	public void shutdown() {
		setRunning(false);
		// Wakes run() from its wait so it exits promptly.
		synchronized (recentArrivals) {
			recentArrivals.notify();
		}
	}
	
	private void setRunning(boolean value){
		isRunning=value;
	}

	public synchronized void start() {
		setRunning(true);
		super.start();
	}
	
	/**
	 * This value needs to be in milliseconds.
	 * @return the shutdownTimeLimit
	 */
	public int getShutdownTimeLimit() {
		return shutdownTimeLimit;
	}
	
	/**
	 * This value needs to be in milliseconds.
	 * @param shutdownTimeLimit the shutdownTimeLimit to set
	 */
	public void setShutdownTimeLimit(int shutdownTimeLimit) {
		this.shutdownTimeLimit = shutdownTimeLimit;
	}

	private class DeadProcess{
		boolean stopSent = false;
		ProcessFacade process;
		long ageLimit;
		
		DeadProcess(ProcessFacade p){
			process = p;			
			// Uses the limit in effect when queued; for example, the default 300000 ms means a
			// kill after 5 minutes. Later setShutdownTimeLimit calls do not affect entries already
			// queued.
			ageLimit = System.currentTimeMillis() + shutdownTimeLimit;
			if(category.isInfoEnabled()){
				StringBuffer msg = new StringBuffer("Process (");
				msg.append(p.getProcessID());
				msg.append(") is scheduled for shutdown within ");
				msg.append(shutdownTimeLimit);
				msg.append(" milliseconds unless it is not idle");
				category.info(msg.toString());
			}
		}
	}
}
