/*
 * Runs a dedicated thread that starts child worker processes on demand, never more than a
 * configurable maximum, and hands each one to a process reaper and a shared process list. Callers
 * wake the thread in one of two ways: a hint from createAnotherProcess() makes it keep starting
 * processes while non-affine requests stay queued, and createAnotherProcess(int) gives it an
 * explicit count. Configuration setters only raise a flag under a separate mutex, and
 * useNewConfiguration() later expires every process so that replacements start with the new
 * settings. start() launches the reaper, this thread, idle checking and, when a delinquence limit
 * is set, a timer that asks each process to end overlong requests. shutdown() stops the loop, the
 * reaper and that timer.
 */
package com.norbevia.pogo.pds;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.monitoring.QueueableRequestReporter;
import com.norbevia.pogo.util.PogoIPFLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log.Logger;
import org.dom4j.Element;

public class ProcessManager extends Thread 
{
	private static final Logger category = org.apache.log.Hierarchy.getDefaultHierarchy().getLoggerFor(ProcessManager.class.getName());

	/**
	 * Shared with IdleCheckTimerPrepareTask, which uses it to set up the logging context of its
	 * timer thread.
	 */
	static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");
	
	/**
	 * Set by shutdown(). The run loop checks it before each start and before waiting.
	 */
	private boolean shutdown = false;	
	/**
	 * Hint raised by createAnotherProcess(). The run loop reads and clears it under this object's
	 * monitor.
	 */
	private boolean startProcess = false;
	/**
	 * While true, the run loop starts nothing for queued non-affine requests. Counts from
	 * createAnotherProcess(int) are still started, because that loop does not check this flag.
	 */
	private boolean isSuspended = false;

	private PlanningDataServiceQueueCallback queueCallback;
	private String[] commandLineArguments;
	private Element processConfiguration;
	private Element cclConfiguration;
	private String processHost;
	private int processPort;
	private boolean processSsl;

	/**
	 * Incremented before use, so the first process gets ID 1.
	 */
	private int processIDCounter = 0;	
	private int minProcessCount = 1;	
	private int maxProcessCount = 2;
	/**
	 * Together with the non-affine limit, this sets the child's threads= argument: with the
	 * defaults 1 and 4 it becomes threads=10.
	 */
	private int maxAffineConnectionsPerProcess = 1;
	private int maxNonAffineConnectionsPerProcess = 4;
	
	private String activeCM = "";
	
	private QueueableRequestReporter reporter;
	
	/**
	 * Processes still to start from createAnotherProcess(int). takeStartCount() decrements it on
	 * every call, so after draining it rests at -1, and the loop treats any value of zero or less
	 * as nothing pending.
	 */
	private int startCount = 0;
	
	private ProcessReaper processReaper;
	
	private int idleProcessMaxIntervals=10;
	private long idleProcessCheckIntervalms=30000;
	/**
	 * Passed to each newly created process. Changing it marks the configuration as changed.
	 */
	private int requestCountLimit = -1;
	
	/**
	 * Guarded by configurationChangedMutex, not by this object's monitor, which the run loop uses
	 * for waiting.
	 */
	private boolean configurationChanged = false;
	private Object configurationChangedMutex = new Object();
	
	protected ProcessList processList;

	// data source change and audit settings
	private Date currentDataSourceChange;
	private String currentAuditLevel;
	private boolean currentAuditNativeQuery = false;
	
	private String workingDirectory;

	private Timer delinquentTimer = null;
	private String localServiceName; 
	/**
	 * In seconds, judging by the timer delay. Zero or less means no delinquent timer is created.
	 * It must be set before start(), because the timer is only scheduled there.
	 */
	private int delinquenceLimit = 0;
	private PDSComponentFactory compFactory;
	
