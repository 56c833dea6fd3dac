/*
 * Holds the RMI registry port and the JMX connector server port, and owns at most one registry
 * created in this JVM on the registry port. The ports must be set before use.
 * `checkRMIRegistryAndStart` creates the registry once, and `stopRMIRegistry` unexports it and
 * clears the reference so it can be created again.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.util.PogoLogger;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class PogoRmiRegistry
{

    private static PogoLogger log = PogoLogger.getLogger();

    private int registryPort;
    private int jmxServerPort;

    private Registry registry;

    public void setPort( int rmiPort )
    {
        this.registryPort = rmiPort;
    }

    public void setServerPort( int jmxPort )
    {
        this.jmxServerPort = jmxPort;
    }

    public boolean isEnabled()
    {
        // A registry port of -1 means remote JMX is off.
        return registryPort != PortProperty.NO_REMOTE_PORT;
    }

    public int getRegistryPort()
    {
        return registryPort;
    }

    public int getServerPort()
    {
        return jmxServerPort;
    }

    public void checkRMIRegistryAndStart()
    {
        if ( !checkRMIRegistry() )
        {
            startRMIRegisty();
        }
    }

    boolean checkRMIRegistry()
    {
        // This only tracks a registry created by this object, not one already running on the port
        // elsewhere.
        return registry != null;
    }

    private void startRMIRegisty()
    {
        try
        {
            registry = LocateRegistry.createRegistry( registryPort );
        }
        catch ( RemoteException e )
        {
            // On failure the registry stays null, so the next call tries to create it again.
            log.debug( "RemoteException locating registry on port ", registryPort, e );
        }
    }

    public void stopRMIRegistry()
    {
        if ( registry != null )
        {
            try
            {
                // Passing true forces the unexport even while calls are in progress.
                UnicastRemoteObject.unexportObject( registry, true );
            }
            catch ( NoSuchObjectException e )
            {
                log.error( "Unable to stop RMI registry", e );
            }
            // The reference is cleared even when the unexport fails, so the state reads as
            // stopped.
            registry = null;
        }
    }
}
