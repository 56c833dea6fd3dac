/*
 * Wraps another handler, which must implement Asyncable, and decides per request whether it runs
 * inline or on a worker thread. invokeImpl takes the method name from the first element of the
 * SOAP body. "release" and process-specific requests (wait, cancel, getOutput) act on a context
 * already stored under the conversation ID. For other requests, the wrapped handler's
 * getAsyncRequest decides: a null service means a synchronous call. Otherwise an AsyncContextImpl
 * is stored in the context map and run by the controller, and the caller waits up to the
 * threshold. Whenever contexts are added or removed, free capacity is reported to
 * ServiceCapacityMediator. compose_impl must run before invokeImpl or start, because it creates
 * the controller and the context map.
 */
package com.norbevia.pogo.async.impl;

import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.async.Asyncable;
import com.norbevia.pogo.async.service.AsyncBIBusXMLHelper;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.capacity.ServiceCapacityConfiguration;
import com.norbevia.pogo.capacity.ServiceCapacityMediator;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.ThreadQueueMetrics;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.util.Iterator;
import java.util.Timer;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class AsyncHandler extends BasicHandler
{
  static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor( AsyncHandler.class.getName() );

  /**
   * Used when the maxThreads attribute parses to a value below 1, or when the runtime connection
   * property is missing or not a number. It also stays in effect when maxThreads is absent or not
   * numeric.
   */
  private static final int DEFAULT_MAXTHREADS = 5;
  /**
   * Requests from this service get no capacity configuration, so notifyCapacityChange skips them.
   */
  private static final String MONITOR_SERVICE = "MonitorServiceRequest";

  private Handler                wrappedHandler;
  /**
   * Same object as wrappedHandler, cast in compose_impl. It is asked on every request whether the
   * request should run asynchronously.
   */
  private Asyncable              asyncableHandler;
  private AsyncController        controller;
  /**
   * Keyed by conversation context ID, or by request ID when that is empty. An entry lives until
   * release, cancel, getOutput, or a faulted or complete wait removes it, or until the map's own
   * expiry drops it.
   */
  private AsyncContextMap        contextMap;
  private Handler                onCompletionHandler;

  private String                 serviceName;
  private int                    maxThreadsInt = DEFAULT_MAXTHREADS;

  /**
   * Created as a daemon timer so it does not keep the JVM alive; stop cancels it.
   */
  private Timer                   notificationTimer = new Timer(true);
  /**
   * Set only in configure, so capacity notices sent by stop, suspend or resume before any
   * configure carry a null server group.
   */
  private String                  myServerGroup;
  private String 	          connectionProperty;
  private String 	          peakConnectionProperty;
  /**
   * Set by stop and suspend and cleared by resume. configure reads it to report either zero
   * capacity or maxThreadsInt.
   */
  private boolean                 suspended;

  private String threadName;
  private int expiryCheckIntervalms;
  private int abandonLimit;
  private int graceLimit;

  public AsyncHandler()
  {
    super( logger );
  }

  public void invokeImpl( MessageContext mc ) throws PogoException
  {
    // The "request.envelope" property must hold a BIBusEnvelope; a missing one fails with
    // NullPointerException at getBody.
    BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty( "request.envelope" );

    String method = null;
    Element body = requestEnvelope.getBody();
    Iterator children = body.elementIterator();
    // Only the first child of the body names the method. An empty body leaves method null, which
    // skips the affinity check and goes straight to the async decision.
    if ( children.hasNext() )
    {
      Element ec = (Element) children.next();
      method = ec.getName();
    }
    logger.debug( "rxed request for method: " + method );

    // The context map is indexed by the conversation context ID, not by the requestID.
    final String convID = requestEnvelope.getConversationContextID();
    // Stored so handleAsyncRequest can read the key back from the message context.
    mc.setProperty( "request.conversationContextID", convID );

    if ( "release".equals( method ) )
    {
      //find the service that last processed the request as a foreground request
      AsyncService asyncService = asyncableHandler.getAsyncRequest( mc );
      if ( asyncService == null )
      {
        logger.error( "received an unexpected \"release\"" );

        // Consume the message.
        return;
      }

      logger.debug( "processing a release()" );
      // The context, possibly null, is attached to mc before the service's release runs. It is
      // removed and released only afterwards, and removing it also reports the freed capacity.
      if ( convID != null )
      {
        AsyncContextImpl context = contextMap.getContext( convID );
        mc.setProperty( "request.asyncContextImpl", context );
      }
      asyncService.release( mc );
      if ( convID != null )
      {
        AsyncContextImpl context = removeContextFromMap( convID );
        if (context != null)
          context.release();
      }
      return;
    }

    if ( method != null )
    {
      String action = (String)mc.getProperty("request.soapaction");
      // The affinity comes from the SOAP action; a process-specific one must be served against a
      // context held in this process, so the state machine is bypassed.
      RequestAffinity affinity = RequestAffinity.determineAffinity(action);
      if (affinity.isProcessSpecific())
      {
        handleAbsoluteAndControlRequests( mc, method, convID );
        return;
      }
    }

    // ask service if this request is async or not.
    AsyncService service = asyncableHandler.getAsyncRequest( mc );
    if ( service == null )
    {
      // not an asynchronous request. Invoke the handler directly.
      logger.debug( "Synchronous invocation." );
      // Synchronous path: the completion handler runs afterwards on the same thread, and only if
      // compose_impl resolved one.
      wrappedHandler.invoke( mc );

      if ( onCompletionHandler != null )
      {
        logger.debug( "invoking completion handler" );
        onCompletionHandler.invoke( mc );
      }

      // goes back down the chain in the normal manner
      return;

    }

    handleAsyncRequest( mc, requestEnvelope, service );
  }

  /**
   * Does all processing necessary to respond to an async request that is the
   * starting point for an asynchronous service request.
   *
   * @param mc
   * @param requestEnvelope
   * @param service
   */
  private void handleAsyncRequest( final MessageContext mc, final BIBusEnvelope requestEnvelope, final AsyncService service ) {
    // Runs on the caller's thread: it stores or reuses the context, hands it to the controller,
    // then blocks until the service finishes or the threshold passes.
    AsyncContextImpl asContext;

    // Create a new message context for the async request. We copy
    // selected parts.
    MessageContext asyncMC = createAsyncContext( mc );

    String newId = mc.getStrProperty( "request.conversationContextID" );
    // Example: with conversation ID "" and requestID "r1", the context is stored under "r1".
    if ( newId == null || "".equals( newId ) ) // if none, use...
      newId = mc.getStrProperty( "requestID" );
    asContext = contextMap.getContext( newId );
    // A context that already exists for the key is reused: its state is reset and the new message
    // context and service are installed, so a follow-up request continues the same conversation.
    if ( asContext == null )
    {
      // new request
      asContext = new AsyncContextImpl( newId, service, asyncMC );
      asContext.setCompletionHandler( onCompletionHandler );

      // Only make a configuration for services other than the monitor service
      if ( !requestEnvelope.isFromService( MONITOR_SERVICE ) )
         asContext.setServiceCapacityConfiguration(new ServiceCapacityConfiguration(serviceName, myServerGroup, 0));

      contextMap.addContext( newId, asContext );
    }
    else
    {
      asContext.resetState();
      asContext.setMessageContext( asyncMC );
      asContext.setService( service );
    }

    // Notify the capacity mediator about the number of available threads.
    notifyCapacityChange( asContext );

    // This will call the AsyncService from a separate thread.
    controller.handleRequest( asContext );

    logger.debug( "invokeImpl() - waiting for done: " + asContext );
    // wait until the service is done or the async threshold has passed
    if ( !asContext.waitForDone() )
    {
      logger.debug( "request not done within async threshold, reply working " + asContext );
      // The request has taken longer than the service's async threshold,
      // so we respond immediately with a "working" response.
      asContext.working( mc );

    }
    else
    {
      logger.debug( "request completed before async threshold" );

      // the service responded quickly, within the configured window.
      asContext.replyNow( mc );

      // Removal happens whenever the reply lacks a status of "complete", including when there is
      // no response envelope.
      if ( conversationContextStatusIsNotComplete( mc ) )
      {
        removeContextFromMap( newId );
      }
    }
  }

  private MessageContext createAsyncContext( final MessageContext mc )
  {
    // The cast requires a MessageContextImpl; any other implementation throws ClassCastException
    // here.
    MessageContext asyncMC = ((MessageContextImpl)mc).createRequestContextCopy();

    getPerformanceIndicator().handleAsyncContext( asyncMC );

    return asyncMC;
  }

  /**
   * Returns false only when a response envelope exists and its status equals "complete". A null
   * envelope or a null status both give true.
   */
  private boolean conversationContextStatusIsNotComplete( final MessageContext mc )
  {
    // The response envelope is stored under the response name plus ".envelope".
    BIBusEnvelope responseEnv = (BIBusEnvelope)mc.getProperty( mc.getResponseName() + ".envelope" );
    if ( responseEnv != null )
    {
      String status = responseEnv.getConversationContextStatus();
      if ( logger.isDebugEnabled() )
        logger.debug( "Checking if conversationContextStatus is complete. response status: " + status );
      if ( "complete".equals( status ) )
      {
        return false;
      }
    }

    return true;
  }

  protected void handleAbsoluteAndControlRequests( final MessageContext mc, final String method, String convID )
  {
    // Handle request directly without using state machine.

    if ( convID == null || convID.equals( "" ))
    {
      // A null or empty conversation ID becomes a NO_CONVERSATION_ID fault on mc rather than an
      // exception.
      logger.error( "malformed absolute affinity request, no conversation ID." );
      mc.setFault( new Fault( "NO_CONVERSATION_ID" ) );
      return;
    }
    AsyncContextImpl asyncContext = contextMap.getContext( convID );

    if ( asyncContext == null )
    {
      logger.error( "received a request for a non-existent conversation: " + convID );

      mc.setFault( new Fault( "NO_SUCH_CONVERSATION" ) );
      return;
    }

    // Now to do what that method is asking to be done...

    if ( "wait".equals( method ) )
    {
      handleWait( asyncContext, mc );
    }
    else if ( "cancel".equals( method ) )
    {
      asyncContext.cancelRequest( mc );
      if ( logger.isDebugEnabled() )
        logger.debug( "Removing context because of cancel" );
      removeContextFromMap( convID ); // And immediately remove this context from the map.
    }
    else if ( "getOutput".equals( method ) )
    {
      asyncContext.getOutput( mc );
      if ( logger.isDebugEnabled() )
        logger.debug( "Removing context because of getOutput" );
      removeContextFromMap( convID );
    }
    else
    {
      logger.debug( "unexpected  absolute affinity method: " + method );
      mc.setFault( new Fault( "unexpected  absolute affinity method" ) );
    }

  }

  private AsyncContextImpl removeContextFromMap( String convID )
  {
    if ( logger.isDebugEnabled() )
    {
      logger.debug( "removing context from map:" + convID );
    }
    // Null when the context is already gone, for example removed by an earlier call or by expiry;
    // then no capacity notice is sent.
    AsyncContextImpl context = contextMap.removeContext( convID );
    if (context != null)
      notifyCapacityChange(context);
    return context;
  }

  private void notifyCapacityChange(AsyncContextImpl asContext)
  {
    // If the capacity configuration is null, then it is a MonitorServiceRequest
    // and not a session that needs to have its capacity stored
    if (asContext.getServiceCapacityConfiguration() != null)
    {
      int maxThreads = controller.getMaxThreads();
      int busyThreadCount = controller.getBusyThreadCount();
      ServiceCapacityConfiguration serviceCapacityConfiguration = asContext.getServiceCapacityConfiguration();
      // Example: 5 max threads with 2 busy gives capacity 3. The configuration object held by the
      // context is updated in place on each notice.
      serviceCapacityConfiguration.capacity = maxThreads - busyThreadCount;

      //Store capacity
      ServiceCapacityMediator.getInstance().notify(serviceCapacityConfiguration);
    }
  }

  private void handleWait( AsyncContextImpl asyncContext, final MessageContext mc )
  {
    logger.debug( "handleWait() - waiting for done: " + asyncContext );
    // The context learns of the wait before blocking on it.
    asyncContext.waitReceived( mc );
    if ( asyncContext.waitForDone() )
    {
      // A faulted request has no output to fetch later, so the fault is sent now and the context
      // is dropped.
      if ( asyncContext.getState() == AsyncState.FAULTED )
      {
        logger.debug( "handleWait() - request is done, response is a fault" );
        asyncContext.replyNow( mc );
        // remove from the context map because there wasn't a valid response
        if ( logger.isDebugEnabled() )
          logger.debug( "Removing context because of AsyncState is FAULTED" );
        removeContextFromMap( asyncContext.getConversationID() );
      }
      else
      {
        logger.debug( "handleWait() - request is done, response is ready: " + asyncContext );
        asyncContext.responseReady( mc );

        // if the response is a "complete primary", change it into a "WaitResponse" response.
        MessageContext asyncMessageContext = asyncContext.getMessageContext();
        // The body root is renamed only when the async message context still exists and carries an
        // "xmlhelper" property.
        if ( asyncMessageContext != null )
        {
          // get my BIBusXMLHelper from the message context.
          AsyncBIBusXMLHelper xmlhelper = (AsyncBIBusXMLHelper)asyncMessageContext.getProperty( "xmlhelper" );

          // change the soap body root element name to "WaitResponse"
          if ( xmlhelper != null )
          {
            xmlhelper.changeCompletedPrimaryToWaitResponse( mc );
          }
        }

        // Only COMPLETE removes the context; other finished states keep it so later requests can
        // still find the conversation.
        if ( asyncContext.getState() == AsyncState.COMPLETE )
        {
          if ( logger.isDebugEnabled() )
            logger.debug( "Removing context because of AsyncState is COMPLETE" );
          removeContextFromMap( asyncContext.getConversationID() );
        }

      }
    }
    else
    {
      logger.debug( "handleWait() - request not yet done by service: " + asyncContext );

      // If the request is not done, a cancelled one gets a REQUEST_CANCELLED fault and any other
      // gets a stillWorking reply.
      if ( asyncContext.getState() == AsyncState.CANCELLED )
      {
        logger.debug( "handleWait() - request has been cancelled, so reply with cancelled fault" );
        mc.setFault( new Fault( "REQUEST_CANCELLED" ) );
      }
      else
      {
        logger.debug( "handleWait() - reply with stillWorking" );
        asyncContext.stillWorking( mc );
      }

    }
  }

  private int getIntParamHelper( String name, int defValue ) throws PogoException
  {
    // The attribute itself is required; defValue applies only when its text is not an integer.
    // Example: expiryCheckIntervalms="abc" logs an error and returns 5000.
    String param = getRequiredAttribute( logger, name );
    try
    {
      return Integer.parseInt( param );
    }
    catch ( NumberFormatException nfx )
    {
      logger.error( "value of parameter " + name + " is not a number: " + param );
    }
    // oops - fall through and use a default.
    return defValue;
  }

  // read my private configuration data
  public void compose_impl( PogoEngine engine ) throws PogoException
  {
    String handlerName = getRequiredAttribute( logger, "wrappedHandler" );
    wrappedHandler = engine.getHandlerPool().find( handlerName );
    // Composition fails if the named handler is not in the pool.
    if ( wrappedHandler == null )
    {
      logger.error( "cannot find wrapped handler \"" + handlerName + "\"" );
      throw new PogoException( "cannot find wrapped handler" );
    }
    // A wrapped handler that is not Asyncable aborts composition.
    try
    {
      // A failed cast is turned into a PogoException, which aborts composition.
      asyncableHandler = (Asyncable)wrappedHandler;
    }
    catch ( ClassCastException ccx )
    {
      logger.error( "wrapped handler does not implement AsyncInvocation" );
      throw new PogoException( "wrapped handler does not implement AsyncInvocation" );
    }

    // base name for the worker threads
    threadName = getRequiredAttribute( logger, "threadBaseName" );
    logger.debug( "thread base name: " + threadName );

    // the name of the service
    serviceName = ((Element)getConfig().selectSingleNode( "/service" )).attributeValue( "name" );

    // the name of the completion handler (if specified)
    String onCompletionHandlerName = getConfig().attributeValue( "onCompletionHandler" );
    if ( onCompletionHandlerName != null && onCompletionHandlerName.length() != 0 )
    {
      logger.debug( "configured name of onCompletionHandler is " + onCompletionHandlerName );
      onCompletionHandler = engine.getHandlerPool().find( onCompletionHandlerName );
      if ( onCompletionHandler == null )
        logger.error( "cannot resolve onCompletionHandler." );
      else
        logger.debug( "Resolved onCompletionHandler to " + onCompletionHandler.getName() );
    }
    else
    {
      logger.debug( "no onCompletionHandler configured." );
    }

    connectionProperty = getOptionalAttribute( "connectionProperty" );
    peakConnectionProperty = getOptionalAttribute( "peakConnectionProperty" );
    // Without its own peak property, peak periods use the normal connection property.
    if ( peakConnectionProperty == null || peakConnectionProperty.length() < 1 )
    {
      peakConnectionProperty = connectionProperty;
    }
    //if tag connectionProperty exists (not empty) the value is read from property later
    if ( connectionProperty == null || connectionProperty.length() < 1 )
    {
        String maxThreads = getOptionalAttribute( "maxThreads" );
        try
        {
            if ((maxThreads != null) && (maxThreads.length() > 0) )
            {
                maxThreadsInt = Integer.parseInt( maxThreads );
                if ( maxThreadsInt < 1 )
                    maxThreadsInt = DEFAULT_MAXTHREADS;
            }
        }
        catch ( NumberFormatException e )
        {
        }
    }

    // Register JMX MBean for thread queue metrics
    ThreadQueueMetrics threadQueueMetrics = new ThreadQueueMetrics("threadQueue", serviceName);
    PogoMBeanServer.getInstance().registerMBean(threadQueueMetrics, serviceName);

    // The controller starts with the count known now; configure can resize it later through
    // setMaxThreads.
    controller = new AsyncController( threadName, maxThreadsInt, threadQueueMetrics );
    expiryCheckIntervalms = getIntParamHelper( "expiryCheckIntervalms", 5000 );
    abandonLimit = getIntParamHelper( "abandonLimit", 6 );
    graceLimit = getIntParamHelper( "graceLimit", 12 );

    // The expiry thread is named threadName plus "expiry"; a parse failure above falls back to the
    // defaults 5000, 6 and 12.
    contextMap = new AsyncContextMap( threadName+"expiry", expiryCheckIntervalms, abandonLimit, graceLimit );
  }

  public void start()
  {
    // Needs compose_impl first; before it, contextMap is null and this throws
    // NullPointerException.
    contextMap.start();
  }

  public void stop()
  {
    // Reports zero capacity and marks the handler suspended before stopping expiry. A cancelled
    // Timer cannot schedule again.
    ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(
       serviceName, myServerGroup, 0));
    suspended = true;
    if ( contextMap != null )
    	contextMap.stop();
    notificationTimer.cancel();
  }

  public void suspend(boolean immediate)
  {
    // Zero capacity is announced before the base class suspends.
    ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(
       serviceName, myServerGroup, 0));
    suspended = true;
    super.suspend(immediate);
  }

  public void resume()
  {
    // Reports the full maxThreadsInt, not max minus busy threads, then clears suspended.
    ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(
       serviceName, myServerGroup, maxThreadsInt));
    suspended = false;
    super.resume();
  }

  public void configure( Configuration configuration )
  {
    String inPeakDemandPeriod = configuration.getValue( "inPeakDemandPeriod" );
    String currentConnectionProperty = connectionProperty;
    // Example: inPeakDemandPeriod "TRUE" matches regardless of case and selects the peak property.
    if ( "true".equalsIgnoreCase( inPeakDemandPeriod ))
    {
      // switch to use peak connection property
      currentConnectionProperty = peakConnectionProperty;
    }

    // Use runtime property to set maximum number of connections
    if ( currentConnectionProperty != null && currentConnectionProperty.length() > 0 )
    {
    	String maxConnectionsStr = configuration.getValue( currentConnectionProperty );
        // A missing value passes null, which Integer.parseInt rejects, so the count becomes 5.
        // Unlike compose_impl, values below 1 are kept as parsed.
        getConnectionValue( maxConnectionsStr );
        controller.setMaxThreads( maxThreadsInt );
    }
    // remember in case we suspend/resume
    myServerGroup = configuration.getLocalServerGroup();

    // Regardless of connectionProperty tag, service suspended or not,
    // refresh capacity.

    //if suspended
    if (suspended)
    {
      ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(
        serviceName, myServerGroup, 0));
    }
    else
    {
      ServiceCapacityMediator.getInstance().notify(new ServiceCapacityConfiguration(
        serviceName, myServerGroup, maxThreadsInt));
    }
  }

  private void getConnectionValue( String maxConnectionsStr )
  {
    try
    {
        maxThreadsInt = Integer.parseInt( maxConnectionsStr );
    }
    catch ( NumberFormatException ex )
    {
        if ( logger.isWarnEnabled() )
        {
            StringBuffer strBuf = new StringBuffer( "The value of runtime property '" );
            strBuf.append( connectionProperty );
            strBuf.append( "' does not contain a valid value (" );
            strBuf.append( maxConnectionsStr );
            strBuf.append( ")" );
            logger.warn( strBuf.toString() );
        }
        maxThreadsInt = DEFAULT_MAXTHREADS;
    }
  }

  public void reconfigure( Configuration configuration )
  {
    // Same work as configure, including the capacity notice.
    configure( configuration );
  }

  // getters
  public String	getThreadBaseName()
  {
    return threadName;
  }

  public int getExpiryCheckIntervalms()
  {
    return expiryCheckIntervalms;
  }

  public int getAbandonLimit()
  {
    return abandonLimit;
  }

  public int getGraceLimit()
  {
    return graceLimit;
  }

  public String getConnectionProperty()
  {
    return connectionProperty;
  }

  public String getPeakConnectionProperty()
  {
    return peakConnectionProperty;
  }

  public int getMaxThreadsInt()
  {
    return maxThreadsInt;
  }

  public String getWrappedHandlerName()
  {
    // Returns the wrapped handler's class name, not its configured name, or null before
    // compose_impl resolves it.
    return wrappedHandler != null ? wrappedHandler.getClass().getName() : null;
  }

}