	public ProcessManager(PDSComponentFactory compFactory, String localServiceName, PlanningDataServiceQueueCallback qc, String[]args, Element processConfiguration, String processHost, int processPort, boolean processSsl)
	{
		super(localServiceName + "-ProcessMgrThread");
		this.compFactory = compFactory; 
		this.localServiceName = localServiceName; 
		queueCallback = qc;
		commandLineArguments = args;
		// dom4j createCopy makes a deep copy, so later edits to the caller's element do not reach
		// processes started here.
		this.processConfiguration = processConfiguration.createCopy();
		this.processHost = processHost;
		this.processPort = processPort;
		this.processSsl = processSsl;
		// Created here but only started in start().
		processReaper = new ProcessReaper(localServiceName + "-ProcessReaper");
		processList = new ProcessList(processReaper,this,localServiceName);
	}

	/**
	 * Only has an effect if called before start(), since the idle check is scheduled once there.
	 */
	public void setIdleProcessTimeout(long ms, int maxIntervals)
	{
		idleProcessCheckIntervalms = ms;
		idleProcessMaxIntervals = maxIntervals; 
	}

	protected String[] getCommandLineArguments() {return commandLineArguments;}
	protected Element getProcessConfiguration() {return processConfiguration;}
	protected String getProcessHost() {return processHost;}
	protected int getProcessPort() {return processPort;}
	protected boolean getProcessSSL() { return processSsl; }
	protected Element getCCLConfiguration() {return cclConfiguration;}

	protected int getMaxAffineConnectionsPerProcess() { return maxAffineConnectionsPerProcess; }
	protected int getMaxNonAffineConnectionsPerProcess() { return maxNonAffineConnectionsPerProcess; }
	
	/**
	 * The reaper starts first. While it is not running, its addZombieProcess methods kill a
	 * handed-over process at once instead of queuing it for an orderly stop.
	 */
	public void start()
	{
		startProcessReaper();
		super.start();
		startIdleProcessChecking();
		startTerminateDelinquentThread();
	}
	
	/**
	 * Starts the timerTask which terminates the Delinquent Requests
	 */
	private void startTerminateDelinquentThread(){
		if(delinquenceLimit > 0){
			// A non-daemon timer thread, so shutdown() must cancel it.
			delinquentTimer = new Timer(false);
			// run every half of the delinquence limit
			long delay = 1000*delinquenceLimit/2;
			if(category.isInfoEnabled()){
	        	category.info("Starting request delinquent timer to run every " + delay + " ms");
	        }			
			delinquentTimer.schedule(new TerminateDelinquentsTimerTask(this,delinquenceLimit), delay, delay);
		}
	}
	
	protected void startIdleProcessChecking()
	{
		if (idleProcessCheckIntervalms > 0)
		{
			processList.scheduleIdleProcessChecking(idleProcessMaxIntervals, idleProcessCheckIntervalms);
		}	
	}
	
	protected void startProcessReaper()
	{
		processReaper.start();
	}
	
	protected void startThread()
	{
	}
	
