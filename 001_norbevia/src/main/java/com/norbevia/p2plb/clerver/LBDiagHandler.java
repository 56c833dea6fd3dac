/*
 * Builds a plain-text diagnostic report and returns it as the response. The report covers this
 * dispatcher's identity, every configured dispatcher with its services, and the cluster manager's
 * view of each server group. compose_impl stores the engine, initialize takes the cluster manager
 * from an engine context attribute, and configure or reconfigure store the configuration.
 * invokeImpl relies on all of these having run, because sayConfig and sayClusterState read
 * localConfig and clusterManager. The report is buffered in memory and passed to prepareResponse
 * in one piece. An IOException becomes a fault on the message context instead of a response.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.ClusterNodeView;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.p2plb.strategy.wt_round_robin.Candidate;
import com.norbevia.p2plb.strategy.wt_round_robin.CandidateList;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.config.DispatcherListService;
import com.norbevia.pogo.handlers.debug.UtilHandlerBase;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 *
 * This is provided entirely to help debug load balancing problems.
 */
public class LBDiagHandler extends UtilHandlerBase
{
    /**
     * Shared by all instances and passed to the base class in the constructor.
     */
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(LBDiagHandler.class.getName());

    private PogoEngine pogoEngine;
    private ClusterManager clusterManager;
    private Configuration localConfig;

    public LBDiagHandler()
    {
        super( cat );
    }

