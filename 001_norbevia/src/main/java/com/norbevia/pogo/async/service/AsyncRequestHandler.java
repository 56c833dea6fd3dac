package com.norbevia.pogo.async.service;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.async.Asyncable;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.IConnectionFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.performance.events.ConnectionRequestEvent;
import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.util.PogoLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * This class will be used to handle an async request
 */
public class AsyncRequestHandler extends BasicHandler implements Asyncable
{
	static final PogoLogger logger = PogoLogger.getLogger();
	static final PogoLogger helperLogger = PogoLogger.getLoggerFor(AsyncRequestHandlerHelper.class.getName());
    
    private static final String RUN = "run";
    private static final String RUN_SPECIFICATION = "runSpecification";
    private static final String VALIDATE = "validate";
    private static final String VALIDATE_SPECIFICATION = "validateSpecification";

    private AsyncRequestPassportIdManager passportIdManager = new AsyncRequestPassportIdManager();
    
    public class AsyncRequestHandlerHelper extends AsyncServiceBase
    {
		private AsyncRequestHandler handler;
		private boolean getOutputRequired = false;
        
        public AsyncRequestHandlerHelper( AsyncRequestHandler handler, int threshold )
        {
            this.handler = handler;
            setAsyncThreshold(threshold);
        }
                
        public void invoke( AsyncContext ac )
        {
        	helperLogger.debug("invoked: ",ac);
            // Stored before asyncInvoke runs, so code reading the message context during execution
            // can reach the owning AsyncContext.
            ac.getMessageContext().setProperty("theAsyncContext",ac);
            handler.asyncInvoke( ac );
        	helperLogger.debug("finished: ",ac);
        }
        
        public void waitReceived( MessageContext mc, AsyncContext ac )
        {
        	helperLogger.debug("waitReceived() was called");
			// Later polls for this request use the secondary wait threshold instead of the primary
			// one given to the constructor.
			setAsyncThreshold(AsyncBIBusXMLHelper.getSecondaryWaitThreshold(mc));
			
			// The connection is set in getAsyncRequest; when it is absent the wait is only logged
			// and the threshold updated.
			IConnection connection = (IConnection)ac.getMessageContext().getProperty("connection");
		    if(connection != null) { 
		    	connection.waitReceivedForRequest(mc, ac);
		    }
        }
                                                         
        protected void cancelImpl( MessageContext mc, AsyncContext ac )
        {
        	helperLogger.debug("cancelImpl was called: ",ac);
			IConnection connection = (IConnection)ac.getMessageContext().getProperty("connection");
			if(connection != null) {
				connection.cancelRequest(mc, ac);
			}			
            AsyncBIBusXMLHelper xmlHandler = (AsyncBIBusXMLHelper)
                ac.getMessageContext().getProperty("xmlhelper");
            // The cancel response is prepared whether or not a connection was present, so
            // "xmlhelper" must be on the message context.
            xmlHandler.prepareCancelResponse(mc);
        }
        
        public void abandonImpl( AsyncContext ac )
        {
        	helperLogger.debug("abandonImpl was called: ",ac);
			IConnection connection = (IConnection)ac.getMessageContext().getProperty("connection");
			if(connection != null) {
				connection.abandonRequest( ac.getMessageContext(), ac );
			}			
        }
        
        public void workingImpl( MessageContext mc, AsyncContext ac )
        {
        	helperLogger.debug("workingImpl was called");
			AsyncBIBusXMLHelper xmlHandler = (AsyncBIBusXMLHelper)
			    ac.getMessageContext().getProperty("xmlhelper");
			xmlHandler.prepareWorkingResponse(mc);
        }      
        
        public void stillWorkingImpl( MessageContext mc, AsyncContext ac )
        {
        	helperLogger.debug("stillWorkingImpl was called");
			AsyncBIBusXMLHelper xmlHandler = (AsyncBIBusXMLHelper)
			    ac.getMessageContext().getProperty("xmlhelper");
			xmlHandler.prepareStillWorkingResponse(mc);
        }
                
        public void releaseImpl( MessageContext mc )
        {        	
        	helperLogger.debug("releaseImpl was called.");
			IConnection connection = (IConnection)mc.getProperty("connection");
			// Reads the connection and helper from the release request's own context, not from an
			// AsyncContext.
			connection.releaseRequest(mc);
			AsyncBIBusXMLHelper xmlHandler = (AsyncBIBusXMLHelper)mc.getProperty("xmlhelper");
			xmlHandler.prepareReleaseResponse(mc);
        }
        