	public void run()
	{
		LoggingContext lc = loggingRealm.getLoggingContext();
		lc.setSessionID("pdsProcessStarter");
		lc.setRequestID("na");
		lc.setStepID("0");
		
		// Despite its name, this holds whether the start hint was consumed. When true, the next
		// pass starts processes for queued non-affine requests.
		boolean noActivity = false;
		while (!shutdown)
		{									
			if (startCount > 0)
			{
				category.debug("starting process(es) because startCount is > 0");
				// Starts one process per remaining count even when the maximum is reached;
				// startProcess() then simply returns.
				while (!shutdown && takeStartCount())
					startProcess();
			}
			
			if (noActivity)
			{
				int nonAffineQueueSize = queueCallback.getNonAffineQueueSize();
				// Example: with a maximum of 2, one active process and 3 queued requests, one
				// process starts, the queue is read again, and the next pass breaks because 2
				// active processes reach the maximum.
				while (!shutdown && !isSuspended && nonAffineQueueSize > 0)			
				{					
					int activeProcessed = processList.activeProcessCount();
					if (activeProcessed < maxProcessCount)
					{
						if (category.isDebugEnabled())
						{
							category.debug("start another process because there are " + nonAffineQueueSize + " non-affine requests queued, process count=" + activeProcessed);
						}
						startProcess();
						// a process that could not be started is tried again on the next hint, not at once
						if (processList.activeProcessCount() <= activeProcessed)
							break;
					}
					else
					{
						if (category.isDebugEnabled())
						{
							category.debug("There are " + nonAffineQueueSize +" non-affine requests queued, but cannot start more processes, process count=" + activeProcessed);
						}
						break;
					}
					nonAffineQueueSize = queueCallback.getNonAffineQueueSize();
				}
			}
			if (isShutdown()) {
				break;
			}

			// The flag and startCount are checked and the wait begins under the same monitor that
			// createAnotherProcess() and shutdown() take to notify, so a notify cannot slip in
			// between the check and the wait.
			synchronized (this)
			{			
				noActivity = isStartProcess();
				
				if (noActivity)
				{
					// Clearing the hint here means one hint leads to one queue scan.
					setStartProcess(false);					
				}
				else if (!shutdown && startCount <= 0)
				{
					try
					{												
						// There is no timeout, so the thread waits for a notify. An interrupt is
						// ignored and the loop checks again.
						wait();												
						if (category.isDebugEnabled())
						{
							category.debug(Thread.currentThread() + " waking up.");
						}
					}
					catch (InterruptedException e)
					{
						
					}
					// The flag is left set here. The next pass scans the queue and the pass after
					// that clears it, so a hint received during the wait causes two scans.
					noActivity = isStartProcess();		
				}			
			}										
		}
		category.debug("left run() loop, calling cleanup");
		// Runs on this thread after the loop ends, not in shutdown().
		processList.cleanup();
	}
		
	private synchronized boolean isStartProcess()
	{
		return startProcess;
	}
	
	private synchronized boolean takeStartCount()
	{
		// Post-decrement: a count of 2 yields true, true, then false, leaving -1.
		return startCount-- > 0;
	}
	
	private synchronized void setStartProcess(boolean start)
	{
		startProcess = start;
	}
	
	public synchronized void shutdown()
	{
		shutdown = true;
		processList.setShutdown(true);
		notify();
		// Waits at most 50 ms for the loop to finish. The reaper and the timer are stopped either
		// way.
		try { join(50); } catch (InterruptedException e) {}		
		processReaper.shutdown();
		if (delinquentTimer != null)
			delinquentTimer.cancel();
	}
	
	synchronized boolean isShutdown()
	{
		return shutdown;
	}
	
	public synchronized void createAnotherProcess()
	{
		startProcess = true;
		notify();
	}

	public synchronized void createAnotherProcess(int count)
	{
		// Replaces any pending count rather than adding to it: calling with 3 while 2 are pending
		// leaves 3.
		startCount = count;
		notify();
	}
	
	/**
	 * Does nothing at the maximum. If creation fails, it logs the failure and returns with nothing
	 * added, and no retry is scheduled here.
	 */
	protected void startProcess() 
	{
		int numActiveProcesses = processList.activeProcessCount(); 
		
		if (numActiveProcesses >= maxProcessCount) 
		{
			if (category.isDebugEnabled())
			{
				category.debug("Will not start another process.  Active number of processes: "
						+ numActiveProcesses
						+ ", maximum number of processes: " + maxProcessCount);
			}
			return;						
		}
				
		ProcessFacade newProcess = null;
		try 
		{
// The ID is used up even if creation fails, so process IDs can have gaps.
newProcess = createProcessFacade(getNextProcessID());					
			newProcess.setRequestCountLimit(requestCountLimit);
							
			// Registered with the reaper before it joins the process list, so a reaper shutdown
			// kills it through the reaper's live list.
			processReaper.registerLiveProcess(newProcess);
			if (category.isDebugEnabled())
			{
				category.debug("Process " + newProcess.getProcessID() + " started");
			}			
		} 
		catch (Exception e) 
		{
			PogoIPFLog.getInstance().logFailureStatus("ProcessManager.notStarted");
			category.fatalError("External Report Server process cannot be started" , e);			
			return;
		}
		newProcess.assignConnections();
		
		{
			processList.addProcess(newProcess);
			// No null check is made, so setRequestReporter() must have supplied a reporter before
			// the first process starts.
			reporter.reportProcessCount(processList.size());
		}
		PogoIPFLog.getInstance().logSuccessStatus("ProcessManager.started");

	}
	
