package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeThread;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * ProcessReaper keeps track of these process lists:
 * <ul>
 * <li> live processes --> processes registered as running.
 * <li> recent arrivals --> processes just handed over for shutdown, moved to the dead list by this thread.
 * <li> dead processes --> processes that were sent a stop and are waited on until they exit or time out.
 * </ul>
 */
public class ProcessReaper extends SafeThread{
	private static final PogoLogger log = PogoLogger.getLogger();
	private volatile boolean isRunning;
	List<ProcessFacade> liveProcessList = new LinkedList<ProcessFacade>();
	List<DeadProcess> deadProcessList = new LinkedList<DeadProcess>();
	List<DeadProcess> recentArrivals = new LinkedList<DeadProcess>();

	private int shutdownTimeLimit = 300000; // 5 min default maximum to wait for process(s) to shutdown. Getter/setter for configuration value.

	public ProcessReaper(String name) {
		super(name);
		// The reaper thread is non-daemon, so the JVM waits for killAll to finish after shutdown.
		setDaemon(false); //shutdown might have work to finish
	}

	//the record of resources that are registered with the reaper for later destruction
	private class DeadProcess{
		boolean stopSent = false;  
		ProcessFacade process;
		long ageLimit;
		private int timeLimit; //if we were given a specific time limit to shut it down when we added the record, save here.

		DeadProcess( ProcessFacade process ) {
			// Stores the current shutdownTimeLimit value, not -1, so a later setShutdownTimeLimit
			// does not move this record's deadline.
			this( process, shutdownTimeLimit );
		}

		//added with a prescribed age limit in milliseconds, -1 means use the shutdown time limit
		DeadProcess( ProcessFacade process, int timeLimit ){
			this.process = process;
			this.timeLimit = timeLimit;
			setAgeLimit( timeLimit );
			log.info( "Process (", process.getProcessID(), ") is scheduled for shutdown within ", (timeLimit==-1?shutdownTimeLimit:timeLimit), " milliseconds unless it is not idle" );
		}

		private void setAgeLimit( int timeLimit ) {
			// A limit of 0 puts the deadline at now, so the process is killed at its first check.
			if( timeLimit==-1 ) { // no given time limit, assume shutdown process limit
				ageLimit = System.currentTimeMillis() + shutdownTimeLimit;
			} else {
				ageLimit = System.currentTimeMillis() + timeLimit;
			}
		}
		public int getTimeLimit(){
			return timeLimit;
		}

	}

	/** Call when a process is started and registers with process-manager */
	public void registerLiveProcess( ProcessFacade proc ) {
		synchronized( liveProcessList ) {
			liveProcessList.add( proc );
		}
	}

	private void removeFromLiveList( ProcessFacade proc ) {
		synchronized( liveProcessList ) {
			liveProcessList.remove( proc );
		}
	}

	/** Hands processes over for shutdown; if the reaper is no longer running they are killed at once. */
	public void addZombieProcesses( List<ProcessFacade> processesToKill, int timeLimit ) {
		if( isRunning == false ) {
			for ( ProcessFacade theProcess : processesToKill ) {
				log.debug( "add called when shutdown, killing: ", theProcess );
				theProcess.kill();
			}
			return;  
		}
		// Locks are taken as recentArrivals, then liveProcessList. Taking them in the other order
		// elsewhere could deadlock.
		synchronized( recentArrivals ) {
			for( ProcessFacade proc : processesToKill ) {
				recentArrivals.add( new DeadProcess( proc, timeLimit ) );
				removeFromLiveList( proc );
			}
			recentArrivals.notify(); //interrupts the wait(timeout) in safeRun to move recentArrivals into the main cleanup list
		}
	}

	/**
	 * Add a dying process to be stopped within the shutdown time limit.
	 * @param proc the process to be destroyed
	 */
	public void addZombieProcess( ProcessFacade proc, int timeLimit ) {
		if( isRunning == false ) {
			log.debug( "add called when shutdown, killing: ", proc );
			ReportServerProcess.logReportServerStatus(this.getClass().getName(), false, "BIBus.stopDueToException", new Object[]{proc.getProcessName(),String.valueOf(proc.getProcessID())});			
			proc.kill();
			return;
		}
		synchronized( recentArrivals ) {
			recentArrivals.add( new DeadProcess( proc, timeLimit ) );
			removeFromLiveList( proc );
			recentArrivals.notify();
		}
	}

