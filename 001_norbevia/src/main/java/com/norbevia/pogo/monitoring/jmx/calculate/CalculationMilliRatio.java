/*
 * Divides in floating point and then truncates, so 5000 over 2 gives 5000/2000.0 = 2.5, reported
 * as 2; a zero divisor yields 0.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

/**
 * Return (attribute1/(attribute2*1000)).
 */
public class CalculationMilliRatio extends Calculation {

	public CalculationMilliRatio(ConcreteMBean consolidator, String resultAttribute, String attribute1,
			String attribute2) {
		super(consolidator, resultAttribute, attribute1, attribute2);
	}

	@Override
	protected Object doCalculation(long l1v, long l2v) {
		if (l2v == 0) {
			return new Long(0);
		} else {
			return new Long((long)(l1v/(l2v*1000.)));
		}
	}

}