        public void responseReadyImpl( MessageContext mc, AsyncContext ac )
        {
        	helperLogger.debug("responseReadyImpl was called.");
			if(this.getOutputRequired) {
                //TODO: when should this be set to true... everytime? Only in case of multipart-mime?            
			    logger.debug("responseReadyImpl, getOutput call is required");
                
                BIBusEnvelope response = (BIBusEnvelope)mc.getProperty("response.envelope");
				AsyncBIBusXMLHelper xmlHandler = (AsyncBIBusXMLHelper)
				    ac.getMessageContext().getProperty("xmlhelper");
				xmlHandler.prepareStillWorkingResponse(mc);
				// Reporting stillWorking instead of collecting the response leaves completion to
				// getOutputImpl.
				response.setConversationContextStatus("stillWorking");            
			} else {
                logger.debug("responseReadyImpl, no getOutput call is expected.");
                // Copies the result from the executing request's context into the context of the
                // poll that found it ready.
                collectResponse(ac.getMessageContext(),mc);
            }
        }      
        
        public void getOutputImpl( MessageContext mc, AsyncContext ac )
        {
        	helperLogger.debug("getOutputImpl() called.");
            BIBusEnvelope response = (BIBusEnvelope)mc.getProperty("response.envelope");
			AsyncBIBusXMLHelper xmlHandler = (AsyncBIBusXMLHelper)ac.getMessageContext().getProperty("xmlhelper");
			xmlHandler.prepareGetOutputResponse(mc);
			// Only this path marks the conversation complete after a stillWorking reply.
			response.setConversationContextStatus("complete");
        }
        
        
    } // AsyncRequestHandlerHelper
    
	private Element configuration;
	protected IConnectionFactory connectionFactory;

	private IConnectionFactory loadConnectionFactory()
	throws PogoException
	{
		IConnectionFactory connectionFactory = null;
		String factoryClassName = getAttribute(logger, "connectionFactory");
		try {
			// The configured class needs an accessible no-argument constructor; any failure,
			// including a missing attribute, becomes a PogoException.
			connectionFactory = (IConnectionFactory) (Class.forName(factoryClassName).newInstance());
		} catch (Exception e) {
			logger.fatalError("unable to instantiate object factory " + factoryClassName, e);
			throw new PogoException("unable to instantiate object factory " + factoryClassName, e);
		}

		return connectionFactory;
	}

	/**
	 * Construction - simply call super - it must have Logger
	 */
	public AsyncRequestHandler()
	{
		super(logger.getNativeLogger());
	}

	public void contextualize(Element configuration) throws PogoException
	{
	    super.contextualize(configuration);
		this.configuration = configuration;

		// Every later lifecycle method dereferences connectionFactory, so contextualize must run
		// first.
		connectionFactory = loadConnectionFactory();
	}	
	
	/**
	 * Overridden to configure connection factory.
	 */
	public void configure(Configuration configuration)
	{
		super.configure(configuration);
		connectionFactory.configure(configuration);
        
        // Passport Refresh
        String aaaConfig = configuration.getValue("AAA");
        // Derives the passport refresh period from the AAA inactivity timeout; an empty value
        // keeps the current rate.
        passportIdManager.setPassportIdExpiryRefreshRate(aaaConfig);
	}
	
	public void reconfigure(Configuration configuration)
	{
		// Reconfiguring repeats the full configure, so the connection factory and the passport
		// refresh rate are both re-read.
		configure(configuration);
	}
	
	/**
	 * Compose the connection factory
	 * @param engine
	 * @throws PogoException
	 */
	public void compose_impl(PogoEngine engine) throws PogoException 
	{
		super.compose_impl(engine);

		try {
			connectionFactory.compose(this, engine, configuration);
		} catch (PogoException e) {
			// A composition failure is logged but not rethrown, so the handler still goes on to
			// initialize and start.
			logger.error("compose_impl: problem composing connection factory.",e);
		}
	}
	
	public void initialize() 
	{
		super.initialize();
		connectionFactory.init();
	}

	/**
	 * Override to handle the starting of the connection factory and
     * the passport id expiry resetter timer
	 */
	public void start()
	{
		super.start();
		connectionFactory.start();
        // Until the timer exists, addPassportIdManagerTask returns null and no passport refresh
        // happens.
        passportIdManager.start();
	}

	/**
	 * Override to handle the stop of the connection factory and
	 * the passport id expiry resetter timer.
	 */
	public void stop() 
	{
		super.stop();
		connectionFactory.stop();
        // After this, new requests get no refresh task; scheduled tasks are dropped by the timer
        // cancel.
        passportIdManager.stop();
	}

	/**
	 * Notify the connection factory that we are suspended
	 */
	public void suspend(boolean restart)
	{
		super.suspend(restart);
		connectionFactory.suspend(restart);
	}

	/**
	 *  Notify the connection factory that we are
     *  resuming.
	 */
	public void resume()
	{
		super.resume();
		connectionFactory.resume();
	}
	
