package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;

import java.util.TimerTask;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Objects of this type represent the health of the
 * metric of another node in the Consolidated Log application.
 */
public class ConsolidatedMBeanHealth extends DispatcherMBeanHealth {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ConsolidatedMBeanHealth.class.getName());
	  
	private final ObjectName objectName;
	/**
	 * True if this object is on the active consolidated master.
	 */
	boolean isActiveCM;
	/**
	 * The server connection to the active consolidated master's MBean server.
	 */
	private MBeanServerConnection cmMbeanServer;
	
	/**
	 * Create a MBeanHealth object that lives on the consolidated master's PMT.
	 * @param serviceName Unique Id of the metric Mbean.
	 * @param healthMetricObjectName The ObjectName of this Health MBean
	 * @param metricMBean The Metric MBean from some machine in the environment.
	 * @param activeJMXDispatcher the information from the JMXDispatcher about the active
	 * consolidated master. 
	 */
	public ConsolidatedMBeanHealth(String serviceName,
			ObjectName healthMetricObjectName, DynamicMBean metricMBean,  JMXDispatcher activeJMXDispatcher) {
		// The superclass constructor calls createTimer, so the first poll can run before
		// objectName, cmMbeanServer and isActiveCM are set. isActiveCM is still false then, so
		// checkThresholds returns at once.
		super(metricMBean.getMBeanInfo(), serviceName, metricMBean);
		objectName = healthMetricObjectName;
		cmMbeanServer = activeJMXDispatcher.getMbeanServerConnection();
		isActiveCM = activeJMXDispatcher.isLocalActiveCM();
	}
	/**
	 * Since this object can be on either the active or a backup ConsolidatedMaster
	 * a timer based check is used for the health.  The thresholds are only checked
	 * while this object is on the active Consolidated Master.
	 */
	protected void createTimer() {
		// The first run is immediate and later runs come every pollingInterval ms. The superclass
		// constructor has already parsed pollingInterval before it calls this.
		poller = new Poller();
		timer.schedule(poller, 0, pollingInterval);
	}

	/**
	 * Update the information about where the metric MBean is located.
	 * @param activeJMXDispatcher
	 */
	public void setActiveJMXDispatcher(JMXDispatcher activeJMXDispatcher) {
		// The connection is refreshed on every call, even when the active state does not change.
		cmMbeanServer = activeJMXDispatcher.getMbeanServerConnection();
		boolean isActive = activeJMXDispatcher.isLocalActiveCM();
		//If this object is becoming active
		if(becomingActive(isActive)){
			// On a backup-to-active switch the threshold list is emptied, so only thresholds
			// supplied after the switch are checked.
			thresholdAttributeList.clear();
		}
		// This must come after becomingActive, which compares against the old value.
		isActiveCM = isActive;
	}
	
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// The active master answers from local threshold state. A backup forwards the read to the
		// same ObjectName on the active master, and any failure is wrapped in MBeanException.
		if(isActiveCM){
			return super.getAttribute(attribute);
		}
		else{
			try {
				return cmMbeanServer.getAttribute(objectName, attribute);
			} catch (Exception e) {
				throw new MBeanException(e);
			}
		}

    }
    
    public AttributeList getAttributes(String[] attributes) {
		if(isActiveCM){
			return super.getAttributes(attributes);
		}
		else{
			try {
				// Unlike the active path, a failed remote read returns null rather than an empty
				// list.
				return cmMbeanServer.getAttributes(objectName, attributes);
			} catch (Exception e) {
				cat.debug("Unexpected exception getting Attributes ", e);
				return null;
			}
		}
    }
    
    /**
     * Is this MBeanHealth object becoming active following a fail-over.
     * @param newIsActive true if this will be the new active ConsolidatedMaster.
     * @return boolean
     */
    private boolean becomingActive(boolean newIsActive) {
		// True only for a false-to-true transition.
		return newIsActive && !isActiveCM;
	}
    
	protected void checkThresholds() {
		//It is possible that the isActiveCM parameter can change as the object
		//is being created or during a failover.  In this case this if statement
		//ensures that the thresholds are only looked at if this is the ConsolidatedMaster.
		if(!isActiveCM){
			return;
		}
		super.checkThresholds();
	}
	public void addThresholdParameters(String attributeName, ThresholdParameters thresholdParameters) {
		//It is possible that the isActiveCM parameter can change as the object
		//is being created or during a failover.  In this case this if statement
		//ensures that the thresholds are only looked at if this is the ConsolidatedMaster.
		if(!isActiveCM){
			return;
		}
		super.addThresholdParameters(attributeName, thresholdParameters);
	}
	/**
	 * This poller dispatches to this class's gated checkThresholds.
	 */
	private class Poller extends TimerTask {
		public void run(){
			checkThresholds();
		}
	}

}
