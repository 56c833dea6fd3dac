package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.monitoring.QueueableRequestReporter;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.PogoIPFLog;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Holds the ProcessFacade instances of one service. Every walk or change of the list locks on
 * processList itself, so callers that hold that lock see a stable list; size() and indexOf() are
 * the only readers that do not lock.
 */
public class ProcessList {

    private final static Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(ProcessList.class.getName());
    private final static Logger ttcat = Hierarchy.getDefaultHierarchy().getLoggerFor(IdleProcessChecker.class.getName());

    static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");
    private List processList = new ArrayList();
    private final ProcessReaper processReaper;
    private QueueableRequestReporter reporter;
    private boolean isSuspended;
    private int minProcessCount = 1;
    private int maxProcessCount = 2;
    private boolean shutdown;
    private final ProcessManager processManager;
    private Timer idleCheckTimer = null;
    private final String serviceName;

    public ProcessList(ProcessReaper processReaper, ProcessManager processManager, String serviceName) {
        this.processReaper = processReaper;
        this.processManager = processManager;
        this.serviceName = serviceName;
    }

    public PlanningDataServiceConnection getAffineConnection(int processID, RequestAffinity requestAffinity) throws NoSuchObjectException {
        synchronized (processList) {
            ListIterator iter = processList.listIterator();
            // A shutdown or suspension stops the search, so the caller gets NoSuchObjectException
            // even if the process exists.
            while (!isShutdown() && !isSuspended && iter.hasNext()) {
                ProcessFacade process = (ProcessFacade) iter.next();

                if (category.isDebugEnabled()) {
                    category.debug("Checking " + process.toString());
                }

                if (process.getProcessID() == processID) {
                    // attempt to get a connection to the server
                    try {
                        // CONTROL requests use the cancel connection and SESSION requests use a
                        // non-affine connection of the same process. Every other affinity asks for
                        // an affine connection.
                        if (requestAffinity == RequestAffinity.CONTROL)
                            return process.getCancelConnection();

						if (requestAffinity == RequestAffinity.SESSION)
	                        return process.getNonAffineConnection();
                        return process.getAffineConnection(requestAffinity);
                    } catch (IllegalStateException e) {
                        // assume that the process crashed.
                        if (category.isInfoEnabled()) {
                            category.info("Process "+process.getProcessID()+" is not responding (probably crashed).  Destroying it");
                        }

                        //remove from the list to stop further requests
                        iter.remove();
                        processReaper.addZombieProcess(process, 10);

                        PogoIPFLog.getInstance().logFailureStatus("ProcessManager.notResponding");
                    }

                }
            }
        }
        throw new NoSuchObjectException("");
    }

    public PlanningDataServiceConnection getNonAffineConnection() {
        synchronized (processList) {
            // Sorts in place by ProcessFacade's natural ordering, so indexes returned by get() and
            // indexOf() before this call may point to other processes afterwards.
            Collections.sort(processList);
            // take the first process in the sorted list that has a free connection.
            // If the first process is past its watermark, hint the service
            // to start another process
            ListIterator iter = processList.listIterator();
            while (!isShutdown() && !isSuspended && iter.hasNext()) {
                ProcessFacade process = (ProcessFacade) iter.next();
                if(category.isDebugEnabled())category.debug("Attempting to get a non-affine connection from "+
                    process.toString());

                // attempt to get a connection to the server
                try {
                    PlanningDataServiceConnection ret;
                    ret = process.getNonAffineConnection();
                    if (ret == null) {
                        if(category.isDebugEnabled())category.debug("No free non-affine connection is available from " + process.toString());
                    }else {
                        // Only the first process in sorted order triggers the hint. Earlier
                        // entries may have been removed by iter.remove(), so this can be a later
                        // process that has moved to index 0.
                        if(processList.indexOf(process)==0 && process.pastWatermark()){
                            // Re-locks processList; Java monitors are reentrant, so this nested
                            // lock on the same thread does not block.
                            int activeProcessCount = activeProcessCount();

                            // Expired processes are not counted, so a new process may be requested
                            // while the list already holds maxProcessCount entries.
                            if(activeProcessCount < maxProcessCount){
                                category.debug("Hinting to start another process because the least one hit the watermark");
                                processManager.createAnotherProcess(1);
                            }else{
                                if(category.isDebugEnabled())category.debug("NOT Hinting to start another process "+
                                    activeProcessCount+"/"+maxProcessCount);
                            }
                        }

                        return ret;
                    }
                } catch (IllegalStateException e) {
                    // assume process crashed.
                    if (category.isInfoEnabled()) {
                        category.info(
                            "Process "
                                + process.getProcessID()
                                + " is not responding (probably crashed).  Destroying it");
                    }

                    //remove from the list to stop further requests to a crashed process
                    iter.remove();
                    processReaper.addZombieProcess(process, 10);

                    PogoIPFLog.getInstance().logFailureStatus("ProcessManager.notResponding");
                }
            }
        }
        // Reached when the list is empty, every process is busy or has crashed, or the list is
        // shut down or suspended.
        return null;
    }

