package com.norbevia.pogo.async.impl;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.capacity.ServiceCapacityConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MCUtils;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.pdk.performance.events.ServiceEvent;
import com.norbevia.pogo.reportservice.ConnectionAssignmentInterlock;
import com.norbevia.pogo.util.PogoLogger;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.lang.StringUtils;

/**
 * Access class for use by POGO Transport to use in handling state mgmt of pending async conversations.
 * For WBAS, conversation start points are defined by WBAS annotations the conversation status
 * element in the response payload.
 *
 */
public class AsyncContextImpl implements AsyncContext
{
    /**
     * Comments in this class describe the async state machine and the waiting protocol. The state
     * transitions themselves are enforced by AsyncConversationState.
     */
    private static final PogoLogger log = PogoLogger.getLogger();
    private String conversationID;
    private Object contextObject;
    private AsyncService service;
    private MessageContext messageContext;
    private AsyncRequestThread requestThread;

    public String getConversationID()
    {
        return conversationID;
    }

    public void setContextObj(Object obj)
    {
        contextObject = obj;
    }

    public Object getContextObj()
    {
        return contextObject;
    }

    public MessageContext getMessageContext()
    {
        return messageContext;
    }

    public AsyncState getState()
    {
        return asyncState.getAsyncState();
    }

    
    /**
     * reset state to new, and reset anything that needs it.
     */
    public void resetState()
    {
        // Clearing the done flag lets waitForDone block again for the next execution instead of
        // returning at once.
        asyncState.setNew();
        doneFlag[0] = false;
    }
    
    /**
     * Each state transition is checked and locked inside AsyncConversationState. Callers only
     * catch AsyncStateException when a transition is refused.
     */
    private AsyncConversationState asyncState = new AsyncConversationState ();
    /**
     * This one-element array serves as both the done flag and the monitor for wait/notify. The
     * array reference never changes, so every thread locks the same object, and the element is
     * only written while that lock is held.
     */
    private boolean [] doneFlag = new boolean[1];
    /**
     * Counted in expiry-timer ticks. The expiry task bumps it; setWaitPending(true) puts it back
     * to 0.
     */
    private int abandonedTickCount;
    private Handler onCompletionHandler;
    private boolean waitIsPending;
    private ServiceCapacityConfiguration serviceCapacityConfiguration;
    private Date queueTime;
    private ConnectionAssignmentInterlock connectionAssignmentInterlock = new ConnectionAssignmentInterlock();

    AsyncContextImpl (String conversationID, AsyncService service, MessageContext originalRequest)
    {
        this.conversationID = conversationID;
        this.service = service;
        messageContext = originalRequest;
        this.doneFlag[0] = false;
        this.abandonedTickCount = 0;
    }

    void setConversationID(String conversationID)
    {
        this.conversationID = conversationID;
    }

    /**
     * Queued.
     */
    void setQueued()
    {
        // The queue time is recorded even if the state change below is refused, so getQueuedTime
        // always measures from this call.
        queueTime = new Date();
        try
        {
            // Only NEW may become QUEUED. Any other state is kept and only logged.
            asyncState.setQueued();
        }
        catch (AsyncStateException e)
        {
            log.warn ("queued an async context that is not ready to execute", e);
        }
    }
    
    
    /**
     * Invoke the request on the AsyncService.  called from AsyncController.
     *
     */
    public void runRequest (AsyncRequestThread requestThread)
    {
        // The thread is recorded so cancelRequest, abandonRequest and release can interrupt it
        // while it runs. It is cleared again at the end of this method.
        setRequestThread(requestThread);
        
        // has request been cancelled before we could execute it?
        if (asyncState.getAsyncState() == AsyncState.CANCELLED || asyncState.getAsyncState() == AsyncState.ABANDONED)
        {
            log.debug("request was cancelled before we could execute it.");
            getMessageContext().setFault (new Fault ("REQUEST_CANCELLED"));
            announceDone();
        }

        try
        {
            // Only NEW or QUEUED may become EXECUTING. A cancelled or abandoned context fails
            // here, so the service is not invoked and the catch below sets a fault.
            asyncState.setExecuting();
            invokeService();
            log.debug("returned from service.invoke()");
            // The completion handler runs after the service returns and before cancelled output is
            // drained.
            invokeOnCompletionHandler();
            
            // request might have been cancelled while it was executing, and the conversation output must be discarded.
            if (getState() == AsyncState.CANCELLED || getState() == AsyncState.ABANDONED)
            {
                discardCancelledRequest();
            }
        }
        catch (AsyncStateException e)
        {
            log.error ("unable to set state of async request to executing", e); 
            getMessageContext().setFault (new Fault ("INVALID_ASYNC_STATE_TRANSITION", e));
        }
        catch (Throwable t)
        {
            log.error ("Async service threw an unexpected exception or throwable", t);
            getMessageContext().setFault (new Fault ("ASYNC_SERVICE_THREW"));
        }        
            
        try
        {
            // The final state is FAULTED if any fault was set. Otherwise it is OUTPUTREADY, and
            // the wait becomes pending, which restarts the abandonment tick count.
            if (getMessageContext().isFaulted())
            {
                log.debug ("async execution produced a fault.");
                asyncState.setFaulted();
            }
            else
            {
                asyncState.setOutputReady();
                setWaitPending (true);
            }
        }
        catch (AsyncStateException e)
        {
            log.debug ("Unable to set state of async request to execution complete.  The request may have been cancelled, or completed already.", e);  
        }
        
        // Waiters are always released, even after a fault or a refused transition. Without this
        // they would sit out the full threshold.
        announceDone();
        setRequestThread(null);
    }

