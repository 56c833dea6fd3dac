package com.norbevia.pogo.monitoring.impl;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CommandExecutionIOException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.ContentManagerAddCommand;
import com.norbevia.pogo.contentmanager.ContentManagerUpdateCommand;
import com.norbevia.pogo.contentmanager.coordinator.CMUtils;
import com.norbevia.pogo.monitoring.ReporterBase;
import com.norbevia.pogo.monitoring.RuntimeInfoPublisher;
import com.norbevia.pogo.monitoring.RuntimeInfoReporter;
import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Holds the registered reporters and publishes their state to CM, either on a timer or when asked.
 */
public class RuntimeInfoPublisherImpl implements RuntimeInfoPublisher {

	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(RuntimeInfoPublisherImpl.class.getName());
	
	
	private ArrayList<RuntimeInfoReporter> reporters = new ArrayList<RuntimeInfoReporter>();
	private String dispatcherSearchPath = null;
	private int interval = 0;
	private Timer timer;

	/**
	 * Only a changed interval restarts the timer. The cancel must run before the assignment,
	 * because cancelTimer checks the old interval. For example, 0 to 60000 cancels nothing, then
	 * schedules a publish every 60000 ms, the first after 60000 ms. A new interval of 0 leaves no
	 * timer running.
	 */
	public void updateInterval(int newInterval) {
		if (newInterval != interval) {
			if (cat.isDebugEnabled()) {
				cat.debug("Changing update interval from " +interval + " to " + newInterval);
			}
			cancelTimer();
			interval = newInterval;
			startTimer();
		}
	}

	private void startTimer() {
		if (interval != 0) {
			// A daemon timer, so it does not keep the JVM alive.
			timer = new Timer(true);
			TimerTask task = new ReporterPublisher();
			timer.schedule(task, interval, interval);
		}
	}

	private void cancelTimer() {
		if (interval != 0) {
			timer.cancel();
			timer = null;
		}
	}

	public void addReporter(RuntimeInfoReporter reporter) {

		this.reporters.add(reporter);
	}
	
	public void publishToCM() {
		publishToCM(true);
	}
	
	/**
	 * Sends only each reporter's running state. Reporter counters are neither read nor reset.
	 */
	public boolean publishRunningStates() {
		return publishToCM(false);
	}
	
	/**
	 * Returns true only if the update command executed. Any failure is logged and gives false.
	 * When addReporters is true, each reporter's XML is read and the reporter is reset.
	 */
	public boolean publishToCM(boolean addReporters) {
		ContentManagerUpdateCommand updater = new ContentManagerUpdateCommand();
		
		try {
			// add the state of all reporters
			Iterator<RuntimeInfoReporter> it = reporters.iterator();
			while (it.hasNext()) {
				// Every registered reporter must be a ReporterBase. Otherwise the
				// ClassCastException is caught below and the whole publish returns false.
				ReporterBase reporter = (ReporterBase) it.next();
				if (addReporters)
					addReporterToUpdate(updater, reporter);
				else
					addRunningStateToUpdate(updater, reporter);
			}

			updater.setDoTrustedRequest(true);
			updater.execute();
			cat.debug("publishing runtime info suceeded");
			return true;
		} 
		catch (SoapFaultException soapFault) {
			cat.debug("Soap fault publishing to CM", soapFault);
		}
		catch (CommandExecutionIOException ex) {
			cat.debug("Command exception publishing to CM", ex);
		}
		catch (Exception x) {
			cat.warn("error occured when publishing runtime info to CM.", x);
		}

		return false;
	}
	
