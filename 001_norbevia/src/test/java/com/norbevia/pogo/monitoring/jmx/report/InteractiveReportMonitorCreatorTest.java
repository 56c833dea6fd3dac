/*
 * Tests InteractiveReportMonitorCreator against the shared MBean server from PogoMBeanServer. Each
 * test registers zero or more fake report monitors as standard MBeans and calls createMBeans. It
 * then reads the Reports attribute, or invokes getDetails, on the aggregate bean named
 * com.norbevia:type=ReportServerInteractiveRequests. In every test that uses fakes, they are
 * registered and loaded with request IDs before createMBeans runs. The server is a singleton that
 * outlives each test, so tearDown unregisters every name in the com.norbevia domain, letting the
 * next test reuse the same object names.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import java.util.Iterator;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;

import junit.framework.TestCase;

public class InteractiveReportMonitorCreatorTest extends TestCase {

    /* (non-Javadoc)
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        // Clearing after each test matters because the server instance is shared; a fake left
        // registered as service=type1 would make the next createFakeMBean call for type1 fail with
        // InstanceAlreadyExistsException.
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        clearMBeans(server);
    }

    /*
     * Test method for 'com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorCreator.createMBeans()' - Empty
     */
    public void testCreateMBeans() 
        throws MalformedObjectNameException, NullPointerException, 
        AttributeNotFoundException, InstanceNotFoundException, 
        MBeanException, ReflectionException {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        InteractiveReportMonitorCreator creator = new InteractiveReportMonitorCreator();
        // This test registers no fakes, so it only checks that the aggregate bean exists and
        // returns a non-null Reports value when there are no monitors.
        creator.createMBeans();
        // Do tests to make sure it worked
        ObjectName name = ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests");
        boolean registered = server.isRegistered(name);
        assertEquals(true, registered);
        
        Object attribute = server.getAttribute(name, "Reports");
        assertNotNull(attribute);
    }

    /**
     * @param server
     * @throws MalformedObjectNameException
     * @throws NullPointerException
     * @throws InstanceNotFoundException
     * @throws MBeanRegistrationException
     */
    private void clearMBeans(MBeanServer server) throws MalformedObjectNameException,
            NullPointerException, InstanceNotFoundException, MBeanRegistrationException {
        // The pattern matches every name in the com.norbevia domain; if one unregister throws, the
        // loop stops and the remaining names stay registered.
        Set beans = server.queryNames(ObjectName.getInstance("com.norbevia:*"), null);
        for (Iterator iter = beans.iterator(); iter.hasNext();) {
            ObjectName objectName = (ObjectName)iter.next();
            server.unregisterMBean(objectName);
        }
    }
    
    /*
     * Test method for 'com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorCreator.createMBeans()'
     */
    public void testWithMBeans() 
        throws MalformedObjectNameException, NullPointerException, 
        AttributeNotFoundException, InstanceNotFoundException, 
        MBeanException, ReflectionException, NotCompliantMBeanException, 
        InstanceAlreadyExistsException {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        // Two fakes with distinct service keys; the Reports array below is expected to hold one
        // entry per registered monitor.
        createFakeMBean(server, "type1");
        createFakeMBean(server, "type2");
        InteractiveReportMonitorCreator creator = new InteractiveReportMonitorCreator();
        creator.createMBeans();
        // Do tests to make sure it worked
        ObjectName name = ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests");        
        Object attribute = server.getAttribute(name, "Reports");
        assertNotNull(attribute);
        // The attribute is cast to CompositeData[]; any other type fails the test with
        // ClassCastException rather than through an assertion.
        CompositeData[] typeData = (CompositeData[]) attribute;
        assertEquals(2, typeData.length);
        // The Status item of each entry carries a fake's service name; the test does not fix the
        // entry order, so each assertion accepts either type1 or type2 at either index.
        String type1 = (String)typeData[0].get("Status");
        String type2 = (String)typeData[1].get("Status");
        assertEquals(true, type1.equals("type1") || (type1.equals("type2")));
        assertEquals(true, type2.equals("type1") || (type2.equals("type2")));
    }
    

    /**
     * @param server
     * @param serviceName 
     * @throws NotCompliantMBeanException
     * @throws InstanceAlreadyExistsException
     * @throws MBeanRegistrationException
     * @throws MalformedObjectNameException
     */
    private FakeInteractiveReportMonitor createFakeMBean(MBeanServer server, String serviceName)
            throws NotCompliantMBeanException, InstanceAlreadyExistsException,
            MBeanRegistrationException, MalformedObjectNameException {
        FakeInteractiveReportMonitor impl = new FakeInteractiveReportMonitor(serviceName);
        // StandardMBean exposes impl through the InteractiveReportMonitorMBean interface and
        // throws NotCompliantMBeanException if impl does not implement that interface.
        StandardMBean mbean = new StandardMBean(impl, com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean.class);
        // The service key makes each name unique per serviceName; registering the same serviceName
        // twice within one test throws InstanceAlreadyExistsException.
        server.registerMBean(mbean, ObjectName.getInstance("com.norbevia:type=interactveReportMonitor,service=" + serviceName));
        // The plain impl is returned rather than the StandardMBean, so callers can add requests to
        // the same object the server delegates to.
        return impl;
    }

    /*
     * Test method for 'com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorCreator.createMBeans()'
     */
    public void testGetDetails() throws 
        MalformedObjectNameException, NullPointerException, 
        AttributeNotFoundException, InstanceNotFoundException, 
        MBeanException, ReflectionException, NotCompliantMBeanException, 
        InstanceAlreadyExistsException {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        FakeInteractiveReportMonitor imb1 = createFakeMBean(server, "type1");
        // Requests are added before createMBeans: type1 holds id1, and type2 holds id2 and id3.
        imb1.addRequest("id1");
        FakeInteractiveReportMonitor imb2 = createFakeMBean(server, "type2");
        imb2.addRequest("id2");
        imb2.addRequest("id3");
        InteractiveReportMonitorCreator creator = new InteractiveReportMonitorCreator();
        creator.createMBeans();
        // Do tests to make sure it worked        
        checkGetReport(server, "id1", "type1", 3);
        checkGetReport(server, "id2", "type2", 3);
    } 
    
    /*
     * Test method for 'com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorCreator.createMBeans()'
     */
    public void testGetDetailsFromBoth() throws
        MalformedObjectNameException, NullPointerException, 
        AttributeNotFoundException, InstanceNotFoundException, 
        MBeanException, ReflectionException, NotCompliantMBeanException, 
        InstanceAlreadyExistsException {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        FakeInteractiveReportMonitor imb1 = createFakeMBean(server, "type1");
        imb1.addRequest("id1");
        FakeInteractiveReportMonitor imb2 = createFakeMBean(server, "type2");
        imb2.addRequest("id2");
        imb2.addRequest("id3");
        InteractiveReportMonitorCreator creator = new InteractiveReportMonitorCreator();
        creator.createMBeans();
        // Do tests to make sure it worked        
        String[] reportIDs = new String[] {"id3", "id1", "id2"};
        String[] dispatchers = new String[] {"d1", "d1", "d1"};
        String[] types = new String[] {"type2", "type1", "type2"};
        CompositeData[] data = getDetailsFromMBeans(server, reportIDs, dispatchers, types);
        assertEquals("id3", data[1].get("RequestID"));
        assertEquals("id1", data[2].get("RequestID"));
        assertEquals("id2", data[3].get("RequestID"));
    }
    
    /**
     * @param server
     * @param reportID
     * @param type
     * @param resultLength
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     */
    private void checkGetReport(MBeanServer server, String reportID, 
            String type, int resultLength) throws MalformedObjectNameException, 
            InstanceNotFoundException, MBeanException, ReflectionException {
        // The second requested ID is always id3 under the same type. The entry for the first
        // requested ID is expected at index 1, and index 0 of the result is never examined.
        String[] reportIDs = new String[] {reportID, "id3"};
        String[] dispatchers = new String[] {"d1", "d1"};
        String[] types = new String[] {type, type};
        CompositeData[] data = getDetailsFromMBeans(server, reportIDs, dispatchers, types);
        assertNotNull(data);
        assertEquals(resultLength, data.length);
        assertEquals(true, data[1].containsKey("RequestID"));
        String returnID = (String)data[1].get("RequestID");
        assertEquals(reportID, returnID);
    }

    /**
     * @param server
     * @param reportIDs
     * @param dispatchers
     * @param types
     * @throws MalformedObjectNameException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     */
    private CompositeData[] getDetailsFromMBeans(MBeanServer server, String[] reportIDs, 
            String[] dispatchers,
            String[] types) throws MalformedObjectNameException,
            InstanceNotFoundException, MBeanException, ReflectionException {
        // Seven arguments in the order the getDetails operation takes. The Integer and Boolean
        // values are boxed here and correspond to the primitive int and boolean entries in the
        // signature below.
        Object[] params = new Object[] {reportIDs, dispatchers, "en", new Integer(0), new Integer(5), "pp", Boolean.TRUE};
        // The server selects the operation by these exact type names: String[].class.getName()
        // yields "[Ljava.lang.String;" and int.class.getName() yields "int". The list must line up
        // one-to-one with params.
        String[] signature = new String[] {String[].class.getName(), String[].class.getName(), String.class.getName(), int.class.getName(), int.class.getName(), String.class.getName(), boolean.class.getName()};
        ObjectName name = ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests");
        // The result is cast straight to CompositeData[] and returned unchecked; checkGetReport
        // asserts it is not null, but testGetDetailsFromBoth indexes it directly.
        CompositeData[] data = (CompositeData[]) server.invoke(name, "getDetails", params, signature);
        return data;
    }    
}