    private void invokeService()
    {
        // completed() is called in the finally block, so the timing is recorded even when the
        // service throws.
        PerformanceEvent perfEvent = new ServiceEvent(getServiceName(), getMessageContext());
        try
        {
            service.invoke(this);
        }
        finally
        {
            perfEvent.completed();
        }
    }

    /**
     * Get the service name, or class name if service name is considered undefined.
     * may not reliably work with third party implementations that don't override
     * toString().
     * @return service name
     */
    private String getServiceName()
    {
        String serviceName = service.toString();
        // A name containing "@" is taken as Object's default toString. For example,
        // "a.b.MyService@1f2e" is reported as "MyService".
        return isUndefined(serviceName) ? service.getClass().getSimpleName() : serviceName;
    }

    /*
     * TODO: be robust against third-party service implementations that don't override
     * toString().
     */
    private boolean isUndefined(String serviceName)
    {
        // assume anything with an @ is undefined, must be bad default toString()
        return StringUtils.contains(serviceName, "@");
    }

    private void discardCancelledRequest()
    {
        MessageContext mc = getMessageContext();
        
        log.debug ("discardCancelledRequest() enter");
        try
        {
            // read the output (attachments) and discard it
            Iterator<?> itAttachments = (Iterator)mc.getProperty("response.attachments");
            // Each attachment is an InputStream. Its part headers are parsed first, then its body
            // is read and dropped in 8 KB chunks.
            if (itAttachments != null && itAttachments.hasNext())
            {
                byte [] buf = new byte[8*1024];
                while (itAttachments.hasNext())
                {
                    log.debug("reading an attachment prepared by the service");
                    InputStream pis = (InputStream)itAttachments.next();
                    // consume the part headers before the part data
                    new InternetHeaders (pis);
    
                    while (pis.read(buf) > 0)
                    {
                        // discard data
                    }                
                }
            }
        }
        catch (Exception x)
        {
            // A read failure is only logged, so the attachment property and the cleanables are
            // still handled below.
            log.debug ("exception while attempting to read and discard response to cancelled request",x);
        }
        
        // Removing the attachments means the discarded output cannot be sent later.
        mc.setProperty("response.attachments", null);

        List<Cleanable> cleanables = MCUtils.getCleanables (mc);
        
        if (cleanables != null)
        {
            int cleanablesSize = cleanables.size();
            log.debug("discardCancelledRequest() : There are ", cleanablesSize, " items to be cleaned");
            // The size is taken once; each cleanable gets clean() in list order, and then the list
            // is emptied.
            for (int i = 0; i < cleanablesSize; i++)
            {
                Cleanable c = cleanables.get(i);
                log.debug ("calling clean on ", c.getClass().getName(), ", ", c);
                c.clean (mc);
            }
            cleanables.clear();
        }

    }
    
    
    void announceDone()
    {
        // The flag stays true after notify, so any later waitForDone call returns without waiting.
        synchronized (this.doneFlag)
        {
            // async execution is complete.  the wait() can exit
            // by setting result, any threads waiting for async execution to complete can exit the wait state
            log.debug ("announce async execution is complete");
            this.doneFlag [0] = true;
            this.doneFlag.notifyAll();
        }
    }
    
