package com.norbevia.pogo.contentmanager.stax;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;

/**
 * Performs no operations. Used if the rest of the processing doesn't use a
 * second call to the content manager.
 * 
 */
public class StaxEmptyCommand extends ContentManagerCommand
{
    /**
     * Construct the empty command
     * 
     * @param mc
     *            The current message context
     */
    public StaxEmptyCommand(MessageContext mc)
    {
        // Only the message context is kept. Every override in this class is empty, so the command
        // writes no request body and reads no response. It stands in where no second content
        // manager call is needed.
        super(mc);
    }

    /**
     * Does nothing
     * 
     * @param bodyElement
     *            ignored
     * @throws CommandExecutionException
     *             Never thrown
     */
    @Override
    protected void executeImpl(Element bodyElement) throws CommandExecutionException
    {
    }

    /**
     * @param bodyElement
     *            ignored
     * @throws CommandExecutionException
     *             does nothing; this method will never be called
     */
    @Override
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException
    {
    }

    /**
     * Does nothing; this method will never be called
     * 
     * @throws CommandExecutionException
     */
    @Override
    protected void updateRequest() throws CommandExecutionException
    {
        // Intentionally empty
    }

    /**
     * Does nothing; this method will never be called
     * 
     * @throws CommandExecutionException
     */
    @Override
    protected void processResponseBody() throws CommandExecutionException
    {
        // Intentionally empty
    }

}
