package com.norbevia.pogo.config;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;

import org.dom4j.Element;

/**
 * StopService Version 1 is a (valid) stripped down version of the normal
 * StopService.
 * @see StopServiceAdminCommand
 *
 */
public class StopServiceV1AdminCommand extends StopServiceAdminCommand 
{
    public StopServiceV1AdminCommand(Element e, MessageContext mc, PogoEngine engine) {
        super(e, mc, engine);
    }
    @Override
    Element getServiceElement( )
    {
        // Reads only servicePath, with no fallback to the service element. A missing element gives
        // null.
        return getCommandElement().element("servicePath");
    }
}
