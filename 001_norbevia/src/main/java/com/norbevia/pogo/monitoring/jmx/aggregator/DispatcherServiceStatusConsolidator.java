package com.norbevia.pogo.monitoring.jmx.aggregator;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.proxy.DispatcherServiceAttributeConsolidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A proxy for some MBeans meant to consolidate a group of dispatcher service MBeans.
 *
 */
public class DispatcherServiceStatusConsolidator extends DispatcherServiceAttributeConsolidator {

    /**
     * Adds an OperationalStatus attribute aggregated from the service attribute values.
     */
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherServiceStatusConsolidator.class.getName());
    private static final String OPERATIONALSTATUS = "OperationalStatus";
    
    /**
     * For the getAttributes operation to work properly the type and group values need to be provided.<br>
     * Multi-valued attributes are consolidated as necessary using a specific attribute combiner (eg. Average)
     *  
     * @param mBeanRepository repository of the MBeans to consolidate
     * @param mBeanType the mbeans to be consolidated
     * @param group group identifier
     */
	public DispatcherServiceStatusConsolidator(MBeanRepository mBeanRepository, String mBeanType, String group)
    {
		super (mBeanRepository, mBeanType, group);
	}
    
    /**
    * Note that the mBean must have an attribute {@value MBeanConstants#TYPE} containing the type of mBean<br>
    * The attribute to be fetched will be located on the service of the same type(value of {@value MBeanConstants#TYPE})
    *  
    * @param attribute FQ attribute name (including path to JSR77) No bean attributes supported(yet)
    * @return Consolidated result
    * @see #getAttributes(String[]) 
    */
    public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // OperationalStatus is built from all ("*") service attributes. Any other name goes to the
        // superclass.
        if (attribute.equals(OPERATIONALSTATUS)) {
            String [] attributes = {"*"};
            AttributeList attributeList = super.getAttributes(attributes);    
            //now consolidate results
            Object consolidated = consolidatedAttribute(attributeList);
            return consolidated;
        }
        else
        {
            return super.getAttribute(attribute);
        }
    }

    /**
     * Note that the mBean must have an attribute FQ attribute type. Refer to {@link MBeanConstants#TYPE} for information on FQ attribute names
     *  
     * @param attributes 
     * @return Consolidated AttributeList
     * @see {@link DispatcherServiceAttributeConsolidator#getAttributes(String[])} 
     */
     public AttributeList getAttributes(final String[] attributes)
     {
		// The message is built only when debug is on, so nothing is concatenated otherwise.
		if (cat.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("mbean = ");
			msg.append(mBeanType).append(" attribures = ");
			for (int i = 0; i < attributes.length; i++) {
				msg.append(attributes[i]).append(" ");
			}
			cat.debug(msg.toString());
		}	
		AttributeList attributeList = super.getAttributes(attributes);
		if (Arrays.asList(attributes).contains(OPERATIONALSTATUS) || Arrays.asList(attributes).contains("*")) {
			Object consolidated = consolidatedAttribute(super.getAttributes(new String[] {"*"}));
			// Appended after consolidating, so the consolidated value is not counted in its own
			// aggregation.
			attributeList.add(new Attribute(OPERATIONALSTATUS, consolidated));
		}
		return attributeList;
     }
    
    
	/**
	 * Adds OperationalStatus to the list the superclass passes in.
	 */
	protected void addOptionalAttributes(final ArrayList<String> dispatcherServiceList) {
		dispatcherServiceList.add(OPERATIONALSTATUS);
	}

	private Object consolidatedAttribute(final AttributeList attributeList) {    
		AttributeAggregator aggregator = new OperationalStatusAttributeAggregator();
		for (Iterator<?> iter = attributeList.iterator(); iter.hasNext(); ) {
			Attribute attribute = (Attribute)iter.next();
			try
			{
				// Every value in the list is offered; one that throws is skipped, so the rest are
				// still aggregated.
				aggregator.combine(attribute.getValue());
			} catch (Exception e)
			{
			}
		}
        return aggregator.getAggregation();
    }
    

}
