/*
 * Tests ProxyMBeanManager with its proxy creator replaced by a stub that only records the
 * dispatcher name and availability flag it receives, so no real proxies are built. setUp fixes the
 * local node identity, then subclasses the manager so that setProxyCreator installs the stub, and
 * calls it once. The test registers a local MBean under a dispatcher-qualified name, then expects
 * createProxyInteractiveReportMonitor to add an entry under the same type without the dispatcher
 * key.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.monitoring.jmx.calculate.test.BaseMBean;
import com.norbevia.pogo.monitoring.jmx.proxy.ProxyCreation;

import java.util.ArrayList;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

import junit.framework.TestCase;

public class ProxyMBeanManagerTest extends TestCase {
	
	public String proxyDispatcherName;
	public boolean proxyAvailable;
	private ProxyMBeanManager proxyMBeanManager;
	private final class LocalProxyCreation extends ProxyCreation{
		private LocalProxyCreation(
				MBeanRepository beanRepository,
				ArrayList proxyList) {
			super(beanRepository, proxyList);
		}

		public void createProxiesForDispatcher( 
                String dispatcherName,
                JMXDispatcherList dispatcherServerGroups,
				boolean available) {
			// Stores the arguments for a test to inspect.
			ProxyMBeanManagerTest.this.proxyDispatcherName = dispatcherName;
			ProxyMBeanManagerTest.this.proxyAvailable = available;
		}
        
	}
	protected void setUp() throws Exception {
		NodeID.setSelf("http://localhost:9300/p2pd");
		proxyMBeanManager = new ProxyMBeanManager(){
			protected void setProxyCreator(ArrayList proxyList) {
				// The repository is null; the overridden createProxiesForDispatcher never reads
				// it.
				proxyCreator = new LocalProxyCreation(null, proxyList);
			}
		};
		// Must run before any test so the stub, not the default creator, is in place.
		proxyMBeanManager.setProxyCreator(null);
	}
    
    public void testProxyInteractiveReportRegistered() throws Exception {

	    MBeanRepository beanRepository = proxyMBeanManager.getMBeanRepository();

	    ObjectName objectName =
	        ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests,dispatcher=\"d1\"");
	    DynamicMBean mbeanLocal = new BaseMBean();	    
	    beanRepository.registerMBean(objectName, mbeanLocal);	    

	    proxyMBeanManager.createProxyInteractiveReportMonitor();
	    
	    // We should have an mbean in the global namespace
	    assertNotNull(beanRepository.get(ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests")));
	}
	
}
