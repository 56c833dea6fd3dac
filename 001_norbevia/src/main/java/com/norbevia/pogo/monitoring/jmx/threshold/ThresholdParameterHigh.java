package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.InvalidAttributeValueException;

/**
 * This class contains the constructor for which high range thresholds are
 * constructed.
 */
public class ThresholdParameterHigh extends ThresholdParameters
{

	/**
	 * This defines the constructor for a given high range threshold
	 * 
	 * @param higherSidePoor
	 *            defines the lower most high value
	 * @param higherSidePoorExclusiveFlag
	 *            is if the lower most high is not in acceptable range
	 * @param higherSideAverage
	 *            defines the upper most high average
	 * @param higherSideAverageExclusiveFlag
	 *            specifies if this high average is not in acceptable range
	 * @param lowerSideAverage
	 *            specifies the lower most high average
	 * @param lowerSideAverageExclusiveFlag
	 *            specifies if this lowerSideAverage is not in acceptable range
	 * @param lowerSidePoor
	 *            specifies the upper most high poor
	 * @param lowerSidePoorExclusiveFlag
	 *            specifies if this lowerSidePoor is not in acceptable range
	 * @throws InvalidAttributeValueException
	 *             if thresholds are not sane
	 */
	public ThresholdParameterHigh(String higherSidePoor, boolean higherSidePoorExclusiveFlag, String higherSideAverage,
			boolean higherSideAverageExclusiveFlag, String lowerSideAverage, boolean lowerSideAverageExclusiveFlag, String lowerSidePoor,
			boolean lowerSidePoorExclusiveFlag) throws InvalidAttributeValueException
	{
		// All eight bounds and flags go to ThresholdParameters unchanged and in the same order.
		// Any ordering or sanity checks are therefore those of the base constructor. This subclass
		// adds no state or behaviour; only its type distinguishes it from the low and middle
		// variants.
		super(higherSidePoor, higherSidePoorExclusiveFlag, higherSideAverage, higherSideAverageExclusiveFlag, lowerSideAverage,
				lowerSideAverageExclusiveFlag, lowerSidePoor, lowerSidePoorExclusiveFlag);
	}
}
