/*
 * Keeps the worker processes for one service and hands out connections from them. A process is
 * picked either by ID or external start together with the kind of affinity, or by sort order; in
 * the sort-order case the process manager is asked to start another process when the head process
 * passes its watermark. All state lives in one synchronized list, and every multi-step walk over
 * it locks the list itself. A process that throws while a connection is fetched is taken out and
 * passed to the reaper. Two daemon timers run background work: one runs the idle-process and
 * idle-pool checks, and the other pings processes and drops those no longer alive. Suspend and
 * shutdown flags stop connection lookups and pool resizing without emptying the list.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.monitoring.QueueableRequestReporter;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoIPFLog;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class ProcessList {

    private static PogoLogger log = PogoLogger.getLogger();
    /**
     * Not final so setIdleCheckLoggerForTesting can swap it; it is static, so every instance
     * shares it, and the timer tasks use it for their error and reaping messages.
     */
    private static PogoLogger timerTaskLog = PogoLogger.getLoggerFor(ProcessList.IdleProcessChecker.class);

    /**
     * Logging realm whose per-thread context IdleCheckTimerPrepareTask fills in on the idle check
     * timer thread.
     */
    static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");

    /**
     * Single calls such as add, get, size and removeAll lock on their own, but iterating or a
     * check-then-act sequence must hold synchronized(processList), as the methods below do. Order
     * matters: getNonAffineConnection sorts it, and expireExcessProcesses and the idle checker
     * keep the earliest active entries.
     */
    private List<ProcessFacade> processList = Collections.synchronizedList(new ArrayList<ProcessFacade>());
    private final ProcessReaper processReaper;
    private QueueableRequestReporter reporter;
    /**
     * Set by suspend and cleared by resume; while set, the lookup and resize loops stop before
     * their first process.
     */
    private boolean isSuspended;
    /**
     * Default floor and ceiling: the idle checker keeps at least minProcessCount active processes,
     * and canStartAnotherProcess allows growth only below maxProcessCount.
     */
    private int minProcessCount = 1;
    private int maxProcessCount = 2;
    /**
     * Once true, the connection and resize loops exit and the idle check timer is cancelled.
     */
    private boolean shutdown;
    private final ProcessManager processManager;
    /**
     * Created lazily by getIdleCheckTimer and shared by both idle checks, so they run on one
     * thread one after another.
     */
    private Timer idleCheckTimer;
    private final String serviceName;
    /**
     * Separate daemon timer for the liveness ping scheduled by startProcessCleaning, created
     * lazily.
     */
    private Timer processCleanerTimer;

    public ProcessList(ProcessReaper processReaper, ProcessManager processManager, String serviceName) {
        this.processReaper = processReaper;
        this.processManager = processManager;
        this.serviceName = serviceName;
    }

    /**
     * Walks the list in order and returns a connection from the first process that was started
     * externally or whose ID equals processID. A process that throws IllegalStateException is
     * removed, reaped, logged and counted, and the search moves on to the next entry, so a later
     * matching process can still answer.
     */
    public ReportServerConnection getAffineConnection(int processID, RequestAffinity requestAffinity) throws NoSuchObjectException {
        log.debug("getAffineConnection() for processID ", processID, ", requestAffinity: ", requestAffinity);
        synchronized (processList) {
            ListIterator<ProcessFacade> listIterator = processList.listIterator();
            // Both flags are tested before every element, so a suspend or shutdown seen mid-walk
            // ends the search and falls through to the exception below.
            while (!isShutdown() && !isSuspended && listIterator.hasNext()) {
                ProcessFacade aProcess = listIterator.next();

                log.debug("Checking ", aProcess);

                // if it is an "external" process, or it is an affine request and the
                // process ID matches the desired process
                if (aProcess.startedExternally() || 
                    aProcess.getProcessID() == processID) {
                    try {
                        // CONTROL, SESSION and GET each map to their own pool; any other affinity
                        // value goes to the affine pool with the affinity passed along.
                        if (requestAffinity == RequestAffinity.CONTROL) {
                            return aProcess.getCancelConnection();
                        }
                        
                        // Connections for session requests are a straight non-affine request.
                        if (requestAffinity == RequestAffinity.SESSION) {
                            return aProcess.getNonAffineConnection();
                        }
                        
                        if (requestAffinity == RequestAffinity.GET) {
                            return aProcess.getGetConnection();
                        }
                        
                        // Affine connections are required
                        return aProcess.getAffineConnection(requestAffinity);
    
                    } catch (IllegalStateException ex) {
                        log.info("Process ", aProcess.getProcessID(), " is not responding (probably crashed). Destroying it.");
                        // Removal goes through the iterator, so the walk can continue without a
                        // ConcurrentModificationException.
                        listIterator.remove();
    
                        processReaper.addZombieProcess(aProcess, 10); // just blast it, we are done with it
                        PogoIPFLog.getInstance().logFailureStatus("ProcessManager.notResponding", new Object[] { aProcess.getProcessName() });
                        incrementNumberOfUnexpectedAbortedProcesses();
                    }
                }
            }
        }

        // This is reached when nothing matched, when the list was suspended or shut down, or when
        // every matching process failed. The aborted-process counter goes up only for processes
        // that failed.
        throw new NoSuchObjectException("");
    }

    /**
     * Applies new pool limits to every process in list order; for example 3 affine and 5
     * non-affine connections give each process a cancel pool of 8. A process that throws any
     * exception is logged and counted as aborted but stays in the list, and the loop moves on to
     * the next one.
     */
    public void resizeConnectionPools(int maxAffineConnections, int maxNonAffineConnections) {
        synchronized (processList) {
            ListIterator<ProcessFacade> listIterator = processList.listIterator();
            while (!isShutdown() && !isSuspended && listIterator.hasNext()) {
                ProcessFacade aProcess = listIterator.next();
                log.debug("Resizing the connection pools for process ", aProcess);

                try {
                    aProcess.resizeNonAffinePool(maxNonAffineConnections);
                    aProcess.resizeAffinePool(maxAffineConnections);
                    // The total number of cancel connections should be the sum of the
                    // numbers of affine and non-affine connections. 
                    aProcess.resizeCancelPool(maxAffineConnections + maxNonAffineConnections);
                }
                catch (Exception ex) {
                    log.info("Process ", aProcess.getProcessID(), " is not responding (probably crashed). Destroying it.");
                    incrementNumberOfUnexpectedAbortedProcesses();
                }                 
            }
        }
    }

    /**
     * Sorts the list by ProcessFacade's natural order, then returns a free non-affine connection
     * from the first process that has one. It returns null when no process has one, when the list
     * is empty, or when the flags stop the walk. Failing processes are removed and reaped as in
     * getAffineConnection.
     */
    public ReportServerConnection getNonAffineConnection() {
        synchronized (processList) {
            // Sorting in place under the lock changes the order every other walk sees, including
            // which processes expireExcessProcesses keeps and which ones the idle checker
            // protects.
            Collections.sort(processList);
            ListIterator<ProcessFacade> listIterator = processList.listIterator();
            while (!isShutdown() && !isSuspended && listIterator.hasNext()) {
                ProcessFacade aProcess = listIterator.next();
                log.debug("Attempting to get a non-affine connection from ", aProcess);

                try {
                    ReportServerConnection aConnection = aProcess.getNonAffineConnection();
                    if (aConnection == null) {
                        log.debug("No free non-affine connection is available from ", aProcess);
                    }
                    else {
                        // indexOf is taken after any removals, so if the old head was dropped for
                        // failing, the next process is now index 0. Only a connection from the
                        // head process past its watermark asks the manager for another process,
                        // and only while the active count is below the maximum.
                        if (processList.indexOf(aProcess) == 0 && aProcess.pastWatermark()) {
                            if (canStartAnotherProcess()) {
                                log.debug("Hinting to start another process because the last one hit the watermark");
                                processManager.createAnotherProcess();
                            }
                            else {
                                log.debug("NOT hinting to start another process");
                            }
                        }
                        return aConnection;
                    }

                } catch (IllegalStateException ex) {
                    log.info("Process ", aProcess.getProcessID(), " is not responding (probably crashed). Destroying it.");
                    listIterator.remove();

                    processReaper.addZombieProcess(aProcess, 10); // just blast it, we are done with it
                    PogoIPFLog.getInstance().logFailureStatus("ProcessManager.notResponding", new Object[] { aProcess.getProcessName() });
                    incrementNumberOfUnexpectedAbortedProcesses();
                }
            }
            return null;
        }
    }

    /**
     * Compares non-expired processes to maxProcessCount; with 2 active and a maximum of 2 it
     * returns false, so isFull reports true. Expired processes still in the list don't count.
     */
    private boolean canStartAnotherProcess() {
        int activeProcessCount = activeProcessCount();
        log.debug("Current process count (active/max): ", activeProcessCount, "/", maxProcessCount);

        return (activeProcessCount < maxProcessCount);
    }

    /**
     * Counts entries not marked expired, externally started ones included, holding the list lock
     * for the walk.
     */
    public int activeProcessCount() {
        int activeCount = 0;
        synchronized (processList) {
            for (ProcessFacade aProcess : processList) {
                if (!aProcess.isExpired()) {
                    activeCount++;
                }
            }
        }

        return activeCount;
    }

    public void addProcess(ProcessFacade aProcess) {
        // Appends at the end; no check for duplicates or for the maximum is made here.
        processList.add(aProcess);
    }

    public ProcessFacade get(int i) {
        return processList.get(i);
    }

    /**
     * Passes -1 as the terminate timeout to the reaper.
     */
    public void cleanup() {
        cleanup(-1);
    }
    
    /**
     * Hands every process to the reaper with the given timeout and empties the list. An empty list
     * returns early without calling the reaper.
     */
    public void cleanup(int terminateTimeout) {
        synchronized (processList) {
            if (0 == processList.size()) {
                log.debug("no processes to destroy.");
                return;
            }
            processReaper.addZombieProcesses(processList, terminateTimeout);
            processList.clear();
        }
    }

    /**
     * Keeps the first newMaxProcess non-expired processes in list order and marks every later
     * active one expired; already expired ones are skipped. Example with newMaxProcess 2 and list
     * A, B (expired), C, D: A and C are counted, B is left alone, and D is expired. Nothing is
     * removed here.
     */
    public void expireExcessProcesses(int newMaxProcess) {
        int activeProcesses = 0;
        synchronized (processList) {
            for (ProcessFacade aProcess : processList) {
                log.debug("Examining ", aProcess);
                if (aProcess.isExpired()) {
                    log.debug(aProcess, " is already expired");
                }
                else if (activeProcesses < newMaxProcess) {
                    activeProcesses++;
                    log.debug("Counting ", aProcess, " as an active process");
                }
                else {
                    log.debug("Expiring ", aProcess);
                    aProcess.setExpired(true);
                }
            }
            // With newMaxProcess 0 every active process is expired and the count stays 0.
            Check.assertTrue(activeProcesses <= newMaxProcess, "activeProcesses > maxProcess!");
        }
    }

    /**
     * Marks each process expired without removing it; auditForStuckProcess forces idle any that
     * stay busy too long after expiry.
     */
    public void expireAllProcesses() {
        synchronized (processList) {
            for (ProcessFacade aProcess : processList) {
                log.info("Expiring ", aProcess, " because configuration has changed");
                aProcess.setExpired(true);
            }
        }
    }

    /**
     * Reconfigures only the first process with that ID; an IOException is logged and not rethrown,
     * and an unknown ID does nothing.
     */
    public void reconfigureProcess(int processID) {
        synchronized (processList) {
            for (ProcessFacade aProcess : processList) {
                if (aProcess.getProcessID() == processID) {
                    try {
                        aProcess.reconfigureProcess();
                    } catch (IOException e) {
                        // reconfiguration failures are logged
                        log.error("Reconfiguration of process " + processID + " failed", e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until setRequestReporter has supplied a reporter.
     */
    private void incrementNumberOfUnexpectedAbortedProcesses() {
        if (reporter != null) {
            reporter.incrementNumberOfUnexpectedAbortedProcesses();
        }
    }

    /**
     * Timer task that destroys idle processes beyond the minimum. A process must be seen idle on
     * several runs before it is removed: its idle tick count is bumped on each idle run, and
     * destruction waits for a run where that count has reached maxIdleIntervals.
     */
    class IdleProcessChecker extends SafeTimerTask {

        /**
         * maxIdleIntervals is the tick limit described above; maxIdleWaitInSecs is how long an
         * expired process may stay busy before it is forced idle.
         */
        private int maxIdleIntervals;
        private long maxIdleWaitInSecs;

        IdleProcessChecker (int maxIdleIntervals, long maxIdleWaitInSecs) {
            this.maxIdleIntervals = maxIdleIntervals;
            this.maxIdleWaitInSecs = maxIdleWaitInSecs;
        }

        /**
         * Reused by each run: processes are gathered here under the list lock, reaped after the
         * lock is released, and then cleared so a later run starts empty.
         */
        private List<ProcessFacade> removeList = new ArrayList<ProcessFacade>(); // list of objects removed on each run

        /**
         * For each process: externally started ones only add to the count; others are audited,
         * counted when not expired, skipped while the count is still within minProcessCount,
         * skipped when busy, ticked while their idle ticks are below the limit, and otherwise
         * removed. Example with minProcessCount 1 and two idle active processes A and B: A brings
         * the count to 1 and is kept, while B brings it to 2 and goes through the idle check.
         */
        public void safeRun () {
            try {
                log.debug("IdleProcessChecker: checking for idle processes");
                synchronized (processList) {
                    int processCount = 0;
                    ListIterator<ProcessFacade> listIterator = processList.listIterator();
                    while (listIterator.hasNext()) {
                        ProcessFacade aProcess = listIterator.next();
                        log.debug("Examining ", aProcess);
                        if (aProcess.startedExternally()) {
                            // processes started externally are counted but never checked for idleness.
                            processCount++;
                            continue;
                        }

                        if (aProcess.isExpired()) {
                            // expired processes don't count as active.
                            log.debug(aProcess, " is expired.");
                        }
                        // Runs before the idle test, so a stuck expired process forced idle here
                        // can be examined as idle in this same run.
                        auditForStuckProcess(aProcess);
                        if (!aProcess.isExpired()) {
                            processCount++;
                        }

                        // Expired processes bypass this guard, so they reach the idle check even
                        // when the active count is at the minimum.
                        if (processCount <= minProcessCount && !aProcess.isExpired()) {
                            // we haven't reached minimum processes, proceed to next process
                            log.debug("skipping idle check because active process count is below the minimum.",
                                      " Active process count: ", processCount);
                            continue;
                        }

                        if (!aProcess.isIdle()) {
                            log.debug("process is not idle.");
                            continue;
                        }
                        log.debug("Process ", aProcess, " was already marked as idle.");

                        // isMarkedAsIdle returns the tick count; while it is below
                        // maxIdleIntervals the process is only marked again and kept for this run.
                        if (aProcess.isMarkedAsIdle() < maxIdleIntervals) {
                            int idleTicks = aProcess.setMarkedAsIdle(true);
                            log.debug("idle tick count bumped to: ", idleTicks);
                            continue;
                        }

                        if (log.isInfoEnabled()) {
                            StringBuffer strBuf = new StringBuffer("Destroying idle ");
                            if (aProcess.isExpired()) {
                                strBuf.append("and expired ");
                            }
                            strBuf.append("process: ");
                            strBuf.append(aProcess);
                            log.info(strBuf);
                        }

                        // Decrement processCount if removing the object from the list and the object was not marked as expired
                        if (!aProcess.isExpired()) {
                            processCount--;
                        }

                        // Removed through the iterator so the walk goes on; the count reported
                        // below then covers only processes that remain.
                        listIterator.remove();
                        removeList.add(aProcess); // so we can reap them outside of the synchronized block.
                    }

                    // Reported while the lock is still held, so it matches the list as this run
                    // left it; expired processes are not included.
                    reportProcessCount(processCount);
                }

                // Reaping runs after the lock is released, so other threads can use the list while
                // the reaper handles the removed processes.
                if (removeList.size() > 0) {
                    timerTaskLog.debug("send idle processes to the cemetery.");
                    ReportServerProcess.logReportServerStatus(getClass().getName(), 
                                                              false, 
                                                              "BIBus.removeIdleProcess", 
                                                              new Object[] {String.valueOf(removeList.size())});
                    processReaper.addZombieProcesses(removeList, -1); // just blast it, we are done with it
                    // we do re-use the removeList, so clean out the array so we don't mix the objects.
                    removeList.clear();
                }
            } catch (RuntimeException e) {
                // should not happen
                timerTaskLog.error("Swallowed otherwise unhandled exception in timer task run()", e);
            }
        }

        /**
         * @param processCount
         */
        private void reportProcessCount(int processCount) {
            if (reporter != null) {
                reporter.reportProcessCount(processCount);
            }
        }

        /**
         * If the given process has been expired and is not idle for longer than the maximum wait,
         * forces it to idle so that it can be destroyed.
         *
         * @param aProcess Process to be audited
         */
        private void auditForStuckProcess(ProcessFacade aProcess) {
            // Only expired processes that are still busy are checked. expiredFor is in
            // milliseconds since getExpiryTime and is compared against the limit converted to
            // milliseconds; with maxIdleWaitInSecs 300, a process expired more than 300000 ms ago
            // is forced idle.
            if (aProcess.isExpired() && !aProcess.isIdle()) {
                long expiredFor = System.currentTimeMillis() - aProcess.getExpiryTime();
                if (expiredFor > maxIdleWaitInSecs * 1000) {
                    log.debug(aProcess, " is expired but hasn't gone idle after ", expiredFor, 
                              " seconds. Forcing it to idle so that it can be destroyed.");
                    aProcess.setForcedIdle(true);

                }
            }
        }
    }

    /**
     * Timer task that asks each process to check its pools for idle connections, holding the list
     * lock, so lookups wait until the sweep ends.
     */
    class IdlePoolChecker extends SafeTimerTask {
        public void safeRun () {
            try {
                log.debug("IdlePoolChecker: checking for idle connections");
                synchronized (processList) {
                    for (ProcessFacade aProcess : processList) {
                        aProcess.checkPoolsForIdleConnetions();
                        log.debug("Examining ", aProcess);
                    }
                }
            }
            catch (RuntimeException e) {
                // should not happen
                timerTaskLog.error("Swallowed otherwise unhandled exception in timer task run()", e);
            }
        }
    }

    /**
     * @return the size
     */
    public int size() {
        // A single call on the synchronized wrapper, so it locks by itself; the value may be stale
        // once returned.
        return processList.size();
    }

    /**
     * Reflects the current order, which getNonAffineConnection changes by sorting.
     */
    public int indexOf(ProcessFacade process) {
        return processList.indexOf(process);
    }

    public void setRequestReporter(QueueableRequestReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Does not touch the timers; the idle checks keep running while suspended.
     */
    public void suspend() {
        isSuspended = true;
    }
    
    public void resume() {
        isSuspended = false;
    }

    /**
     * @return the maxProcessCount
     */
    public int getMaxProcessCount() {
        return maxProcessCount;
    }

    /**
     * @param maxProcessCount the maxProcessCount to set
     */
    public void setMaxProcessCount(int maxProcessCount) {
        // Only stores the value; it is read on the next canStartAnotherProcess call, and processes
        // above it are not expired here.
        this.maxProcessCount = maxProcessCount;
    }

    /**
     * @return the minProcessCount
     */
    public int getMinProcessCount() {
        return minProcessCount;
    }

    /**
     * @param minProcessCount the minProcessCount to set
     */
    public void setMinProcessCount(int minProcessCount) {
        // Only stores the value; it is read by the next idle check run.
        this.minProcessCount = minProcessCount;
    }

    /**
     * @return the shutdown flag
     */
    private boolean isShutdown() {
        return shutdown;
    }

    /**
     * @param shutdown the shutdown flag to set
     */
    public void setShutdown(boolean shutdown) {
        // If no timer exists yet, getIdleCheckTimer creates one and it is cancelled at once. A
        // cancelled java.util.Timer throws IllegalStateException on later schedule calls, so both
        // schedule methods fail after shutdown. Setting false only clears the flag.
        this.shutdown = shutdown;
        if (shutdown) {
            getIdleCheckTimer().cancel();
        }
    }

    public void createAnotherProcess() {
        processManager.createAnotherProcess();
    }

    /**
     * @param idlePoolCheckIntervalms
     */
    public void scheduleIdlePoolChecking(long idlePoolCheckIntervalms) {
        // Fixed-delay schedule that uses the interval as both the first delay and the period.
        getIdleCheckTimer().schedule(new IdlePoolChecker(), idlePoolCheckIntervalms , idlePoolCheckIntervalms);
    }

    /**
     * @param idleProcessMaxIntervals
     * @param idleProcessCheckIntervalms
     */
    public void scheduleIdleProcessChecking(int idleProcessMaxIntervals, long idleProcessCheckIntervalms, long idleMaxWaitInSecs) {
        // Each call creates a new checker with its own removeList, so calling twice schedules two
        // checkers on the same timer.
        getIdleCheckTimer().schedule(new IdleProcessChecker(idleProcessMaxIntervals, idleMaxWaitInSecs), idleProcessCheckIntervalms , idleProcessCheckIntervalms);
    }

    /**
     * Synchronized on this rather than on processList, so concurrent first calls create only one
     * Timer. The prepare task is queued with no delay, ahead of checks scheduled afterwards with
     * their interval as delay, and names the single thread they all share.
     */
    private synchronized Timer getIdleCheckTimer() {
        if (idleCheckTimer == null) {
            // Daemon thread, so the timer does not keep the JVM alive.
            idleCheckTimer = new Timer(true); // create as a daemon
            idleCheckTimer.schedule(new IdleCheckTimerPrepareTask(this.serviceName), 0);
        }

        return idleCheckTimer;
    }

    /**
     * Sets the timer thread's name and the logging context fields once, so log lines from later
     * tasks on that same thread carry these values.
     */
    class IdleCheckTimerPrepareTask extends SafeTimerTask {
        String serviceName;
        IdleCheckTimerPrepareTask(String serviceName) {
            this.serviceName = serviceName;
        }
        public void safeRun () {
            Thread.currentThread().setName(serviceName + "-IdleCheckTimerThread");
            LoggingContext loggingContext = loggingRealm.getLoggingContext();
            loggingContext.setSessionID("idleCheckTimer");
            loggingContext.setStepID("0");
            loggingContext.setRequestID("na");
            loggingContext.setSubRequestID("");
        }
    }

    /**
     * @return the total request capacity of all processes
     */
    public int getRequestCount() {
        // Sums getRequestCapacity over all processes under the lock; an empty list gives 0.
        int total = 0;
        synchronized (processList) {
            for (ProcessFacade aProcess : processList) {
                total += aProcess.getRequestCapacity();
            }
        }

        return total;
    }

    /**
     * Only sets the forced-idle flag on each process; nothing is expired or removed here.
     */
    public void idleAllProcesses() {
        synchronized (processList) {
            for (ProcessFacade aProcess : processList) {
                aProcess.setForcedIdle(true); // tell this process to go down
            }
        }
    }

    /**
     * Returns an un-synchronized copy of the process list. PLEASE, only use for 
     * iterating through processes and REFRAIN from keeping references to it.
     * <p>
     * Note: if you change the list (e.g. add/remove processes), the master copy 
     * is NOT affected.
     * 
     * @return a un-synchronized ArrayList of the processes
     */
    public List<ProcessFacade> getProcesListView() {
        synchronized (processList) {
            // The copy is made under the lock, so walking the copy needs no lock and sees a fixed
            // snapshot.
            return new ArrayList<ProcessFacade>(processList);
        }
    }

    public void setIdleCheckTimerForTesting(Timer idleCheckTimer) {
        // Stored as is, so getIdleCheckTimer skips creation and the prepare task is never
        // scheduled on this timer.
        this.idleCheckTimer = idleCheckTimer;
    }

    public static void setIdleCheckLoggerForTesting(PogoLogger logger) {
        timerTaskLog = logger;
    }
 
    /**
     * Lazy and not synchronized, unlike getIdleCheckTimer.
     */
    protected Timer createProcessCleanerTimer() {
        if (processCleanerTimer == null) {
            processCleanerTimer = new Timer(true);
        }
        return processCleanerTimer;
    }
    
    protected void setProcessCleanerTimerForTesting(Timer timer) {
        this.processCleanerTimer = timer;
    }

    /**
     * An interval of 0 turns cleaning off. The task runs ping at a fixed rate, using the interval
     * as both the first delay and the period; java.util.Timer rejects a negative value with
     * IllegalArgumentException. Each call schedules another task on the same timer.
     */
    public void startProcessCleaning(int processCleanerInterval) {
        if (processCleanerInterval == 0) {
            return;
        }

        TimerTask processCleaner = new SafeTimerTask() {
            @Override
            protected void safeRun() {
                ping();
            }
        };
        Timer timer = createProcessCleanerTimer();
        timer.scheduleAtFixedRate(processCleaner, processCleanerInterval, processCleanerInterval);
    }

    /**
     * Finds dead processes from a snapshot, so the isAlive calls run without holding the list
     * lock, then drops them from the list in one removeAll.
     */
    public void ping() {
        List<ProcessFacade> deadProcessList = findDeadProcesses();
        removeDeadProcesses(deadProcessList);
    }

    private List<ProcessFacade> findDeadProcesses() {
        List<ProcessFacade> deadProcessList = new ArrayList<ProcessFacade>();
        for (ProcessFacade aProcess : getProcesListView()) {
            // Each dead process is logged with the manager's queue size and counted as hung.
            if (!aProcess.isAlive()) {
                deadProcessList.add(aProcess);
                log.info("Process ", aProcess, " for service ", serviceName, " is not running, and will be removed. Queue size: ", getQueueSize());
                incrementNumberOfHungProcesses();
            }
        }
        return deadProcessList;
    }

    private void incrementNumberOfHungProcesses() {
        if (reporter != null) {
            reporter.incrementNumberOfHungProcesses();
        }
    }

    private void removeDeadProcesses(List<ProcessFacade> deadProcessList) {
        // removeAll on the wrapper locks once; a process already removed elsewhere since the
        // snapshot is simply not found.
        processList.removeAll(deadProcessList);
    }

    protected int getQueueSize() {
        return processManager.getQueueSize();
    }

    /**
     * True once the number of non-expired processes has reached maxProcessCount.
     */
    public boolean isFull() {
        return !canStartAnotherProcess();
    }
}
