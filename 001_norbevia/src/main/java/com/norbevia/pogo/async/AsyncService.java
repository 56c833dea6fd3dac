package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * Interface of an asynchronous call service.
 */
public interface AsyncService
{
    /**
     * Returns the minimum required contiguous output required to
     *  "push/flush" processing to it's next level.  For example return a size of 1K to
     *  say just begin to process when 1K of data is ready.
     * @return
     *      required to begin to process upon reaching this size it will be given an
     *       InputStream instance.
     */
    int getAsyncThreshold();

    /**
     * Perform any initialization operations on behalf of the connection
     * manager for this new conversation.  The <code>invoke</code> method
     * is the only interface contract that must be supported by all implementors
     * of a <code>AsyncService</code> skeleton or service.
     * @param ctx AsyncContext
     */
    void invoke(AsyncContext ctx);

    /**
     * Invoked when the framework determines that a service has responded within
     *  the <code>request_response_timeout_sec</code> value, so the response
     *  can be returned right away.
     * @param mc MessageContext passing the calling context
     * @param ctx AsyncContext representing call state
     */
    void replyNow(MessageContext mc, AsyncContext ctx);

    /**
     * Cancel the conversation, this is a safe cancellation
     * @param mc MessageContext passing the calling context
     * @param ctx AsyncContext
     */
    void cancel(MessageContext mc, AsyncContext ctx);

    /**
     * Brutally stop service processing.
     * @param ctx AsyncContext
     */
    void abandon(AsyncContext ctx);

    /**
     * Called when the conversation state is transitioning to a synchronous
     * state.  This is done when all output has been collected.
     * @param mc MessageContext
     */
    void release(MessageContext mc);

    /**
     * Notification that a message has been received indicating that the service is
     * a waitable thread.
     * @param mc MessageContext
     * @param ctx AsyncContext
     */
    void waitReceived(MessageContext mc, AsyncContext ctx);

    /**
     * Places the skeletal service into working mode.
     * @param mc MessageContext
     * @param ctx AsyncContext
     */
    void working(MessageContext mc, AsyncContext ctx);

    /**
     * Requests indicating that the client is still waiting for output.
     * @param mc MessageContext
     * @param ctx AsyncContext
     */
    void stillWorking(MessageContext mc, AsyncContext ctx);

    /**
     * Notification that the service is ready to output produced content.
     * @param mc MessageContext
     * @param ctx AsyncContext
     */
    void responseReady(MessageContext mc, AsyncContext ctx);

    /**
     * Produces output.
     * @param mc MessageContext
     * @param ctx AsyncContext
     */
    void getOutput(MessageContext mc, AsyncContext ctx);

    /**
     * Thread context notification of beginning of processing stack
     * configuration events.
     */
    void openContext();

    /**
     * Thread context notification at then end of processing stack
     * configuration events.
     */
    void closeContext();
}
