/*
 * Reads the JMX registry port and an optional username/password pair from configuration, once, at
 * construction. The port comes from the jmxPort value. When that gives a usable port, credentials
 * are read from the jmxCredential element. Otherwise the port is taken from the rmiregistryport
 * property and credentials stay null.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.Element;

public class PogoRmiAuthenticationConfiguration
{
    /**
     * A configured "0" is treated the same as an absent port.
     */
    private final static String NO_PORT_SPECIFIED = "0";

    private static final PogoLogger log = PogoLogger.getLogger();

    private final ICCLConfiguration configuration;
    private int port;
    private String[] credentials;

    public PogoRmiAuthenticationConfiguration( ICCLConfiguration configuration )
    {
        this.configuration = configuration;

        extractPortAndCredential();
    }

    private void extractPortAndCredential()
    {
        port = extractPortFromConfiguration();

        // Credentials are only looked up when jmxPort itself supplied the port.
        if ( port != PortProperty.NO_REMOTE_PORT )
        {
            credentials = extractCredentials();
        }
        else
        {
            port = extractPortFromProperty();
        }
    }

    public int getPort()
    {
        return port;
    }

    public String[] getCredentials()
    {
        return credentials;
    }

    private int extractPortFromConfiguration()
    {
        try
        {
            String value = this.configuration.getValue( "jmxPort", false );

            // Example: null, "" or "0" give NO_REMOTE_PORT, "1099" gives 1099, and "abc" throws
            // NumberFormatException, which is caught below and also gives NO_REMOTE_PORT.
            if ( ( value == null ) || value.equals( "" ) || value.equals( NO_PORT_SPECIFIED ) )
            {
                return PortProperty.NO_REMOTE_PORT;
            }

            return Integer.parseInt( value );
        }
        catch ( Exception e )
        {
            log.warn( "Unable to extract port from configuration: ", e );
            return PortProperty.NO_REMOTE_PORT;
        }
    }

    private int extractPortFromProperty()
    {
        return PortProperty.getPortFromProperty( "rmiregistryport" );
    }

    private String[] extractCredentials()
    {
        try
        {
            // Expects a credential child holding username and password children. A missing
            // credential element returns null without a warning.
            Element valueElement = this.configuration.getValueElement( "jmxCredential", true );

            Element credentialElement = valueElement.element( "credential" );

            if ( credentialElement == null )
            {
                return null;
            }

            Element usernameElement = credentialElement.element( "username" );
            Element passwordElement = credentialElement.element( "password" );

            // If either child is missing, the whole pair is dropped, never half of it.
            if ( ( usernameElement == null ) || ( passwordElement == null ) )
            {
                log.warn( "Unable to extract user credentials from configuration: username or password missing" );

                return null;
            }

            // Trimmed text, so an element that is present but empty yields an empty string, not
            // null.
            String username = usernameElement.getTextTrim();
            String password = passwordElement.getTextTrim();

            return new String[]
            { username, password };

        }

        catch ( CCLConfigurationException e )
        {
            // Configuration errors only lower the result to null credentials, so the connector
            // then starts without this authenticator.
            log.warn( "Unable to extract user credentials from configuration: ", e );

            return null;
        }
    }
}