	private ProcessFacade createProcessFacade(int processID) throws Exception
	{
		return compFactory.newProcessFacade(commandLineArguments, processConfiguration,		
				 processHost, processPort, processSsl, processID, queueCallback, maxAffineConnectionsPerProcess, maxNonAffineConnectionsPerProcess, 
				cclConfiguration, this);
	}

	/**
	 * Not synchronized with the run loop; it only sets the flag the loop reads. Destroying the
	 * processes also reports a count of zero.
	 */
	public void suspend(boolean destroyProcess)
	{
		isSuspended = true;
		processList.suspend();
		if (destroyProcess)
		{
			processList.cleanup();
			reporter.reportProcessCount(0);
		}
	}
	
	public void resumeIt()
	{
		isSuspended = false;	
		processList.resume();
	}	
	
	/**
	 * Synchronized so that concurrent calls get distinct IDs.
	 */
	protected synchronized int getNextProcessID()
	{
		return ++processIDCounter;
	}
	
	
	public void setMaxProcessCount(int newMaxProcesses)
	{
		// A non-zero port forces the maximum to one process, whatever is requested.
		if (processPort != 0) 
		{
			category.debug("Forcing maxProcess to 1 since the BIBusTKServerMain process is started manually");
			newMaxProcesses = 1;
		}
		if (maxProcessCount ==  newMaxProcesses)
			return;		
		int oldMaxProcessCount = maxProcessCount;

		// Values below one become one, so a request of 0 gives a maximum of 1.
		if (newMaxProcesses < 1)
		{
			category.warn("Maximum process is configued to be less than one.  Using 'one'.");
			maxProcessCount = 1;
		}
		else
		{		
			if (category.isDebugEnabled())
			{
				category.debug("Setting the maximum number of BIBusTKServerMain processes to: " + newMaxProcesses);
			}
			maxProcessCount = newMaxProcesses;
		}
		if (reporter != null) { 
			//might not be available on startup
			reporter.reportConfiguredProcessCount(maxProcessCount);
		}
		
		processList.setMaxProcessCount(maxProcessCount);
		
		// Only a lower limit expires processes; for example, going from 4 to 2 asks the list to
		// expire the excess.
		if (oldMaxProcessCount > maxProcessCount)
		{
			category.debug("Looking for processes to expire to conform to new max process limit");
			processList.expireExcessProcesses(maxProcessCount);
		}
	}
	
	/**
	 * The new limits and the threads= argument affect only processes created later, once
	 * useNewConfiguration() expires the current ones.
	 */
	public void updateConnectionsPerProcess(int affineConnections, int nonAffineConnections)
	{
		if (maxNonAffineConnectionsPerProcess == nonAffineConnections &&
				maxAffineConnectionsPerProcess == affineConnections)
			return;

		maxNonAffineConnectionsPerProcess = nonAffineConnections;
		maxAffineConnectionsPerProcess = affineConnections;
		int threadsArgIndex = -1;
		for (int i = 0;  i < commandLineArguments.length; i++)
		{
			// Only the first threads= entry is rewritten, in place in the shared argument array.
			if ( commandLineArguments[i].startsWith("threads="))
			{
				// threads must be twice the sum of the number of connections
				commandLineArguments[i] = "threads=" + (2 * (maxAffineConnectionsPerProcess + maxNonAffineConnectionsPerProcess));
				threadsArgIndex = i;
				break;
			}
		}
		if (threadsArgIndex < 0)
			category.warn("Did not find thread= argument in child process arguments.");
		
		setConfigurationChanged();
	}
	
