package com.norbevia.pogo.monitoring.jmx.aggregator;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.proxy.DispatcherServiceAttributeConsolidator;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A proxy for some MBeans meant to consolidate a group of dispatcher service MBeans.
 *
 */
public class DispatcherServiceHealthConsolidator extends DispatcherServiceAttributeConsolidator {

    /**
     * Adds a Health attribute: the worst of the service values and of every Metrics MBean in the
     * group.
     */
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherServiceHealthConsolidator.class.getName());
    /**
     * Set by updateGroups. consolidatedHealth reads its length, so updateGroups must run before
     * Health is requested.
     */
    private DynamicMBean[] groupHealthMBean;

    /**
     * For the getAttributes operation to work properly the type and group values need to be provided.<br>
     * Multi-valued attributes are consolidated as necessary using a specific attribute combiner (eg. Average)
     *  
     * @param mBeanRepository repository of the MBeans to consolidate
     * @param mBeanType the mbeans to be consolidated
     * @param group group identifier
     */
     public DispatcherServiceHealthConsolidator(MBeanRepository mBeanRepository, String mBeanType, String group)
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
        // Health is built from all ("*") service attributes. Any other name goes straight to the
        // superclass.
        if (attribute.equals("Health")) 
        {
            String [] attributes = {"*"};
            AttributeList attributeList = super.getAttributes(attributes);    
            //now consolidate results
            Object health = consolidatedHealth(attributeList);
            return health;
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
        AttributeList attributeList = super.getAttributes(attributes);
        if (Arrays.asList(attributes).contains("Health") || Arrays.asList(attributes).contains("*")) {
            // Built from all ("*") service attributes, as getAttribute does.
            Object health = consolidatedHealth(super.getAttributes(new String[] {"*"}));
            // Appended after consolidating, so the consolidated value is not fed back into itself.
            attributeList.add(new Attribute("Health", health));
        }
        return attributeList;
    }
    
   

	/**
	 * Adds Health to the list the superclass passes in.
	 */
	protected void addOptionalAttributes(final ArrayList<String> dispatcherServiceList) {
		dispatcherServiceList.add("Health");
	}

	private Object consolidatedHealth(final AttributeList attributeList) {    
		AttributeAggregator aggregator = new HealthAttributeAggregator();
		for (Iterator<?> iter = attributeList.iterator(); iter.hasNext(); ) {
			Attribute attribute = (Attribute)iter.next();
			try
			{
				// Values the health aggregator cannot take throw and are skipped, so a single bad
				// value does not abort the consolidation.
				aggregator.combine(attribute.getValue());
			} catch (Exception e)
			{
			}
		}
		// Each group Metrics MBean's Health is then merged; an MBean without it is logged at debug
		// and left out.
		for (int i=0; i< groupHealthMBean.length; i++) {
			aggregateHealthAt(aggregator, i);
		}
        return aggregator.getAggregation();
    }

	private void aggregateHealthAt(AttributeAggregator aggregator, int i) {
		try {
			Object groupHealth = groupHealthMBean[i].getAttribute("Health");
			aggregator.combine(groupHealth);
		} catch (JMException e) {
			cat.debug("Group health not found: ", e);
		} 
	}

	@Override
	public void updateGroups(MBeanRepository mBeanRepository) {
		super.updateGroups(mBeanRepository);
		try {
			// For example, group X gives "type=Metrics,group=X,*", which matches every Metrics
			// MBean of that group. If the name is malformed, groupHealthMBean keeps its previous
			// value.
			ObjectName dispatcherObjectName = MBeanUtils.createObjectNameInstance("type=Metrics,group="+group + ",*");
			groupHealthMBean = mBeanRepository.getPattern(dispatcherObjectName).getMBeanList().getMBeanArray();
		} catch (MalformedObjectNameException e) {
			cat.debug("Should never happen:", e);
		}
	}
    

}