    public int activeProcessCount() {
        int activeProcesses = 0;
        synchronized (processList) {
            ListIterator iter = processList.listIterator();
            while (iter.hasNext()) {
                ProcessFacade process = (ProcessFacade) iter.next();
                if (!process.isExpired()) {
                    activeProcesses++;
                }
            }
        }
        return activeProcesses;
    }

    public void addProcess(ProcessFacade p) {
        synchronized (processList) {
            processList.add(p);
        }
    }

    public ProcessFacade get(int index) {
        ProcessFacade ret;
        synchronized (processList) {
            ret = (ProcessFacade) processList.get(index);
        }
        return ret;
    }

    public void cleanup() {
        synchronized (processList) {
            if (0 == processList.size()) {
                category.debug("no processes to destroy.");
                return;
            }
            processReaper.addZombieProcesses(processList, 30);
            processList.clear();
        }
    }

    /**
     * Expire the processes beyond the specified number of active ones,
     * keeping track of the count of active processes.
     *
     * @param maxActive The number of processes to try to keep alive.
     */
    public void expireExcessProcesses(int maxActive) {
        // The first maxActive non-expired processes in list order stay active and every later one
        // is expired. With maxActive 2 and [A, B expired, C, D], A and C stay and D is expired. A
        // maxActive of 0 or less expires every process.
        int activeProcesses = 0;
        synchronized (processList) {
            ListIterator iter = processList.listIterator();
            while (iter.hasNext()) {
                ProcessFacade process = (ProcessFacade) iter.next();
                if (category.isDebugEnabled()) {
                    category.debug("Examining " + process);
                }

                if (process.isExpired()) {
                    if (category.isDebugEnabled()) {
                        category.debug(process + " is already expired");
                    }
                } else if (activeProcesses < maxActive) {
                    activeProcesses++;
                    if (category.isDebugEnabled()) {
                        category.debug("Counting " + process + " as an active process");
                    }
                } else {
                    if (category.isDebugEnabled()) {
                        category.debug("Expiring " + process);
                    }
                    process.setExpired(true); //mark as expired
                }
            }
        }
        Check.assertTrue(activeProcesses <= maxActive, "activeProcesses > maxProcess!");
    }

    /**
     * This is used when the configuration is changed.  All processes would need to be marked as expired, as
     * they are using different configuration file.
     */
    public void expireAllProcesses() {
        synchronized(processList) {
            ListIterator iter = processList.listIterator();
            while(iter.hasNext()) {
                ProcessFacade process = (ProcessFacade)iter.next();
                if(category.isInfoEnabled())category.info("Expiring " + process+" because configuration has changed");
                process.setExpired(true);
            }
        }
    }

