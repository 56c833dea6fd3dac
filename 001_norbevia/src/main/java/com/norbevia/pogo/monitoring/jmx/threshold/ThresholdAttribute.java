package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Map;

/**
 * This provides the manipulation capabilities for a particular Attribute of an MBean.
 * It takes the Threshold definition and the current observed measure and provides
 * indication that the measure has crossed a threshold value.
 */
public class ThresholdAttribute 
{
	private static final PogoLogger log = PogoLogger.getLogger();
	
	private final ThresholdParameters parameters;
	/**
	 * Starts as NotApplicable, so the first value with any other health counts as a crossing.
	 */
	protected ThresholdHealth currentHealth = ThresholdHealth.NOT_APPLICABLE;
	private ThresholdComparable currentValue;
	private ThresholdComparable oldValue;
	private ThresholdComparable crossedThreshold;
	/**
	 * Static and overwritten by every constructor, so all instances share the latest configured
	 * value.
	 */
	private static boolean notifyAllPoor;
	
	public ThresholdAttribute( final ThresholdParameters parameters ) 
	{
		this.parameters = parameters;
		
		checkNotifyPoor();
	}

	private void checkNotifyPoor() {
		ICCLConfiguration configuration = CCLConfigurationFactory.getInstance();
		
		try {
			String value = configuration.getValue("DISP.threshold.notifyPoor", false);
			// A missing value gives false. A configuration exception leaves the previous value,
			// initially false.
			notifyAllPoor = Boolean.valueOf(value);
		} catch (CCLConfigurationException e) {
			log.debug("Exception getting notifyPoor ", e);
		}
	}

	/**
	 * Check the new value for a threshold violation.
	 * 
	 * @param newValue
	 * @return ThresholdHealth if the threshold has been crossed and 
	 * a notification is required, otherwise null.
	 */
	public ThresholdHealth check( final ThresholdComparable newValue )
	{
        boolean ret = false;
        // parameters.check is called before getCrossedThreshold below, which then reports the
        // threshold this value crossed.
        ThresholdHealth newHealth = parameters.check( newValue );
        if ( thresholdCrossed( newHealth ) )
        {
            // A crossing is suppressed only when both the previous and new values sit within the
            // hysteresis range of the last notified threshold.
            if (crossedThreshold != null
                    && crossedThreshold.withinHysteresisRange(currentValue)
                    && crossedThreshold.withinHysteresisRange(newValue))
            {
            	ret = false;
            }
            else
            {
                // The crossed threshold and old value change only when a notification is sent.
                crossedThreshold = parameters.getCrossedThreshold();
                oldValue = currentValue;
            	ret = true;
            }
        }
		// Replace the current health and value with the new from test.
		currentHealth = newHealth;
		// Health and value are updated even when the notification is suppressed.
		currentValue = newValue;
		if (ret == true)
		{
			return currentHealth;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Has one the limits been crossed?
	 * The newHealth is the health of the value to be tested.
	 * 
	 * @param newHealth The health of the value being tested.
	 * @return boolean Define if one of the threshold limits has been crossed.
	 */
	protected boolean thresholdCrossed( final ThresholdHealth newHealth ) 
	{
		// A different health means the value moved between thresholds.
		if (!newHealth.equals( currentHealth )) {
			return true;
		}
		// Same health as before, but notify on poor specified
		if (notifyAllPoor && newHealth.equals(ThresholdHealth.POOR)) {
			return true;
		}
		return false;
	}

	/**
	 * Accessor for the current health
	 * 
	 * @return ThresholdHealth
	 */
	public ThresholdHealth getCurrentHealth() 
	{
		return currentHealth;
	}

	/**
	 * Accessor for the ThresholdParameters
	 * 
	 * @return ThresholdParameters
	 */
	public ThresholdParameters getParameters() 
	{
		return parameters;
	}

	/**
	 * Generate the Mapping used for notifications.
	 * 
	 */
	public Map<String, Object> getMapping() {
		return parameters.getMapping();
	}

	public Comparable<?> getOldValue() 
	{
		if ( oldValue == null ) return null;
		return oldValue.getValue();
	}

	public boolean equals( final Object obj )
	{
		if ( obj instanceof ThresholdAttribute )
		{
			final ThresholdAttribute other = (ThresholdAttribute)obj;
			// Identity depends only on the parameters, not on the current health or value.
			return parameters.equals( other.parameters );
		}
		return false;
	}
	
	public int hashCode()
	{
		return parameters.hashCode();
	}

	static boolean isNotifyAllPoor() {
		return notifyAllPoor;
	}

}
