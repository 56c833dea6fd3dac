package com.norbevia.pogo.config;

import com.norbevia.pogo.bibus.BIBusResponse;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This command represents the first version of the ping admin command.
 * It always answers with a pingReply element and reads the dispatcher
 * from the dispatcherPath element only.
 * @see PingAdminCommand
 *
 */
public class PingV1AdminCommand extends PingAdminCommand
{
    public PingV1AdminCommand(Element e, MessageContext mc)
    {
        super(e, mc);
    }

    /**
     * Always answers with a pingReply element, whatever the deprecated flag holds.
     */
    @Override
    public boolean executeImpl(BIBusResponse response)
    {
        try {
        	Element pingReplyElement = DocumentHelper.createElement("pingReply");
        	Element resp = createUptimeElement();
        	pingReplyElement.add(resp);
        	resp = createVersionElement();
        	pingReplyElement.add(resp);
        	response.addResponse(pingReplyElement);
            return true;
        }
        catch(Exception e) {
            response.addFault(e);
            return false;
        }
    }
    
    /**
     * Reads only dispatcherPath and never falls back, so the deprecated flag is never set. A
     * missing element gives null.
     */
    @Override
    Element getDispatcherElement( )
    {
        return getCommandElement().element("dispatcherPath");
    }
}
