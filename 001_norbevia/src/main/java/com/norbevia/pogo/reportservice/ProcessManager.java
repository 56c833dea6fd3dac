package com.norbevia.pogo.reportservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.monitoring.QueueableRequestReporter;
import com.norbevia.pogo.util.PogoIPFLog;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.RuntimeEnvironment;
import com.norbevia.pogo.util.threads.SafeThread;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Element;

/**
 * Thread that starts report server processes on demand, never more than maxProcessCount at once.
 * It owns the ProcessReaper and the ProcessList, and keeps its settings so that processes started
 * later use the current values.
 */
public class ProcessManager extends SafeThread {

    private static final PogoLogger log = PogoLogger.getLogger();

    final static LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");

    /** Time limit passed to the process list cleanup when the "active" CM changes */
    private final static int TIMEOUT_FOR_ACTIVE_CM_PROCESS_CLEANUP = 0;

    /** Default Process CleanerInterval if none is defined in the properties            */
    private final static int DEFAULT_PROCESS_CLEANER_INTERVAL = 0;

    /**
     * Unspecified cleaner interval.  This tells ProcessManager to examine
     * PropertyInserter to see if the process cleaner interval is set.
     */
    private final static int UNDEFINED_PROCESS_CLEANER_INTERVAL = -1;

    // Time limit used when cleaning up the processes on shutdown.
    private final static int SHUTDOWN_TIMEOUT = 500;

    /**
     * Report Server process is prepared to shutdown
     */
    private boolean shutdown;

    /**
     * This thread was awoken and notified to start a Report Server process
     */
    private boolean startProcess;

    /**
     * Indicates whether the dispatch is suspended.
     */
    private boolean isSuspended;

    /**
     * Queue of requests for the process
     */
    private ReportServerQueueCallback queueCallback;

    /**
     * Command line arguments of the process
     */
    private String[] commandLineArguments;

    /**
     * Process configuration (environment variables, etc).
     */
    private Element processConfiguration;

    // The CCL configuration is set after the Process Manager is
    // instanciated and before it is started.
    private Element cclConfiguration;

    private String processName;

    private String processHost;

    private int processPort;
    private boolean processSsl;

    /**
     * Minimum number of BIBus processes.  Passed on to the process list
     * and used when warming up processes.
     */
    private int minProcessCount = 1;

    /**
     * Maximum number of BIBus processes that are allowed to exist at
     * any one time.
     */
    private int maxProcessCount = 2;

    /**
     * Maximum number of "affine" connections per process.  This limit is
     * pushed through to each ProcessFacade as every process facade is
     * started.
     */
    private int maxAffineConnectionsPerProcess = 1;

    /**
     * Maximum number of "non-affine" connections per process.  This limit
     * is pushed through to each ProcessFacade as every process facade is
     * started.
     */
    private int maxNonAffineConnectionsPerProcess = 4;

    /** Number of threads that will be used by the report server.  We'll read this from the report server command line start arguments */
    private int childProcThreads = 10;

    /**
     * CMs whoose hostname equals this variable are "active" the CMs.  These are the CMs that
     * the Dispatch is allowed to connect to.  All other CMs are considered "inactive".
     */
    private String activeCM = "";
    private QueueableRequestReporter reporter;

    /** The following will be managed using a runtime environment object **/
    private RuntimeEnvironment runtimeEnvironment;

    private int startCount = 0;

    /** Reaper of Dead processes
     */
    protected ProcessReaper processReaper;

    private int idleProcessMaxIntervals = 10;

    private long idleProcessCheckIntervalms = 30000;

    private long idleMaxWaitInSecs = defaultIdleMaxWaitInSecs;

    private long bibusTKServerConnectionAgeLimit_ms = 0;

    /**
     * -1 disable checking.
     * positive number means that a given process should be reaped once this number
     * of processed requests is reached.
     */
    private int requestCountLimit = -1;

    private boolean configurationChanged;
    private Object configurationChangedMutex = new Object();

    private String currentAuditLevel;
    private boolean currentAuditNativeQuery;

    /**
     * The list of BIBus processes managed by this ProcessManager
     */
    protected ProcessList processList;

    /**
     * The name of the working directory
     */
    private String workingDirectory;

    /* The timer that scans queues for delinquence */
    private Timer delinquentTimer;

    /* The name of the service this Process Manager is created for */
    private String localServiceName;

    private int delinquenceLimit = 0;

    private RSComponentFactory compFactory;

    /** Time in milliseconds to elapse between ProcessList.cleanup() operations */
    protected int processCleanerInterval = UNDEFINED_PROCESS_CLEANER_INTERVAL;

    /** Whether to warm the processes at start-up **/
    private boolean warmup = false;
    private int numWarmedUp = 0;

    private int lightThreads = 0;

    /** Default maximum wait, in seconds, for an expired process to become idle.
     **/
    protected static long defaultIdleMaxWaitInSecs; //wait initialized in the static block below


