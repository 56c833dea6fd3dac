package com.norbevia.pogo.pdk.common;

import java.util.List;

/**
 * Wraps the "detail" child of a fault; each entry in getExceptions corresponds to one "exception"
 * child element.
 */
public interface BodyFaultDetail extends EnvelopeElement
{
	public static final String DETAIL = "detail";

	/**
	 * Returns list of BodyFaultException objects maintained by this object
	 * @return list of BodyFaultException objects maintained by this object
	 */
	public List<BodyFaultException> getExceptions();
	
	/**
	 * A new BodyFaultException is created as "exception" element as a child of "detail" element.
	 *   New entry is added to list of exceptions maintained by this class.
	 * @return the newly created BodyFaultException
	 */
	public BodyFaultException createAndAddException();
	
	/**
	 * Remove all the child BodyFaultException elements
	 */
	public void clear();
	
	
	
}
