package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.util.PogoLogger;

import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The ReportServerQueue class is responsible for queuing requests made
 * in a server environment, where a request may need to wait for an available
 * connection or for the return of a connection matching its affinity.
 */
public class ReportServerQueue implements ReportServerQueueCallback,InteractiveReportList
{
  private static final PogoLogger log = PogoLogger.getLogger();
  
  /**
   * Marks this queue as shut down and releases all queued requests,
   * marking them as stopped.
   */
  public void shutdown()
  {
        // The flag is set before flush() so that woken requests and new arrivals both take the
        // stopped path.
        isShutdown = true;
        flush();
  }

  /**
   * Resumes this queue after it has been suspended.
   */
  public void resume() 
  {
    isSuspended = false;
  }

  /**
   * Suspends this queue.  While suspended, requests that cannot get a
   * connection right away are marked as stopped instead of waiting.
   * If immediate is true, queued requests are released as well.
   */
  public void suspend(boolean immediate)
  {	
    isSuspended = true;
    if (immediate)
    {
    	flush();
    }
  }
  
  /**
   * Requests are copied and cleared under the queue lock, but notified after it is released, so
   * the queue lock and each request lock are never held together here.
   */
  void flush()
  {
    // Take all items off the queue, then mark each as stopped and wake it up.
    LinkedList<ReportServerRequest> pendingRequests;
    
    synchronized (this) 
    {
    	if (queue.isEmpty() ) 
    	{
    		return;
    	}
    	else 
    	{
    		pendingRequests = new LinkedList<ReportServerRequest>();
    		pendingRequests.addAll(queue);
    		queue.clear();
    	}
    }
    while (! pendingRequests.isEmpty())
    {
    	ReportServerRequest request = pendingRequests.removeFirst();
    	// Set before notify so that the woken getConnection thread sees the stopped state.
    	request.setServiceStopped(true);
    	synchronized (request)
    	{
    		request.notify();
    	}
    }
  }
  /**
   * A list of all unfilled requests (requests for a ReportServerConnection).
   * 
   */
  private ConcurrentLinkedQueue<ReportServerRequest> queue = new ConcurrentLinkedQueue<ReportServerRequest>();
  
  /**
   * A list of existing processes.
   */
  private ProcessList processList;
  
  /**
   * Milliseconds to wait in queue until an unfilled request gives up.
   */
  private long defaultTimeout;
  
  /**
   * Flag to indicate if the service is in shutdown mode.
   */
  private boolean isShutdown;
    
  /**
   * Flag to indicate if the service is in suspended mode.
   */
  private boolean isSuspended;

  /**
   * Returns the number of requests currently in the queue.
   * 
   * @return queue items count
   */ 
  @Override
  public int getQueueSize()
  {
     synchronized (this)
    {
      // ConcurrentLinkedQueue.size() traverses the whole queue, so this costs time in proportion
      // to its length.
      return queue.size();
    }
  }
    
  /**
   * Returns the number of requests currently in the queue that have no affinity.
   * 
   * @return non-affine queue items count
   */ 
  @Override
  public int getNonAffineQueueSize()
  {
    int count = 0;
    synchronized (this)
    {
      Iterator<ReportServerRequest> iterator = queue.iterator();
      while (iterator.hasNext())
      {
        ReportServerRequest request = iterator.next();
        if (request.getAffinity() == RequestAffinity.NONE)
	      {
	        count++;
	      }
      }
    }
    
    return count;
  }
  
  /**
   * Retrieves the next request from the non-affined queue only
   * @return the first ReportServerRequest in the queue
   */
  private ReportServerRequest getNextNonAffineRequest()
  {
    // -1 matches only requests whose process ID is -1, so in practice this finds the first request
    // with affinity NONE.
    return getNextRequest(false, -1, false);
  }
  
  /**
   * Retrieves the next request from the queue - non-affined or affined request that belongs to an existing process
   * 
   * @return the first ReportServerRequest in the queue that meets the parameters - is affine to the process
   * and if it has to be non-affine only, then that too
   */
  private ReportServerRequest getNextRequest(boolean affineOnly, int processID, boolean isCancel)
  {
    ReportServerRequest nextRequest = null;
    
	  // Callers hold this queue's lock. The first match in FIFO order wins.
	  if (queue.isEmpty()) return null;
    
	  Iterator<ReportServerRequest> iterator = queue.iterator();
    
	  if (affineOnly)
	  {
	    while (iterator.hasNext())
      {
        nextRequest = iterator.next();
	      if (isValidAffineRequest(processID, isCancel, nextRequest))
        {
          return nextRequest;
        }
	    }
	  }
	  else
	  {
      while (iterator.hasNext())
      {
        nextRequest = iterator.next();
	      if (isValidNonAffineRequest(processID, nextRequest))
        {
          return nextRequest;
        }
	    }
	  }
  	  
	  // No request in the queue can be served by this connection.
	  return null;
  }
  
