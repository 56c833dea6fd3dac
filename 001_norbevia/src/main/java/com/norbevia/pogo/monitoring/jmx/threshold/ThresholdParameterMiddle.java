package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.InvalidAttributeValueException;

/**
 * This class is one that enforces a precise value exclusivity meant for picking
 * out some status change for middle defined metric.
 */
public class ThresholdParameterMiddle extends ThresholdParameters
{

	/**
	 * This contructor picks out the middle most value that is required to be
	 * watched for change. All middle metric ranges are collapsed into one line
	 * of definition, taken from lowerSidePoor and its exclusive flag.
	 * 
	 * @param higherSidePoor
	 *            unused
	 * @param higherSidePoorExclusiveFlag
	 *            unused
	 * @param higherSideAverage
	 *            unused
	 * @param higherSideAverageExclusiveFlag
	 *            unused
	 * @param lowerSideAverage
	 *            unused
	 * @param lowerSideAverageExclusiveFlag
	 *            unused
	 * @param lowerSidePoor
	 *            is the middle metric definition used for all boundaries
	 * @param lowerSidePoorExclusiveFlag
	 *            is the exclusive flag for middle metric
	 * @throws InvalidAttributeValueException
	 *             if the threshold value is not sane
	 */
	public ThresholdParameterMiddle(String higherSidePoor, boolean higherSidePoorExclusiveFlag, String higherSideAverage,
			boolean higherSideAverageExclusiveFlag, String lowerSideAverage, boolean lowerSideAverageExclusiveFlag, String lowerSidePoor,
			boolean lowerSidePoorExclusiveFlag) throws InvalidAttributeValueException
	{
		// lowerSidePoor and its flag are repeated into all four bound positions, so every boundary
		// sits at one value. The other six arguments are ignored. For example, lowerSidePoor "5"
		// with flag true gives four bounds of 5, all exclusive.
		super(lowerSidePoor, lowerSidePoorExclusiveFlag, lowerSidePoor, lowerSidePoorExclusiveFlag, lowerSidePoor, lowerSidePoorExclusiveFlag,
				lowerSidePoor, lowerSidePoorExclusiveFlag);
	}

}
