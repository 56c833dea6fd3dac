/*
 * Chooses, per message, between the StAX and dom4j implementations of each content manager
 * command, so callers get a command that matches how the request envelope is handled.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.contentmanager.dom4j.Dom4jEmptyCommand;
import com.norbevia.pogo.contentmanager.dom4j.Dom4jUserCapabilitiesQueryCommand;
import com.norbevia.pogo.contentmanager.stax.StaxEmptyCommand;
import com.norbevia.pogo.contentmanager.stax.StaxUserCapabilitiesQueryCommand;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.common.EnvelopeFactorySelector;

public class CommandFactory
{
    public static ContentManagerQueryCommand createUserCapabilitiesQueryCommand(MessageContext mc)
    {
        return isStaxRequest( mc ) ?
               new StaxUserCapabilitiesQueryCommand(mc) :
               new Dom4jUserCapabilitiesQueryCommand(mc);
    }

    public static ContentManagerCommand createEmptyCommand(MessageContext mc)
    {
        return isStaxRequest( mc ) ?
               new StaxEmptyCommand(mc) :
               new Dom4jEmptyCommand(mc);
    }

    /**
     * Single decision point delegating to EnvelopeFactorySelector, so both factory methods pick
     * the same family for a given MessageContext.
     */
    private static boolean isStaxRequest( MessageContext messageContext )
    {
        return EnvelopeFactorySelector.isStaxRequest( messageContext );
    }
}
