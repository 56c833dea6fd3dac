/*
 * Adds the two long inputs and boxes the result, so 3 successful plus 4 failed requests gives 7
 * processed.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

/**
 * Sum 2 JMX attributes.
 */
public class CalculationSum extends Calculation {

	public CalculationSum(ConcreteMBean consolidator, String resultAttribute, String attribute1, String attribute2) {
		super(consolidator, resultAttribute, attribute1, attribute2);
	}

	@Override
	protected Object doCalculation(long l1v, long l2v) {
		return new Long(l1v+l2v);
	}

}