    boolean waitForDone()
    {
        // The flag is checked under the same lock that announceDone uses. A completion therefore
        // cannot slip in between the check and the wait and be missed.
        synchronized (this.doneFlag)
        {
            // check if done before we wait  - if already done, result 
            // has already been gathered and written. just return.
            if (this.doneFlag [0] == true)
            {
                log.debug ("waitForDone() - async execution is complete");
                return true;
            }
            // if the request is still in process, wait for it to complete
            int threshold = service.getAsyncThreshold();
            if (threshold < 0)
            {
                log.error ("invalid async threshold: ", threshold,", using 60s.");
                threshold = 60;
            }
            try
            {
                log.debug ("waitForDone() - will wait for async execution to complete");
                this.doneFlag.wait (threshold * 1000);
                log.debug ("waitForDone() - finished waiting");
            }
            catch (InterruptedException e)
            {
                log.debug ("waitForDone() - wait interrupted");
            }
            log.debug("doneFlag = ", this.doneFlag [0]);
            // false means the wait ended before completion, through timeout, interrupt or wakeup
            // without announceDone.
            return this.doneFlag [0];
        }
    } 
    
    
    /**
     * Indication by the WBAS Service Implementation that output is ready to be returned to the requestor.
     */
    public void outputReady()
    {
        try
        {
            // Repeating OUTPUTREADY is a no-op, so both this call and runRequest can set it.
            asyncState.setOutputReady();
        }
        catch (AsyncStateException e)
        {
            log.error ("Unable to set state of async request to execution complete.  The request may have been cancelled.", e);  
        }
        // Waiters are released even if the transition was refused.
        announceDone();
        setWaitPending (true);
    }
    
    public String toString()
    {
        return "AsyncContext-" + conversationID + ", runState=" + asyncState;
    }

    /**
     * Called by the expiry task while it holds this context's monitor.
     */
    int bumpTickCount()
    {
        return ++abandonedTickCount;
    }
    
    int getTickCount()
    {
        return abandonedTickCount;
    }

    private void resetTickCount()
    {
        abandonedTickCount = 0;
    }

    /**
     * This notification is to announce that a wait has been received  for this async context by the pogo thread
     * that will issue the wait reply.  
     */
    void waitReceived(MessageContext mc)
    {
        // there is now one less wait pending.
        setWaitPending (false);
        // The pending flag is cleared before the service call, so the expiry task stops counting
        // ticks for this wait.
        service.waitReceived (mc, this);
    }
        
    


    void abandonRequest()
    {
        // ABANDONED is set first, so a runRequest still in progress discards its output when the
        // service returns.
        asyncState.setAbandoned();
        service.abandon (this);
        discardCancelledRequest ();
        interruptRequestThread();
    }
    
    /**
     *  A cancelWait command uses this to cancel the request.
     *  
     */
    void cancelRequest (MessageContext mc)
    {
        // CANCELLED is set before the service and the thread are told, so runRequest sees it after
        // service.invoke returns.
        asyncState.setCancelled();
        service.cancel (mc, this);
        interruptRequestThread();
        setWaitPending (false);
    }

    /**
     * set the thread that is running this request.
     * If not null, the thread will be interrupted by a cancelWait.
     * @param requestThread
     */
    private void setRequestThread(AsyncRequestThread requestThread)
    {
        this.requestThread = requestThread;
    }

    private void interruptRequestThread()
    {
        if (requestThread != null)
        {
            log.debug("interrupting async request thread: ", requestThread.getName());
            requestThread.interrupt();
        }
    }
    
    /**
     * release triggered by non wait based finalize call on async service.  The callback should not exist at
     * this point, but do the cancellation anyway for sanity.
     */
    void release()
    {
        // The pending wait is cleared so the expiry task stops counting this context.
        asyncState.setCancelled();
        setWaitPending(false);
        interruptRequestThread();
    }
    
    /**
     * Triggered by a getOutput async request.
     */
    void getOutput(MessageContext mc)
    {
        // The wait is no longer pending, whether or not the transition below succeeds.
        setWaitPending(false);
        try
        {
            // Only OUTPUTREADY may become COMPLETE; it is a no-op if already COMPLETE or
            // CANCELLED. Any other state skips service.getOutput and sets a fault.
            asyncState.setComplete();
            service.getOutput (mc, this);
        }
        catch (AsyncStateException e)
        {
            // the request execution probably finished already, and there is a timing window during which the request could be cancelled.
            log.error ("getOutput() - cannot get output, invalid async state transition", e);
            mc.setFault (new Fault ("INVALID_ASYNC_STATE_TRANSITION_CANT_GETOUTPUT", e));
        }
    }

    /**
     * WBAS Annotation
     * Called only in pogo transport code when it knows that the service has started a conversation.
     * @param mc {@link MessageContext}
     */
    void working(MessageContext mc)
    {
        service.working (mc, this);
        // The response envelope is stored under "<responseName>.envelope" and must be present
        // here.
        BIBusEnvelope responseEnv = (BIBusEnvelope)mc.getProperty (mc.getResponseName() + ".envelope");
        prepareTracking(responseEnv);
        responseEnv.setConversationContextStatus("working");
        // Setting the wait pending resets the tick count, so the abandonment clock starts again
        // from this reply.
        setWaitPending(true);
    }

