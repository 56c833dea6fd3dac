/*
 * Wraps a Double so threshold checks can order it against Double or Long values, test whether an
 * earlier value lies in its hysteresis band, and print it in a locale-independent form.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DoubleThresholdComparable extends ThresholdComparable {

    private final Double value;
    /**
     * Uses '.' as the separator in any default locale and up to six decimals, so 2.5 prints "2.5"
     * and 1.0 prints "1".
     */
    private static final DecimalFormat FORMAT = createFormat();

    public DoubleThresholdComparable( Double doubleValue ) {
        value = doubleValue;
    }

    @Override
    public String toString() {
        return FORMAT.format( value.doubleValue() );
    }

    private static DecimalFormat createFormat() {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator( '.' );

        DecimalFormat format = new DecimalFormat( "0.######", decimalFormatSymbols );
        return format;
    }

    @Override
    public boolean withinHysteresisRange( ThresholdComparable oldValue ) {
        if ( !( oldValue instanceof DoubleThresholdComparable ) ) {
            return false;
        }
        double old = ( (DoubleThresholdComparable) oldValue ).value.doubleValue();
        double lvalue = value.doubleValue();
        double hRange = Math.abs( lvalue ) * hysteresisRange;
        double high = lvalue + hRange;
        double low = lvalue - hRange;
        return low <= old && old <= high;
    }

    @Override
    public int compareTo( ThresholdComparable otherValue ) {
        Comparable<?> comparable = otherValue.getValue();
        if ( comparable instanceof Double ) {
            return value.compareTo( (Double) comparable );
        }
        if ( comparable instanceof Long ) {
            return compareValue( (Long) comparable );
        }
        // Values that are neither Double nor Long compare as equal.
        return 0;
    }

    @Override
    public Comparable<?> getValue() {
        return value;
    }

    /**
     * Widens the Long to double, so 3.0 against 3L gives 0.
     */
    public int compareValue( Long other ) {
        double thisVal = value.doubleValue();
        double anotherVal = other.doubleValue();

        return ( thisVal < anotherVal ? -1 : ( thisVal == anotherVal ? 0 : 1 ) );
    }

}