	private void addReporterToUpdate(ContentManagerUpdateCommand updater, ReporterBase reporter) {
		
		StringBuffer sb = new StringBuffer();
		String reporterStatus;
		String reporterName;
		String reporterSearchPath;
		boolean reporterStatusChanged;
		
		// make sure no one is looking at the reporter when we read it; and reset it once we've gotten it 
		synchronized (reporter) {
			reporter.getXML(sb);
			// The reset happens in the same lock as the read, so the published XML and the reset
			// cover the same span. The status-changed flag is also cleared here.
			reporter.reset();
			reporterStatus = reporter.getServiceStatus();
			reporterName = reporter.getServiceName();
			reporterStatusChanged = reporter.isStatusChanged(); 
			if(reporterStatusChanged){
				reporter.setStatusChanged(false);
			}
			reporterSearchPath = reporter.getSearchPath();
			
		}
		
		// Reporters whose status is UNKNOWN are not published, but their counters were already
		// reset above.
		if (reporterStatus.equals(ServiceStatus.UNKNOWN)) {
			if (cat.isDebugEnabled()) {
				cat.debug("not publishing runtime info for "+reporterName+" status= "+reporterStatus);
			}
		} 
		else {
			// add the reporter's runTimeState object to the update
			updater.addObject("runTimeState");
			// the path to the runTimeState element
			updater.setSearchPath(reporterSearchPath +"/runTimeState[@defaultName='RunTimeState']");
			updater.setState(sb.toString());
			
			if (cat.isDebugEnabled()) {
				cat.debug("publishing runtime info ("+reporterName+"\n"+sb.toString());
			}
		}

	}

	private void addRunningStateToUpdate(ContentManagerUpdateCommand updater, ReporterBase reporter) {		
		
		String reporterStatus;
		String reporterName;
		String reporterSearchPath;
		String reporterServiceType;
		
		synchronized (reporter) {
			reporterStatus = reporter.getServiceStatus();
			reporterName = reporter.getServiceName();
			reporterSearchPath = reporter.getSearchPath();
			reporterServiceType = reporter.getServiceType();
		}
		
		if (reporterStatus.equals(ServiceStatus.UNKNOWN)) {
			if (cat.isDebugEnabled()) {
				cat.debug("not publishing runtime state for " + reporterName + " status= " + reporterStatus);
			}
		} 
		else {
			// add the reporter's service object to the update
			updater.addObject(reporterServiceType);
			// the path to the reporter
			updater.setSearchPath(reporterSearchPath);
			updater.setRunningState(reporterStatus);

			if (cat.isDebugEnabled()) {
				cat.debug("publishing runtime state for " + reporterName + " = " + reporterStatus);
			}
		}		
		
	}

	/**
	 * Check to see if dispatcher's searchPath has been set and pass that value onto
	 * each reporter so it can build the searchpaths it can use to publish its updates
	 * to CM.
	 */
	public synchronized void setDispatcherSearchPath(String dispatcherSearchPath) {
		
		// The reporter paths are rebuilt only when the path actually changes. The method is
		// synchronized, so two callers cannot interleave the rebuild.
		if (null == this.dispatcherSearchPath || !this.dispatcherSearchPath.equals(dispatcherSearchPath)) {
			this.dispatcherSearchPath = dispatcherSearchPath;
			this.resetReporterSearchPaths(dispatcherSearchPath);
		}
	}
	
	private void resetReporterSearchPaths(String dispatcherSearchPath) {
		
		Iterator<RuntimeInfoReporter> it = this.reporters.iterator();
		
		while (it.hasNext()) {
			RuntimeInfoReporter reporter = it.next();
			StringBuffer path = new StringBuffer();
			path.append(dispatcherSearchPath);
			// A "dispatcher" reporter uses the dispatcher path itself. Any other type gets a child
			// path, for example "/d" with type "x" gives "/d/x".
			if (!"dispatcher".equals(reporter.getServiceType())) {
				path.append("/");
				path.append(reporter.getServiceType());
			}
			// make sure before changing the search path that a publishing isn't using it
			synchronized (reporter) {
				reporter.setSearchPath(path.toString());
			}
		}
	}
	
