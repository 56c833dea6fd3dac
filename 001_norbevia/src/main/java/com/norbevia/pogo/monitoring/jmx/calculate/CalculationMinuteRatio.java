/*
 * Scales a count to a per-minute rate, so 30 requests over 90000 ms gives 30*60000/90000 = 20 per
 * minute; zero milliseconds yields 0 instead of a division.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

/**
 * Return (attribute1*60000/attribute2), i.e. attribute1 per minute of attribute2 milliseconds.
 */
public class CalculationMinuteRatio extends Calculation {

	public CalculationMinuteRatio(ConcreteMBean consolidator, String resultAttribute, String attribute1,
			String attribute2) {
		super(consolidator, resultAttribute, attribute1, attribute2);
	}

	@Override
	protected Object doCalculation(long l1v, long l2v) {
		if (l2v == 0) {
			return new Long(0);
		} else {
			return new Long(((long)(l1v*60000.))/l2v);
		}
	}

}
