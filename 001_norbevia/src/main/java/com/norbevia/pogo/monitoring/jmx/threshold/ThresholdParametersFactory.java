/*
 * Chooses which ThresholdParameters subclass to build from which threshold strings are non-empty.
 * If all four are set, the middle variant is chosen; that test runs first because all four being
 * set would also satisfy the high and low tests. Otherwise, if both higher-side values are set the
 * result is the high variant, and if both lower-side values are set it is the low variant. Any
 * other combination, for example only higherSidePoor, returns null. All eight arguments are passed
 * through unchanged to the chosen constructor.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.InvalidAttributeValueException;

public class ThresholdParametersFactory {
    public static ThresholdParameters createThresholdParameters(
            String higherSidePoor,
            boolean higherSidePoorExclusiveFlag,
            String higherSideAverage,
            boolean higherSideAverageExclusiveFlag,
            String lowerSideAverage,
            boolean lowerSideAverageExclusiveFlag,
            String lowerSidePoor,
            boolean lowerSidePoorExclusiveFlag)
        throws InvalidAttributeValueException
    {
        ParameterType parameterType =
            new ParameterType(higherSidePoor, higherSideAverage,
                              lowerSideAverage, lowerSidePoor);
        if (parameterType.isMiddle()) {
            return new ThresholdParameterMiddle(
                    higherSidePoor,
                    higherSidePoorExclusiveFlag,
                    higherSideAverage,
                    higherSideAverageExclusiveFlag,
                    lowerSideAverage,
                    lowerSideAverageExclusiveFlag,
                    lowerSidePoor,
                    lowerSidePoorExclusiveFlag);
        }
        if (parameterType.isHigh()) {
            return new ThresholdParameterHigh(
                    higherSidePoor,
                    higherSidePoorExclusiveFlag,
                    higherSideAverage,
                    higherSideAverageExclusiveFlag,
                    lowerSideAverage,
                    lowerSideAverageExclusiveFlag,
                    lowerSidePoor,
                    lowerSidePoorExclusiveFlag);
        }
        if (parameterType.isLow()) {
            return new ThresholdParameterLow(
                    higherSidePoor,
                    higherSidePoorExclusiveFlag,
                    higherSideAverage,
                    higherSideAverageExclusiveFlag,
                    lowerSideAverage,
                    lowerSideAverageExclusiveFlag,
                    lowerSidePoor,
                    lowerSidePoorExclusiveFlag);
        }
        return null;
    }
    
    /**
     * Tests only whether each raw string is empty; it does no parsing and no ordering check, since
     * the chosen constructor does those.
     */
    private static class ParameterType {
        private final String higherSidePoor;
        private final String higherSideAverage;
        private final String lowerSideAverage;
        private final String lowerSidePoor;
        
        ParameterType(String higherSidePoor, 
                      String higherSideAverage,
                      String lowerSideAverage,
                      String lowerSidePoor) 
        {
            this.higherSidePoor = higherSidePoor;
            this.higherSideAverage = higherSideAverage;
            this.lowerSideAverage = lowerSideAverage;
            this.lowerSidePoor = lowerSidePoor;
        }
        
        boolean isMiddle() {
            return 
                ! higherSidePoor.equals("") && ! higherSideAverage.equals("") &&
                ! lowerSidePoor.equals("") && ! lowerSideAverage.equals("");
        }
        
        /**
         * Ignores the lower-side values, so it is also true when all four are set; for that reason
         * it is tested after isMiddle().
         */
        boolean isHigh() {
            return ! higherSidePoor.equals("") && ! higherSideAverage.equals("");
        }
        
        boolean isLow() {
            return ! lowerSidePoor.equals("") && ! lowerSideAverage.equals("");
        }
    }
}