	/**
	 * given a request message context get the AsyncService this
     * service implementation recognizes and will use to manage
     * the request
	 */
	public AsyncService getAsyncRequest(MessageContext mc)
	{
		BIBusEnvelope reqEnv = (BIBusEnvelope)mc.getProperty("request.envelope");
        
		//default async to false
		Boolean async = new Boolean(false);
		// Defaults are written before any early return because invokeImpl unboxes "async" and
		// "refreshPassport" and would fail if they were missing.
		mc.setProperty("async", async);
        
        //default refreshPassport to false
        Boolean refreshPassport = new Boolean(false);
        mc.setProperty("refreshPassport", refreshPassport);
        
        //add connection to the message context
		IConnection connection = connectionFactory.getConnection();
        // Every request gets a connection and xml helper, even one handled synchronously, since
        // invokeImpl reads both from the context.
        mc.setProperty("connection", connection);

        //add xml helper to the message context so we can
        //re-use any cached xml query/results             
		AsyncBIBusXMLHelper xmlHelper = new AsyncBIBusXMLHelper(); 
        mc.setProperty("xmlhelper", xmlHelper);    
        
		Iterator<?> itElems = reqEnv.getBody().elementIterator();
		//if there are no elements to process...
		if (! itElems.hasNext())
		{
			// Returning null sends the message down the synchronous invokeImpl path with async
			// left false.
			logger.debug("getAsyncRequest() - body is emtpy, can't be an async request, return null");
            //we are not handling this message because it
            //does not have a body
			return null; //can't be an async request
		}
		
		
		//get soap elem containing yoke elem
		Element method = (Element)itElems.next();
		if (method.getName().equals(RUN) ||
			method.getName().equals(RUN_SPECIFICATION) ||
			method.getName().equals(VALIDATE_SPECIFICATION) ||
			method.getName().equals(VALIDATE))
		{
            //we are dealing with a method request.  It is
            //an asychronous request if that method has
            //been set to such
			async = new Boolean(true);
            //make sure we flag that we are async
			mc.setProperty("async", async);
            
            //default multipart to false
            Boolean multipart = new Boolean(false);
            mc.setProperty("multipart", multipart);
			
            //look at the primary request to see if we need to return
            //a primary request as part of the async request response
			mc.setProperty("alwaysIncludePrimaryRequest", Boolean.valueOf(AsyncBIBusXMLHelper.
                getAlwaysIncludePrimaryRequest(method)));
            
            //look at the primary request to see what that wait threshold is
            int threshold = AsyncBIBusXMLHelper.getPrimaryWaitThreshold(method);
                
			if (threshold > 0)
			{
				//there is a wait threshold so actually treat this as an
                //asynchronous request
                
                //set refreshPassport to true because we may be async in asyncInvoke
                refreshPassport = new Boolean(true);
                // Only requests that may run longer than the wait threshold get their passport
                // kept alive.
                mc.setProperty("refreshPassport", refreshPassport);
                
                return new AsyncRequestHandlerHelper(this, threshold);
			}
		}
		else if (method.getName().equals("release"))
		{
			// A release gets a helper with threshold 0 so the async framework can route it to
			// releaseImpl.
			return new AsyncRequestHandlerHelper(this, 0);
		}

        //we need to return null because we are reusing this class
        //for both async and sync request - if this is trying to invoke
        //an async request but it is in fact NOT async then null will 
        //direct invokeImpl to handle this request as a syncronous request
		return null;
	}
    
	/**
	 * Small class to hold file inputstream and cleanup the handle
	 */
	class CleanupFileInputStream 
	implements Cleanable
	{
		private FileInputStream fis;

		CleanupFileInputStream(FileInputStream fis)
		{
			this.fis = fis;
		}

		public void clean(MessageContext mc)
		{
			try {
				logger.debug("CleanupFileInputStream: closing file.");
				fis.close();
			} catch (IOException e) {
				// ignore close exceptions.
			}
		}
	}
    