    /**
     * WBAS Annotation
     * Called only in pogo transport code when it knows that the service is still working on a conversation.
     * @param mc {@link MessageContext}
     */    
    void stillWorking(MessageContext mc)
    {
        service.stillWorking (mc, this);
        BIBusEnvelope responseEnv = (BIBusEnvelope)mc.getProperty (mc.getResponseName() + ".envelope");
        responseEnv.setConversationContextStatus("stillWorking");
        setWaitPending(true);
    }    

    /**
     * Called only in pogo transport code when it knows that the service caller is
     * about to receive data.
     * @param mc {@link MessageContext}
     */
    void responseReady(MessageContext mc)
    {
        service.responseReady(mc, this);
        BIBusEnvelope responseEnv = (BIBusEnvelope)mc.getProperty (mc.getResponseName() + ".envelope");

        // No envelope means no status to read, so the state is left unchanged.
        if (responseEnv == null)
        {
            log.debug("hmm, in responseReady and responseEnv is null.  This probably means that the reply is a fault.");
        }
        else 
        {
            String status = responseEnv.getConversationContextStatus();
            log.debug ("in responseReady(), service generated response status: ", status);
            try
            {
                // pick up status written by the adapter
                if (!"complete".equals(status))
                {
                    if ("conversationComplete".equals(status))
                    {
                        asyncState.setComplete();
                    }
                    else if ("stillWorking".equals(status))
                    {
                        setWaitPending(true);
                        asyncState.setOutputReady();
                    }
                    else
                    {
                        log.error ("unexpected async conversation response status: ", status);
                    }
                }
            }
            catch (AsyncStateException e)
            {
                log.error ("illegal async state change.", e);
            }
        }
    }


    /**
     * Write the information that lets us tie up activity after an expected asyn request 
     * to the NodeID, process ID, and conversation context.
     * @param responseEnv
     */
    private void prepareTracking(BIBusEnvelope responseEnv)
    {
        responseEnv.setConversationContextID(getConversationID());
        // The process ID written here is always 0.
        responseEnv.setConversationContextNodeID(NodeID.getSelf().getGuid());
        // use a place-holder value.
        responseEnv.setConversationContextProcessID(0);
    }

    /**
     * Configure a handler that gets called when the async conversation completes.
     *
     */
    void setCompletionHandler (Handler onCompletionHandler)
    {
        this.onCompletionHandler = onCompletionHandler;
    }

    /**
     * Invoke the OnCompletionHandler for this async context.  If no handler is set, do nothing.
     * @throws PogoException
     *
     */
    void invokeOnCompletionHandler()
    throws PogoException
    {
        if (onCompletionHandler == null)
        {
            log.debug ("no onCompletionHandler has been set.");
        }
        else
        {
            log.debug ("invoking onCompletionHandler");
            onCompletionHandler.invoke (getMessageContext());
        }
    }
    
    /**
     * useAsync() specified ReplyNow config option - reply to requestor as though it were not an async request.
     * This is allowed to be called on the original thread, or any thread in the pool.
     * @param mc - MessageContext
     */
    void replyNow (MessageContext mc)
    {
        service.replyNow(mc, this);
    }


    /**
     * This locks on the context itself, the same monitor the expiry task holds while checking and
     * bumping the tick count.
     */
    synchronized void setWaitPending (boolean pending)
    {
        if (pending)
        {
            resetTickCount();
        }
        waitIsPending = pending;
    }
    



    synchronized boolean isWaitPending()
    {
        return waitIsPending;
    }

    /**
     * Called by the service adapter to configure per-service capacity control
     */
    public void setServiceCapacityConfiguration(ServiceCapacityConfiguration serviceCapacityConfiguration)
    {
        this.serviceCapacityConfiguration = serviceCapacityConfiguration;
    }
    
    public ServiceCapacityConfiguration getServiceCapacityConfiguration()
    {
        return serviceCapacityConfiguration;
    }
    /**
     * hand back the time in the queue in milliseconds
     */
    public long getQueuedTime()
    {
        if (queueTime != null)
        {
            // Returns milliseconds since setQueued, or 0 if never queued. For example, queued at
            // 1000 and now 1250 gives 250.
            return (System.currentTimeMillis()) - queueTime.getTime();
        }
        else
        {
            return 0;
        }
	}


    public void setMessageContext(MessageContext asyncMC)
    {
        messageContext = asyncMC;
    }

    public void setService(AsyncService service)
    {
        this.service = service;
    }

	public ConnectionAssignmentInterlock getConnectionAssignmentInterlock() 
	{
		return connectionAssignmentInterlock;
	}

    AsyncRequestThread getRequestThread()
    {
        return requestThread;
    }




}
