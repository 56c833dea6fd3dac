/*
 * Tracks report server requests that are still in progress, keyed by conversation context ID, so
 * that a later envelope carrying the same ID can reuse the request and its connection. put
 * registers requests, and fetchReportServerRequest claims them. When two requests share an ID, the
 * earlier one is moved to a side list instead of being dropped, and remove looks in both places. A
 * daemon Timer runs a periodic cleanup that cleans expired displaced requests in place and cancels
 * expired in-progress ones after releasing the lock. One mutex guards both collections, and each
 * request's own monitor guards claiming it.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.internet.InternetHeaders;

public class ReportServerInProgressRequests implements InteractiveReportList
{
    private static final PogoLogger category = PogoLogger.getLogger();

    /**
     * Request ID to request. Read and written only while holding mutex.
     */
    private Map<String, ReportServerRequest> inProgressRequests;
    /**
     * Requests displaced from the map by a later put with the same ID. They are kept here so the
     * expiry cleanup can still release their connections. Guarded by mutex.
     */
    private List<ReportServerRequest> overiddenRequests;
    /**
     * The true argument makes the timer thread a daemon, so it does not keep the JVM alive. One
     * thread runs every task scheduled on this timer, one after another.
     */
    private final Timer expirationTimer = new Timer(true);
    /**
     * Static, so every instance shares it. It is incremented only from timer threads and gives
     * each expiration thread a distinct name suffix.
     */
    private static int timerCount = 0;
    private final IRSHandler reportServerHandler;
    /**
     * Held in milliseconds because setExecutionTimeLimit multiplies its seconds argument by 1000.
     * It stays 0 until that setter is called.
     */
    private int executionTimeLimit = 0;
    private Object mutex = new Object();

    public ReportServerInProgressRequests(IRSHandler reportServerHandler)
    {
        this.reportServerHandler = reportServerHandler;
        inProgressRequests = new HashMap<String, ReportServerRequest>();
        overiddenRequests = new LinkedList<ReportServerRequest>();
    }

    /**
     * Returns null when the envelope has no ID, the ID is not mapped, or the mapped request is
     * already in use. It throws when the request was cancelled or has run past the execution
     * limit. Only the map lookup holds mutex, so the later checks work on a request that the
     * cleanup may remove meanwhile.
     */
    public  ReportServerRequest fetchReportServerRequest(BIBusEnvelope envelope, InternetHeaders headers)
       throws CancelledRequestException
    {
        ReportServerRequest aRequest;
        String requestID = envelope.getConversationContextID();

        if (requestID == null || "".equals(requestID)) 
        {
            category.debug("No id found in conversationContext");
            aRequest = null;
        } 
        else 
        {
            category.debug("Looking up request id (", requestID, ") in the in-progress map");
            synchronized(mutex)
            {
                aRequest = inProgressRequests.get(requestID);
            }
            if (aRequest == null)
                return null;
                        
            // A request that is already cancelled is rejected before the time-limit check, so it
            // is never cancelled a second time here.
            if (aRequest.isCancel())
            {
                throw new CancelledRequestException(reportServerHandler.constructMessageID("staleRequest"));                
            }
            
            if(aRequest.requestLimitReached(executionTimeLimit)){
                category.info(aRequest, " is cancelled due to execution time limit");
                // The request is cancelled against the process list before throwing, so the caller
                // gets an error and the report server work is told to stop.
                aRequest.cancelRequest(reportServerHandler.getProcessManager().getProcessList());
                throw new CancelledRequestException(reportServerHandler.constructMessageID("executionLimitReached"));
            }
            
            // Locking the request makes the in-use test and the claim one atomic step. Of two
            // threads arriving with the same ID, only one claims the request and the other gets
            // null.
            synchronized(aRequest)
            {
                if (aRequest.isInUse() == false) 
                {
                    category.debug("request instance found.  Re-using request (and connection)");
                    aRequest.claimRequest(envelope, headers, requestID);
                }
                else 
                {
                    aRequest = null;
                }
            }
            
        } 
        
        return aRequest;
    }
    
    /**
     * Looks in the displaced list first, then in the map, using equals through contains and
     * containsValue. It returns the removed request, or null if the request was in neither
     * collection.
     */
    public ReportServerRequest remove(ReportServerRequest request)
    {
        synchronized(mutex)
        {
            if( overiddenRequests.contains( request ) )
            {
                overiddenRequests.remove( request );
                category.debug(request, " removed from the overiddenRequests");
                return request;
            }
            
            if( inProgressRequests.containsValue( request ) )
            {
                category.debug(request, " removed from the in-progress map");
                // The map entry is removed by the request's own ID, so the value returned is
                // whatever is mapped under that key.
                return inProgressRequests.remove( request.getRequestID() );
            }
            
            return null;
        }
    }

    /**
     * Putting the same instance again does nothing. A different instance with an existing ID
     * displaces the old one. Example: with A mapped under "x", put(B with ID "x") leaves the
     * displaced list as [A], maps "x" to B, and size() returns 2.
     */
    public void put( ReportServerRequest request )
    {
        String requestID = request.getRequestID();
        
        synchronized( mutex )
        {
            
            if( inProgressRequests.containsKey(requestID) )
            {
                ReportServerRequest oldRequest = inProgressRequests.get(requestID);

                //ensure that we don't remove ourselves from the list
                if( oldRequest == request )
                {
                    category.debug(request, " is already in the in-progress map");
                    return;
                }
                category.info("Key collision detected. Moving old key mapping to overridenRequests list");
                category.info("Old request:");
                category.info(oldRequest);
                category.info("New request: ");
                category.info(request);
                
                overiddenRequests.add( inProgressRequests.remove( requestID ) );
            }
            
            
            inProgressRequests.put(requestID, request);
            category.debug(request, " is not in the in-progress map.  Adding the instance to the map");
        }
    
    }
    
    public ReportServerRequest getRequestFromInProgressMap(String requestID) {
        ReportServerRequest request;
        synchronized(mutex)
        {
            request = inProgressRequests.get(requestID);
        }
        return request;
    }

    /**
     * Counts both the mapped and the displaced requests, read together under one lock so the total
     * is consistent.
     */
    public int size() {
        int i;
        synchronized(mutex)
        {
            i = inProgressRequests.size() + overiddenRequests.size();
        }
        return i;
    }

    public void clear() {
        synchronized(mutex)
        {
            inProgressRequests.clear();
            overiddenRequests.clear();
        }
    }
    
    /**
     * Because the timer runs all its tasks on one thread, the naming task scheduled at delay 0
     * sets that thread's name for every later cleanup run. With 30000 the cleanup first runs after
     * 30 s and then every 30 s. A value of 0 schedules only the naming task.
     */
    public void startExpirationTimer(long requestExpirationTime)
    {
        // give the expiration timer thread a consistent name
        expirationTimer.schedule(new TimerTask() {
            public void run() {
                Thread.currentThread().setName("pogo.rsvExpirationTimerThread-" + (++timerCount));
            }
        }, 0);

        if( requestExpirationTime != 0 )
        {
            category.debug("Scheduling timer to check for expired async requests every ", requestExpirationTime, " ms");
            expirationTimer.schedule(new ExpiredAsynchRequestCleanup(requestExpirationTime), requestExpirationTime, requestExpirationTime );
        }
        else
        {
            category.debug("Not scheduling timer to check for expired async requests since async_wait_timeout_ms == 0");
        }
    }
    
    /**
     * After this call, any further schedule on the same timer throws IllegalStateException, so
     * startExpirationTimer and checkOnce cannot be used afterwards.
     */
    public void cancelExpirationTimer()
    {
        expirationTimer.cancel();
    }
    
    /**
     * Runs a single cleanup pass at once on the timer thread, without the periodic schedule.
     */
    void checkOnce(long requestExpirationTime)
    {
        expirationTimer.schedule(new ExpiredAsynchRequestCleanup(requestExpirationTime), 0);
    }
    
    class ExpiredAsynchRequestCleanup extends SafeTimerTask
    {
        PogoLogger ttcat = PogoLogger.getLogger();
        // expiration time in ms passed to each request's isExpired check
        private final long requestExpirationTime;
        
        ExpiredAsynchRequestCleanup(long requestExpirationTime)
        {
            this.requestExpirationTime = requestExpirationTime; 
        }

                
        /**
         * The same task instance reuses this list on every run, so safeRun clears it first.
         */
        private ArrayList<ReportServerRequest> requestsToCancel = new ArrayList<ReportServerRequest>();
        public void safeRun()
        {
            try
            {
                ttcat.debug("Checking for expired requests in the in progress map");

                requestsToCancel.clear();

                // Displaced requests are cleaned while still holding the lock. Expired mapped
                // requests are only collected here, and their cancel happens after the lock is
                // released.
                synchronized( mutex )
                {
                    // check for expired overridden requests.
                    ReportServerRequest aRequest;
                    Iterator<ReportServerRequest> requestIterator = overiddenRequests.iterator();
                    while(requestIterator.hasNext())
                    {
                        aRequest = requestIterator.next();
                        ttcat.debug("Checking request ", aRequest);
                        if( aRequest.isExpired(requestExpirationTime ))
                        {
                            requestIterator.remove();
                            category.info(aRequest, " has expired on overriden list, will release connection back to the pool");
                            // Clearing the recycle-only flag before clean is the step that, per
                            // the log line above, releases the connection back to the pool.
                            aRequest.setRecycleOnly(false);
                            aRequest.clean(null);
                        }
                    }
                    
                    
                    // Entries are removed through the key iterator, which avoids a
                    // ConcurrentModificationException while the map is being walked.
                    Iterator<String> keyIterator = inProgressRequests.keySet().iterator();
                    String key;
                    while(keyIterator.hasNext())
                    {
                        key = keyIterator.next();
                        aRequest = inProgressRequests.get(key);
                        ttcat.debug("Checking request ", aRequest);
                        if( aRequest.isExpired(requestExpirationTime ))
                        {
                            ttcat.debug("Request ", aRequest, " has expired, will send cancel request to report server");
                            keyIterator.remove();
                            requestsToCancel.add(aRequest);
                        }
                    }
                }
                
                // Cancelling outside mutex keeps calls to the report server from blocking put and
                // fetch. Each cancel has its own try, so one failure does not stop the rest.
                if (requestsToCancel.size() > 0)
                {
                    ReportServerRequest aRequest;
                    for (int i = 0; i < requestsToCancel.size(); i++)
                    {
                        aRequest = requestsToCancel.get(i);
                        try
                        {
                            category.info("Cancelling expired request ", aRequest);
                            aRequest.cancelRequest(reportServerHandler.getProcessManager().getProcessList());
                        }
                        catch(Exception ex)
                        {
                            ttcat.error("Caught unexpected exception", ex);
                        }
                    }
                    
                }
                // Called on every pass, whether or not anything expired.
                reportServerHandler.testFinishedStopping();
                
                try
                {
                    // The usage dump is built only when info logging is on, which avoids
                    // formatting work that would be discarded.
                    if(category.isInfoEnabled())
                    {
                        StringWriter strWriter = new StringWriter();
                        PrintWriter writer = new PrintWriter(strWriter);
                        
                        reportServerHandler.getProcessManager().dumpUsage(writer);
                        writer.flush();
                        category.info(strWriter.toString());
                    }
                }
                catch (IOException ex)
                {
                    category.error("Unable to dump process/connection usage information", ex);
                }
                
            }
            catch(RuntimeException e)
            {
                // A RuntimeException escaping a java.util.Timer task ends the timer thread and
                // stops every later scheduled run, so it is logged and swallowed here.
                ttcat.error("Swallowed otherwise unhandled exception in timer task run()", e);
            }
        }
    }

    /**
     * Converts seconds to the milliseconds used by requestLimitReached. For example, 120 is stored
     * as 120000. The multiplication is done in int arithmetic.
     */
    public void setExecutionTimeLimit(int executionTimeLimit)
    {
        this.executionTimeLimit = executionTimeLimit * 1000;
    }

    /**
     * Copies the map's values while holding the lock, so later puts and removes do not change the
     * returned collection. Displaced requests are not included.
     */
    public Collection<ReportServerRequestInformation> getRequests()
    {
        Collection<ReportServerRequestInformation> list;
        synchronized(mutex)
        {
            list = new ArrayList<ReportServerRequestInformation>(inProgressRequests.values());
        }
        return list;
    }

}
