package com.norbevia.pogo.pds;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.pdk.BIBusEnvelope;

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

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Support for managing the in-progress requests hash map, as well as a thread which periodically
 * checks to see which requests have expired.  If the client doesn't issue a fetchNext
 * within the expiration interval, then this timer task forcibly releases the resources associated
 * with the fetch.
 */
public class PlanningDataServiceInProgressRequests implements InteractiveReportList {

	private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(PlanningDataServiceInProgressRequests.class.getName());

	
	private static final Logger ttcat = Hierarchy.getDefaultHierarchy().getLoggerFor(ExpiredAsynchRequestCleanup.class.getName());

	private Map inProgressRequests;  //where we'll cache requests for future reuse
	private List overiddenRequests;  //where we'll log any requests not put into inProgressRequests due to a conflicting key
	
	private final Timer expirationTimer = new Timer(true);
	
	static int timerCount = 0;  //just to generate sequential thread names
	
	//Handler with which to interrogate the process manager for fetching and cancelling
	private final IPDSHandler planningDataServiceHandler;

	private int executionTimeLimit = 0;

	//used to synchronize access and updates to the maps and lists in this class
	private Object mutex = new Object();
	
	/**
	 * Default ctr.  Creates a new hash map and list for requests that are currently being fetched.
	 * 
	 * @param planningDataServiceHandler handler used to reach the process manager
	 */
	public PlanningDataServiceInProgressRequests(IPDSHandler planningDataServiceHandler){
		this.planningDataServiceHandler = planningDataServiceHandler; 
		inProgressRequests = new HashMap();
		overiddenRequests = new LinkedList();
		
	}
	
	
	/**
	 * Returns null when the envelope has no conversation id, no request is stored under it, or the
	 * stored request is already in use, so the caller must handle null. Throws when the stored
	 * request is cancelled or over the execution time limit.
	 */
	public PlanningDataServiceRequest fetchPlanningDataServiceRequest(BIBusEnvelope envelope, InternetHeaders headers) throws CancelledRequestException {
		
		String conversationContextID = envelope.getConversationContextID();
		
	    PlanningDataServiceRequest foundReq = null;
	    
		if (conversationContextID != null && !"".equals (conversationContextID) ) {
			
			if (category.isDebugEnabled()) {
				category.debug("Looking up request id (" + conversationContextID + ") in the in-progress map");
			}
		
			//Look up the planning request from the id we stashed into the conversationContext
			//of the envelope
		
			synchronized (mutex) {
				foundReq = (PlanningDataServiceRequest) inProgressRequests.get(conversationContextID);
				if (foundReq != null) {
					if (foundReq.isCancel()) {
						//the request has already been cancelled, so throw an exception
						//explaining why the fetch can no longer be done
						throw new CancelledRequestException(planningDataServiceHandler.constructMessageID("staleRequest"));
					}
					else {
						//otherwise make sure this request has not exceeded the execution time
						//limit, and if it has, cancel the request and throw an exception to fail
						//the fetch
						if (foundReq.requestLimitReached(executionTimeLimit)) {
							category.info(foundReq + " is cancelled due to execution time limit");
							// Cancelling inside the mutex keeps the expiration thread from picking
							// up the same request while this thread cancels it.
							foundReq.cancelRequest(planningDataServiceHandler.getProcessManager().getProcessList());
							throw new CancelledRequestException(planningDataServiceHandler.constructMessageID("executionLimitReached"));
						}
					}

					// found the request, is it already in use?
					if (!foundReq.isInUse()) {
						// found the request, and it's NOT in use so re-use it..
						if (category.isDebugEnabled())
							category.debug("request instance found.  Re-using request (and connection)");
						// Claiming happens under the mutex, so two threads with the same id cannot
						// both get the request; the second one sees it in use and gets null.
						foundReq.claimRequest(envelope, headers, conversationContextID);
					} else {
						// request found, but IS in use
						foundReq = null;
					}
				}
			}
		}
		else {
			if (category.isDebugEnabled()) {
				category.debug("No id found in conversationContext");
			}
		}
		return foundReq;
	}
	