  /**
   * Decides whether this is a valid affine request or not.
   * @param processID process ID
   * @param isCancel flag to indicate if affine request is a cancel one or not
   * @param nextRequest request from the queue
   * @return true if this can be served by the process with passed in process ID else false
	 */
  private boolean isValidAffineRequest(int processID, boolean isCancel, ReportServerRequest nextRequest)
  {
    // An affine-only connection never serves NONE or SESSION requests. Others must belong to this
    // process, and CONTROL requests go only to cancel-only connections and vice versa.
    if (nextRequest.getAffinity() == RequestAffinity.NONE)
    {
      return false;
    }
    else if (nextRequest.getAffinity() == RequestAffinity.SESSION)
    {
      return false;
    }
    else
    {
      if (nextRequest.getProcessID() != processID)
      {
        return false;
      }
      else
      {
        if ( (nextRequest.getAffinity() == RequestAffinity.CONTROL) != isCancel)
        {
          return false;
        }
        else
        {
          return true;
        }
      }
    }
  }
  
  /**
   * Decides whether this is a valid non affine request or not.
   * @param processID process ID
   * @param nextRequest is the Request object from the queue
   * @return true if this is a valid non affine request else false 
   */
  private boolean isValidNonAffineRequest(int processID, ReportServerRequest nextRequest)
  {
    // A non-affine connection takes any NONE request, plus any request bound to this process
    // whatever its affinity.
    if (nextRequest.getAffinity() == RequestAffinity.NONE)
    {
      return true;
    }
    else if (nextRequest.getProcessID() == processID)
    //can have a request attached to a process and the queue affinity is none.
    {
      return true;
    }
    else
    {
      return false;
    }
  }

    
	/**
	 * Assigns the given connection to the next matching queued request and
	 * wakes that request up.
	 *
	 * @return the affinity of the woken request, or null if no queued request
	 * could be served by the connection
     */
    @Override
    public RequestAffinity wakeNextRequest(ReportServerConnection aConnection, int processID)
    {
        ReportServerRequest nextRequest = null;

        synchronized (this)
        {
          if (queue.isEmpty() )
          {
    		    // Just go home...
    		    return null;
          }

		  boolean affineOnly = aConnection.isAffineOnly();
		
          nextRequest = getNextRequest(affineOnly, processID, aConnection.isCancelOnly());
          
          while (nextRequest != null)
          {
            // Removed before the check, so a request that already holds a connection is also
            // dropped from the queue.
            removeReqFromQueue(nextRequest);
            synchronized (nextRequest)
            {
              // it's possible that the request has a connection, but hasn't removed itself from
              // the queue.  If the request already has a connection, then it's already being serviced
              // and we should ignore it.
              if (!nextRequest.hasServerConnection())
              {
                log.info("Assigned connection to ", nextRequest);
                RequestAffinity requestAffinity = nextRequest.getAffinity();
                if (requestAffinity == RequestAffinity.NONE)
                {
                  // The connection is marked non-affine exactly when the woken request has
                  // affinity NONE.
                  aConnection.setNonAffine(true);
                }
                else 
                {
                  aConnection.setNonAffine(false);
                }
                nextRequest.setServerConnection(aConnection);
                // Wakes the thread blocked in getConnection's wait(timeout).
                nextRequest.notify();
                return requestAffinity;
              }
              // The removed request can no longer match, so the loop ends once no queued request
              // fits.
              nextRequest = getNextRequest(affineOnly, processID, aConnection.isCancelOnly());
            }
          }
        }

        // if we get here, then no queued request matched the connection.
        return null;  // didn't find a request for the connection
    }
    