	public void updateActiveCM(String newActiveCM)
	{
		if (activeCM.equals(newActiveCM))
			return;

		activeCM = newActiveCM;
		setConfigurationChanged();
		// Unlike the other setters, this also idles every process at once, besides flagging the
		// change.
		processList.idleAllProcesses();
	}
	
	public void setMinProcessCount(int newMinProcessCount)
	{
		minProcessCount = newMinProcessCount;
		processList.setMinProcessCount(minProcessCount);
	}
	
	public int getMinProcessCount() { return minProcessCount; }

	public void setCclConfiguration(Element cclConfiguration)
	{
    	this.cclConfiguration = cclConfiguration;    	
	}
	
	public void setRequestReporter(QueueableRequestReporter rr)
	{
		// A null reporter is ignored and any earlier one is kept.
		if (rr == null)
			return;
		
		reporter = rr;
		processList.setRequestReporter(reporter);
		reporter.reportConfiguredProcessCount(maxProcessCount);
	}
		
	/**
	 * Rewrites the shared argument array in place. Element 0 is taken as the binary path, so the
	 * array must not be empty.
	 */
	public void correctProcessBinaryPath(ICCLConfiguration cclConfiguration)
    {
		// first replace the file path
		commandLineArguments[0] = cclConfiguration.resolveEffectivePath(commandLineArguments[0]);
		
		// now our shared libraries
		for (int i = 0;  i < commandLineArguments.length; i++)
		{
			if (commandLineArguments[i].startsWith("COG_ROOT="))
			{
				// Only the first COG_ROOT= entry is replaced.
				commandLineArguments[i] = "COG_ROOT=" + cclConfiguration.resolveEffectivePath("..");
				break;
			}
		}
	}
		
	public int getMaxProcessCount()
	{
		return maxProcessCount;
	}
		
	public void setRequestCountLimit(int requestCountLimit)
	{
		this.requestCountLimit = requestCountLimit;
		setConfigurationChanged();
	}
	
	/**
	 * Clears the flag and expires every process while holding the mutex. A second call with no new
	 * change does nothing.
	 */
	public void useNewConfiguration()
	{
		synchronized (configurationChangedMutex)
		{
			if (configurationChanged)
			{
				configurationChanged = false;				
				processList.expireAllProcesses();
			}					
		}
	}

	void setConfigurationChanged()
	{
		synchronized (configurationChangedMutex)
		{
			configurationChanged = true;
		}
	}
	
	
	// request a reconfigure of the one process whose id is processId
	public void reconfigureProcess(int processId)
	{		
		processList.reconfigureProcess(processId);

	}
	
	public ProcessList getProcessList()
	{
		return processList;
	}
	
	public void setDataSourceChange(Date newDataSouceChange)
	{
		// Only a later date counts as a change; an equal or earlier one is ignored.
		if ((currentDataSourceChange == null) || currentDataSourceChange.before(newDataSouceChange))
		{
			currentDataSourceChange = newDataSouceChange;
			this.setConfigurationChanged();
		}
	}

	public void setAuditLevel(String newAuditLevel)
	{
		// The first call always counts as a change, because the current level starts as null.
		if ((currentAuditLevel == null) || !currentAuditLevel.equals(newAuditLevel) )
		{
			currentAuditLevel = newAuditLevel;
			this.setConfigurationChanged();
		}
	}

	public void setAuditNativeQuery(boolean newAuditNativeQuery)
	{
		if (currentAuditNativeQuery != newAuditNativeQuery)
		{
			currentAuditNativeQuery = newAuditNativeQuery;
			this.setConfigurationChanged();
		}
	}
	
	public String getWorkingDirectory()
	{
		return workingDirectory;
	}
	
	public void setWorkingDirectory(String directory)
	{
		workingDirectory = directory;
	}
	