	/**
	 * This should ONLY be called with the PlanningDataServiceRequest associated with the current thread.  Synchronization
	 * elsewhere is currently managed with the assumption that the remove operation is safe from the 
	 * expiration thread.
	 * 
	 * @param planningDataServiceReq
	 * @return The request object that was removed from the map
	 */
	public PlanningDataServiceRequest remove(PlanningDataServiceRequest planningDataServiceReq) {
		synchronized (mutex) {
			// An overridden request lost its map key to a newer request with the same id, so it
			// must be looked for here first. Removing by id from the map would drop the newer
			// request instead.
			if (overiddenRequests.contains(planningDataServiceReq)) {
				//The request is on the overiddenRequests list, so remove it from there.
				//It should already NOT be in the inProgressRequests map, so we won't
				//have to delete it from there.
				overiddenRequests.remove(planningDataServiceReq);
				if (category.isDebugEnabled()) {
					category.debug(planningDataServiceReq + " removed from the overiddenRequests");
				}
				return planningDataServiceReq;
			}
			
			if (inProgressRequests.containsValue(planningDataServiceReq)) {
				if (category.isDebugEnabled()) {
					category.debug(planningDataServiceReq + " removed from the in-progress map");
				}
				// Removal is by id because the map is keyed by getRequestID(); containsValue above
				// ensures the stored value is this same instance.
				return (PlanningDataServiceRequest)inProgressRequests.remove(planningDataServiceReq.getRequestID());
			}
			
			//not in 1 of our collections
			return null;
			
		}
		
	}
	
	
	/**
	 * @param req -  The request to store, keyed by its request id
	 */
	public void put(PlanningDataServiceRequest req) {

		String requestID = req.getRequestID();
		
		synchronized (mutex) {
			// A second, different request with an id already in the map does not replace the old
			// one silently. The old one goes to overiddenRequests so remove() and the expiration
			// task can still release it.
			if (inProgressRequests.containsKey(requestID)) {
				PlanningDataServiceRequest oldReq = (PlanningDataServiceRequest)inProgressRequests.get(requestID);
				if (oldReq == req) {
					//The instance of the request is already in the in-progress-map, so
					//there's nothing we have to do, therefore we'll just return
					if (category.isDebugEnabled()) {
						category.debug(req + " is already in the in-progress map");
					}
					return;
				}
				else {
					//log a message that there has been a conflicting key detected
					if (category.isInfoEnabled()) {
						category.info("Key collision detected. Moving old key mapping to overridenRequests list");
						category.info("Old request:");
						category.info(oldReq.toString());
						category.info("New request: ");
						category.info(req.toString());
					}
					//add it into the overriden requests linked list
					overiddenRequests.add(inProgressRequests.remove(requestID));

				}
			}
			//finally, (unless the first case above returned) put the new request in the map
			inProgressRequests.put(requestID, req);
			if (category.isDebugEnabled()) {
				category.debug(req + " is not in the in-progress map.  Adding the instance to the map");
			}
		}
	}
	
	/**
	 * Counts both stored and overridden requests, since both still hold resources.
	 */
	public int size() {
		int totalSize;
		synchronized (mutex) {
			totalSize = inProgressRequests.size() + overiddenRequests.size(); 
		}
		return totalSize;
	}
	
	public void clear() {
		synchronized (mutex){
			inProgressRequests.clear();
			overiddenRequests.clear();
		}
	}
	
	/**
	 * Timer runs all its tasks on one thread, so the first task only names that thread and the
	 * cleanup tasks then run under that name.
	 */
	public void startExpirationTimer(long checkForExpiredRequestsInterval) {
		//start the timer task that will repeatedly check for expired in-progress requests
		//but before we do so, set the name of the timer thread to something indicative of what it does
		expirationTimer.schedule(new TimerTask(){

			public void run() {
				Thread.currentThread().setName("pogo.pdsExpirationTimerThread-"+ ++timerCount);
				
			} }, 0L);
		
		
		
		//If the interval = 0, don't start the timer.
		if (checkForExpiredRequestsInterval != 0) {
			if (category.isDebugEnabled())
				category.debug("Scheduling timer to check for expired async requests every " + checkForExpiredRequestsInterval + " ms");
			expirationTimer.schedule(
					new ExpiredAsynchRequestCleanup(this, checkForExpiredRequestsInterval),
					checkForExpiredRequestsInterval /*first timer run occurs after the interval lapses*/,
					checkForExpiredRequestsInterval /*period of the scheduled runs*/);
		} else {
			if (category.isDebugEnabled())
				category.debug("Not scheduling timer to check for expired async requests since async_wait_timeout_ms == 0");
		}
	}
	
	/**
	 * A cancelled Timer rejects new tasks, so startExpirationTimer and checkOnce throw
	 * IllegalStateException after this.
	 */
	public void cancelExpirationTimer(){
		expirationTimer.cancel();
	}
	
	void checkOnce(long timeout) {
		expirationTimer.schedule(new ExpiredAsynchRequestCleanup(this, timeout), 0L /*no delay*/);
	}
	
	public void setExecutionTimeLimit(int executionTimeLimit) {
		// Stored in ms; e.g. 30 becomes 30000. Inputs above 2147483 seconds overflow int.
		this.executionTimeLimit = executionTimeLimit*1000 ;//from seconds to ms
	}
	
