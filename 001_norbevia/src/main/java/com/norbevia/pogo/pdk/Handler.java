package com.norbevia.pogo.pdk;

import org.dom4j.Element;

/**
 * All handlers must implement this interface. It provides a set of functions
 * that are called to support the handler lifecycle:<ul>
 * <li><b>Setup</b>
 *     <ol>
 * 	   <li>{@link #contextualize(Element)} provides an Element corresponding to this
 *         handler's configuration element
 * 	   <li>{@link #compose(PogoEngine)} provides a reference to the pogo engine
 *     <li>{@link #initialize()} invoked to allow handlers to perform initializations
 *     <li>{@link #start()} is invoked by the engine when the handler should get
 *         ready to receive messages.
 *     <li>{@link #allServicesStarted()} is called to signal that all services have
 *         been started.
 *     <li>{@link #invoke(MessageContext)} is thereafter provided {@link MessageContext} on an ongoing basis.
 *         Eventually {@link MessageContext#respond(String)} will
 *         be invoked and the response will be returned to the handler's user.
 *     </ol>
 * <li><b>Delivery</b>
 *     <ol>
 *     <li>{@link #suspend()} invoked on handlers to suspend them
 *     <li>{@link #resume()} invoked on handlers to resume them
 *     </ol>
 * <li><b>Unsetup</b>
 *     <ol><li>{@link #stop()} stop the handler
 *     <li>{@link #dispose()} release resources
 *     </ol>
 * </ul>
 * 
 */
public interface Handler extends Invokable {

    /**
     * get the name of the handler.
     */
    public String getName();

    /**
     * Sets the value returned by getName.
     */
    public void setName(String name);

    /**	
     * Provides a handler with an element corresponding to this handler
     * in order that this handler configuration information can be
     * obtained.
     * 
     * @param context
     *            This element corresponding to this handler's
     *            configuration element.
     */
    public void contextualize(Element context) throws PogoException;

    /**
     * Provides the parent engine to the handler.
     * 
     * @param engine
     *            The parent PogoEngine
     */
    public void compose(PogoEngine engine) throws PogoException;

    /**
     * Called to pass the Configuration corresponding to this handler
     * to the handler.
     * 
     * @param config
     *            Handler deployment configuration
     */
    public void configure(Configuration config);

    /**
     * Handler-specific initialization needed for the handler to accept its initial
     * message.
     */
    public void initialize();

    /**
     * start the handler. Once a handler has been started, it should be 
     * ready to receive the first message.
     */
    public void start();

    /**
     * Called to notify the handler that all services available to the
     * handler have been successfully started.
     */
    public void allServicesStarted();

    /**
     * Called to notify the handler that the server will no longer accept
     * new invocations for invoke().
     */
    public void suspend();

    /**
     * Called to notify the handler of a change in suspension state.
     * If newState is true, then the server is suspended, otherwise it is
     * not.
     */
    public void suspend(boolean newState);

    /**
     * Called to notify the handler that the server will accept
     * new invocations for invoke() again.
     */
    public void resume();

    /**
     * reconfigure the handler using the new supplied configuration.
     */
    public void reconfigure(Configuration newConfig);

    /**
     * dispose the handler.
     */
    public void dispose();

    /**
     * stop the handler.
     */
    public void stop();
}
