/*
 * Builds the report service's components and passes itself as the factory into most of them, so
 * the objects they create in turn come from this same instance. Two pieces of state are shared:
 * the report server handler, which callers set through setHandler, and a separate method factory
 * for GET traffic. The class itself serves as the POST method factory, handing out a new
 * RawPostMethod on each call. The invoker, in-progress request and request creators read the
 * handler, so setHandler must run before them; the two request creators call the handler directly
 * and would fail with a null handler.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.IRawHttpMethodFactory;
import com.norbevia.pogo.http.IRawPostMethodFactory;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.RawGetMethod;
import com.norbevia.pogo.http.httpclient.RawHttpMethod;
import com.norbevia.pogo.http.httpclient.RawPostMethod;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.RuntimeEnvironment;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

//specific component instance generator class
public class RSComponentFactory implements com.norbevia.pogo.http.IRawPostMethodFactory {

    /**
     * Null until setHandler is called; read by newRequestInvoker,
     * newReportServerInProgressRequests and both request creators at the moment they run.
     */
    private IRSHandler reportServerHandler;
    /**
     * Built once in the constructor and given only to GET connections, while POST connections get
     * this factory instead.
     */
    private IRawHttpMethodFactory getMethodFactory;
    
    public RSComponentFactory(){
        // factory used for GET connections
        this.getMethodFactory = new IRawHttpMethodFactory(){
            @Override
            public RawHttpMethod newRawHttpMethod(){
                return new RawGetMethod();
            }
        };
    }
    
    public IRSHandler getHandler() {
        return reportServerHandler;
    }

   
    /**
     * Replaces the handler for later calls only; objects created before this call were given
     * whatever handler was current then.
     */
    public void setHandler( final IRSHandler rsh ) {
        this.reportServerHandler = rsh;
    }

    public RequestInvoker newRequestInvoker( InteractiveReportExecutingRequests executingRequests ) {
        return new RequestInvoker( this, reportServerHandler, executingRequests );
    }

    /**
     * creates report server process manager<br>
     * @param procManThreadName
     * @param reportServerQueue
     * @param args
     * @param targetElement
     * @param reportServerHost
     * @param reportServerPort
     * @param usessl
     * @return
     */
    public ProcessManager newProcessManager( String procManThreadName, ReportServerQueue reportServerQueue, String[] args, Element targetElement, String reportServerHost, int reportServerPort, boolean usessl ) {
        // The process manager gets this factory as well, so the processes and connections it
        // builds come from the same source.
        return new ProcessManager( this, procManThreadName, reportServerQueue, args, targetElement, reportServerHost, reportServerPort, usessl );
    }

    /**
     * Creates the facade for a report server process.
     * @param maxAffineConnectionCount maximum allowed number of affine connections
     * @param maxNonAffineConnectionCount maximum allowed number of non-affine connections
     */
    public ProcessFacade newProcessFacade( final String[] args, final Element targetElement, final String reportServerHost, 
    										final int reportServerPort, final boolean usessl, final int processID, 
    										final ReportServerQueueCallback reportServerQueueCallback, 
    										final int maxAffineConnectionCount, final int maxNonAffineConnectionCount, 
    										final Element configElement, ProcessManager processManager ) throws Exception {
        return new ProcessFacade(this, args, targetElement, reportServerHost, reportServerPort, usessl, processID, reportServerQueueCallback, maxAffineConnectionCount, maxNonAffineConnectionCount, configElement, processManager );
    }

    public ReportServerConnectionPool newReportServerConnectionPool( final String serverHost, final int serverPort, final boolean usessl, final int maximumPoolSize, final boolean affineRequestsOnly ) {
        return new ReportServerConnectionPool( this, serverHost, serverPort, usessl, maximumPoolSize, affineRequestsOnly );
    }

     public ReportServerProcess newReportServerProcess( final String[] args, final String serverRoot) {
         return new ReportServerProcess( args, serverRoot );
     }
    
     /**
      * Delegates to the two-argument overload before setting the runtime environment, so an
      * override of that overload also applies here.
      */
     public ReportServerProcess newReportServerProcess( final String[] args, final String serverRoot, RuntimeEnvironment runtimeEnvironment) {
         ReportServerProcess reportServerProcess = newReportServerProcess( args, serverRoot );
         reportServerProcess.setRuntimeEnvironment( runtimeEnvironment );
         return reportServerProcess;
     }

    public ReportServerConnectionCreator newReportServerConnectionCreator( final boolean affineRequestsOnly, final int processID, final ProcessFacade theProcess ) {
        return new ReportServerConnectionCreator( this, affineRequestsOnly, processID, theProcess );
        }

    /**
     * Same as newReportServerConnectionCreator except for the extra true argument, which selects
     * the GET variant of the creator.
     */
    public ReportServerConnectionCreator newReportServerGETConnectionCreator( final boolean affineRequestsOnly, final int processID, final ProcessFacade theProcess) {
        return new ReportServerConnectionCreator( this, affineRequestsOnly, processID, theProcess, true );
        }

    public ReportServerConnection newReportServerConnection( final ConnectionOwner connectionOwner, final int arrayPosition, final boolean affineRequestsOnly ) {
        // Passes this class as the method factory, so the connection's methods come from
        // newRawPostMethod.
        return new ReportServerConnection( this, connectionOwner, arrayPosition, affineRequestsOnly );
        }

    public ReportServerConnection newReportServerGETConnection( final ConnectionOwner connectionOwner, final int arrayPosition, final boolean affineRequestsOnly ) {
        // Passes the GET factory instead of this, so the connection's methods are RawGetMethod
        // objects.
        return new ReportServerConnection( getMethodFactory, connectionOwner, arrayPosition, affineRequestsOnly );
        }
    
    /**
     * Creates AdvancedSettingsConfigurationChange object.
     */
    public AdvancedSettingsConfigurationChange newAdvancedSettingsConfigurationChange() {
        return new AdvancedSettingsConfigurationChange();
        }

    public InteractiveReportExecutingRequests newInteractiveReportExecutingRequests(  ) {
        return new InteractiveReportExecutingRequests( );
        }

    
    public ReportServerQueue newReportServerQueue(  ) {
        return new ReportServerQueue( );
        }

    
    public ReportServerInProgressRequests newReportServerInProgressRequests(  ) {
        // Binds the tracker to the handler current at this call; a null handler is passed on as
        // null.
        return new ReportServerInProgressRequests( reportServerHandler );
        }

    
    public InteractiveReportMonitor newInteractiveReportMonitor( InteractiveReportGeneralList queuedList, InteractiveReportGeneralList inProgressList ) {
        return new InteractiveReportMonitor( queuedList, inProgressList );
        }

    
    public InteractiveReportGeneralList newInteractiveReportGeneralList( InteractiveReportList reportList ) {
        return new InteractiveReportGeneralList( reportList );
        }

    
    public ReportServerRequest newReportServerRequest( MessageContext mc, BIBusEnvelope envelope, InternetHeaders headers, ReportServerQueue queue, String dispatcherGuid, InteractiveReportExecutingRequests executingRequests ) {
        // The queue handed to the request is taken from the current handler, so the handler must
        // already be set.
        return new ReportServerRequest( this, envelope, headers, reportServerHandler.getReportServerQueue(), dispatcherGuid, executingRequests );
        }

    public ReportServerGetRequest newReportServerGetRequest( MessageContext mc, BIBusEnvelope envelope, InternetHeaders headers, ReportServerQueue queue, String dispatcherGuid, InteractiveReportExecutingRequests executingRequests ) {
        // Like newReportServerRequest, the queue comes from the current handler rather than from
        // the caller.
        return new ReportServerGetRequest( this, envelope, headers, reportServerHandler.getReportServerQueue(), dispatcherGuid, executingRequests );
        }

    public BIBusPassThroughCommand createCommandToCommWithService( BIBusEnvelope requestEnvelope, InternetHeaders requestHeaders, ServerConnection serverConnection ) {
        // Wraps the request envelope, headers and connection in a pass-through command for talking
        // to the service.
        return new ReportServicePassThroughCommand( requestEnvelope, requestHeaders, serverConnection );
    }

    /**
     * GET commands carry only headers and the connection, with no envelope.
     */
    public ReportServiceGetCommand createGetCommand( InternetHeaders headers, ServerConnection serverConnection ) {
        return new ReportServiceGetCommand( headers, serverConnection );
    }
    
    @Override
    public RawPostMethod newRawPostMethod(){
        // A fresh RawPostMethod on each call, matching the way the GET factory creates a new
        // method every time.
        return new RawPostMethod();     
    }
    
    public ReportServerAttributeMonitor newReportServerAttributeMonitor(Element configElement){
        return new ReportServerAttributeMonitor(configElement);
    }   
}
