package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.logging.LoggingContext;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.Timer;

import org.dom4j.Element;

/**
 * Registers the dispatcher with the CM and polls the configuration modification time, refreshing
 * when it has changed.
 */
public class BootstrapConfigurePublish implements BootstrapConfigurePublishInt {
	static final PogoLogger cat = PogoLogger.getLogger();
	static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance( "DISP" );

	private RefreshController refreshController;
	private CMBootstrap bootstrap;
	/**
	 * In milliseconds.
	 */
	private long checkingInterval = 30000;
	private Timer configurationCheckTimer;

	public BootstrapConfigurePublish( PogoEngine engine, String pubName ) {
		this(engine, pubName, new CMBootstrap(engine));
	}

	public BootstrapConfigurePublish( PogoEngine engine, String pubName, CMBootstrap cmBootstrap ) {
		String dispatcherName = PropertyInserter.getProperty( "dispatcher.name" );
		this.bootstrap = cmBootstrap;
		this.refreshController = new RefreshController( dispatcherName, engine );
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.contentmanager.coordinator.BootstrapConfigurePublishInt#start()
	 */
	public void start() {
		// Runs in order. A registration failure skips starting the check timer, and errors are
		// logged, not thrown.
		try {
			setLoggingContext();
			checkRegistration();
			startConfigurationChecking();
		}
		catch ( Exception e ) {
			cat.error( "Error configuring ", e );
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.contentmanager.coordinator.BootstrapConfigurePublishInt#stop()
	 */
	public void stop() {
		try {
			stopConfigurationChecking();
		}
		catch ( Exception e ) {
			cat.debug( "Error stopping ", e );
		}
	}

	private void  setLoggingContext() {
		LoggingContext loggingContext = loggingRealm.getLoggingContext();
		loggingContext.setSessionID( "BootstrapConfigurePublish" );
		loggingContext.setStepID( "0" );
		loggingContext.setRequestID( "na" ); //no request ID
		loggingContext.setSubRequestID( "" ); //none
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.contentmanager.coordinator.BootstrapConfigurePublishInt#changeCM()
	 */
	public void changeCM() {
		// Registration is checked again before refreshing. An exception in either step is logged
		// at info.
		try{
			checkRegistration();
			refreshController.run();
		}
		catch ( Exception e ) {
			cat.info( "Error changing CM ", e );
		}
	}

	private void checkRegistration() throws Exception {
		bootstrap.run();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.pogo.contentmanager.coordinator.BootstrapConfigurePublishInt#setCheckingInterval(long)
	 */
	public void setCheckingInterval( long newCheckingInterval )	{
		long oldCheckingInterval = checkingInterval;
		this.checkingInterval = newCheckingInterval;
		// Restarting also starts checking when start() was never called or stop() has already run.
		// The new timer checks immediately.
		if(oldCheckingInterval != newCheckingInterval){  //restart timer only if interval changes
		    cat.debug("Changing checking interval from ", oldCheckingInterval,
                            " to ", newCheckingInterval);
                    cancelTimer();
                    startConfigurationChecking();
		}
	}

	private void cancelTimer() {
		// A cancelled Timer cannot be rescheduled, which is why startConfigurationChecking always
		// creates a new one.
		if ( configurationCheckTimer != null ) {
			cat.debug( "Stopping configuration check" );
			configurationCheckTimer.cancel();
		}
	}

	private void startConfigurationChecking() {
		cancelTimer();
		configurationCheckTimer = getNewTimer();
		// Runs first with no delay, then with fixed delays of checkingInterval. java.util.Timer
		// rejects an interval of 0 or less.
		configurationCheckTimer.schedule( new ConfigurationCheckTask(), 0, checkingInterval );
		cat.debug( "Configuration Checking at interval: ", checkingInterval );
	}

	private void stopConfigurationChecking() {
		cancelTimer();
	}

	/**
	 * Gets a new Timer for the configuration check task.
	 * @return the new Timer
	 */
	protected Timer getNewTimer() {
		// A daemon timer does not keep the JVM alive.
		return new Timer( true );
	}

	/**
	 * Notifies the ActiveCMControl of the outcome of a request to the CM.
	 *
	 * @param ok true if was successful, false if CM attempt resulted in an error
	 */
	public void cmErrorNotify( boolean ok ) {
	  // true clears the failover state. false starts recovery, but only the first report per
	  // outage has an effect.
	  if (ok) {
	    ActiveCMControl.getInstance().cMOkNotify();
	  }
	  else {
	    ActiveCMControl.getInstance().cMIOErrorNotify();
	  }
	}

	/**
	 * Timer task that checks the configuration on the CM to see if the RefreshController should do a refresh.
	 */
	public class ConfigurationCheckTask extends SafeTimerTask {

		public ConfigurationCheckTask() {
			super( "checkConfiguration" );
		}

		@Override
		public void safeRun() {
			checkConfiguration();
		}
	}

	/**
	 * Exceptions are logged at debug and swallowed here, so one bad check does not reach the
	 * timer.
	 */
	private void checkConfiguration() {
		try {
			if ( checkConfigurationChanged() ) {
				startConfiguration();
			}
		}
		catch ( Exception e ) {
			cat.debug( "Exception while checking configuration: ", e );
		}
	}

	private boolean checkConfigurationChanged() throws CommandExecutionException {
		ContentManagerQueryCommand command = new ContentManagerQueryCommand( "/configuration" );
		command.addQueryPropertyName( "lastConfigurationModificationTime" );
		command.setDoTrustedRequest( true );

		command.execute();

		Element queryResponseElement = command.getQueryResponseElement();
		return checkModificationTime( queryResponseElement );
	}

	/**
	 * Asks the RefreshController whether the configuration modification time in the
	 * response means the configuration on the dispatcher should be refreshed.
	 * 
	 * @param responseElement the query response that contains the "lastConfigurationModificationTime" value.
	 * @return true if the configuration should be refreshed.
	 */
	private boolean checkModificationTime( Element responseElement) {
		// Matches the value anywhere in the response. If it is absent, selectSingleNode returns
		// null and the NullPointerException is caught in checkConfiguration.
		Element lcm = (Element) responseElement.selectSingleNode( "//lastConfigurationModificationTime/value" );
		return refreshController.checkTime( lcm.getTextTrim() );
	}

	private void startConfiguration() throws Exception {
		refreshController.run();
		// Re-registers only when the refresh found this dispatcher unregistered.
		if ( refreshController.isUnregisteredDispatcher() ) {
			checkRegistration();
		}
	}

	RefreshController getRefreshController() {
		return refreshController;
	}
}
