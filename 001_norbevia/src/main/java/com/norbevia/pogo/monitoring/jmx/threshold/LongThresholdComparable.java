/*
 * Wraps a Long so threshold checks can order it against Long or Double values, test whether an
 * earlier value lies in its hysteresis band, and print it as a plain integer.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import java.text.DecimalFormat;

public class LongThresholdComparable extends ThresholdComparable {

    private final Long value;
    /**
     * Whole-number pattern with no grouping, so 1234567 prints "1234567".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat( "0" );

    public LongThresholdComparable( Long longValue ) {
        value = longValue;
    }

    @Override
    public String toString() {
        return FORMAT.format( value.longValue() );
    }

    @Override
    public boolean withinHysteresisRange( ThresholdComparable oldValue ) {
        if ( !( oldValue instanceof LongThresholdComparable ) ) {
            return false;
        }
        long old = ( (LongThresholdComparable) oldValue ).value.longValue();
        long lvalue = value.longValue();
        long hRange = (long) ( Math.abs( lvalue ) * hysteresisRange );
        long high = lvalue + hRange;
        long low = lvalue - hRange;
        return low <= old && old <= high;
    }

    @Override
    public int compareTo( ThresholdComparable otherValue ) {
        Comparable<?> comparable = otherValue.getValue();
        if ( comparable instanceof Long ) {
            return value.compareTo( (Long) comparable );
        }
        if ( comparable instanceof Double ) {
            return compareValue( (Double) comparable );
        }
        // Values that are neither Long nor Double compare as equal.
        return 0;
    }

    @Override
    public Comparable<?> getValue() {
        return value;
    }

    public int compareValue( Double other ) {
        double thisVal = value.longValue();
        // Both values are compared as doubles, so 5 compared with 5.7 gives -1.
        double anotherVal = other.doubleValue();

        return ( thisVal < anotherVal ? -1 : ( thisVal == anotherVal ? 0 : 1 ) );
    }

}
