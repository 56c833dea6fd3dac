package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.InvalidAttributeValueException;

/**
 * This class creates a low threshold, for trapping min value metrics.
 */
public class ThresholdParameterLow extends ThresholdParameters
{

	/**
	 * This constructor is to trap threshold for minimum allowance.
	 * 
	 * @param higherSidePoor
	 *            specifies the lowest high poor
	 * @param higherSidePoorExclusiveFlag
	 *            specifies if this lowest high poor is not in acceptable range
	 * @param higherSideAverage
	 *            specifies the lowest high average
	 * @param higherSideAverageExclusiveFlag
	 *            specifies if this lowest high average is not acceptable
	 * @param lowerSideAverage
	 *            specifies the highest low average
	 * @param lowerSideAverageExclusiveFlag
	 *            specifies if this highest low average is not acceptable
	 * @param lowerSidePoor
	 *            specifies the lowest low poor
	 * @param lowerSidePoorExclusiveFlag
	 *            specifies if this lowest low poor is not acceptable
	 * @throws InvalidAttributeValueException
	 *             if threshold values are not sane
	 */
	public ThresholdParameterLow(String higherSidePoor, boolean higherSidePoorExclusiveFlag, String higherSideAverage,
			boolean higherSideAverageExclusiveFlag, String lowerSideAverage, boolean lowerSideAverageExclusiveFlag, String lowerSidePoor,
			boolean lowerSidePoorExclusiveFlag) throws InvalidAttributeValueException
	{
		// All eight bounds and flags pass to ThresholdParameters unchanged and in the same order.
		// Any validation therefore comes from the base constructor. This subclass adds no state or
		// behaviour; only its type marks the threshold as a low one.
		super(higherSidePoor, higherSidePoorExclusiveFlag, higherSideAverage, higherSideAverageExclusiveFlag, lowerSideAverage,
				lowerSideAverageExclusiveFlag, lowerSidePoor, lowerSidePoorExclusiveFlag);
	}
}
