package com.norbevia.pogo.contentmanager.dom4j;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;

/**
 * Performs no operations. Used if the rest of the processing doesn't use a
 * second call to the content manager.
 * 
 */
public class Dom4jEmptyCommand extends ContentManagerCommand
{
    /**
     * Construct the empty command
     * 
     * @param mc
     *            The current message context
     */
    public Dom4jEmptyCommand(MessageContext mc)
    {
        // Only the message context is kept. Both hook methods below are empty, so executing this
        // command adds nothing to the request and reads nothing from the response.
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
}
