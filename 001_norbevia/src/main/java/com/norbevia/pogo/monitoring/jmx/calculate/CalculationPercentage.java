/*
 * Computes attribute1's share of attribute1 plus attribute2 as a Double fraction, and returns a
 * caller-supplied fallback when the two values sum to zero.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

/**
 * Calculate [attribute1 / (attribute1+attribute2)].
 * The result will be between 0 and 1.
 */
public class CalculationPercentage extends Calculation {

	private final Object undefinedValue;
	
	public CalculationPercentage(ConcreteMBean consolidator, String resultAttribute, String attribute1,
			String attribute2, Object undefinedValue) {
		super(consolidator, resultAttribute, attribute1, attribute2);
		this.undefinedValue = undefinedValue;
	}

	@Override
	protected Object doCalculation(long l1v, long l2v) {
		// Example: 3 and 1 give 0.75, while 0 and 0 would divide by zero, so undefinedValue is
		// returned as given.
		if (l1v+l2v == 0) {
			return undefinedValue;
		} else {
			return new Double( (double) l1v * 1. / (double) (l1v + l2v));
		}
	}

	@Override
	public String getReturnType() {
		return double.class.getName();
	}
}
