/*
 * Base for derived metrics: each instance names one result attribute and two input attributes of a
 * ConcreteMBean. On every execute call it reads both inputs and hands their long values to the
 * subclass's doCalculation.
 */
package com.norbevia.pogo.monitoring.jmx.calculate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.management.JMException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public abstract class Calculation {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
			Calculation.class.getName());

	private final String attributeName;
	protected final String attribute1;
	protected final String attribute2;
	protected final ConcreteMBean consolidator;

	/**
	 * attributeName is calculated from attribute1 and attribute2 of the consolidator
	 * 
	 * @param consolidator 
	 * @param attributeName
	 * @param attribute1
	 * @param attribute2
	 */
	public Calculation(ConcreteMBean consolidator, String attributeName, String attribute1, String attribute2) {
		this.consolidator = consolidator;
		this.attributeName = attributeName;
		this.attribute1 = attribute1;
		this.attribute2 = attribute2;
	}
	
	public String getAttributeName() {
		return this.attributeName;
	}
	
	public String getReturnType() {
		// The default type name is "long"; subclasses that return another type override this
		// method.
		return long.class.getName();
	}

	public boolean attributesAreIn(HashSet<String> attributeNameSet) {
		return (attributeNameSet.contains(attribute1) && attributeNameSet.contains(attribute2));
	}

	/**
	 * This form checks the keys of the decorator's input index rather than the wrapped bean's
	 * attribute names.
	 */
	public boolean attributesAreIn(HashMap<String, Set<Calculation>> attributeMap) {
		return (attributeMap.containsKey(attribute1) && attributeMap.containsKey(attribute2));
	}
	
	/**
	 * Both inputs must be Long values. A JMException from either read is logged at info level and
	 * yields null, which the decorator treats as "not calculated".
	 */
	public Object execute() {
		try {
			Long l1 = (Long)consolidator.getAttribute(attribute1);
			Long l2 = (Long)consolidator.getAttribute(attribute2);
			long l1v = l1.longValue();
			long l2v = l2.longValue();
			return doCalculation(l1v, l2v);
		}
		catch (JMException e) {
			cat.info("Exception in calculation of "+getAttributeName(), e);
			return null;
		}
	}

	protected abstract Object doCalculation(long l1v, long l2v);
	
}
