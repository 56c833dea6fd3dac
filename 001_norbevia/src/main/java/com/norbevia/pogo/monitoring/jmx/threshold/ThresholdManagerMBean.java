package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.JMException;
import javax.management.openmbean.CompositeData;

/**
 * This class will manage a threshold list. This will have setup code to set and
 * clear thresholds.
 */
public interface ThresholdManagerMBean
{
	/**
	 * Sets a given threshold bounds for a given attribute interrogating a given
	 * MBean. If the bounds are crossed from one side or condition to another, a
	 * notification is sent.
	 * 
	 * @param mbeanName
	 *            the name of the MBean having attributeName whose values need
	 *            to be monitored.
	 * @param attributeName
	 *            the attribute name whose values need to be monitored.
	 * @param higherSidePoor
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'high side - poor' side of the
	 *            threshold.
	 * @param higherSidePoorExclusiveFlag
	 *            if true, then the higherSidePoor value is not in the
	 *            acceptable range.
	 * @param higherSideAverage
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'high side - average' side of
	 *            the threshold and must be higher than higherSidePoor.
	 * @param higherSideAverageExclusiveFlag
	 *            if true, then the higherSideAverage value is not in the
	 *            acceptable range.
	 * @param lowerSideAverage
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'low side - average' side of
	 *            the threshold and must be higher than higherSideAverage.
	 * @param lowerSideAverageExclusiveFlag
	 *            if true, then the lowerSideAverage value is not in the
	 *            acceptable range.
	 * @param lowerSidePoor
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'low side - poor' side of the
	 *            threshold and must be higher than lowerSideAverage.
	 * @param lowerSidePoorExclusiveFlag
	 *            if true, then the lowerSidePoor value is not in the acceptable
	 *            range.
	 * @throws Exception
	 *             if anything breaks during execution of the creation of
	 *             threshold.
	 */
	public void writeThreshold(String mbeanName, String attributeName, String higherSidePoor, boolean higherSidePoorExclusiveFlag,
			String higherSideAverage, boolean higherSideAverageExclusiveFlag, String lowerSideAverage, boolean lowerSideAverageExclusiveFlag,
			String lowerSidePoor, boolean lowerSidePoorExclusiveFlag) throws Exception;

	/**
	 * Sets a given threshold bounds for a given attribute interrogating a given
	 * MBean. If the bounds are crossed from one side or condition to another, a
	 * notification is sent.
	 * 
	 * @param mbeanName
	 *            the name of the MBean having attributeName whose values need
	 *            to be monitored.
	 * @param attributeName
	 *            the attribute name whose values need to be monitored.
	 * @param higherSidePoor
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'high side - poor' side of the
	 *            threshold.
	 * @param higherSidePoorExclusiveFlag
	 *            if true, then the higherSidePoor value is not in the
	 *            acceptable range.
	 * @param higherSideAverage
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'high side - average' side of
	 *            the threshold and must be higher than higherSidePoor.
	 * @param higherSideAverageExclusiveFlag
	 *            if true, then the higherSideAverage value is not in the
	 *            acceptable range.
	 * @param lowerSideAverage
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'low side - average' side of
	 *            the threshold and must be higher than higherSideAverage.
	 * @param lowerSideAverageExclusiveFlag
	 *            if true, then the lowerSideAverage value is not in the
	 *            acceptable range.
	 * @param lowerSidePoor
	 *            maximum value that the attribute should have before being
	 *            considered to have fallen on the 'low side - poor' side of the
	 *            threshold and must be higher than lowerSideAverage.
	 * @param lowerSidePoorExclusiveFlag
	 *            if true, then the lowerSidePoor value is not in the acceptable
	 *            range.
	 * @param activeDispatcher
	 *            whether the action triggers a persist operation on active
	 *            dispatcher
	 * @throws Exception
	 *             if anything breaks during execution of the creation of
	 *             threshold.
	 */
	public void writeThreshold(String mbeanName, String attributeName, String higherSidePoor, boolean higherSidePoorExclusiveFlag,
			String higherSideAverage, boolean higherSideAverageExclusiveFlag, String lowerSideAverage, boolean lowerSideAverageExclusiveFlag,
			String lowerSidePoor, boolean lowerSidePoorExclusiveFlag, boolean activeDispatcher) throws Exception;

	/**
	 * Clear a certain threshold on a metric.
	 * 
	 * @param mbeanName
	 *            is the name of the MBean that possesses the attribute
	 * @param attributeName
	 *            is the name of the metric/attribute to be watched.
	 * @throws Exception
	 *             if anything breaks during execution of the clearing of
	 *             threshold.
	 */
	public void clearThreshold(String mbeanName, String attributeName) throws Exception;

	/**
	 * Clear a certain threshold on a metric.
	 * 
	 * @param mbeanName
	 *            is the name of the MBean that possesses the attribute
	 * @param attributeName
	 *            is the name of the metric/attribute to be watched.
	 * @param activeDispatcher
	 *            whether the action triggers a persist operation on active
	 *            dispatcher
	 * @throws Exception
	 *             if anything breaks during execution of the clearing of
	 *             threshold.
	 */

	public void clearThreshold(String mbeanName, String attributeName, boolean activeDispatcher) throws Exception;

	/**
	 * Gets the actual values for a given attribute threshold settings.
	 * 
	 * @param mbeanName
	 *            is the name of the MBean that possesses the metric to be
	 *            watched
	 * @param attributeName
	 *            is the name of the metric to be watched.
	 * @return composite data of high poor, high avg, normal, low avg, and
	 *         low poor threshold cutoff values.
	 * @throws JMException
	 *             if the MBean name is malformed or not known
	 */
	public CompositeData readThreshold(String mbeanName, String attributeName) throws JMException;

	/**
	 * Gets the actual values for a given attribute threshold settings.
	 * 
	 * 
	 * @param mbeanName
	 *            is the name of the MBean that possesses the metric to be
	 *            watched
	 * @param attributeName
	 *            is the name of the metric to be watched.
	 * @param activeDispatcher
	 *            whether the action triggers a persist operation on active
	 *            dispatcher
	 * @return composite data of high poor, high avg, normal, low avg, and
	 *         low poor threshold cutoff values.
	 * @throws JMException
	 *             if the MBean name is malformed or not known
	 */
	public CompositeData readThreshold(String mbeanName, String attributeName, boolean activeDispatcher) throws JMException;

	/**
	 * Define a group to watch thresholds on a group of DSP Dispatchers.
	 * 
	 * @param groupName
	 *            is the name of the group that is to be monitored.
	 * @param dispatcherNames
	 *            is the list of external dispatchers within broadcast distance.
	 *            Note that it is an : separated list of dispatcher names.
	 */
	public void defineGroup(String groupName, String dispatcherNames);

	/**
	 * Gets the threshold information for display to system at large.
	 * 
	 * @return composite data with: mbean instance name, attribute, high poor,
	 *         high average, normal, low average, low poor thresholds cutoff
	 *         values in string format.
	 */
	public CompositeData[] getThresholds();

	/**
	 * A routine to recreate thresholds on this dispatcher, according to
	 * properties existing in the localSearchPath.
	 */
	public void recreateThresholds();

	/**
	 * A routine to recreate thresholds on this dispatcher, according to
	 * properties existing in the localSearchPath. This is differentiated from
	 * regular metric set in that it recreates consolidated thresholds.
	 */
	public void recreateConsolidatedThresholds();

}