	// send a stop to each newly dead process and remove those that have exited
	void destroyProcesses( boolean waitForProcessesToDie ) {

		synchronized( recentArrivals ) {
			//only this thread modifies deadProcessList, other threads go through recentArrivals
			deadProcessList.addAll( recentArrivals );
			recentArrivals.clear();
		}

		if( deadProcessList.isEmpty() ){
			log.debug( "deadProcessList is empty. No processes to destroy.");
			return;
		}

		// Every stop is sent before any exit is checked, so the processes shut down in parallel
		// instead of one after another.
		for ( DeadProcess dp : deadProcessList ) {
			// A time limit of 0 skips the graceful stop and leaves the process to be killed.
			if ( !dp.stopSent && dp.getTimeLimit() != 0 ) {
				dp.process.sendStop(); 
				dp.stopSent = true;
			}
		}

		// Entries are removed through the iterator because removing from the list while looping
		// over it would throw ConcurrentModificationException.
		ListIterator<DeadProcess> itProcesses = deadProcessList.listIterator();
		while ( itProcesses.hasNext() ){
			DeadProcess dp = itProcesses.next(); 
			if( checkProcessIsDead( dp, waitForProcessesToDie )){
				itProcesses.remove();
			}
		}

	}

	/** Check if specified process has exited, and possibly wait
	 * for that to happen. Returns true if the process has exited.
	 * The process is killed once its age limit is reached. */
	boolean checkProcessIsDead( DeadProcess deadProcess , boolean waitForProcessesToDie ) {

		// Without waitForProcessesToDie this checks once and returns. With it, the loop polls
		// every second until exitValue stops throwing.
		for ( ;; ) {
			try {
				// exitValue reports a process that is still running by throwing
				// IllegalThreadStateException.
				deadProcess.process.exitValue();
				log.debug( "process has exited: ", deadProcess.process );
				return true;

			} catch ( IllegalThreadStateException itsx ) {
				log.debug( "process has not yet exited: ", deadProcess.process );

				// Once the deadline passes, kill is repeated on every pass until the process
				// exits.
				if ( System.currentTimeMillis() >= deadProcess.ageLimit ) {
					log.info("Process (", deadProcess.process, ") did not shutdown within the timelimit.  Terminating process forcefully." );
					ReportServerProcess.logReportServerStatus(this.getClass().getName(), false, "BIBus.stoppedDueToTimeLimit", new Object[]{deadProcess.process.getProcessName(), String.valueOf(deadProcess.process.getProcessID()), String.valueOf(shutdownTimeLimit)});
					deadProcess.process.kill();
				}

				if( waitForProcessesToDie ) {
					log.debug( "waiting for process to exit" );
					try {
						// Interrupts are ignored, so waiting ends only when the process exits.
						Thread.sleep(1000);
					}
					catch ( InterruptedException ix ) {
					}
				} else {
					break;
				}

			}
		}

		return false;

	}

	@Override
	public void safeRun() {

		while( isRunning() ) {
			destroyProcesses(false);

			try {

				synchronized ( recentArrivals ) {
					// continue goes back to the loop test, so a shutdown is still noticed here.
					if ( isRunning() && recentArrivals.size() > 0 )
						continue; // new arrivals are waiting, handle them without waiting

					if ( isRunning() && deadProcessList.size() > 0 ) {
						// Pending processes are rechecked about every 2 s so their deadlines are
						// enforced. A notify ends the wait early.
						recentArrivals.wait( 2 * 1000 /*2 sec*/ ); //check dying processes again soon
					} else if ( isRunning() ) {
						recentArrivals.wait( 1000 * 30 /*30 sec*/ ); //nothing to clean up, wait for new arrivals
					};
				}

			}
			catch (InterruptedException ix) {
			}
		}
		// This runs only after the loop has ended, on the reaper thread itself.
		killAll();
	}

	/** Moves remaining live processes to the dead list and waits for all of them to be destroyed. */
	private void killAll() {
		log.debug( "killAll on thread exit" );
		if ( liveProcessList.size() > 0 ) {
			log.debug( "processes were left on the live list at shutdown, will kill them." );
			synchronized ( liveProcessList ) {
				for ( ProcessFacade aProcess : liveProcessList ) {
					deadProcessList.add( new DeadProcess( aProcess ) );
				}
				liveProcessList.clear();
			}
		}
		
		// This blocks until every process exits. With the default limit, leftover live processes
		// can take 300000 ms (5 min) each.
		destroyProcesses(true);
	}

	/** @return True while this thread should keep running, false otherwise */
	private boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Stops the reaper loop; remaining processes are destroyed when run() completes.
	 */
	public void shutdown() {
		// The flag is cleared before notify so the woken thread sees false and leaves the loop.
		setRunning( false );
		synchronized( recentArrivals ) {
			recentArrivals.notify();
		}
	}

	void setRunning( boolean b ) {
		isRunning = b;
	}

	@Override
	public synchronized void start() {
		// The flag is set before the thread starts, otherwise safeRun would see false and exit at
		// once.
		setRunning( true );
		super.start();
	}

	public int getShutdownTimeLimit() {
		return shutdownTimeLimit;
	}

	public void setShutdownTimeLimit( int shutdownTimeLimit ) {
		this.shutdownTimeLimit = shutdownTimeLimit;
	}


}
