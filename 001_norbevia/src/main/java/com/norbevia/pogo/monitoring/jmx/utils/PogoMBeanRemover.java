/*
 * Unregisters MBeans matched by `ObjectName` patterns: either every MBean of one service, or
 * MBeans of several metric-related types across all services. The patterns come from `MBeanUtils`,
 * and each match is unregistered on its own. Errors in building a pattern or removing a bean are
 * logged without stopping the rest. The no-argument constructor uses the shared `PogoMBeanServer`
 * instance.
 */
package com.norbevia.pogo.monitoring.jmx.utils;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class PogoMBeanRemover
{

    private static final String HEALTH = "health";

    private static final String SERVICE_OPERATIONAL_STATUS = "ServiceOperationalStatus";

    private static final String SERVICE_HEALTH = "ServiceHealth";

    private static final String METRIC_HEALTH = "MetricHealth";

    private static final String METRICS = "Metrics";

    private static PogoLogger log = PogoLogger.getLogger();

    private MBeanServer server;

    public PogoMBeanRemover()
    {
        this( PogoMBeanServer.getInstance().getServer() );
    }

    public PogoMBeanRemover( MBeanServer server )
    {
        this.server = server;
    }

    public void removeService( String serviceName )
    {
        try
        {
            ObjectName servicePattern = MBeanUtils.getServicePattern( serviceName );
            removePattern( servicePattern );
        }
        catch ( MalformedObjectNameException e )
        {
            log.error( "Error in service pattern ", e );
        }

    }

    /**
     * Returns true if at least one MBean of the Metrics type is registered, and false when there
     * are none or the pattern is malformed.
     */
    public boolean metricsExist()
    {
        try
        {

            ObjectName pattern = getPatternForType( METRICS );
            return ( server.queryNames( pattern, null ).size() > 0 );

        }
        catch ( MalformedObjectNameException e )
        {
            log.error( "Error in pattern ", e );
        }

        return false;
    }

    public void removeMetrics()
    {
        // Each type is removed in a separate call, so a malformed pattern for one type does not
        // skip the others.
        remove( METRICS );
        remove( METRIC_HEALTH );
        remove( SERVICE_HEALTH );
        remove( SERVICE_OPERATIONAL_STATUS );
        remove( HEALTH );
    }

    private void remove( String type )
    {
        try
        {
            ObjectName pattern = getPatternForType( type );
            removePattern( pattern );
        }
        catch ( MalformedObjectNameException e )
        {
            log.error( "Error in pattern for type " + type, e );
        }

    }

    private ObjectName getPatternForType( String type ) throws MalformedObjectNameException
    {
        return MBeanUtils.getAllServicesPattern( type );
    }

    private void removePattern( ObjectName servicePattern )
    {
        // A null query filter returns every name matching the pattern.
        Set<ObjectName> queryNames = server.queryNames( servicePattern, null );
        for ( ObjectName objectName : queryNames )
        {
            try
            {
                server.unregisterMBean( objectName );
                log.debug( "Removed MBean: ", objectName );
            }
            catch ( Exception e )
            {
                // A bean that fails to unregister, for example one already removed, is logged and
                // the loop moves on.
                log.error( "Error removing MBean " + objectName, e );
            }
        }
    }
}
