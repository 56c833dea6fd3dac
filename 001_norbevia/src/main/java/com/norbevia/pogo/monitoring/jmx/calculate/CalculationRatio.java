/*
 * Long division truncates toward zero, so 7 over 2 gives 3; a zero divisor yields 0 instead of
 * throwing ArithmeticException.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

/**
 * Calculate [attribute1 / attribute2].
 */
public class CalculationRatio extends Calculation {

	public CalculationRatio(ConcreteMBean consolidator, String resultAttribute, String attribute1,
			String attribute2) {
		super(consolidator, resultAttribute, attribute1, attribute2);
	}

	@Override
	protected Object doCalculation(long l1v, long l2v) {
		if (l2v == 0) {
			return new Long(0);
		} else {
			return new Long(l1v/l2v);
		}
	}

}
