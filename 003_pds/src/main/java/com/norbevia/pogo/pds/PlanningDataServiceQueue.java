/*
 * Keeps client requests that are waiting for a server connection and hands connections to them. A
 * client thread calls getConnection, which first asks the process list for a connection and,
 * failing that, appends its request to the list and waits on the request's own monitor. When a
 * connection frees up, wakeNextRequest picks the first queued request that matches that
 * connection, removes it, attaches the connection and notifies the waiting thread. Changes to the
 * list are guarded by this object's monitor, and attaching a connection happens under the
 * request's monitor so the waiter cannot miss it. Affine requests that time out fall back to
 * non-affine with the default timeout, except ABSOLUTE and CONTROL ones, which give up; shutdown
 * and suspend can flush waiters and mark them stopped.
 */
package com.norbevia.pogo.pds;

import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;

import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PlanningDataServiceQueue implements PlanningDataServiceQueueCallback, InteractiveReportList {

	private static final Logger category =
			Hierarchy.getDefaultHierarchy().getLoggerFor(PlanningDataServiceQueue.class.getName());

    /**
     * Separate logger under a "perf." prefix that records connection assignment and queueing
     * messages apart from the debug log.
     */
    private Logger perf_cat =
			Hierarchy.getDefaultHierarchy().getLoggerFor("perf."+PlanningDataServiceRequest.class.getName());

	/**
	 * Waiting requests in arrival order: added at the end and scanned from the front, so among
	 * several matching requests the oldest is served first. Guarded by this object's monitor.
	 */
	private LinkedList queue;
    /**
     * Source of connections and target of the start-another-process hint; it is dereferenced
     * without a null check, so setProcessList must be called before getConnection.
     */
    private ProcessList processList;
    /**
     * Timeout that replaces the caller's timeout whenever a request is downgraded to non-affine.
     */
    private long defaultTimeout;
	/**
	 * Read by getConnection both before and after waiting, so a request added after a flush still
	 * ends up marked stopped.
	 */
	private boolean isShutdown = false;
	private boolean isSuspended = false;

	/**
	* Marks the queue as shut down and flushes all requests that are currently pending.
	*/
	public void shutdown() {
		// The flag is set before flushing, so a request queued after the flush is caught by
		// getConnection's own check after it queues.
		isShutdown = true;
		flush();
	}

	/**
	 * Clears the suspended state of the queue.
	 */
	public void resume() {
		// Only clears the flag; requests already flushed stay stopped and nothing is woken.
		isSuspended = false;
	}

	/**
	 * Marks the queue as suspended.
	 * 
	 * @param bRejectRequests True if the requests on the queue should be flushed.  False means
	 * 		that they remain on the queue.
	 */
	public void suspend(boolean bRejectRequests) {
		// Without a flush, threads already waiting keep waiting until notified or timed out, and
		// getConnection then marks their requests stopped when they wake.
		isSuspended = true;
		
		if (bRejectRequests) {
			flush();
		}
	}

	/**
	 * This method flushes all requests currently on the queue.  It marks each request
	 * as stopped and notifies the thread waiting on it.
	 */
	void flush() {

		LinkedList copyQueue = null;
		
		// Changes to the contents of the queue must be synchronized.
		
		synchronized (this) {
			if (queue.isEmpty() == true) {
				return;
			}
			// Copy the list
			copyQueue = new LinkedList();
			// The list is copied and cleared under the monitor, and the notifications below run
			// after it is released, so this method never holds the queue monitor and a request
			// monitor together.
			copyQueue.addAll(queue);

			// Clear the queue
			queue.clear();
		}
		
		// Notify any clients waiting on a request.

		while(copyQueue.isEmpty() == false) {

			PlanningDataServiceRequest request = null;

			request = (PlanningDataServiceRequest)copyQueue.removeFirst();
			
			// The stopped flag is set before notify, so it is already set when the waiting thread
			// resumes.
			request.setServiceStopped(true);

			synchronized (request) {
				request.notify();
			}
		}
	}

	public PlanningDataServiceQueue() {

        super();
        queue = new LinkedList();
    }

	public int getQueueSize() {

		synchronized(this) {

			return queue.size();
		}
	}
		
	/**
	 * Counts only requests with NONE affinity; requests tied to a process are left out even if the
	 * process could serve them.
	 */
	public int getNonAffineQueueSize() {

		int size = 0;

		synchronized(this) {

			ListIterator list = queue.listIterator(0);				

			while ( list.hasNext()) {

				PlanningDataServiceRequest request = (PlanningDataServiceRequest)list.next();

				if (request.getAffinity() == RequestAffinity.NONE) {
					size++;
				}
			}
		}

		return size;
	}
	
	/**
	 * Passing -1 as the process ID means entries with NONE affinity or a process ID of -1 match;
	 * getConnection uses this to see whether its request is first in line among non-affine
	 * waiters.
	 */
	private PlanningDataServiceRequest getNextNonAffineRequest() {

		return getNextRequest(false, -1, false);
	}

	/**
	 * Returns the first match in queue order without removing it, or null; the caller must hold
	 * this object's monitor. affineOnly picks the affine rule, otherwise the non-affine rule.
	 */
	private PlanningDataServiceRequest getNextRequest(
			boolean affineOnly, int processID, boolean getCancelAffine) {
				
		PlanningDataServiceRequest nextAffineRequest = null;

		if (queue.isEmpty() == true) {
			return null;
		}

		ListIterator list = queue.listIterator(0);				

		if (affineOnly) {
			while( list.hasNext()) {
				PlanningDataServiceRequest request =
						(PlanningDataServiceRequest)list.next();

				if (isValidAffineRequest(processID, getCancelAffine, request)) {
					return request;
				}
			}
		} else {
			while( list.hasNext()) {
				PlanningDataServiceRequest request =
						(PlanningDataServiceRequest)list.next();

				if (isValidNonAffineRequest(processID, request)) {
					return request;
				}
			}
		}

		return null;
	}

	/**
	 * Example: a connection for process 3 with getCancelAffine false accepts a non-CONTROL,
	 * non-SESSION affine request for process 3, rejects a CONTROL request for process 3 (that
	 * needs getCancelAffine true) and never accepts a SESSION request.
	 */
	private boolean isValidAffineRequest(int processID, boolean getCancelAffine,
			PlanningDataServiceRequest request) {
		
		if (request.getAffinity() == RequestAffinity.NONE) {
			return false;
		}
		if (request.getAffinity() == RequestAffinity.SESSION) {
			return false;
		}
		if (request.getProcessID() != processID) {
			return false;
		}
		if (
			(request.getAffinity() == RequestAffinity.CONTROL) != getCancelAffine) {
			return false;
		}
		return true;
	}

	/**
	 * A NONE request matches any connection; any affine request, SESSION included, matches only
	 * when its process ID equals the connection's.
	 */
	private boolean isValidNonAffineRequest(int processID,
			PlanningDataServiceRequest request) {
		
		if (request.getAffinity() == RequestAffinity.NONE) {
			return true;
		}
		
		if (request.getProcessID() == processID) {
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Returns the affinity of the request that received the connection, or null when none matched.
	 */
	public RequestAffinity wakeNextRequest(PlanningDataServiceConnection serverConn,
			int processID) {
		
		PlanningDataServiceRequest nextRequest = null;

		PlanningDataServiceRequest nextAffineRequest = null;

		synchronized(this) { // needed to satisfy GETing thread

			// wake the first matching request in the queue

            if (queue.isEmpty() == true) {
				return null;
			}

			// The connection's mode decides which matching rule selects the request.
			boolean affineOnly = serverConn.isAffineOnly();
			nextRequest =
					getNextRequest(affineOnly, processID, serverConn.isCancelOnly());

			while (nextRequest != null ) {

					// The entry is removed before its connection is checked, so an entry that
					// already has a connection is dropped and cannot be found again; each pass
					// shrinks the list, so the loop ends.
					queue.remove(nextRequest);

				// if request already has a connection, continue

				synchronized(nextRequest) {
					
					if(nextRequest.hasServerConnection() == false) {
							
						if (perf_cat.isInfoEnabled()) {
							perf_cat.info("Assigned connection to " + nextRequest);
						}
								
						if (category.isDebugEnabled()) {
							category.debug("Assigned connection to " + nextRequest);
						}

						// The connection is flagged non-affine or affine to match the request it
						// now serves.
						RequestAffinity requestAffinity = nextRequest.getAffinity();
						if (requestAffinity == RequestAffinity.NONE) {
							serverConn.setNonAffine(true);
						} else {
							serverConn.setNonAffine(false);
						}
						
						// The connection is attached and notify sent while holding the request's
						// monitor; getConnection checks hasServerConnection under that same
						// monitor before waiting, so this wake-up is never lost.
						nextRequest.setServerConnection(serverConn);
						
						nextRequest.notify();


						return requestAffinity;
					}
				}
					
				nextRequest = getNextRequest(
					affineOnly, processID, serverConn.isCancelOnly());
			}

		}
		
		return null;
	}

	/**
	 * Returns normally whether or not a connection was attached (timeout, stop, or an ABSOLUTE or
	 * CONTROL give-up), so the caller must check the request; only an ABSOLUTE request for a
	 * missing process gets NoSuchObjectException.
	 */
	public void getConnection(PlanningDataServiceRequest request, long timeout)
		throws NoSuchObjectException {

        boolean debugEnabled = category.isDebugEnabled();

        if (debugEnabled) {
			category.debug("Entering PlanningDataServiceQueue.getConnection(), timeout=" +
					timeout);
		}

		PlanningDataServiceConnection serverConn = null;

		// The direct lookup and queue.add share one synchronized block, so wakeNextRequest cannot
		// run between a failed lookup and the add.
		synchronized(this) {
            if (request.getAffinity() == RequestAffinity.NONE) {
                category.debug("Requesting non-affine connection...");
				serverConn = processList.getNonAffineConnection();
			} else {
				try {
                    RequestAffinity reqAffinity = request.getAffinity();
                    if (category.isDebugEnabled()) {

                        if (reqAffinity == RequestAffinity.CONTROL) {
                            category.debug("Requesting affine connection for cancel operation...");
                        }
                        else if (reqAffinity == RequestAffinity.SESSION) {
                            category.debug("Requesting session affine connection...");
                        }
                        else {
                            category.debug("Requesting affine connection...");
                        }
                    }
					serverConn = processList.getAffineConnection(request.getProcessID(),
							reqAffinity);
				} catch(NoSuchObjectException e) {
					if (category.isDebugEnabled()) {
						category.debug("Requested process (" + request.getProcessID() +
								") does not exist... ");
					}
					// Only ABSOLUTE propagates; SESSION, CONTROL and other kinds are downgraded to
					// NONE, and the caller's timeout is replaced by the default.
					if (request.getAffinity() == RequestAffinity.ABSOLUTE) {
						// We will re-throw the exception and exit the
						// method here
						category.debug("Leaving PlanningDataServiceQueue.getConnection()");
						throw e;
					} else {	
						category.debug("Requesting non-affine connection... " +
								"because the affine request requested a non-existent process");
						timeout = getDefaultTimeout();
						if (debugEnabled) {
							category.debug("changed queue timeout to default: " +
									timeout);
						}
                        request.setAffinity(RequestAffinity.NONE, timeout);
						serverConn = processList.getNonAffineConnection();
					}
				}
			}
			
			if (serverConn != null) {
				if (perf_cat.isInfoEnabled()) {
					perf_cat.info("Assigned connection to " + request);
				}
	
				if (category.isDebugEnabled()) {
					category.debug(
						"Assigned connection " + serverConn + " to " + request);
				}

				request.setServerConnection(serverConn);
				category.debug("Leaving PlanningDataServiceQueue.getConnection()");

				return;
			}

			// add request to the queue and
			// wait for the server to assign connection.
				
			perf_cat.info("No requested connection available.  Adding request to the queue");
			category.debug("No requested connection available.  Adding request to the queue");					
	
			// The request stays in the list while it waits; wakeNextRequest removes it when it
			// gets a connection, and each exit path below removes it otherwise.
			queue.add(request);
		}
		
		// Catches a shutdown or suspend that happened before the add, which a flush would have
		// missed.
		if (isShutdown || isSuspended) {
			synchronized(this) {
				queue.remove(request);
			}
	
			request.setServiceStopped(true);

			return;
		}
		
		long queueTime = System.currentTimeMillis();
		// Tell the Process List that we may need to create more services

		synchronized(request) {
			
			// No hint is sent for ABSOLUTE and CONTROL requests, which never fall back to another
			// process's connection.
			if (request.getAffinity() != RequestAffinity.ABSOLUTE 
					&& request.getAffinity() != RequestAffinity.CONTROL) {
                category.debug("Sending hint that another process should be started");
				processList.createAnotherProcess();
            }

            // the request can get the server connection if one of the server
            // connections was freed by the wakeNextRequest
			try {
				// wakeNextRequest may already have attached a connection since the add; checking
				// under the request's monitor keeps its notify from being missed.
				if (request.hasServerConnection() == false) {

                    if (perf_cat.isInfoEnabled()) {
						perf_cat.info("No connections are available.  The request is queued for at most "
							+ timeout + " ms");
					}

					if (category.isDebugEnabled()) {
						category.debug("No connections are available.  The request is queued for at most" + timeout + " ms");
					}

					queueTime = System.currentTimeMillis();

					request.getRequestInfo().setQueueDepth(queue.size());
					
					if (!isShutdown && !isSuspended) {
						// A timeout of 0 waits until notified; an interrupt is swallowed and
						// treated like a timeout.
						request.wait(timeout);
					}
				}
			} catch (InterruptedException e) {
			}
		}

		// Catches a flush or suspend that happened during the wait.
		if (isShutdown || isSuspended) {
			synchronized(this) {
				queue.remove(request);
			}
	
			request.setServiceStopped(true);
			
			return;
		}
		
		// A NONE request that timed out skips this block and leaves through the final removal
		// without a connection.
		if (request.hasServerConnection() == false
			&& request.getAffinity() != RequestAffinity.NONE) {
				
			// These give up without a connection and without the stopped flag being set.
			if (request.getAffinity() == RequestAffinity.ABSOLUTE 
						|| request.getAffinity() == RequestAffinity.CONTROL) {
				category.debug("Absolutely affine connection not retrieved within the time limit, Not switching to non-affined");
				
				// We will not switch from an affine request to a non-
				// affine one.  That is what absolute affinity is.
				synchronized(this) {
					queue.remove(request);
				}
				
				return;
			}
			
			perf_cat.info("Affine connection not retrieved within the time limit, switching to non-affine");		
			// affined request timed out
			// switch to non affine
			category.debug("Affine connection not retrieved within the time limit, switching to non-affine");		
            timeout = getDefaultTimeout();
            // The request is still queued, so as NONE it now matches any connection passed to
            // wakeNextRequest.
            request.setAffinity(RequestAffinity.NONE, timeout);
			if (category.isDebugEnabled()) {
				category.debug(
					"Switching queue timeout limit to: " + timeout);
			}

			// check if a non-affine connection is available
			synchronized(this) {
				
				// This is why we are synchronizing this block
				// of code....Having another thread use a connection
				// that we retrieved from the process list while
				// we are trying to get our request is not good
				
				PlanningDataServiceRequest checkAffinedRequest = getNextNonAffineRequest();

				// A direct grab only happens if no earlier non-affine waiter exists. Example: with
				// queue [A(NONE), this request(now NONE)], A is returned, so this request waits
				// its turn instead.
				if (checkAffinedRequest == request) { // is the first in the queue?
					if ( request.hasServerConnection() == false) {
						serverConn = processList.getNonAffineConnection();
						if (serverConn != null) {
							perf_cat.info("Got requested connection");
							category.debug("Got requested connection");		
							// Time spent since the wait began, before this direct grab.
							queueTime = System.currentTimeMillis() - queueTime;
							request.getRequestInfo().setQueueTime(queueTime);
							
							request.setServerConnection(serverConn);
							queue.remove(request);
						
							category.debug("Leaving PlanningDataServiceQueue.getConnection()");							
							return;
						}
					}
				}

				timeout = getDefaultTimeout();
			}
			// No connection available yet; wait for one
			synchronized (request) {
				try {
					if (request.hasServerConnection() == false) {
						category.debug("Sending hint that another process should be started");
						processList.createAnotherProcess();
                        if (perf_cat.isInfoEnabled()) {
							perf_cat.info("No connections are available.  The request is queued for at most"
								+ timeout + " ms");
						}
	
						if (category.isDebugEnabled()) {
							category.debug("No connections are available.  The request is queued for at most"
								+ timeout + " ms");
						}

						// Checked under the request's monitor just before a second wait.
						if (isShutdown || isSuspended) {
							request.setServiceStopped(true);
						} else {
							request.wait(timeout);
						}
                    }
				} catch (InterruptedException e) {}
			}
		} else if (category.isDebugEnabled()) {
			if (request.hasServerConnection() == false) {
				StringBuffer sb =
					new StringBuffer(
						"Could not get connection even after queueing");
				sb.append("(");
				sb.append(request.getAffinity());
				sb.append(")");
				category.debug(sb.toString());
			} else {
				category.debug("Got requested connection");
            }
		}

		// Recorded on every path that reaches here, whether or not a connection was obtained.
		queueTime = System.currentTimeMillis() - queueTime;
		request.getRequestInfo().setQueueTime(queueTime);

		synchronized(this) {
			// Has no effect if wakeNextRequest already removed the request.
			queue.remove(request);
		}

		return;
	}

    public void setProcessList(ProcessList processList) {

        this.processList = processList;
    }

	/**
	 * Also called while the queue monitor is held; the monitor is reentrant, so this does not
	 * block.
	 */
	synchronized long getDefaultTimeout() {
		return defaultTimeout;
	}
	public synchronized void setDefaultTimeout(long defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}
	
	/**
	 * Returns a snapshot; later changes to the queue do not affect it.
	 */
	public Collection getRequests() {

		ArrayList list = null;

		synchronized(this) {

			list = new ArrayList(queue);
		}

		return list;
	}
}