	/**
	 * Returns false until a dispatcher search path is known, without contacting CM.
	 */
	public boolean createRunTimeInfoObjects() {
		
		// we have not yet registered because we dont know
		// the dispatchers search path
		if (dispatcherSearchPath == null)
			return false;
		
		cat.debug("adding (with update) runtime info objects, dispatcher search path is:" + dispatcherSearchPath);
		
		try {
			this.registerReportersInCM();
			return true;
		} 
		catch (SoapFaultException sfx) {
			cat.error("Unable to add dispatcher runTimeState to CM. SOAPFault, "+ sfx.getMessage()+" -- "+sfx.getDetail());
		} 
		catch (CommandExecutionException e) {
			cat.error("Unable to add dispatcher runTimeState to CM.", e);
		} 
		return false;
	}

	/**
	 * Each retry drops every reporter of the service type that CM rejected, then resends the whole
	 * add. The loop ends when the add succeeds or a fault names no invalid service, in which case
	 * the fault propagates.
	 */
	void registerReportersInCM() throws CommandExecutionException {
		String invalidReporterServiceType = registerValidReportersInCM();
		
		while (invalidReporterServiceType != null) {
			removeInvalidReporter(invalidReporterServiceType);
			invalidReporterServiceType = registerValidReportersInCM();
		}
	}

	/**
	 * Removes through the iterator, so the list is not modified behind the loop.
	 */
	private void removeInvalidReporter(String invalidReporterServiceType) {
		Iterator<RuntimeInfoReporter> iterator = this.reporters.iterator();
		while (iterator.hasNext()) {
			RuntimeInfoReporter reporter = iterator.next();
			if (reporter.getServiceType().equals(invalidReporterServiceType)) {
				iterator.remove();
				cat.warn("Stopping invalid reporter: " + invalidReporterServiceType + " from being registered in CM");
			}
		}
	}

	private String registerValidReportersInCM() throws CommandExecutionException, SoapFaultException {
		ContentManagerAddCommand addCmd = createContentManagerAddCommand();
		addCmd.setUpdateAction("update");
		addCmd.setDoTrustedRequest(true);

		// set the add path to the dispatcher.
		addCmd.setSearch(dispatcherSearchPath);
		// the dispatcher creates the first runTimeState object within itself;
		// (notice no search path)
		addCmd.addObject("runTimeState");
		addCmd.setDefaultName("RunTimeState");

		// now set all the other reporters to be added in the dispatcher.

		// if they are within the dispatcher, then use the dispatchers path.
		// if they are elsewhere, then base their search path on the
		// dispatcher path

		Iterator<RuntimeInfoReporter> it = reporters.iterator();
		
		while (it.hasNext()) {
			ReporterBase reporter = (ReporterBase) it.next();
			String path;
			// The dispatcher reporter shares the first runTimeState object added above, so no
			// extra object is added for it.
			if ("dispatcher".equals(reporter.getServiceType())) {
				reporter.setSearchPath(dispatcherSearchPath);
			}
			else {
				path = dispatcherSearchPath + "/" + reporter.getServiceType();
				
				addCmd.addObject("runTimeState");
				addCmd.setSearchPath(path);
				// all runTimeState objects get the same default name 
				addCmd.setDefaultName("RunTimeState");
				// Paths are assigned before execute, so reporters keep them even if the add fails.
				reporter.setSearchPath(path);
			}
			

		}
		// now add them all to Content Manager
		try {
			addCmd.execute();
			return null;
		}
		catch(SoapFaultException e) {
			// A fault naming an invalid service is returned for the caller's retry loop. Any other
			// fault is rethrown.
			String invalidService = CMUtils.getInvalidService(e);
			if (invalidService != null)
				return invalidService;
			throw e;
		}
	}

	/**
	 * Subclasses can supply a different add command.
	 */
	protected ContentManagerAddCommand createContentManagerAddCommand() {
		return new ContentManagerAddCommand();
	}

	public boolean isTimerStarted() {
		return timer != null;
	}
	
	public int getNumberOfReporters() {
		return reporters.size();
	}
	
	public class ReporterPublisher extends SafeTimerTask {        
		public void safeRun() {
			publishToCM();
		}      
	}

}
