package com.norbevia.pogo.contentmanager.stax;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.common.BodyHandler;

/**
 * A content manager query command specific to getting the user capabilities of
 * a given user.
 * 
 */
public class StaxUserCapabilitiesQueryCommand extends ContentManagerQueryCommand
{
    /**
     * The search string to use to get the user capabilities of the given user.
     */
    private static final String QUERY_OBJECT_NAME = "~~";

    /**
     * A single instance for the command's lifetime. getResponseBodyHandler returns this same
     * object, so containsResult reads what it parsed.
     */
    private UserCapabilitiesResponseBodyHandler responseBodyHandler = new UserCapabilitiesResponseBodyHandler();

    /**
     * Constructs the query command and sets it up to search "~~" for
     * "userCapabilities".
     * 
     * @param mc
     */
    public StaxUserCapabilitiesQueryCommand(MessageContext mc)
    {
        // Unlike the dom4j variant, no query property is added here.
        // UserCapabilitiesRequestBodyHandler writes the userCapabilities property itself.
        super(QUERY_OBJECT_NAME, mc);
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

    @Override
    protected BodyHandler getRequestBodyHandler()
    {
        // A new handler on each call; it holds only the search string.
        return new UserCapabilitiesRequestBodyHandler(QUERY_OBJECT_NAME);
    }

    @Override
    protected BodyHandler getResponseBodyHandler()
    {
        return responseBodyHandler;
    }

    @Override
    public boolean containsResult(String item)
    {
         // Answers from whatever responseBodyHandler has collected so far.
         return this.responseBodyHandler.containsResult(item);
    }
}
