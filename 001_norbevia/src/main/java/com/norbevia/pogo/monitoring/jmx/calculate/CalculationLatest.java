/*
 * Picks the later of two Date attributes instead of doing long arithmetic, by overriding execute
 * to compare the dates directly; when the dates are equal it returns d2, and failures are logged
 * at error level and yield null.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

import java.util.Date;

import javax.management.JMException;

public class CalculationLatest extends Calculation {

	public CalculationLatest(ConcreteMBean consolidator, String resultAttribute, String attribute1, String attribute2) {
		super(consolidator, resultAttribute, attribute1, attribute2);
	}
	
	public String getReturnType() {
		return Date.class.getName();
	}

	public Object execute() {
		try {
			Date d1 = (Date)consolidator.getAttribute(attribute1);
			Date d2 = (Date)consolidator.getAttribute(attribute2);
			
			if (d1.after(d2)) {
				return d1;
			} else {
				return d2;
			}
		}
		catch (JMException e) {
			cat.error("Exception in calculation of "+getAttributeName(), e);
			return null;
		}
	}
	
	protected Object doCalculation(long l1v, long l2v) {
		return null;
	}
}
