package com.norbevia.pogo.async;

import com.norbevia.pogo.async.impl.AsyncPipedInputStream;
import com.norbevia.pogo.async.impl.AsyncPipedOutputStream;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A common asynchronous call service.
 *
 */
public abstract class AsyncServiceBase
	implements
		AsyncService
{
	/**
	 * Public state methods are final: each builds a skeletal response with a fixed conversation
	 * status, then hands off to the matching Impl method, which may change it.
	 */
	final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(AsyncServiceBase.class.getName());	
	/**
	 * Zero until setAsyncThreshold is called.
	 */
	private int asyncThreshold;

	public AsyncServiceBase( )
	{
		super();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Service interface to asynchronous model, called by ServiceContainer
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Cancel the conversation, this is a safe cancellation
	 *
	 * @param mc MessageContext passing the calling context
	 * @param ctx AsyncContext
	 */
    @Override
    final public void cancel (MessageContext mc, AsyncContext ctx)
    {
    	// Guarded so toString on ctx runs only when debug is on.
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("cancel() called on " + ctx.toString() + ", will call cancelImpl()");
    	}

        // Prepare skeletal response
		BIBusEnvelope requestEnv = (BIBusEnvelope) mc.getProperty(
				"request.envelope");
    	// Needs "request.envelope" set on mc, since its bus header is copied. The status is set to
    	// complete before cancelImpl runs, so cancelImpl may override it.
    	BIBusEnvelope respEnv = prepareSkeletalResponse(
    			requestEnv, mc, null);
    	// should ignore state in cancelled response
        respEnv.setConversationContextStatus( "complete" );

    	// Now perform specific operations to change a state
    	cancelImpl(mc, ctx);
    }

	abstract protected void cancelImpl(MessageContext mc, AsyncContext ctx);

	/**
	 * Abandon.
	 *
	 * @param ctx AsyncContext
	 */
    @Override
    final public void abandon(AsyncContext ctx)
    {
    	logger.debug("abandon() called, calling abandonImpl()");
        abandonImpl(ctx);
    }

    abstract public void abandonImpl(AsyncContext ctx);


	/**
     * Returns the minimum required contiguous output required to
     *  "push/flush" processing to it's next level.
     */
    @Override
    public int getAsyncThreshold()
    {
        return asyncThreshold;
    }

    /**
     * Sets the minimum required contiguous output required to
     *  "push/flush" processing to it's next level.
     */
    public void setAsyncThreshold(int threshold)
    {
        asyncThreshold = threshold;
    }

	/**
	 * This is an attempt to collect the repetitive code of occurring before
	 * completing an asynchronous call service's response.
	 *
	 * @param requestEnv BI bus envelope
	 * @param mc MessageContext
	 * @param responseQName qualified element name as page for response
	 * @return skeletal response
	 */
	public static BIBusEnvelope prepareSkeletalResponse(
                                BIBusEnvelope requestEnv, MessageContext mc, QName responseQName)
	{
		// Create a response envelope
		BIBusEnvelope respEnv = new BIBusEnvelope();

		// Copy the BI Bus header info into the response
		requestEnv.copyBiBusHeaderTo(respEnv);

		// Strip the env and formfield vars elements if present
		Element respHdr = respEnv.getHeader();
		// Environment and form-field variables arrive with the copied request header and are
		// removed so the response does not carry them back.
		Element envVars = respHdr.element(BIBusEnvelope.BUS_ENVIRONMENT_VARS);
		if (envVars != null) {
			envVars.detach();
		}

		Element ffVars = respHdr.element(BIBusEnvelope.BUS_FORM_FIELD_VARS);
		if (ffVars != null) {
			ffVars.detach();
		}

		// Add the response name
		if (responseQName != null) {
			// A null responseQName leaves the body empty; every caller in this class passes null.
			respEnv.getBody().addElement(responseQName);
		}

		// Setup skeletal response in the message context
		mc.setResponseName("response");
		mc.setProperty("response.status_code", "200");
		mc.setProperty("response.envelope", respEnv);

		// The skeleton declares an XML body in UTF-8.
		InternetHeaders headers = new InternetHeaders();
        headers.setHeader("Content-Type", "text/xml; charset=utf-8");
		mc.setProperty("response.headers", headers);

		// Null boundary and attachments mean no multipart body; getAttachmentOutputStream fills
		// both in later.
		mc.setProperty("response.boundary", null);
		mc.setProperty("response.attachments", null);

		return respEnv;
	}

	/**
	 * Notification that connection manager is requesting to put this
	 *	state into a working mode.
	 *
	 * @param mc MessageContext
	 * @param ctx AsyncContext
	 */
    @Override
    final public void working(MessageContext mc, AsyncContext ctx)
    {
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("working() called on " + ctx.toString() + ", will call workingImpl()");
    	}

        // Prepare skeletal response
		BIBusEnvelope requestEnv = (BIBusEnvelope) mc.getProperty(
				"request.envelope");
    	BIBusEnvelope respEnv = prepareSkeletalResponse(
    			requestEnv, mc, null);
        respEnv.setConversationContextStatus( "working" );

    	// Now perform specific operations to change a state
		workingImpl(mc, ctx);
	}

	abstract public void workingImpl(MessageContext mc, AsyncContext ctx);

	/**
	 * This method is invoked if the connection manager is in a working state.
	 *
	 * @param mc MessageContext - the corresponding context duplicating
	 *  the BUS ENV & Conversation ID
	 * @param ctx AsyncContext
	 */
    @Override
    final public void stillWorking(MessageContext mc, AsyncContext ctx)
    {
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("stillWorking() called on " + ctx.toString() + ", will call stillWorkingImpl()");
    	}

    	// Prepare skeletal response
		BIBusEnvelope requestEnv = (BIBusEnvelope) mc.getProperty(
				"request.envelope");
    	BIBusEnvelope respEnv = prepareSkeletalResponse(
    			requestEnv, mc, null);
        respEnv.setConversationContextStatus( "stillWorking" );

    	// Now perform specific operations to change a state
        stillWorkingImpl(mc, ctx);
	}

	abstract public void stillWorkingImpl(MessageContext mc, AsyncContext ctx);

	/**
	 * This method changes state, the context state is given before invocation,
     *  and the state set is subsequently checked after the method.  For example, the
     *  state "output ready" would be set if the state context has collected
     *  enough input at this point to produce a response.
     *  <p>
	 * @param mc MessageContext representing the caller
	 * @param ctx AsyncContext representing conversation
	 */
    @Override
    public void responseReady(MessageContext mc, AsyncContext ctx)
	{
        // Prepare response
        BIBusEnvelope requestEnv = (BIBusEnvelope) mc.getProperty( "request.envelope");
    	// The skeleton is built first so responseReadyImpl finds an envelope under
    	// "response.envelope" and can fill or replace it.
    	BIBusEnvelope respEnv = prepareSkeletalResponse( requestEnv, mc, null);

        responseReadyImpl(mc, ctx);

        // the service need not set the envelope; check the status only if one is set
        respEnv = (BIBusEnvelope) mc.getProperty(mc.getResponseName() + ".envelope");
        // With no envelope under the current response name, no status is enforced.
        if (respEnv != null)
        {
        	// An empty status becomes complete; complete, conversationComplete and stillWorking
        	// pass; any other value is forced to complete with a warning.
        	String status = respEnv.getConversationContextStatus();
            // make sure that the status is set to something - assume complete
            if (status == null || status.length() == 0)
            {
            	logger.debug("in responseReady, service did not set conversation status, so setting it to \"complete\"");
                respEnv.setConversationContextStatus( "complete" );
            }
            else if (! ("complete".equals(status) ||
            			"conversationComplete".equals(status) ||
            			"stillWorking".equals(status)))
            {
            	// there's a state error - force completion (but log a warning)
            	logger.warn("in responseReady, service set invalid conversation state:\"" + status + "\", force it to complete.");
            	respEnv.setConversationContextStatus( "complete" );
            }
        }
	}

    /**
     * Both contexts must be MessageContextImpl; any other implementation fails the cast.
     */
    protected void collectResponse(MessageContext source, MessageContext dest)
    {
    	((MessageContextImpl)dest).collectResponse( (MessageContextImpl)source);
    }

    /**
     * Does nothing by default; subclasses override to fill the response.
     */
    public void responseReadyImpl(MessageContext mc, AsyncContext ctx)
	{
    	// nothing to do by default; getOutput() will be called to get content for this response.
	}

	/**
	 * Place output onto message context with content now available.
	 *
	 * @param mc MessageContext targeted service requestor's response context
	 * @param ctx AsyncContext conversation context
	 */
    @Override
    final public void getOutput(MessageContext mc, AsyncContext ctx)
	{
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("getOutput() called on " + ctx.toString() + ", calling getOutputImpl()");
    	}

    	// The conversation's response is collected into mc after getOutputImpl runs, whether or
    	// not the impl did so; both contexts must be MessageContextImpl or the cast fails.
    	getOutputImpl(mc, ctx);

    	//just to make sure response gets collected
    	((MessageContextImpl)mc).collectResponse( (MessageContextImpl)ctx.getMessageContext());
	}

    abstract public void getOutputImpl(MessageContext mc, AsyncContext ctx);

	/**
	 * Called by framework when the conversation can be terminated.
	 *
	 * @param mc MessageContext
	 */
    @Override
    final public void release(MessageContext mc)
    {
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("release() called, will call releaseImpl()");
    	}

		// Prepare skeletal response
		BIBusEnvelope requestEnv = (BIBusEnvelope) mc.getProperty(
				"request.envelope");
    	BIBusEnvelope respEnv = prepareSkeletalResponse(
    			requestEnv, mc, null);
    	// skeletal response needs a state wich is ignored during a release()
        respEnv.setConversationContextStatus( "complete" );

    	// Now perform specific operations to change a state
    	releaseImpl(mc);
    }
    abstract public void releaseImpl(MessageContext mc);
    
    @Override
	public void waitReceived(MessageContext mc, AsyncContext ctx)
	{
	}

	@Override
    public void openContext()
    {
    }

	@Override
    public void closeContext()
    {
    }	
	
	/**
	 * Sets up a single-attachment reply and returns the writing end of a pipe whose reading end is
	 * the attachment. Both keys use the response name, so call after it is final.
	 */
	public static OutputStream getAttachmentOutputStream(AsyncContext asyncContext, MessageContext mc, String boundary)
	    throws IOException
    {
        OutputStream stream = null;

        // set the response boundary string
        mc.setProperty(mc.getResponseName() + ".boundary",
                        boundary);

        // new ArrayList containing the single attachment
        ArrayList<InputStream> attachments = new ArrayList<InputStream>();

        // the output stream the service writes its output to
        AsyncPipedOutputStream psSrc = null;

        // the input stream the framework reads the attachment from
        AsyncPipedInputStream psSink = new AsyncPipedInputStream();

        //Create an AsyncPipedOutputStream with a larger pipe input buffer size to reduce blocking.
        psSrc = new AsyncPipedOutputStream(psSink, 60000 );

        //add the sink as the single attachment
        attachments.add(psSink);

        // Stored as an Iterator, not the list, so the attachment can be walked only once.
        mc.setProperty(mc.getResponseName() + ".attachments",
                attachments.iterator());

        logger.debug("getAttachmentOutputStream(): call outputReady() to tell framework that output is ready");
        // Output is reported ready before the service has written anything to the returned stream.
        asyncContext.outputReady();

        stream = psSrc;

        return stream;

    }


	/**
	 * Collect the service's response and reply right away, completing the conversation.
	 *
	 * @param mc MessageContext passing the calling context
	 * @param ctx AsyncContext
	 */
    @Override
    public void replyNow (MessageContext mc, AsyncContext ctx)
    {
        ((MessageContextImpl)mc).collectResponse((MessageContextImpl)ctx.getMessageContext());
		

        //set conversation state to complete, if service did not set it already
		BIBusEnvelope respEnv = (BIBusEnvelope) mc.getProperty(mc.getResponseName() + ".envelope");
        // Stricter than responseReady: stillWorking is not accepted here and is forced to complete
        // with a warning; an empty status becomes complete.
        if (respEnv != null) {
        	String status = respEnv.getConversationContextStatus();
            // make sure that the status is set to something - assume complete
            if (status == null || status.length() == 0) {
            	logger.debug("in replyNow, service did not set conversation status, so setting it to \"conversationComplete\"");
                respEnv.setConversationContextStatus( "complete" );
            } else if ( "complete".equals(status) ||
                			"conversationComplete".equals(status) ) {
                if (logger.isDebugEnabled()) {
                    logger.debug("in replyNow, servce set conversation status to: " + status);
                }
            } else {
            	// there's a state error, force completion (but log a warning)
            	logger.warn("in replyNow, service set invalid conversation state:\"" + status + "\", force it to complete.");
            	respEnv.setConversationContextStatus( "complete" );
            }
        }
        //setting state in request envelope to conversationComplete.
        BIBusEnvelope reqEnv = (BIBusEnvelope) mc.getProperty("request.envelope");
        // The request envelope is marked conversationComplete whatever status the response ended
        // with.
        if (reqEnv != null)
        {
        	reqEnv.setConversationContextStatus( "conversationComplete" );
		}

    }
}