    /**
     * Every process with this pid is reconfigured. An IOException is logged and that process is
     * marked as expired, as it still uses the old configuration.
     */
    public void reconfigureProcess(int pid) {
        synchronized(processList){
            ListIterator iter = processList.listIterator();
            while(iter.hasNext()) {
                ProcessFacade process = (ProcessFacade)iter.next();
                if( process.getProcessID() == pid ) {
                    try {
                        process.reconfigureProcess();
                    }catch(java.io.IOException ioe) {
                        category.error("Reconfiguring " + process + " failed; expiring it", ioe);
                        process.setExpired(true);
                    }
                }
            }
        }
    }

    /**
    * get the current size of this ProcessList.  Not synchronized on the list.
    *
    */
    public int size() {
        // Without the lock, the value may already be stale when the caller uses it.
        return processList.size();
    }

    /**
    * get the index of an object.  Not synchronized on the list.
    *
    */
    public int indexOf(ProcessFacade o) {
        return processList.indexOf(o);
    }

    public void setRequestReporter(QueueableRequestReporter reporter){
        this.reporter=reporter;
    }

    public void suspend(){
        isSuspended=true;
    }

    public void resume(){
        isSuspended=false;
    }

    public void setMaxProcessCount(int processCount){
        maxProcessCount = processCount;
    }

    public void setMinProcessCount(int processCount){
        minProcessCount = processCount;
    }

    private boolean isShutdown(){
        return shutdown;
    }

    public void setShutdown(boolean b){
        shutdown=b;
        // getIdleCheckTimer creates the timer if none exists yet, so a shutdown before any
        // scheduling creates a timer and cancels it at once.
        if(b==true){
            getIdleCheckTimer().cancel();
        }
    }

    public void createAnotherProcess(){
        processManager.createAnotherProcess();
    }

    public void scheduleIdleProcessChecking(int maxIdleCheckCount, long maxIdleMS){
        // The first check runs after maxIdleMS, then again every maxIdleMS. Calling this after
        // setShutdown(true) fails, because Timer.schedule throws IllegalStateException on a
        // cancelled timer.
        getIdleCheckTimer().schedule(new IdleProcessChecker(this, maxIdleCheckCount), maxIdleMS, maxIdleMS);
    }

    /**
     * Locks on this, not on processList. The timer is a daemon, so it never keeps the JVM alive.
     * All of its tasks share one thread, so the first task, run at once, names that thread and
     * sets its logging context for every later task.
     */
    private synchronized Timer getIdleCheckTimer() {
        if (idleCheckTimer == null) {
            idleCheckTimer = new Timer(true);
            idleCheckTimer.schedule(new IdleCheckTimerPrepareTask(this, serviceName),0);
        }
        return idleCheckTimer;
    }

    public int getRequestCount() {
        int requestCount = 0;
        synchronized (processList) {
            for (Iterator i = processList.iterator(); i.hasNext();) {
                ProcessFacade process = (ProcessFacade) i.next();
                // Sums each process's request capacity, expired processes included.
                requestCount += process.getRequestCapacity();
            }
        }
        return requestCount;
    }

    /**
     * Forces all the processes to be treated as not busy.
     */
    public void idleAllProcesses() {

        synchronized (processList) {
            ListIterator iter = processList.listIterator();
            while (iter.hasNext()) {
                ProcessFacade process = (ProcessFacade) iter.next();
                //pretend that the process is not busy.
                process.setForcedIdle(true);
            }
        }
    }

    /**
     * Returns a snapshot copy of the list of process facades.
     */
    public List getProcesListView() {
        List ret;
        synchronized (processList) {
            // Only the list is copied; the facades are shared with the live list.
            ret = new ArrayList(processList.size());
            ret.addAll(processList);
        }
        return ret;
    }


    static class IdleCheckTimerPrepareTask extends TimerTask {

        private final ProcessList outer;
        String serviceName;

        IdleCheckTimerPrepareTask(ProcessList outer, String serviceName) {
            this.outer = outer;
            this.serviceName = serviceName;
        }