    static {
        String propertyName = "dispatcher.DefaultMaxWaitForExpiredProcessToBecomeIdleInSecs";
        long oneDayInSecs = 60 * 60 * 24;
        // If we can't get a valid value out of the system properties, use one day.
        String idleMaxWaitValue = PropertyInserter.getProperty(propertyName, String.valueOf(oneDayInSecs));
        try {
            // Parsed as an int, so a value outside the int range counts as invalid and falls back
            // to one day (86400 seconds).
            defaultIdleMaxWaitInSecs = Integer.parseInt(idleMaxWaitValue);
        } catch (NumberFormatException ex) {
            defaultIdleMaxWaitInSecs = oneDayInSecs;
            log.warn("Invalid property value [", propertyName, "] = [", idleMaxWaitValue, "]. Using default value: ", defaultIdleMaxWaitInSecs);
        }
        log.debug("Using ", propertyName, ": ", defaultIdleMaxWaitInSecs);
    }

    /**
     * Public constructor
     *
     * @param name String symbolic name
     * @param aClientCallback ReportServerQueueCallback
     * @param args String[] command line arguments to start a process
     * @param config Element process configuration parameters (environment variables, etc).
     * @param host String public host name of the reporting server
     * @param port int port number for the public interface of the reporting server
     * @param ssl boolean  https server
     */
    public ProcessManager(RSComponentFactory compFactory,
                          String name,
                          ReportServerQueueCallback aClientCallback,
                          String[] args,
                          Element config,
                          String host,
                          int port,
                          boolean ssl) {
        this(compFactory, name, aClientCallback, args, config, host, port, ssl, new RuntimeEnvironment(config));
    }

    protected ProcessManager(RSComponentFactory compFactory,
                             String name,
                             ReportServerQueueCallback aClientCallback,
                             String[] args,
                             Element config,
                             String host,
                             int port,
                             boolean ssl,
                             RuntimeEnvironment runtimeEnvironment) {
        super(name + "-ProcessMgrThread");
        this.compFactory = compFactory;
        this.runtimeEnvironment = runtimeEnvironment;

        localServiceName = name;
        queueCallback = aClientCallback;
        commandLineArguments = args;
        // A copy is kept, so later edits to the caller's element do not reach processes started by
        // this manager. config must not be null here.
        processConfiguration = config.createCopy();
        processName = ReportServerProcess.extractProcessName(commandLineArguments);
        processHost = host;
        processPort = port;
        processSsl = ssl;


        createProcessReaperAndList(name);
        boolean matchedThreads = false;

        // Only the first threads= argument is read. A value that fails to parse leaves the default
        // of 10 but still counts as found, so the missing-argument warning is not logged.
        for (int i = 0; i < commandLineArguments.length; ++i) {
            if (commandLineArguments[i].startsWith("threads=")) {
                int threadsIdx = commandLineArguments[i].indexOf("=");
                try {

                    childProcThreads = Integer.parseInt(commandLineArguments[i].substring(threadsIdx + 1));
                    log.debug("determined value of threads= from command line args: ", childProcThreads);
                }
                catch (NumberFormatException e) {
                    log.warn("Failed to parse threads= argument in child process arguments.", e);
                }
                matchedThreads = true;
                break;
            }
        }
        if (!matchedThreads) {
            log.warn("Did not find threads= argument in child process arguments.");
        }

        List initParamList = (processConfiguration != null) ? processConfiguration.elements("init-param") : null;
        if (initParamList != null) {
            for (Iterator i = initParamList.iterator(); i.hasNext();) {
                // each element is "<init-param><param-name>X</param-name><param-value>Y</param-value></init-param>"
                Element initParamElement = (Element) i.next();

                // Names are compared ignoring case. If the name repeats, the last parsable value
                // wins. A parse failure keeps the earlier value, and 0 means no pool age checking.
                if (initParamElement.elementTextTrim("param-name").equalsIgnoreCase("bibusTKServerConnectionAgeLimit_ms")) {
                    try {
                        bibusTKServerConnectionAgeLimit_ms = Long.parseLong(initParamElement.elementTextTrim("param-value"));
                        log.debug(processName, " using a connection age limit(ms) set to ", bibusTKServerConnectionAgeLimit_ms);
                    }
                    catch (NumberFormatException e) {
                        log.error("Failed to parse bibusTKServerConnectionAgeLimit_ms from service file", e);
                    }
                }
            }
        }

    }

    /**
     * @param name
     */
    protected void createProcessReaperAndList(String name) {
        // The reaper is created first because the list is built around it.
        processReaper = createProcessReaper(name);
        processList = createProcessList(name, processReaper);
    }

    /**
     * @param name
     * @return
     */
    protected ProcessReaper createProcessReaper(String name) {
        return new ProcessReaper(name + "-ProcessReaper");
    }

    /**
     * @param name
     * @param processReaper
     * @return
     */
    protected ProcessList createProcessList(String name, ProcessReaper processReaper) {
        return new ProcessList(processReaper, this, name);
    }

    class IdleCheckTimerPrepareTask extends TimerTask {
        String serviceName;