	/**
	 * Returns a copy of the requests in this collection.
	 * The returned values are a shallow copy of the requests in this collection.
	 * Any changes to the returned values do not affect this collection.
	 * 
	 * @return a Collection containing a shallow copy of the 
	 * requests in this collection 
	 */
	public Collection getRequests() {
		
		ArrayList copy;
		
		synchronized(mutex) {
			copy = new ArrayList (inProgressRequests.values());
		}
		
		return copy;
	}
	
	/**
	 * Runs on the timer thread. Expired overridden requests are cleaned at once, while expired map
	 * requests are cancelled after the mutex is released.
	 */
	static class ExpiredAsynchRequestCleanup extends TimerTask {

		private final PlanningDataServiceInProgressRequests outer;

		private final long requestExpirationTime;
		
		private ArrayList requestsToCancel;

		/**
		 * @param pdsInProgressRequests
		 * @param requestExpirationTime
		 */
		ExpiredAsynchRequestCleanup(
				PlanningDataServiceInProgressRequests pdsInProgressRequests, long requestExpirationTime) {
			this.outer = pdsInProgressRequests;
			requestsToCancel = new ArrayList();
			this.requestExpirationTime = requestExpirationTime; //in ms
		}

		public void run() {
			try {

				ttcat.debug ("Checking for expired requests in the in progress map");

				// The list is reused across runs of this task, so it is cleared before each scan.
				requestsToCancel.clear();
				
				synchronized (outer.mutex) {
					// Check the list of overridden requests looking for requests that have timed
					// out (i.e. aren't being monitored)
					Iterator iter = outer.overiddenRequests.iterator();
					while (iter.hasNext()) {
						PlanningDataServiceRequest request = (PlanningDataServiceRequest) iter.next();
						if (ttcat.isDebugEnabled()) {
							ttcat.debug( "Checking request " + request);
						}
						if (request.isExpired(requestExpirationTime)) {
							//remove this from the overriden list before we perform any clean up
							//on the request so the same request won't be put into an idle connection
							//by both this thread, and one executing the request
							iter.remove();
							
							if (category.isInfoEnabled()) {
								category.info(request + " has expired on overriden list, will release connection back to the pool" );
							}
							
							//There's nothing to cancel on the report server, so have the connection
							//hold onto the connection for reuse
							request.setRecycleOnly(false);
							//IMPORTANT: pass in null to the clean method since we can't access
							//           the pm on this thread
							request.clean(null);
						}
					}
					
					iter = outer.inProgressRequests.keySet().iterator();
					while (iter.hasNext()) {
						PlanningDataServiceRequest request = (PlanningDataServiceRequest) outer.inProgressRequests.get(iter.next());
						if (ttcat.isDebugEnabled()) {
							ttcat.debug( "Checking request " + request);
						}
						if (request.isExpired(requestExpirationTime)) {
							if (ttcat.isDebugEnabled()) {
								ttcat.debug( "Request " + request + " has expired, will send cancel request to report server");
							}
							//cancel this request at the end of the sync block since we have to interact with the process
							//manager, which could take a long time
							iter.remove();
							requestsToCancel.add(request);
						}
					}
				}

				/**
				 * ********** BEGIN UN-SYNCHRONIZED SECTION **********
				 */
				// For requests that have expired, we send a cancel to the report server
				if (requestsToCancel.size() > 0) {
					// Each cancel has its own catch so one failure does not stop the rest of the
					// expired requests from being cancelled.
					for (int i = 0; i < requestsToCancel.size(); i++) {
						PlanningDataServiceRequest request = (PlanningDataServiceRequest) requestsToCancel.get(i);
						try {
							if (category.isInfoEnabled()){
								category.info("Cancelling expired request " + request);
							}
							request.cancelRequest(outer.planningDataServiceHandler.getProcessManager().getProcessList());

						} catch (Exception e) {
							ttcat.error("Caught unexpected exception", e);
						}
					}
				}

				outer.planningDataServiceHandler.testFinishedStopping();
				
				//dump the process/connection usage information
				try {
					if (category.isInfoEnabled()){
						StringWriter stringWriter = new StringWriter();
						PrintWriter printWriter = new PrintWriter(stringWriter);
						outer.planningDataServiceHandler.getProcessManager().dumpUsage(printWriter);
						printWriter.flush();
						category.info(stringWriter.toString());
					}
				} catch (IOException e) {
					category.error("Unable to dump process/connection usage information", e);
				}
				
			} catch (RuntimeException t) {
				//the run() method should not throw unchecked exceptions
				ttcat.error("Swallowed otherwise unhandled exception in timer task run()", t);
			}

		}
						
	}

}