        public void run() {
            Thread t = Thread.currentThread();
            t.setName(serviceName+"-IdleCheckTimerThread");
            LoggingContext context = loggingRealm.getLoggingContext();
            context.setSessionID("idleCheckTimer");
            context.setStepID("0");
            context.setRequestID("na");
            context.setSubRequestID("");
        }
    }

    static class IdleProcessChecker extends TimerTask {

        private final ProcessList outer;

        private int maxIdleIntervals;
        private java.util.List removeList;

        IdleProcessChecker(ProcessList self, int maxIdleIntervals) {
            outer = self;
            removeList = new ArrayList();
            this.maxIdleIntervals = maxIdleIntervals;
        }

        public void run() {
            try {
                int numActiveProcess = 0;
                category.debug("IdleProcessChecker: checking for idle processes");
                synchronized (outer.processList) {
                    // mark processes as idle, and then move them to the cemetary.
                    ListIterator iter = outer.processList.listIterator();
                    while (iter.hasNext()) {
                        ProcessFacade process = (ProcessFacade) iter.next();
                        if (category.isDebugEnabled()) {
                            category.debug("Examining "+process);
                            if(process.isExpired()){
                                category.debug(process.toString() + " is expired.");
                            }
                        }
                        if(!process.isExpired()){
                            numActiveProcess++;
                        }

                        // don't destroy an idle process if it would mean there would be less than
                        // minProcessCount alive.
                        if(numActiveProcess<=outer.minProcessCount && !process.isExpired()){
                            category.debug("skipping idle check because active process count is below the minimum.  Active process count: " +
                                numActiveProcess);
                            continue;
                        }

                        // If the Facade has not seen activity in it's last call to this method then put it on th hit list.
                        // (Putting it on the list doesn't destroy the process, this loop determines who to put on the hitlist.
                        // but further down the code, i.e. below this loop, the process will be destroyed.)
                        if (process.isIdle()) {
                            category.debug("Process "+process + " was already marked as idle.");
                            // A process is removed only once its idle mark count reaches
                            // maxIdleIntervals; until then each idle pass bumps the count below.
                            if(process.isMarkedAsIdle() >= maxIdleIntervals) {
                                if(category.isInfoEnabled()) {
                                    StringBuffer sb = new StringBuffer("Destroying idle ");
                                    if(process.isExpired()) sb.append("and expired ");
                                    sb.append("process: ");
                                    sb.append(process);
                                    category.info(sb.toString());
                                }


                                // if the process is not expired then it was counted as an active process.
                                // you are removing it from the list and thus, it is no longer to be counted against
                                // th min.
                                if(!process.isExpired()){
                                    // Keeps numActiveProcess equal to the active processes still
                                    // in the list, both for the reported count and for the minimum
                                    // test on the processes that follow.
                                    numActiveProcess--;
                                }
                                iter.remove();
                                removeList.add(process);
                            }else{
                                int idleCount = process.setMarkedAsIdle(true);
                                if(category.isDebugEnabled()){
                                    category.debug("idle tick count bumped to: " + idleCount);
                                }
                                if(category.isDebugEnabled()){
                                    category.debug("Process "+process+" was marked as idle, but is not expired, and process count is < min.");
                                }
                            }
                        }else{
                            if(category.isDebugEnabled())
                            {
                                category.debug("process is not idle.");
                            }
                        }
                    }

                    // reporter is used without a null check, so setRequestReporter must be called
                    // before the first idle check runs. The count excludes processes removed in
                    // this pass.
                    outer.reporter.reportProcessCount(numActiveProcess);
                }//end synchronize processList.

                // destroy all the processes that were put on the hitlist.
                if (removeList.size() > 0) {
                    ttcat.debug("send idle processes to the cemetary.");
                    outer.processReaper.addZombieProcesses(removeList, 30);
                    removeList.clear();
                }
            } catch (RuntimeException re) {
                // An exception escaping a TimerTask kills the Timer thread and cancels every task
                // on it, including later idle checks, so runtime failures are logged here instead.
                ttcat.error("Swallowed otherwise unhandled exception in timer task run()", re);
            }
        }
    }

}