	public int getRequestUsage()
	{			
		return processList.getRequestCount();
	}
	
	int getShutdownTimeLimit()
	{
		return processReaper.getShutdownTimeLimit();
	}
	
	protected PlanningDataServiceQueueCallback getQueueCallback()
	{
		return queueCallback; 
	}
	
	public void setShutdownTimeLimit(int value)
	{
		processReaper.setShutdownTimeLimit(value);
	}
	
	
	void dumpUsage(PrintWriter diagnosticOut) throws IOException
	{
		int queueSize = 0;
		int queueSizeExcludingAffine = 0;
		// Both sizes are read while holding the callback's monitor, so they are not interleaved
		// with other code that synchronizes on it.
		synchronized (queueCallback)
		{				
			queueSize = queueCallback.getQueueSize();
			queueSizeExcludingAffine = queueCallback.getNonAffineQueueSize();
		}
		
		diagnosticOut.println();
		diagnosticOut.println("Writing Report Server connection usage information");
		diagnosticOut.print("There are currently ");
		diagnosticOut.print(queueSize);
		diagnosticOut.print(" requests in the queue. ");
		diagnosticOut.print(queueSizeExcludingAffine);
		diagnosticOut.println(" of which are non-affine.");					
		diagnosticOut.println();
		
		List pArray = processList.getProcesListView(); 
		ProcessFacade pfacade = null;
		for (Iterator iter = pArray.iterator(); iter.hasNext();)
		{
			pfacade = (ProcessFacade)iter.next();
			pfacade.dumpUsage(diagnosticOut);				
		}
	}

	int getDelinquenceLimit(){
		return delinquenceLimit;
	}
	
	void setDelinquenceLimit(int limit){
		delinquenceLimit = limit; 
	}
	
	/**
	 * Timer class that periodically checks to see if there are any request that have exceeded the delinquenceLimit
	 * and if so has the processes terminate them.
	 */
	static class TerminateDelinquentsTimerTask extends TimerTask{
		String threadName;
		/**
		 * Captured when the timer is scheduled. Later calls to setDelinquenceLimit() do not change
		 * the limit passed to the processes.
		 */
		int timeLimit;
		private final ProcessManager processManager;

		TerminateDelinquentsTimerTask(ProcessManager processManager, int timeLimit){
			this.processManager = processManager; 
			this.timeLimit = timeLimit;
			threadName = processManager.localServiceName + "-TerminateDelinquentsTimerThread";
		}
		
		public void run(){
			try{
				
				// The current limit is read again on every run, so setting it to zero or less
				// makes each run return without acting.
				if(processManager.delinquenceLimit <= 0){
					//change set in between
					return;
				}
				Thread.currentThread().setName(this.threadName);
				List pArray = processManager.processList.getProcesListView(); 
				ProcessFacade pfacade = null;
				for (Iterator iter = pArray.iterator(); iter.hasNext();)
				{
					pfacade = (ProcessFacade)iter.next();
					pfacade.terminateDelinquents(processManager.processList,timeLimit);
				}				
			}catch(Exception e){
				category.debug("Unexpected error in terminteDelinquents",e);
			}
		}
	}
	
	/**
	 * Only names the thread it runs on and prepares its logging context. It performs no idle
	 * checking itself.
	 */
	static class IdleCheckTimerPrepareTask extends TimerTask
	{
		String serviceName;
		private final ProcessManager processManager;
		
		IdleCheckTimerPrepareTask(ProcessManager processManager, String serviceName)
		{
			this.processManager = processManager; 
			this.serviceName = serviceName;
		}

		public void run()
		{
			Thread.currentThread().setName(serviceName + "-IdleCheckTimerThread" );
			LoggingContext lc = ProcessManager.loggingRealm.getLoggingContext();
			lc.setSessionID("idleCheckTimer");
			lc.setStepID("0");
			lc.setRequestID("na");
			lc.setSubRequestID("");

		}
	}

}
