/*
 * Reads a port number from a named property through `PropertyInserter`, giving -1 when the
 * property is absent or not an integer; for example, "abc" gives -1.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.p2pd.util.PropertyInserter;

public class PortProperty
{

    public final static int NO_REMOTE_PORT = -1;

    public static int getPortFromProperty( String portProperty )
    {
        String portStr = PropertyInserter.getProperty( portProperty );
        if ( portStr != null )
        {
            try
            {
                return Integer.parseInt( portStr );
            }
            catch ( NumberFormatException e )
            {
                return NO_REMOTE_PORT;
            }
        }
        return NO_REMOTE_PORT;
    }
}
