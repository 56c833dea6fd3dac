/*
 * Sets one fixed message property on every message. The name and value come from the prop_name and
 * prop_value attributes read in compose_impl.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class SetParmHandler extends BasicHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( SetParmHandler.class.getName() );

    String prop_name;
    String prop_value;

    public SetParmHandler()
    {
        super( cat );
    }

    public void invokeImpl( MessageContext mc ) throws PogoException
    {
        mc.setProperty( prop_name, prop_value );
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        // Both attributes are required. Only compose_impl reads them, so both fields are null
        // until it runs.
        prop_name = getRequiredAttribute( cat, "prop_name" );
        prop_value = getRequiredAttribute( cat, "prop_value" );
    }

}
