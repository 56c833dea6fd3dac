package com.norbevia.pogo.config;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;

import org.dom4j.Element;

/**
 * StartService Version 1 is a (valid) stripped down version of the normal
 * StartService.
 * @see StartServiceAdminCommand
 *
 */
public class StartServiceV1AdminCommand extends StartServiceAdminCommand 
{
    public StartServiceV1AdminCommand(Element e, MessageContext mc, PogoEngine engine) {
        super(e, mc, engine);
    }

    /**
     * Reads only servicePath, with no fallback to the service element. A missing element gives
     * null.
     */
    @Override
    Element getServiceElement( )
    {
        return getCommandElement().element("servicePath");
    }
}
