/*
 * Sets up and starts a JMX RMI connector for an MBean server, using ports and optional single-user
 * credentials read from configuration. The constructor takes the registry port and credentials
 * from PogoRmiAuthenticationConfiguration and the server port from the jmxServerPort property, and
 * stores both ports on the shared PogoRmiRegistry. start then acts only when the registry is
 * enabled: it makes sure the registry is running and starts the connector, and any failure is only
 * logged. The service URL is built from the local host name and both ports, followed by an
 * extension each subclass supplies.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.monitoring.jmx.SingleUserPasswordAuthenticator;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;

public abstract class PogoMBeanRMIServerConnection extends PogoMBeanServerConnection
{

    private static PogoLogger log = PogoLogger.getLogger();

    private final static String USE_CODEBASE_ONLY = "java.rmi.server.useCodebaseOnly";
    private final static String SERVICEURL_0 = "service:jmx:rmi://";
    private final static String SERVICEURL_1 = "/jndi/rmi://";
    private final static String JMXSERVERPORT_PROPERTY = "jmxServerPort";

    private PogoRmiRegistry pogoRmiRegistry;
    private String[] credentials;

    public PogoMBeanRMIServerConnection( MBeanServer server, PogoRmiRegistry pogoRmiRegistry )
    {
        super( server );
        this.pogoRmiRegistry = pogoRmiRegistry;

        // Runs during construction, so a subclass override executes before that subclass's own
        // field initialisers.
        setupAuthentication();
    }

    protected void setupAuthentication()
    {
        ICCLConfiguration configuration = getConfiguration();
        PogoRmiAuthenticationConfiguration authenticationConfiguration = new PogoRmiAuthenticationConfiguration( configuration );

        int rmiPort = authenticationConfiguration.getPort();
        // Null when jmxPort is not configured or no credential element exists, and then no
        // authenticator is installed.
        credentials = authenticationConfiguration.getCredentials();

        int rmiServerPort = PortProperty.getPortFromProperty( JMXSERVERPORT_PROPERTY );

        pogoRmiRegistry.setPort( rmiPort );
        pogoRmiRegistry.setServerPort( rmiServerPort );
    }

    /**
     * Overridable hook; the default returns the factory's shared configuration instance.
     */
    protected ICCLConfiguration getConfiguration()
    {
        return CCLConfigurationFactory.getInstance();
    }

    @Override
    protected String getConnectionString()
    {
        return getBaseConnectionString() + getConnectionExtension();
    }

    protected abstract String getConnectionExtension();

    private String getBaseConnectionString()
    {

        StringBuffer jmxrmi = new StringBuffer( SERVICEURL_0 );
        String rmiServerHost;
        try
        {
            rmiServerHost = InetAddress.getLocalHost().getHostName();
        }
        catch ( UnknownHostException e )
        {
            // If the local name cannot be resolved, both URL parts fall back to localhost.
            rmiServerHost = "localhost";
        }

        if ( pogoRmiRegistry.getServerPort() != PortProperty.NO_REMOTE_PORT )
        {
            jmxrmi.append( rmiServerHost ).append( ":" ).append( pogoRmiRegistry.getServerPort() );
        }

        jmxrmi.append( SERVICEURL_1 ).append( rmiServerHost ).append( ":" ).append( pogoRmiRegistry.getRegistryPort() );

        if ( log.isDebugEnabled() )
        {
            log.debug( jmxrmi.toString() );
        }

        return jmxrmi.toString();
    }

    @Override
    public void start() throws IOException
    {
        startRMIConnectorIfEnabled();
    }

    /**
     * Every exception is caught and logged at info level, so start does not fail because of the
     * connector.
     */
    private void startRMIConnectorIfEnabled()
    {
        if ( pogoRmiRegistry.isEnabled() )
        {
            try
            {
                startRMIConnector();
            }
            catch ( Exception e )
            {
                log.info( "Unable to start RMI registry", e );
            }
        }
    }

    private void startRMIConnector() throws MalformedURLException, IOException
    {

        // The registry has to be up first, because the connector URL points into it through the
        // jndi path.
        pogoRmiRegistry.checkRMIRegistryAndStart();

        if ( handleSpaceInClassLoaderResource() )
        {
            startConnectionUseCodebaseOnly();
        }
        else
        {
            startConnector();
        }
    }

    /**
     * Turns the runtime class name, for example a.b.C, into a/b/C.class and looks it up through
     * its own class loader. Returns true only when the resource is found and its path contains a
     * literal space.
     */
    private boolean handleSpaceInClassLoaderResource()
    {
        String replacedPeriods = getClass().getName().replaceAll( "\\.", "/" );
        URL resource = getClass().getClassLoader().getResource( replacedPeriods + ".class" );

        if ( resource == null )
        {
            return false;
        }

        return resource.getPath().indexOf( ' ' ) > -1;
    }

    private synchronized void startConnectionUseCodebaseOnly() throws IOException
    {

        // Keeps the previous value, which may be null, so it can be restored afterwards.
        String current = setUseCodeBaseOnlyProperty();

        try
        {
            startConnector();
        }
        finally
        {
            // The finally block restores the property even when startConnector throws.
            resetUseCodebaseOnlyProperty( current );
        }
    }

    private String setUseCodeBaseOnlyProperty()
    {
        String current = System.getProperty( USE_CODEBASE_ONLY );
        System.setProperty( USE_CODEBASE_ONLY, "true" );
        return current;
    }

    private void resetUseCodebaseOnlyProperty( String current )
    {
        // A null value means the property was unset before, so it is cleared rather than set.
        if ( current == null )
        {
            System.clearProperty( USE_CODEBASE_ONLY );
        }
        else
        {
            System.setProperty( USE_CODEBASE_ONLY, current );
        }
    }

    @Override
    protected void startConnector() throws MalformedURLException, IOException
    {
        // The authenticator is put into the inherited environment map before the superclass starts
        // the connector.
        createAuthenticator();

        super.startConnector();
    }

    private void createAuthenticator()
    {
        if ( credentials != null )
        {
            JMXAuthenticator authenticator = new SingleUserPasswordAuthenticator( credentials );
            environment.put( "jmx.remote.authenticator", authenticator );
        }
    }
}
