/*
 * Tests JMX object-name pattern matching and MBeanRepository.getPattern. addMBeanToRepository
 * stores a DummyMBean under an ObjectName and also records that name in the bean's "name"
 * attribute. checkName then looks the name up in the filtered repository and compares the
 * attribute with the key. Because of this, a bean can be found only if the filter copied it under
 * the key it was stored with. Two test methods have empty bodies and pass without checking
 * anything.
 */
package com.norbevia.pogo.monitoring.jmx;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import junit.framework.TestCase;

public class MBeanRepositoryTest extends TestCase {

	/*
	 * Test method for 'com.norbevia.pogo.monitoring.jmx.MBeanRepository.getExpandedDispatchers(ObjectName)'
	 */
	public void testGetExpandedDispatchers() {
	}

	/*
	 * Test method for 'com.norbevia.pogo.monitoring.jmx.MBeanRepository.getDispatchersForGroup(String)'
	 */
	public void testGetDispatchersForGroup() {
	}

	/**
	 * The trailing ",*" makes a property-list pattern. It matches any name in the same domain
	 * whose keys include type=Metrics and group=Fred, whatever other keys it has. So sname matches
	 * with its extra service key, and gname matches with exactly those keys.
	 */
	public void testObjectNamePattern() throws MalformedObjectNameException {
		ObjectName gname = ObjectName.getInstance("com.norbevia:type=Metrics,group=Fred");
		ObjectName sname = ObjectName.getInstance("com.norbevia:type=Metrics,group=Fred,service=Sweat");
		ObjectName p1 = ObjectName.getInstance("com.norbevia:type=Metrics,group=Fred,*");
		assertTrue(p1.apply(sname));
		assertTrue(p1.apply(gname));
	}
	
	public void testgetMatching() throws MalformedObjectNameException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		MBeanRepository repository = new MBeanRepository();
		ObjectName gname = ObjectName.getInstance("com.norbevia:type=Metrics,group=Fred");
		ObjectName g2name = ObjectName.getInstance("com.norbevia:type=Metrics,group=Wilma");
		ObjectName sname = ObjectName.getInstance("com.norbevia:type=Metrics,group=Fred,service=Sweat");
		addMBeanToRepository(repository, gname);
		addMBeanToRepository(repository, sname);
		// Both stored names carry group=Fred, so the pattern should keep both in the returned
		// repository.
		MBeanRepository resultMbeans = repository.getPattern(ObjectName.getInstance("com.norbevia:type=Metrics,group=Fred,*"));
		checkName(resultMbeans, gname);
		checkName(resultMbeans, sname);
		// The Wilma name is never put into the repository, so the result must return null for a
		// name it holds no bean for.
		assertNull(resultMbeans.get(g2name));
	}

	private void checkName(MBeanRepository resultMbeans, ObjectName gname) throws AttributeNotFoundException, MBeanException, ReflectionException {
		DynamicMBean gbean = resultMbeans.get(gname);
		assertNotNull(gbean);
		// The "name" attribute holds the ObjectName the bean was stored under. Equality with the
		// key shows the lookup returned that bean and not another one.
		assertEquals(gname, gbean.getAttribute("name"));
	}

	private void addMBeanToRepository(MBeanRepository repository, ObjectName gname) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		DynamicMBean gproxy = new DummyMBean();
		// The name is stored on the bean so checkName can later confirm which bean a lookup
		// returned.
		gproxy.setAttribute(new Attribute("name",gname));
		repository.put(gname, gproxy);
	}
	
}
