/*
 * Creates a runtime-info publisher and stores it on the engine context under the configured
 * publisher name, builds a bootstrap configure/publish helper, and registers this handler as an
 * observer of active CM changes. configure and reconfigure read the polling and update intervals
 * from the system service's advanced settings. start looks for an active CM and either starts
 * configuration once or logs an audit error and asks ActiveCMControl to look for a CM at startup.
 * A later CM-change notification starts configuration if needed; if the CM changed, it informs the
 * helper and republishes running state, and otherwise it unplugs the Stopper.
 */
package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.handlers.regulate.Stopper;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.Slogger;
import com.norbevia.pogo.logging.messages.ServiceErrorAuditMsg;
import com.norbevia.pogo.monitoring.impl.RuntimeInfoPublisherImpl;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.reportservice.AdvancedSettingsConfigurationChange;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class RuntimeInfoPublishHandler extends BasicHandler implements CMChangeObserver
{
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( RuntimeInfoPublishHandler.class.getName() );

    private static final LoggingRealm loggingRealm =
        LoggingRealmFactory.getInstance( "DISP" );
    
    /**
     * The audit logger lives in the DISP realm but is registered under CMBootstrap's class name,
     * not this class's name.
     */
    private static final Slogger slogger =
        loggingRealm.getLogger( CMBootstrap.class.getName() );
    
    private static final String SYSTEM_SERVICE =  "systemService";
    /**
     * Chosen by getUpdateInterval only when PogoMBeanServer.isNoJMX() is false; otherwise the
     * 30000 ms value below is used.
     */
    private static final int DEFAULT_RUNTIME_UPDATE_INTERVAL = 0; // In case JMX is available
    private static final int DEFAULT_RUNTIME_UPDATE_INTERVAL_NO_JMX = 30000;
    private static final int DEFAULT_CONFIGURATION_POLLING_INTERVAL = 30000;

    private BootstrapConfigurePublishInt bcp;
    private RuntimeInfoPublisherImpl rtiPublisher;

    // Active CM checker
    private ActiveCMChecker activeCMChecker;
    // To Hold the CM Heartbeat value in milliseconds
    protected int cmHeartbeatIntervalInMillis = 5000; // Default value 5 seconds
    // To hold RTI update interval of this xml or default, in milliseconds
    private int runtimeInfoUpdateInterval = DEFAULT_RUNTIME_UPDATE_INTERVAL;
    // To hold configuration polling interval of this xml or default, in
    // milliseconds
    private int configurationPollingInterval = DEFAULT_CONFIGURATION_POLLING_INTERVAL;
    /**
     * Guards startConfiguration and stopConfiguration so that bcp.start and the creation of a
     * checker happen once per start/stop cycle.
     */
    private boolean configurationStarted = false;
    // Set by stop and cleared by start, so CM change notifications are ignored while stopped
    private volatile boolean stopped = false;
    
    /**
     * Tracks the active CM URI so that notifyCMChange can tell a real change from a repeat of the
     * same CM.
     */
    private CMUri cmUri = new CMUri();
    
    public RuntimeInfoPublishHandler()
    {
        super( cat );
    }

    public void compose_impl( PogoEngine engine ) throws PogoException

    {
        // The publisher must exist before configure runs, because configure calls rtiPublisher and
        // bcp directly; compose_impl therefore has to come first.
        String publisherName = getRequiredAttribute( cat, "publisherName" );
        createRtiPublish( engine, publisherName );
        bcp =
            new BootstrapConfigurePublish( engine, publisherName );

        ActiveCMControl.getInstance().setLocalCMNode( (NodeID)engine.getContextAttribute( "localCmNodeId" ) );
        ActiveCMControl.getInstance().addObserver( this );
        // Both the publish interval and the heartbeat are read here, before start, so the checker
        // created later uses the configured heartbeat.
        setControlInterval();
        setCmheartbeat();
    }    

    public void configure( Configuration configuration )
    {
    	rtiPublisher.setDispatcherSearchPath( configuration.getLocalSearchPath() );
        // Intervals are extracted before bcp gets the polling interval; swapping these lines would
        // hand bcp the previous value.
        extractUpdateIntervalsFromAdvancedSettings( configuration );
        bcp.setCheckingInterval( configurationPollingInterval );
    }

    public void reconfigure( Configuration configuration )
    {
        configure( configuration );
        // Unlike configure, this also pushes the new update interval to the publisher; on first
        // configuration, startRTIPub applies it instead.
        rtiPublisher.updateInterval(runtimeInfoUpdateInterval);
    }

    public void start()
    {
        // Cleared first so that CM-change notifications arriving during start are processed.
        stopped = false;
        ActiveCmFinder cmFinder = new ActiveCmFinder();
        cat.debug("Start: finding active CM");
        String activecm = cmFinder.findActiveCM();
        if (activecm != null)
        {  
            // The changed/unchanged result is ignored here; configuration starts with the CM that
            // was found.
            cmUri.checkActiveCMChanged(activecm);
            startConfiguration( activecm );
        }
        else
        {
            cat.debug("rtiPubHandler no active CM yet.");
            generateNoCmYetError();
            // With no CM found, configuration is not started here and is left to notifyCMChange.
            ActiveCMControl.getInstance().startupFindCM(); 
        }
        cat.debug("rtiPubHandler finished");
    }

    public void allServicesStarted()
    {
        // Publisher objects are created and the interval is applied before the first running-state
        // publish.
        startRTIPub();
        publishRunningState();
    }

    public void stop()
    {
        stopped = true;
        stopAciveCMChecking();
        stopConfiguration();
    }
    
    public boolean notifyCMChange( String newCmUri )
    {
        cat.debug( "Notify CM change in runtimeInfoPublishHandler called" );
        if ( stopped )
        {
            // While stopped, the notification is reported as true without touching configuration
            // or the checker.
            return true;
        }
        // An existing checker is pointed at the new URI first; if none exists yet,
        // startConfiguration below creates one with newCmUri.
        updateCmUri( newCmUri );
        boolean cmChanged = cmUri.checkActiveCMChanged( newCmUri );
        // This does nothing when configuration has already started, so repeated notifications only
        // affect bcp and publishing.
        startConfiguration( newCmUri );
        if(cmChanged)
        {
            bcp.changeCM();
            // The return value is whether publishing succeeded; on failure, publishRunningState
            // resets the change state in cmUri.
            return publishRunningState();
        }
        else
        {
            // For an unchanged CM, held requests are released through the Stopper and the
            // notification counts as handled.
            unblockRequests();
            return true;
        }
    }
   
    void updateCmUri( String newCmUri )
    {
        if ( activeCMChecker != null )
        {
            activeCMChecker.updateCmUri( newCmUri );
        }
    }

    private void unblockRequests()
    {
        Stopper.getInstance().unplug();
    }
    
    public void invokeImpl( MessageContext mc ) throws PogoException
    {
        cat.info( "unexpected invoke" );
    }

    private void createRtiPublish( PogoEngine engine, String publisherName )
    {
        rtiPublisher = new RuntimeInfoPublisherImpl();
        engine.getContext().setAttribute( publisherName, rtiPublisher );
    }
 
    private void setCmheartbeat() 
    {
        try
        { 
            String sCmHeartbeatInSecs = getRequiredAttribute( cat,  "cmHeartbeatSec" );
            // A value such as "10" becomes 10000 ms; an unparseable value is logged and the 5000
            // ms default stays.
            if ( sCmHeartbeatInSecs != null && sCmHeartbeatInSecs.length() > 0 )
            {   
                // Convert to milliseconds
                cmHeartbeatIntervalInMillis = Integer.parseInt( sCmHeartbeatInSecs ) * 1000; 
            }    
        }
        catch( Exception x )
        { 
            cat.error("problem configuring runtime info publisher, cannot parse cm heartbeat interval. Default used", x ); 
        }        
    }

    private void setControlInterval()
    {
        // Stays 0 when the attribute is empty or cannot be parsed; the parsed number is passed to
        // setTimeout as is, with no milliseconds conversion, unlike the heartbeat.
        int newInterval = 0;
        try
        {
            String sPubInterval = getRequiredAttribute( cat, "publishIntervalSec" );
            if ( sPubInterval != null && sPubInterval.length() > 0 )
            {
                newInterval = Integer.parseInt( sPubInterval );
            }
        }
        catch( Exception x )
        {
            cat.error("problem configuring runtime info publisher, cannot parse publish interval.  Publishing is disabled.", x);
            newInterval = 0;
        }
        ActiveCMControl.getInstance().setTimeout( newInterval );
    }
 
    private void extractUpdateIntervalsFromAdvancedSettings( Configuration configuration )
    {
        // Switches the configuration to the system service before check reads advanced settings,
        // so the intervals come from that service's settings.
        getCorrectAdvancedSettings( configuration );
        AdvancedSettingsConfigurationChange configurationChange = new AdvancedSettingsConfigurationChange();
        configurationChange.check( configuration );
    
        getUpdateInterval( configurationChange );
        getPollingInterval( configurationChange );
    }
    
 
    private void getUpdateInterval( AdvancedSettingsConfigurationChange configurationChange )
    {
        int defaultRuntimeUpdateInterval  = PogoMBeanServer.isNoJMX() ? DEFAULT_RUNTIME_UPDATE_INTERVAL_NO_JMX : DEFAULT_RUNTIME_UPDATE_INTERVAL;
        runtimeInfoUpdateInterval = getInterval( configurationChange, "DISP.RuntimeInfoUpdateInterval", defaultRuntimeUpdateInterval );
    }
    
    private void getPollingInterval( AdvancedSettingsConfigurationChange configurationChange )
    {
        configurationPollingInterval = getInterval( configurationChange, "DISP.ConfigurationPollingInterval", DEFAULT_CONFIGURATION_POLLING_INTERVAL );
    }
    
    /**
     * Setting values are seconds, converted to milliseconds: "60" gives 60000. A missing value
     * gives the default, and an unparseable one such as "abc" logs a warning and also gives the
     * default, which is already in milliseconds.
     */
    private int getInterval( AdvancedSettingsConfigurationChange configurationChange, String attributeName, int defaultInterval )
    {
        String intervalStr = configurationChange.getAdvancedSettingsValue( attributeName );
        int interval;
        if ( intervalStr != null )
        {
            try
            {
                interval = Integer.parseInt( intervalStr ) * 1000;
            }
            catch ( NumberFormatException e )
            {
                cat.warn( "Unable to parse " + attributeName + ": " + intervalStr );
                interval = defaultInterval;
            }
        }
        else
        {
            interval = defaultInterval;
        }
        return interval;
    }
    
    private void getCorrectAdvancedSettings( Configuration configuration )
    {
        configuration.reconfigureForService( SYSTEM_SERVICE );
    }
    
    private void startConfiguration( String activeCmUri )
    {
        if ( !configurationStarted )
        {
            // The flag is set even if creating or starting the checker fails below, since
            // startCheckingCM only logs that failure.
            configurationStarted = true;
            bcp.start();
            startCheckingCM( activeCmUri );  
        }
    }
    
    void startCheckingCM( String activeCmUri )
    {
        try
        {
            activeCMChecker = createActiveCMChecker( activeCmUri );
            activeCMChecker.startChecking();
        }
        catch ( Exception e )
        {
            cat.error( "Unable to check for Active CM ", e );
        }
    }
    
    /**
     * Protected factory so that a subclass can supply a different checker; it uses the heartbeat
     * value read in compose_impl.
     */
    protected ActiveCMChecker createActiveCMChecker( String activeCmUri ) throws Exception 
    {
        return new ActiveCMChecker( cmHeartbeatIntervalInMillis, activeCmUri );
    }
    
    private void stopConfiguration()
    {
        if ( configurationStarted )
        {
            // Clearing the flag lets the next start run bcp.start again and create a fresh
            // checker.
            configurationStarted = false;
            
            bcp.stop();
        }
    }

    private void stopAciveCMChecking()
    {
        // The checker exists only after startConfiguration has run, so stop before any active CM
        // was found skips this.
        if ( activeCMChecker != null )
        {
            activeCMChecker.stopChecking();
        }
    }
    
    ActiveCMChecker getActiveCMChecker() 
    {
        return this.activeCMChecker;
    }
    
    private void startRTIPub()
    {
        rtiPublisher.createRunTimeInfoObjects();
        rtiPublisher.updateInterval(runtimeInfoUpdateInterval);
    }
    
    private boolean  publishRunningState()
    {
        boolean publishRunningState = rtiPublisher.publishRunningStates();
        if ( !publishRunningState )
        {
            // A failed publish resets the change state in cmUri, and the false result is passed
            // back to notifyCMChange's caller.
            cmUri.resetCMChanged();   
        }
        return publishRunningState;
    }
    
    private void generateNoCmYetError()
    {
        // The audit message and the localized string are built only when the audit level is
        // enabled.
        if( slogger.isEnabledFor( ServiceErrorAuditMsg.levelOf() ) )
        {              
            ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg( "ContentManager", "getActiveContentManager" );
            String errorMsg = DispatcherStrings.getInstance().getString("NO_ACTIVE_CM");
            msg.addErrorMessage( errorMsg );
            slogger.log( msg );
        }
    }

    // for unit testing only
    void setRtiPublisherForTesting( RuntimeInfoPublisherImpl publisher )
    {
        rtiPublisher = publisher;
    }
    
    // for unit testing only
    void setBootstrapConfigurePublishForTesting( BootstrapConfigurePublishInt bcp )
    {
        this.bcp = bcp;
    }
}