    public void invokeImpl( MessageContext mc ) throws PogoException
    {

        // Collects the whole report so that a response is prepared only once every section has
        // been written.
        ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
        try
        {
            PrintWriter pw = new PrintWriter( baosXML );
            pw.println( "This dispatcher is: "
                + NodeID.getSelf().toString() );

            pw.println( "GUID=" + NodeID.getSelf().getGuid() );
            pw.println( "Using CM: " + NodeIdGuidMapper.getContentManagerNID().toString() );

            pw.println( "Current time: "
                + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.FULL ).format( new Date() ) );
            pw.println( "Configured dispatchers and services:" );
            sayConfig( pw );


            pw.println( "\nPerceived state of the cluster:" );
            sayClusterState( pw );

            // Closing flushes the PrintWriter's internal buffer into baosXML; without it
            // toByteArray could return a truncated report.
            pw.close();
            prepareResponse( mc, "text/plain",
                baosXML.toByteArray() );

        }
        catch ( IOException x )
        {
            // Reached if sayClusterState or prepareResponse throws IOException; the caller then
            // sees a fault and no report.
            Fault f = new Fault( "IOexception preparing response.", x );
            mc.setFault( f );
        }

    }

    private void sayConfig( PrintWriter pw )
    {
        // Prints the local search path and server group from the stored configuration, so
        // configure must have run before any request.
        pw.println( "this dispatcher is : \"" + localConfig.getLocalSearchPath() + "\"" );	
        pw.println( "this dispatcher is in serverGroup : \"" + localConfig.getLocalServerGroup() + "\"" );	
        pw.println( "\r\nAll known dispatchers:");
        DispatcherList dispatcherList = (DispatcherList)localConfig.getDispatcherList();
        Iterator<DispatcherListElement> it = dispatcherList.getAllDispatcherListElements();
        while( it.hasNext() ) 
        {
            DispatcherListElement dle = it.next();
            pw.println( "\tDispatcher: " + dle.getPath() );	
            pw.println( "\t\tname: " + dle.getName() );	
            pw.println( "\t\tdispatcherID: " + dle.getGuid() );
            pw.println( "\t\tcapacity: " + dle.getCapacityAsDouble() );
            
            
            pw.println( "\t\tSSL: " + dle.isSslEnabled() );	

            String serverGroup = dle.getServerGroup();
            // A null and an empty server group print the same way, as an empty value after
            // "serverGroup: ".
            if( serverGroup == null || "".equals(serverGroup ) )
            {
                serverGroup = "";
            }
            pw.println( "\t\tserverGroup: " + serverGroup  );	
            pw.println( "\t\tloadBalancingMode: " + dle.getLoadBalancingMode() );	
            
            
            pw.println( "\t\tedition: " + dle.getEdition() );
            pw.println("\t\tServices:");
            Iterator<DispatcherListService> itSrvc = dle.iterator();
            while( itSrvc.hasNext() ) 
            {
                DispatcherListService srvc = itSrvc.next();
                String serviceName = srvc.getName();
                // installedComponent entries are left out here and again in the load balancer
                // statistics.
                if( "installedComponent".equals( serviceName ) )
                {
                    continue;
                }
                pw.println("\t\t\tService name: " + srvc.getName() +
                           " disabled? " + (srvc.getDisabled() ? "true" : "false") );
            }
            
        }
    }   

    /**
     * Prints one server group section in three parts: a header that shows "(default)" for a null
     * or empty name, one line per node with its state string, and per-service candidate usage.
     */
    private void dumpClusterState( PrintWriter pw, String clusterName )
    {
            ClusterView cv = clusterManager.getClusterView( clusterName );
            pw.println();
            pw.print( "Server group: " );
            if ( clusterName == null || clusterName.length() == 0 )
            {
                pw.println( "(default)" );
            }
            else
            {
                pw.println( clusterName );
            }

            pw.println();

            Iterator<Map.Entry<NodeID, ClusterNodeView>> inode = cv.iterator();
            while ( inode.hasNext() )
            {
                Map.Entry<NodeID, ClusterNodeView> me = inode.next();
                ClusterNodeView cnv = me.getValue();

                pw.print( cnv.getNodeID().toString() );
                pw.print( " is " );
                pw.println( cnv.getStateString() );

            }

            pw.println( "\n\rLoad balancer statistics: " );
            Map<String, CandidateList> candidateLists = cv.getAllCandidateLists();
            // Lists candidates per service name, taking the lists from the same ClusterView as the
            // node states above.
            for ( Map.Entry<String, CandidateList> entry : candidateLists.entrySet() )
            {
                String serviceName = entry.getKey();
                CandidateList candidateList = entry.getValue();
                
                if ( "installedComponent".equals( serviceName ) )
                {
                    continue;
                }
                
                pw.println( "" );
                pw.println( serviceName );
                Iterator<Candidate> candidateIterator = candidateList.iterator();
                while ( candidateIterator.hasNext() )
                {
                    Candidate candidate = candidateIterator.next();

                    pw.print( "Times used out of the last 20 requests : " );
                    pw.print( candidate.getTimesUsed() );

                    pw.print( "\t" );
                    pw.print( "Total times used since last cluster change: " );
                    pw.print( candidate.getRawCount() );

                    pw.print( "\t" );
                    // Each candidate's object is assumed to be a ClusterNodeView; any other type
                    // would throw ClassCastException and end the report.
                    ClusterNodeView nodeView = (ClusterNodeView) candidate.getObject();

                    pw.println( nodeView.getNodeID().toString() );
                }
            }
    }

    private void sayClusterState( PrintWriter pw ) throws IOException
    {
        // Guards the case where initialize never ran or the context attribute was absent, writing
        // a note in the report instead of failing.
        if ( clusterManager == null )
        {
            pw.println( "logic error clusterManager is null" );
            return;
        }
      
        DispatcherList dispatcherList = (DispatcherList)localConfig.getDispatcherList();
        // Writes one dumpClusterState section for each server group in the dispatcher list, in the
        // order that list returns them.
        for( String clusterName : dispatcherList.getServerGroups() )
        {
            dumpClusterState( pw, clusterName );
        }
    }

    public void initialize()
    {
        // Reads the shared cluster manager by attribute name, so compose_impl must have stored the
        // engine first, or pogoEngine is null here.
        clusterManager =
            (ClusterManager) pogoEngine.getContextAttribute( "com.norbevia.p2plb.clusterManager" );
    }

    public void configure( Configuration configuration )
    {
        this.localConfig = configuration; 
    }
    public void reconfigure( Configuration configuration ) 
    {
        // Replaces the stored configuration only, so the next request reports from the new one
        // while clusterManager stays as it was.
        configure( configuration );
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        pogoEngine = engine;
    }
    
}