    /**
     * Retrieves a connection for the given request.  May cause a new process to be started and inserts
     * the request in a list of unfilled requests until it times out (over timeout milliseconds) or
     * gets something.
	 *
	 * @param aRequest the request object
	 * @param timeout how long in milliseconds the request may wait in the queue
     */
    public void getConnection(ReportServerRequest aRequest,
                              long timeout)
                              throws NoSuchObjectException
    {
      log.debug("Entering ReportServerQueue.getConnection(), timeout=", timeout);
      
      ServerConnection aConnection = null;
      synchronized(this)
      {
        // first try to get the requested affinity

        if (aRequest.getAffinity() == RequestAffinity.NONE)
        {
          log.debug("Requesting non-affine connection...");
          // A connection found immediately means the request never enters the queue.
          aConnection = processList.getNonAffineConnection();  
        }
        else
        {
          try 
          {
            RequestAffinity requestAffinity = aRequest.getAffinity();
		    logAffinity(requestAffinity);
            aConnection = processList.getAffineConnection(aRequest.getProcessID(), requestAffinity);
          }
          catch (NoSuchObjectException ex)
          {
            log.debug("Requested process (", aRequest.getProcessID(), ") does not exist... ");
            // Process-specific requests fail outright. Others are demoted to NONE with the default
            // timeout.
            if (isRequestProcessSpecific(aRequest))
            {
              log.debug("Leaving ReportServerQueue.getConnection() with no connection for control, get or absolute request.");
              throw ex;
            }
            else
            {
              log.debug("Requesting non-affine connection... because the affine request requested a non-existent process");
              timeout = getDefaultTimeout();
              log.debug("changed queue timeout to default: ", timeout);
              aRequest.setAffinity(RequestAffinity.NONE, timeout);
              aConnection = processList.getNonAffineConnection();
            }
          }
        }
                
        if (aConnection != null)
        {
          log.info("Assigned connection ", aConnection, " to ", aRequest);
          aRequest.setServerConnection(aConnection);
          log.debug("Leaving ReportServerQueue.getConnection()");
          return;
        }
        else
        {
          // A non-queueable request is rejected when no connection is available
          // and no more processes can be started.
          if (aRequest.isNonQueueable())
          {
            if (processList.isFull())
            {
              log.debug("No connections available and no more processes to start. Rejecting non-queueable request.");
              // Returns with no connection and without queuing; the caller sees
              // hasServerConnection() as false.
              return;
            }
          }
          
          // we have no connection available; add to queue
          log.info("No requested connection available.  Adding request to the queue");
          // Queued while still holding the lock, so wakeNextRequest can find the request before it
          // starts waiting.
          addReqToQueue(aRequest);
        }
      }

	  // Checked outside the lock; a suspended or shut-down queue never makes a request wait.
	  if ((isShutdown) || (isSuspended))
    {
      // we're not serving local requests anymore; kick-out.
      removeReqFromQueue(aRequest);
      //
      // indicate that the request failed because the service was stopped
      aRequest.setServiceStopped(true);
      return;
    }

	
    long queueStartTime = System.currentTimeMillis();
    synchronized (aRequest)
    {
      // A process-specific request can only be served by its own process, so starting another
      // process would not help it.
      if ( ! isRequestProcessSpecific(aRequest) )
      {
	    log.debug("Sending hint that another process should be started");
        processList.createAnotherProcess();  // start processing the queue if possible
      }

      try
      {
	    // wakeNextRequest assigns the connection and notifies while holding this request's lock.
	    // Checking under the same lock means a connection assigned after queuing is seen here, and
	    // the notify is not missed.
	    if (!aRequest.hasServerConnection())
        {
		  log.info("No connections are available.  The request is queued for at most ", timeout, " ms");
          queueStartTime = System.currentTimeMillis();
	      aRequest.getRequestInfo().setQueueDepth(queue.size()); 
		
		  if ((! isShutdown) && (! isSuspended))
          {
            // Object.wait(0) waits with no limit. A wakeup may come from a connection, from
            // flush(), or be spurious, so the state is checked again below.
            aRequest.wait(timeout);
		  }
        }
      }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }  // keep the interrupt status for the caller
    }
	
	if ((isShutdown) || (isSuspended))
    {
      // we're not serving local requests anymore; kick-out.
      removeReqFromQueue(aRequest);
      // indicate that the request failed because the service was stopped
      aRequest.setServiceStopped(true);
      return;
    }