        IdleCheckTimerPrepareTask(String serviceName) {
            this.serviceName = serviceName;
        }

        public void run() {
            // Renames whichever timer thread runs this task and gives it a fixed logging context,
            // so its log lines can be told apart from request threads.
            Thread.currentThread().setName(serviceName
                                           + "-IdleCheckTimerThread");
            LoggingContext loggingContext = loggingRealm.getLoggingContext();
            loggingContext.setSessionID("idleCheckTimer");
            loggingContext.setStepID("0");
            loggingContext.setRequestID("na");
            loggingContext.setSubRequestID("");
        }
    }

    /**
     * Set idle process timer parameters
     *
     * @param checkIntervalms is a fixed interval in milliseconds. After expiration of this interval
     * the timer checks the status of processes and kills those that are
     * idle (no requests are processed) for maxIntervals number of iterations.
     * Value 0 disables checking for idle processes.
     * @param maxIntervals maximum number of iterations that a process is allowed to be idle.
     * When the time spent waiting exceeds this number of intervals the
     * process is killed.
     * Default is maxIdleCheckIntervals=10.
     * @param maxWaitInSecs Each process is allowed to idle up to this number of seconds.  If it has been idle
     * for more than this number of seconds, then it may be expired. A negative value uses the
     * 'defaultIdleMaxWaitInSecs' value.
     */
    public void setIdleProcessTimeout(long checkIntervalms, int maxIntervals, long maxWaitInSecs) {
        idleProcessCheckIntervalms = checkIntervalms;
        idleProcessMaxIntervals = maxIntervals;
        // A negative wait falls back to defaultIdleMaxWaitInSecs. The two-argument overload leaves
        // the current wait unchanged.
        idleMaxWaitInSecs = (maxWaitInSecs >= 0) ? maxWaitInSecs : defaultIdleMaxWaitInSecs;
    }

    /** @see #setIdleProcessTimeout(long, int, long) */
    public void setIdleProcessTimeout(long checkIntervalms, int maxIntervals) {
        idleProcessCheckIntervalms = checkIntervalms;
        idleProcessMaxIntervals = maxIntervals;
    }

    /** Return the command line arguments used to start this processes */
    public String[] getCommandLineArguments() {
        return commandLineArguments;
    }

    /** Return the process configuration parameters */
    protected Element getProcessConfiguration() {
        return processConfiguration;
    }

    /** Return symbolic name of the process */
    protected String getProcessName() {
        return processName;
    }

    /** Return the host name of the reporting server */
    public String getProcessHost() {
        return processHost;
    }

    /** Return the port number of the reporting server */
    public int getProcessPort() {
        return processPort;
    }

    /** Is the process using SSL (https)? */
    protected boolean getProcessSSL() {
        return processSsl;
    }

    /** Returns the CCL Configuration Element */
    protected Element getCCLConfiguration() {
        return cclConfiguration;
    }

    /**
     * Returns the maximum affine connections per process.
     * This determines the number of connections held against each
     * process that hold a particular affinity with the process.
     * @return int
     */
    protected int getMaxAffineConnectionsPerProcess() {
        return maxAffineConnectionsPerProcess;
    }

    /** Returns the maximum non-affine connections per process.
     * This determines the number of connections held open against
     * each BIBus process that are not specifically scoped to
     * any particular process.
     * @return int
     */
    protected int getMaxNonAffineConnectionsPerProcess() {
        return maxNonAffineConnectionsPerProcess;
    }


    /**
     * @return Returns the idleProcessMaxIntervals.
     */
    public int getIdleProcessMaxIntervals() {
        return idleProcessMaxIntervals;
    }

    /**
     * @return Returns the idleProcessCheckIntervalms.
     */
    public long getIdleProcessCheckIntervalms() {
        return idleProcessCheckIntervalms;
    }

    /**
     * @return Returns the idleMaxWaitInSecs.
     */
    public long getIdleMaxWaitInSecs() {
        return idleMaxWaitInSecs;
    }

    /**
     * Start the process manager thread
     */
    public void start() {
        // The reaper is started first because startProcess() registers each new process with it.
        // Initial processes are started on the caller's thread before the run loop begins.
        startProcessReaper();
        startInitialProcesses();
        super.start();
        startIdleProcessChecking();
        // Pool age checking needs both a non-zero check interval and a positive age limit. Idle
        // process checking needs a positive interval.
        if (idleProcessCheckIntervalms != 0L)
            startIdleConnectionPoolsChecking();


        if (delinquenceLimit > 0) {
            delinquentTimer = new Timer(false);
            // Scans at half the limit, in integer milliseconds. For example, a limit of 60 seconds
            // runs every 30000 ms, with the first run after one period. The timer thread is not a
            // daemon.
            long period = delinquenceLimit * 1000 / 2;
            log.info("Starting request delinquent timer to run every ", period, " ms");
            delinquentTimer.schedule(new TerminateDelinquentsTimerTask(delinquenceLimit), period, period);
        }

        // The interval comes from the setter, or else from the processCheckInterval property, or
        // else 0.
        startProcessCleaning();
    }