    /**
     * This needs to handle two different responsibilities.
     *
     * Synchronous execution, we synchronously handle the execution
     * and return whatever results are returned by whatever
     * implementation
     *        
     * Otherwise, asynchronous actions will be handled by setting
     * properties on the service and getAsyncRequest
     */
	public void invokeImpl(MessageContext mc)
	throws PogoException
	{
        AsyncRequestPassportIdManagerTask passportIdManagerTask = null;        
        try
        {		    
            logger.debug("synchronous execution");
            //get async
            boolean async = (Boolean)mc.getProperty("async");
            //get request
            BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
            //get the xml helper so we can prepare the response if the 
            //request is complete and we are doing async
            AsyncBIBusXMLHelper xmlHelper = (AsyncBIBusXMLHelper)mc.getProperty("xmlhelper");
            if (async)
            {
                //cache the primary request information because
                //we are going to be doing an async request
                xmlHelper.cachePrimaryRequestInfo(request, Boolean.TRUE.equals(mc.getProperty("alwaysIncludePrimaryRequest")));
            }
            
            //if refreshPassport is true 
            //add expiry task to list
            boolean refreshPassport = (Boolean)mc.getProperty("refreshPassport");
            if (refreshPassport)
            {
                // Null when the timer is not running; the finally block checks for that.
                passportIdManagerTask = passportIdManager.addPassportIdManagerTask(request.getPassportID());
            }
                    
            //get connection from message context
    		IConnection connection = (IConnection)mc.getProperty("connection");
    		
            //Invoke synchronously        
            boolean answerWithFault = connection.invokeRequest(mc);
            if (answerWithFault)
            {
                try
                {
                    logger.debug("answering with fault");
                    if (!mc.isFaulted())
                    {
                        // Thrown and caught at once only to give the Fault a cause; a fault the
                        // connection already set is left unchanged.
                        throw new Exception("MYMETHOD_FAILED_EXCEPTION");
                    }
                }
                catch (Exception x)
                {
                    mc.setFault(new Fault("MYMETHOD_FAILED",x));
                }
            }
            else if (async)
            {
                // Synchronous calls that are not run or validate methods keep whatever response
                // the connection wrote.
                xmlHelper.prepareCompletedPrimaryResponse(mc);
            }
        }
        finally
        {
            //if refreshPassport is true remove expiry task from list
            if (passportIdManagerTask != null)
            {
                // Runs on every exit, including exceptions, so no refresh task outlives its
                // request.
                passportIdManager.removePassportIdManagerTask(passportIdManagerTask);
            }
        }
        
	}
    
    /**
     * Method used if we are going to asynchronously invoke
     * this request
     */
	public void asyncInvoke(AsyncContext ac)
	{
        boolean answerWithFault = false;
        AsyncRequestPassportIdManagerTask passportIdManagerTask = null;
        try
        {
            logger.debug("asynchronous execution");
            MessageContext mc = ac.getMessageContext();
            
            //get request
            BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
            //get the xml helper so we can prepare the response if the 
            //request is complete
            AsyncBIBusXMLHelper xmlHelper = (AsyncBIBusXMLHelper)mc.getProperty("xmlhelper");
            //cache the primary request information handed into this
            //new request.
            xmlHelper.cachePrimaryRequestInfo(request, Boolean.TRUE.equals(mc.getProperty("alwaysIncludePrimaryRequest")));

            //if refreshPassport is true 
            //add expiry task to list
            boolean refreshPassport = (Boolean)mc.getProperty("refreshPassport");
            if (refreshPassport)
            {
                passportIdManagerTask = passportIdManager.addPassportIdManagerTask(request.getPassportID());
            }

            //add the lock to the mc so that on a cancel we could switch to a locked
            //state in order to inform the connection that it is allowed to abandon this
            //request when it gets the connection
            mc.setProperty("connectionAssignmentInterlock",ac.getConnectionAssignmentInterlock());

            //Invoke the Request
            answerWithFault = executeRequest(mc);
            //check if the context has been cancelled
            if(ac.getState() != AsyncState.EXECUTING)
            {
                logger.debug("state \"",ac.getState(), "\" is not \"executing\", I guess we've been cancelled");
                mc.setFault(new Fault("REQUEST_CANCELLED"));
                return; 
            }
            if (answerWithFault)
            {
                try
                {
                    logger.debug("answering with fault");
                    if (!mc.isFaulted())
                    {
                        throw new Exception("MYMETHOD_FAILED_EXCEPTION");
                    }
                }
                catch (Exception x)
                {
                    mc.setFault(new Fault("MYMETHOD_FAILED",x));
                }
            }
            else
            {
                xmlHelper.prepareCompletedPrimaryResponse(mc);
            }
        }
        finally
        {
            //if refreshPassport is true remove expiry task from list
            if (passportIdManagerTask != null)
            {
                passportIdManager.removePassportIdManagerTask(passportIdManagerTask);
            }
        }
		
	}
    
    /**
     * Make sure that perf event is called for starting request and finishing it
     * @param mc
     * @return answerWithFault -- true if request had errors, false if success
     */
    private boolean executeRequest(MessageContext mc) {
        //make an event in case starts/stops of the request are being tracked.
        PerformanceEvent perfEvent = new ConnectionRequestEvent(mc);
        //get connection from message context    
        try {
            IConnection connection = (IConnection)mc.getProperty("connection");
            return connection.invokeRequest(mc);
        } finally {
            // In a finally block so the start and finish events stay paired even when
            // invokeRequest throws.
            perfEvent.completed();
        }
    }

} // end AsyncRequestHandler