    if (!aRequest.hasServerConnection() && (aRequest.getAffinity() != RequestAffinity.NONE))
    {
	// Affine Task did not get the connection. Let's see if it is OK to switch to non-affined
	if (isRequestProcessSpecific(aRequest))
	{
        log.debug("Absolutely affine connection not retrieved within the time limit. Not switching to non-affined");
        synchronized (this) 
		{ 
			// Removed under the queue lock, as in the other removals that follow a wait.
			removeReqFromQueue(aRequest); 
		}
	    return;
	}
	else
	{
        log.info("Affine connection not retrieved within the time limit, switching to non-affine");

        // Let's try and get a non-affine connection
        timeout = getDefaultTimeout();
        aRequest.setAffinity(RequestAffinity.NONE, timeout);
        log.debug("Switching queue timeout limit to: ", timeout);

        synchronized(this) 
        {
          // Even though the affinity is changed now, the request may exist on the queue even if it doesn't need to,
          // so, if it so happens that, this is the first item in the non-affine queue, let's not waste time for
          // starting another process and just go out to get a connection
          aConnection = null;
          // Only the head of the non-affine order may take a connection directly, which keeps
          // non-affine requests in FIFO order.
          if(getNextNonAffineRequest()==aRequest && !aRequest.hasServerConnection())
          {
            aConnection = processList.getNonAffineConnection();
            if(aConnection != null) 
            {
          	  log.info("Got requested connection");
              // Queue time counts from before the first wait, so it covers the affine phase as
              // well.
              aRequest.getRequestInfo().setQueueTime(System.currentTimeMillis() - queueStartTime);
              aRequest.setServerConnection(aConnection);
              removeReqFromQueue(aRequest);
              log.debug("Leaving ReportServerQueue.getConnection()");
              return;
            }
          }
          timeout = getDefaultTimeout();
        }
	
        synchronized (aRequest)
        {	
	      if (!aRequest.hasServerConnection())
          {
		  	try
		  	{
		    	log.debug("Sending hint that another process should be started");
    			processList.createAnotherProcess(); // start processing the queue if possible

	      		log.info("No connections available.  Request is queued for at most ", timeout, " ms");
			  	if ((!isShutdown) && (!isSuspended))
    		  	{
    		  		aRequest.wait(timeout);
			  	}
			  	else
			  	{
			  		// A request marked stopped here is caught by the caller's service-stopped
			  		// check.
			  		aRequest.setServiceStopped(true);
			  	}
		  	}
	      	catch (InterruptedException e) { Thread.currentThread().interrupt(); }  // keep the interrupt status for the caller and move on.
          }
        }
        }
      }
      else if (!aRequest.hasServerConnection())
      {
	      // so, affine or not, no connection was available
	      log.debug("Could not get connection even after queueing (", aRequest.getAffinity(), ")");
      }
      else 
      {
        log.debug("Got requested connection after queueing");
      }

      // Example: queued at 1000 ms and woken at 1450 ms records 450 ms.
      aRequest.getRequestInfo().setQueueTime(System.currentTimeMillis() - queueStartTime); 

      // the request is done waiting, so take it off the queue
      synchronized(this) 
      {  
        removeReqFromQueue(aRequest);
      }
    }
    
    /**
	  * Removes the request from the queue and updates the queue size
    */
    public void removeReqFromQueue(ReportServerRequest aRequest)
    {
      queue.remove(aRequest); 
      // Records the depth remaining after removal on the removed request.
      aRequest.getRequestInfo().setQueueDepth(queue.size()); 
    }
    
    /**
		* Adds the request to the queue and updates the queue size
    */
    public void addReqToQueue(ReportServerRequest aRequest)
    {
      queue.add(aRequest);
      // The recorded depth includes the request just added.
      aRequest.getRequestInfo().setQueueDepth(queue.size());
    }

    /**
		* Indicates if the request is absolutely affine or not
     */
    protected boolean isRequestProcessSpecific(ReportServerRequest request)
    {
	  // Process-specific affinities are never demoted to NONE.
	  return request.getAffinity().isProcessSpecific();
    }
    
	private void logAffinity(RequestAffinity requestAffinity) {
		if (requestAffinity == RequestAffinity.CONTROL) {
			log.debug("Requesting affine connection for cancel operation...");
		} else if (requestAffinity == RequestAffinity.SESSION) {
			log.debug("Requesting session affine connection...");
		} else if (requestAffinity == RequestAffinity.GET) {
			log.debug("Requesting get affine connection...");
		}
		else {
			log.debug("Requesting affine connection...");
		  }
	}

    /**
	 * Sets the list containing all active processes for this queue.
	 */
    public void setProcessList(ProcessList aList)
    {
      processList = aList;
    }
    
    /**
     * Returns how long in milliseconds a request will sit in the queue
     * before returning without a connection.
     */
    public synchronized long getDefaultTimeout()
    {
      return defaultTimeout;
    }
    
    /**
     * Sets how long in milliseconds a request will sit in the queue
     * before returning without a connection.
     * This is the timeout that is also used for setting the affinity type
     * so it needs to be there separate from the absolutely affine requests
     */
    @Override
	  public synchronized void setDefaultTimeout(long newDefaultTimeout)
    {
      defaultTimeout = newDefaultTimeout;
    }
    
    /**
     * Returns a copy of the current contents of the report service request queue
     */
	@Override
	public Collection<ReportServerRequestInformation> getRequests() 
	{
		ArrayList<ReportServerRequestInformation> list;
		
		synchronized (this)
		{
			// Copies the list, not the requests; each ReportServerRequest is exposed through its
			// ReportServerRequestInformation view.
			list = new ArrayList<ReportServerRequestInformation>(queue); 
		}
		
		return list;
	}
}