    /**
     * Start Idle Process checking strategy. If the check interval is not positive then the strategy is disabled
     */
    protected void startIdleProcessChecking() {
        if (idleProcessCheckIntervalms > 0L)
            processList.scheduleIdleProcessChecking(idleProcessMaxIntervals, idleProcessCheckIntervalms, idleMaxWaitInSecs);
    }

    /**
     * Start schedule for expiring idle Report Server Connetion Pools
     */
    protected void startIdleConnectionPoolsChecking() {
        if (bibusTKServerConnectionAgeLimit_ms > 0L)
            processList.scheduleIdlePoolChecking(bibusTKServerConnectionAgeLimit_ms);
    }

    /**
     * Begin ProcessCleaner thread started at ProcessManager level
     *
     */
    void startProcessCleaning() {
        processList.startProcessCleaning(getProcessCleanerInterval());
    }


    /**
     * Start ProcessReaper thread
     */
    protected void startProcessReaper() {
        processReaper.start();
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void startThread() {
    }

    /**
     * The thread's main loop started.
     *
     */
    public void safeRun() {
        // Applies to this thread only, so it must run inside safeRun() rather than in the
        // constructor.
        setupLoggingContext();

        // Keep looping until a shutdown is requested.
        //
        while (!shutdown) {
            // Sleep until we get notified that a new process should be
            // started.
            //
            sleepUntilStartHint();    // wait if no need to start

            /* The ProcessManager is triggered to start processes while
             * there is capacity and non-affine requests are waiting.
             */
            if (shutdown) break;
            startProcessesDueToCapacity();
        }

        log.debug("left run() loop, calling cleanup");
        processList.cleanup(SHUTDOWN_TIMEOUT);                // shut down the processes

    }

    /**
     * Sets up the logging context of this thread before the loop in safeRun() begins.
     *
     */
    private void setupLoggingContext() {
        LoggingContext lc = loggingRealm.getLoggingContext();
        lc.setSessionID("rsProcessStarter");
        lc.setRequestID("na");
        lc.setStepID("0");
    }

    /**
     * Starts the number of processes requested through
     * createAnotherProcess(int), before the thread loop begins.
     * NOTE: This has NOTHING to do with determining when
     * a process is ready.
     *
     */
    private void startInitialProcesses() {
        // On the first time around, start initial number of processes.
        //
        if (startCount > 0) {
            log.debug("starting process(es) because startCount is > 0: ", startCount);
            // Post-decrement: with a count of 3, the logged values are 3, 2 and 1, and startCount
            // ends at -1. A second call to start() therefore starts nothing.
            while (startCount-- > 0) {
                ReportServerProcess.logReportServerStatus(getClass().getName(),
                                                          true,
                                                          "BIBus.startedDueToStartCount",    //$NON-NLS-1$
                                                          new Object[]{
                                                                  getProcessName(),
                                                                  String.valueOf(startCount + 1)});
                startProcess();
            }
        }
    }

    /**
     * Regardless of how we came into this loop in the first place, we'll
     * try to get new processes in cases where the number of active
     * processes is somehow less than the expected number of active
     * processes. NOTE: This is not "what" brought us into this loop.  Please
     * be careful.
     *
     */
    private void startProcessesDueToCapacity() {
        // Starts at least one process whenever below the maximum. It keeps going only while
        // non-affine requests are still queued and each start succeeds. A suspend stops the loop
        // between starts.
        while (!shutdown && !isSuspended) {
            int processCount = processList.activeProcessCount();
            if (processCount >= maxProcessCount) {
                log.debug("Cannot start more processes, process count=", processCount);
                break;
            }
            log.debug("Starting another process, process count=", processCount);
            ReportServerProcess.logReportServerStatus(getClass().getName(),
                                                      true,
                                                      "BIBus.startedDueToProcessCount",    //$NON-NLS-1$
                                                      new Object[]{
                                                              getProcessName(),
                                                              String.valueOf(processCount),
                                                              String.valueOf(maxProcessCount)});
            startProcess();    // start an extra process
            // a process that could not be started is tried again on the next hint, not at once
            if (processList.activeProcessCount() <= processCount)
                break;
            int queueSize = queueCallback.getNonAffineQueueSize();    // see if we can run another process
            log.debug("Non-affine requests remaining in the queue: ", queueSize);
            if (queueSize == 0) {
                log.debug("Non-affine queue is empty, will not start more processes.");
                break;
            }
        }
    }

    /**
     * No matter why we are here, at a minimum, I can tell you that we
     * need to sleep until somehow this thread gets notified to take
     * an action.
     *
     */
    private synchronized void sleepUntilStartHint() {
        // A hint that arrived while the loop was busy is consumed here without waiting, so a
        // notify() sent outside wait() is not lost. An interrupt or a spurious wakeup simply runs
        // one more capacity pass.
        if (isStartProcess()) {
            setStartProcess(false);    // avoid extra loop next time
        } else if (!shutdown) {
            try {
                log.debug("about to wait");
                wait();                // block until next request
            } catch (InterruptedException ie) {
                // ignore
            }
            log.debug("Thread waking up.");
            setStartProcess(false);    // avoid extra loop next time
        }
    }

    private synchronized boolean isStartProcess() {
        return startProcess;
    }

    private synchronized void setStartProcess(boolean b) {
        startProcess = b;
    }

    /**
     * Issue a shutdown request to the reporting server manager.  Reporting server manager will
     * stop taking any new requests, but will finish processing those in progress.
     */
    public synchronized void shutdown() {
        shutdown = true;
        processList.setShutdown(true);
        notify();
        try {
            // Waits at most 50 ms (500 / 10) for the run loop to leave and start its own cleanup.
            // The reaper is stopped only after the list has been told it is shutting down.
            join(SHUTDOWN_TIMEOUT / 10);
        } catch (InterruptedException ie) {
        }
        // shutdown the reaper after the list has been set to shutting down
        processReaper.shutdown();
        if (delinquentTimer != null) {
            delinquentTimer.cancel();
        }
    }

    /**
     * Returns whether the process manager has been asked to shutdown.
     * Used as a method of telling child objects that it's time to wrap up
     * processing, and return, or bail-out.
     *
     * @return true if the process manager was asked to shutdown.
     */
    synchronized boolean isShutdown() {
        return shutdown;
    }


    /**
     * Tells the ProcessManager that we would like to start
     * another process as soon as is practical.  Actually, it
     * just gets the update thread out of the wait() loop, and
     * that thread is actually the one that calls startProcess()
     */
    public synchronized void createAnotherProcess() {
        // The flag is set before notify() so that sleepUntilStartHint() sees the hint even if the
        // loop was not waiting when it arrived.
        startProcess = true;
        notify();
    }

    /**
     * Sets the number of processes to start when the
     * ProcessManager is started.
     */
    public synchronized void createAnotherProcess(int count) {
        // Read only by startInitialProcesses() during start(), so a count set after start has no
        // effect.
        startCount = count;
    }

    /**
     * Factory the creates and starts a new process facade.
     * The process ID is left to the command line arguments.
     */
    protected void startProcess() {
        ProcessFacade aProcess;
        int activeProcessCount = processList.activeProcessCount();
        // Re-checked here because this method is reached both from start() and from the capacity
        // loop, and the count may have changed since the caller looked.
        if (activeProcessCount >= maxProcessCount) {    // don't allow more processes
            log.debug(
                    "Will not start another process.  Active number of processes: ",
                    activeProcessCount,
                    ", maximum number of processes: ",
                    maxProcessCount);
            return;
        }
        try {    // protect it with try block.
            int defaultInitialProcessID = -1; // defer to info in command line arg.
            aProcess = createProcessFacade(defaultInitialProcessID);
            // Each process takes the limit current at its creation. -1 disables the request count
            // check.
            aProcess.setRequestCountLimit(requestCountLimit);
            processReaper.registerLiveProcess(aProcess);
            log.debug("Process ", aProcess.getProcessID(), " started");    //$NON-NLS-1$
        } catch (Exception ex) {
            // process not started, cannot assign connections.  Log the issue.
            PogoIPFLog.getInstance().logFailureStatus("ProcessManager.notStarted", new Object[]{getProcessName()});
            log.fatalError("External Report Server process " + getProcessName() + " cannot be started", ex);
            return;
        }

        // Connections are assigned only to a process that was created and registered with the
        // reaper. A failed creation returns before this point, so the list never holds it.
        aProcess.assignConnections();
        processList.addProcess(aProcess);
        reportProcessCount();
        PogoIPFLog.getInstance().logSuccessStatus("ProcessManager.started", new Object[]{getProcessName()});
    }

    /**
     * Report the number of processes in the list (good for reporting since
     * the calling thread is the one that updates this thing eventually).
     *
     */
    void reportProcessCount() {
        // Without a reporter, the count is not published anywhere.
        if (reporter !=null) {
            reporter.reportProcessCount(processList.size());
        }
    }

    /**
     * Factory method to create a process facade.
     * @param nextProcessID the ID for the next process.
     * @throws Exception if problem creating or starting
     * @return ProcessFacade
     */
    private ProcessFacade createProcessFacade(int nextProcessID)
            throws Exception {

        return compFactory.newProcessFacade(commandLineArguments,
                                            processConfiguration,
                                            processHost,
                                            processPort,
                                            processSsl,
                                            nextProcessID,
                                            queueCallback,
                                            maxAffineConnectionsPerProcess,
                                            maxNonAffineConnectionsPerProcess,
                                            cclConfiguration,
                                            this);
    }

    /**
     * suspend the dispatch.
     *
     * @param immediate True if all active processes should be killed immediately.
     */
    public void suspend(boolean immediate) {
        suspend(immediate, -1);
    }

    /**
     * suspend the dispatch with a shutdown time limit.
     *
     * @param immediate True if all active processes should be killed immediately.
     * @param shutdownImmediateTimeLimit The maximum time to wait for the dispatch to shutdown
     * when having to suspend immediately.  Anything less than 0 assumes the default,
     * as defined with the shutDownTimeLimit property.
     */
    public void suspend(boolean immediate, int shutdownImmediateTimeLimit) {
        // The flag stops the capacity loop from starting processes. A negative time limit leaves
        // the default to the cleanup.
        isSuspended = true;
        processList.suspend();
        if (immediate) {
            processList.cleanup(shutdownImmediateTimeLimit);
            if (reporter != null) {
                reporter.reportProcessCount(0);
            }
        }
    }

    /**
     * resume the dispatch.
     *
     */
    public void resumeIt() {
        // Does not wake the run loop; new processes start at the next hint.
        isSuspended = false;
        processList.resume();
    }


    /**
     * Change the maximum number of processes allowed to exist
     * at any one time.  Setting this value to anything less
     * that one will cause the value to default to "one".
     *
     * @param maxProcess The new max number of processes.
     */
    public void setMaxProcessCount(int maxProcess) {
        // Override maxProcess when user wants to manually manage the Report Server, then this value must be set to one.
        if (processPort != 0) {
            log.debug("Forcing maxProcess to 1 since the Report Server process is started manually");
            maxProcess = 1;
        }

        // An unchanged value returns early, so neither the reporter nor the process list is
        // notified.
        if (maxProcessCount == maxProcess) return;

        // Record the previous maximum process count
        // so that we can determine between increase/decrease
        // in the max number of processes.
        //
        int oldValue = maxProcessCount;

        // If "maxProcess" is less than 1, don't let it through,
        // set the value to "one" specifically.
        //
        if (maxProcess < 1) {
            log.warn("Maximum process is configued to be less than one.  Using 'one'.");
            maxProcessCount = 1;
        } else {
            log.debug("Setting the maximum number of Report Server processes to: ", maxProcess);
            maxProcessCount = maxProcess;
        }

        if (reporter != null) {
            reporter.reportConfiguredProcessCount(maxProcessCount);
        }
        processList.setMaxProcessCount(maxProcessCount);

        // Only a decrease expires processes. An increase takes effect when the run loop is next
        // woken and finds spare capacity.
        if (oldValue > maxProcessCount) {
            // We actually decrease in the number of processes, so
            // we'll need to expire/release as many processes as the
            // delta of MAX values.
            //
            log.debug("Looking for processes to expire to conform to new max process limit");
            processList.expireExcessProcesses(maxProcessCount);
        }
    }

    /**
     * Change the maximum number of connections that each process is allowed
     * to hold at once.
     * @param maxAffineConnections The maximum number of affine connections held by
     * each process.
     * @param maxNonAffineConnections The maximum number of non-affine connections held by
     * each process.
     */
    public void updateConnectionsPerProcess(int maxAffineConnections, int maxNonAffineConnections) {
        if ((maxNonAffineConnectionsPerProcess == maxNonAffineConnections)
            && (maxAffineConnectionsPerProcess == maxAffineConnections)) {
            return;
        }


        maxNonAffineConnectionsPerProcess = maxNonAffineConnections;
        maxAffineConnectionsPerProcess = maxAffineConnections;
        boolean matched = false;
        for (int i = 0; i < commandLineArguments.length; ++i) {
            if (commandLineArguments[i].startsWith("threads=")) {
                // childProcThreads is set only in the constructor, so the choice between resizing
                // the pools and restarting processes stays the one made at construction.
                if (childProcThreads == -1) {
                    log.info("Threads init-param set to -1 in service xml file. Will resize connection pools.");
                    processList.resizeConnectionPools(maxAffineConnections, maxNonAffineConnections);
                } else {
                    // The thread count is twice the total connections; for example, 1 affine + 4
                    // non-affine gives threads=10. Only the first threads= argument is rewritten.
                    log.info("Will restart BIBusTKs with command line parameter threads set to: ", 2 * (maxAffineConnections + maxNonAffineConnections));
                    commandLineArguments[i] = "threads=" + 2 * (maxAffineConnections + maxNonAffineConnections);
                    /* 
                     * The configuration has changed, so we tell the Process
                     * Manager that recycled processes should use the new
                     * configuration.
                     */
                    setConfigurationChanged();
                }
                matched = true;
                break;
            }
        }
        if (!matched) {
            log.warn("Did not find threads= argument in child process arguments.");
        }
    }

    /**
     * Update the "active" cm hostname for this dispatch.
     * CMs whoose hostname equals this variable are "active" the CMs.  These are the CMs that
     * the Dispatch is allowed to connect to.  All other CMs are considered "inactive".
     * @param newActiveCM The new cm hostname.
     */
    public void updateActiveCM(String newActiveCM) {
        if (activeCM.equals(newActiveCM)) {
            return;
        }
        activeCM = newActiveCM;
        // Any different value, including the first non-empty one after the initial "", cleans up
        // the process list with a time limit of 0.
        processList.cleanup(TIMEOUT_FOR_ACTIVE_CM_PROCESS_CLEANUP);
    }

    public void setMinProcessCount(int minProcesses) {
        minProcessCount = minProcesses;
        // Also bounds how many processes needsWarmup() approves.
        processList.setMinProcessCount(minProcessCount);
    }

    public int getMinProcessCount() {
        return minProcessCount;
    }


    public void setCclConfiguration(Element config) {
        cclConfiguration = config;
    }


    public void setRequestReporter(QueueableRequestReporter aRequestReporter) {
        // A null reporter is ignored and the previous one stays in place.
        if(aRequestReporter==null)
            return;
        this.reporter = aRequestReporter;
        processList.setRequestReporter(this.reporter);
        reporter.reportConfiguredProcessCount(maxProcessCount);
    }

    public void correctProcessBinaryPath(ICCLConfiguration configuration) {
        // Entry 0 is taken as the process binary. Only the first COG_ROOT= entry is replaced, with
        // the resolved "..".
        commandLineArguments[0] = configuration.resolveEffectivePath(commandLineArguments[0]);
        for (int i = 0; i < commandLineArguments.length; i++) {
            if (commandLineArguments[i].startsWith("COG_ROOT=")) {
                commandLineArguments[i] = "COG_ROOT=" + configuration.resolveEffectivePath(".."); //$NON-NLS-1$
                break;
            }
        }
    }

    /**
     * Answer the maximum number of processes allowed for this
     * dispatch.
     */
    public int getMaxProcessCount() {
        return maxProcessCount;
    }

    /**
     * Set the max request count allowed on the underlying report
     * server processes.  After this max number is reached, the process
     * will be killed.
     *
     * @param newRequestCountLimit the new request count limit.
     */
    public void setRequestCountLimit(int newRequestCountLimit) {
        // Only a real change marks the configuration as changed, so running processes are not
        // expired needlessly.
        if (newRequestCountLimit != requestCountLimit) {
            requestCountLimit = newRequestCountLimit;
            setConfigurationChanged();
        }
    }

    /**
     * Answers the max request count allowed on the underlying report
     * server processes.  After this max number is reached, the process
     * will be killed.
     *
     * @return the request count limit.
     */
    public int getRequestCountLimit() {
        return requestCountLimit;
    }

    /** Expires all processes if the configuration has changed since the last call. */
    public void useNewConfiguration() {
        synchronized (configurationChangedMutex) {
            // The test and the clear happen under one lock, so a change is never dropped. A change
            // made after the clear waits for the next call.
            if (configurationChanged) {
                configurationChanged = false;
                processList.expireAllProcesses();
            }
        }
    }

    public void setConfigurationChanged() {
        synchronized (configurationChangedMutex) {
            configurationChanged = true;
        }
    }

    public void setAuditLevel(String newAuditLevel) {
        if ((currentAuditLevel == null) || !currentAuditLevel.equals(newAuditLevel)) {
            currentAuditLevel = newAuditLevel;
            setConfigurationChanged();
        }
    }

    public void setAuditNativeQuery(boolean newAuditNativeQuery) {
        if (currentAuditNativeQuery != newAuditNativeQuery) {
            currentAuditNativeQuery = newAuditNativeQuery;
            setConfigurationChanged();
        }
    }

    public void reconfigureProcess(int processID) {
        processList.reconfigureProcess(processID);
    }

    /**
     * @return the processList
     */
    public ProcessList getProcessList() {
        return processList;
    }

    /**
     * @return the workingDirectory
     */
    public String getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * @param workingDirectory the workingDirectory to set
     */
    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Returns the number of Report Server requests that have been
     * processed.  The actual data is queried using the processList.
     *
     * @return the requestCount
     */
    public int getRequestUsage() {
        return processList.getRequestCount();
    }

    /**
     * Gets the shutdown time-limit
     */
    public int getShutdownTimeLimit() {
        return processReaper.getShutdownTimeLimit();
    }

    /**
     * Answer the callback that this process manager uses
     * to get additional requests.
     */
    protected ReportServerQueueCallback getQueueCallback() {
        return queueCallback;
    }

    /**
     * Set the shutdown time-limit
     * @param shutdownTimeLimit
     */
    public void setShutdownTimeLimit(int shutdownTimeLimit) {
        processReaper.setShutdownTimeLimit(shutdownTimeLimit);
    }


    /**
     * Write process usage information to a {@link java.io.PrintWriter PrintWriter}.
     * This operation locks the queue callback ({@link #queueCallback}) while reading
     * the queue sizes, so it should be used sparingly.
     */
    void dumpUsage(PrintWriter pw) throws IOException
    {
        int queueSize = 0;
        int nonAffineQueueSize = 0;
        // Both sizes are read while holding the callback's monitor, so the total and the
        // non-affine count are taken together.
        synchronized ( queueCallback )
        {
            queueSize = queueCallback.getQueueSize();
            nonAffineQueueSize = queueCallback.getNonAffineQueueSize();
        }
        pw.println();
        pw.println( "Writing Report Server connection usage information" );  //$NON-NLS-1$
        pw.print( "There are currently " );  //$NON-NLS-1$
        pw.print( queueSize );
        pw.print( " requests in the queue. " );  //$NON-NLS-1$
        pw.print( nonAffineQueueSize );
        pw.println( " of which are non-affine." );  //$NON-NLS-1$
        pw.println();

        List<ProcessFacade> facades = processList.getProcesListView();
        for ( ProcessFacade facade : facades )
            facade.dumpUsage( pw );
    }

    /**
     * This timer task takes care of scanning all reports server requests for delinquence and canceling them
     */
    class TerminateDelinquentsTimerTask extends TimerTask {

        String threadName;
        int timeLimit;

        TerminateDelinquentsTimerTask(int timeLimitSeconds) {
            timeLimit = timeLimitSeconds;
            threadName = localServiceName + "-TerminateDelinquentsTimerThread";
        }

        public void run() {
            try {
                // Read on every run, so setting the limit to 0 or below later turns the task into
                // a no-op while the timer keeps firing. timeLimit keeps the value captured when
                // the task was scheduled.
                if (delinquenceLimit <= 0) return;

                Thread.currentThread().setName(threadName);

                List<ProcessFacade> facades = processList.getProcesListView();
                for (ProcessFacade facade : facades)
                    facade.terminateDelinquents(processList, this.timeLimit);
            }
            catch (Exception ex) {
                // Caught so that one failure does not end the java.util.Timer thread, which would
                // cancel all later scans.
                log.debug("Unexpected error in terminteDelinquents", ex);
            }
        }
    }

    public int getDelinquenceLimit() {
        return delinquenceLimit;
    }

    public void setDelinquenceLimit(int delinquenceLimit) {
        this.delinquenceLimit = delinquenceLimit;
    }

    public int getQueueSize() {
        // A null callback reports an empty queue.
        return queueCallback == null ? 0 : queueCallback.getQueueSize();
    }

    public long getConnectionAgeLimitInMillis() {
        return bibusTKServerConnectionAgeLimit_ms;
    }

    /**
     * Set the time interval between ProcessList.cleanup() operations
     */
    public void setProcessCleanerInterval(int processCleanerInterval) {
        this.processCleanerInterval = processCleanerInterval;
    }

    /**
     * Get the time interval between ProcessList.cleanup() operations.  If none has been set
     * using the setter, then we'll go get the value (if any) from the properties,
     * or we'll resort to using the default cleaner interval.
     *
     * @return The time in milliseconds for when to run the ProcessList.cleanup()
     *     operation
     */
    public int getProcessCleanerInterval() {
        // Resolved on first use and then cached; setting -1 through the setter forces the property
        // lookup again.
        if (processCleanerInterval == UNDEFINED_PROCESS_CLEANER_INTERVAL)    // use the processCheckInterval property
        {
            processCleanerInterval = getProcessCleanerIntervalFromProperties();
        }

        return processCleanerInterval;
    }

    private int getProcessCleanerIntervalFromProperties() {
        // A missing or non-numeric property gives DEFAULT_PROCESS_CLEANER_INTERVAL (0).
        String property = PropertyInserter.getProperty("processCheckInterval");    //$NON-NLS-1$

        if (property != null) {
            try {
                return Integer.parseInt(property);
            } catch (NumberFormatException nfe) {
                // If the property value isn't a number, the default
                // cleaner interval is used.
                log.debug("ProcessCheckInterval property (", property, "is mal-formed, default is used.");
                return DEFAULT_PROCESS_CLEANER_INTERVAL;
            }
        }

        return DEFAULT_PROCESS_CLEANER_INTERVAL;
    }


    /**
     * Answers the runtime environment of this server.
     *
     * @return Returns the runtimeEnvironment.
     */
    public RuntimeEnvironment getRuntimeEnvironment() {
        return runtimeEnvironment;
    }

    /**
     * Sets an environment replacement prefix for this server.  If set, this
     * will force this server into "non-local" mode, meaning that all .xml
     * and .xts paths are expected to change..
     *
     * @param environmentReplacement The environmentReplacement to set.
     */
    public void setEnvironmentReplacement(String environmentReplacement) {
        getRuntimeEnvironment().setEnvironmentReplacement(environmentReplacement);
    }

    /**
     * @return Returns the environmentReplacement.
     */
    public String getEnvironmentReplacementForTesting() {
        return getRuntimeEnvironment().getEnvironmentReplacementForTesting();
    }

    public void setWarmup(boolean warmup) {
        this.warmup = warmup;
    }

    public boolean getWarmup() {
        return warmup;
    }

    public boolean needsWarmup() {
        boolean doWarmup = false;

        if (getWarmup()) {
            // Post-increment: with a minimum of 2, the first two calls return true and every later
            // call returns false. The counter keeps growing on each call, so warmup is never
            // granted again.
            doWarmup = numWarmedUp++ < getMinProcessCount();
        }

        return doWarmup;
    }


    public void setLightThreads(int lightThreads) {
        this.lightThreads = lightThreads;
    }


    public int getLightThreads() {
        return lightThreads;
    }

}    // end class ProcessManager
