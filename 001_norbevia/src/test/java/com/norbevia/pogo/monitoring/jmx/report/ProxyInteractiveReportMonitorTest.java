/*
 * JUnit tests for the proxy report monitor, which gathers report rows from per-dispatcher monitors
 * through an MBean repository. Each test builds dispatcher wrappers named d1 or d2 on the
 * repository created in setUp, adds fake running or queued requests, then reads the Reports
 * attribute or invokes getDetails on the proxy. Some tests skip the repository and put stub
 * DynamicMBeans straight into the proxy's typeMBeans map, so each dispatcher's answer or failure
 * is fixed. getDetails results are checked as a leading count row followed by one row per report.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.report.test.FakeReportServerRequest;

import java.util.HashSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import junit.framework.TestCase;

public class ProxyInteractiveReportMonitorTest extends TestCase {

	/**
	 * Dispatcher wrappers and proxies built in one test share this repository, and the proxy finds
	 * their reports through it.
	 */
	private MBeanRepository mBeanRepository;

	protected void setUp() throws Exception {
		// A new in-process MBean server from the standard factory. The repository is rebuilt in
		// every setUp, so tests do not share registrations.
		mBeanRepository = new MBeanRepository(MBeanServerFactory.createMBeanServer());
	}

	/**
	 * A proxy built without a repository must still describe at least one attribute, and one of
	 * them must be Reports.
	 */
	public void testGetMBeanInfo() {
		ProxyInteractiveReportMonitor proxyInteractiveReportMonitor =
				new ProxyInteractiveReportMonitor();
		MBeanInfo mbeanInfo = proxyInteractiveReportMonitor.getMBeanInfo();
		MBeanAttributeInfo[] attributes = mbeanInfo.getAttributes();
		assertTrue(attributes.length>0);
		assertTrue(checkForOneName(attributes,"Reports"));
	}
	
	/**
	 * Scans every attribute without stopping early. Returns true if any name equals the given one
	 * exactly (case-sensitive), and false for an empty array.
	 */
	private boolean checkForOneName(
			MBeanAttributeInfo[] attributes,
			String name) {
		boolean found = false;
		for (int i=0;i<attributes.length;i++) {
			if (attributes[i].getName().equals(name)) {
				found = true;
			}
		}
		return found;
	}

	//Test whether we can get the Reports attribute properly
	public void testGetReports() throws Exception {
		// A single d1 monitor with no requests must yield an empty Reports array, not null.
		InteractiveAndProxyMonitorWrapper wrapper = new InteractiveAndProxyMonitorWrapper();
		CompositeData[] reports = (CompositeData[])
		wrapper.monitor.getAttribute("Reports");
		assertNotNull(reports);
		assertEquals(0,reports.length);
	}


	public void testAddingRunningReport() throws Exception {
		// One running request on d1 gives exactly one report row.
		CompositeData[] reports = getReportsFromProxyWithRunningReport();
		assertEquals(1,reports.length);
	}
	
	public void testAddingRunningReportGivesDispatcher() throws Exception {
		CompositeData[] reports = getReportsFromProxyWithRunningReport();
		// The proxy tags each row with the dispatcher it came from, here the d1 given to the
		// wrapper.
		String dispatcherName = (String)reports[0].get("DispatcherName");
		assertEquals("d1",dispatcherName);
	}

	/**
	 * Builds a fresh d1 wrapper and proxy and adds one running request with an empty ID.
	 */
	private CompositeData[] getReportsFromProxyWithRunningReport()
		throws JMException {
		InteractiveAndProxyMonitorWrapper wrapper = new InteractiveAndProxyMonitorWrapper();
		wrapper.addRunningRequest(new FakeReportServerRequest(""));
		return wrapper.getAttribute("Reports");
	}

	/**
	 * Running and queued requests both count as reports, so one of each gives two rows.
	 */
	public void testAddingRunningAndQueuedReport() throws Exception {
		InteractiveAndProxyMonitorWrapper wrapper = new InteractiveAndProxyMonitorWrapper();
		wrapper.addRunningRequest(new FakeReportServerRequest(""));
		wrapper.addQueuedRequest(new FakeReportServerRequest(""));
		CompositeData[] reports = wrapper.getAttribute("Reports");
		assertEquals(2,reports.length);
	}

	public void testGetMultipleReportsLength() throws JMException {
		CompositeData[] reports = getMultipleReportsFromProxy();
		assertEquals(2,reports.length);
	}

	public void testGetMultipleReportsDispatcherNames() throws JMException {
		CompositeData[] reports = getMultipleReportsFromProxy();
		String dName1 = (String)reports[0].get("DispatcherName");
		String dName2 = (String)reports[1].get("DispatcherName");
		// A set is used because this test does not fix the order of dispatchers in the result; it
		// checks only that both d1 and d2 appear.
		HashSet dispatcherNames = new HashSet();
		dispatcherNames.add(dName1);
		dispatcherNames.add(dName2);
		assertEquals(true,dispatcherNames.contains("d1"));
		assertEquals(true,dispatcherNames.contains("d2"));
	}
	
	/**
	 * Both dispatcher wrappers are registered in the shared repository before the proxy is
	 * created, each with one running request, so Reports spans both.
	 */
	private CompositeData[] getMultipleReportsFromProxy()
		throws JMException, AttributeNotFoundException, MBeanException,
		ReflectionException {
		InteractiveReportMonitorWrapper monitorWrapper1 = new InteractiveReportMonitorWrapper(mBeanRepository,"d1");
		InteractiveReportMonitorWrapper monitorWrapper2 = new InteractiveReportMonitorWrapper(mBeanRepository,"d2");
		ProxyInteractiveReportMonitor monitor = new ProxyInteractiveReportMonitor(mBeanRepository);
		monitorWrapper1.addRunningRequest(new FakeReportServerRequest(""));
		monitorWrapper2.addRunningRequest(new FakeReportServerRequest(""));
		CompositeData[] reports = (CompositeData[])
		monitor.getAttribute("Reports");
		return reports;
	}

	//Test that we can get the details for reports on two dispatchers
	public void testGetDetails() throws JMException {
		InteractiveReportMonitorWrapper monitorWrapper1 = new InteractiveReportMonitorWrapper(mBeanRepository,"d1");
		InteractiveReportMonitorWrapper monitorWrapper2 = new InteractiveReportMonitorWrapper(mBeanRepository,"d2");
		ProxyInteractiveReportMonitor monitor = new ProxyInteractiveReportMonitor(mBeanRepository);
		monitorWrapper1.addRunningRequest(createRunningReport("report1","ReportName1","passport1"));
		monitorWrapper2.addRunningRequest(createRunningReport("report2","ReportName2","passport1"));
		CompositeData[] reports = getDetailsFromMonitor(
				monitor,
				new String[] {"report1","report2"},
				new String[] {"d1","d2"},
				"");
		// One count row plus one row per report: 2 reports across d1 and d2 give 3 rows, and the
		// count row's total is 2.
		assertEquals(3,reports.length);
		Long total = (Long)reports[0].get("total");
		assertEquals(2L,total.longValue());
	}
	
	public void testGetDetails2() throws JMException {
		InteractiveReportMonitorWrapper monitorWrapper1 = new InteractiveReportMonitorWrapper(mBeanRepository,"d1");
		InteractiveReportMonitorWrapper monitorWrapper2 = new InteractiveReportMonitorWrapper(mBeanRepository,"d2");
		ProxyInteractiveReportMonitor monitor = new ProxyInteractiveReportMonitor(mBeanRepository);
		// IDs and names carry a #p1 suffix and the passport argument is p1 instead of empty; both
		// reports must still come back as count plus two rows.
		monitorWrapper1.addRunningRequest(createRunningReport("r1#p1","ReportName1#p1","p1"));
		monitorWrapper2.addRunningRequest(createRunningReport("r2#p1","ReportName2#p1","p1"));
		CompositeData[] reports = getDetailsFromMonitor(
				monitor,
				new String[] {"r1#p1","r2#p1"},
				new String[] {"d1","d2"},
				"p1");
		assertEquals(3,reports.length);
	}
	
	
	//Test that the signature with a services array reads its page offset and size after the locale
	public void testGetDetailsWithServices() throws JMException {
		ProxyInteractiveReportMonitor monitor = new ProxyInteractiveReportMonitor();
		// The stub goes straight into typeMBeans, so no repository is involved and d1 answers for
		// both IDs.
		monitor.typeMBeans.put("d1", new DetailsMBean(false));
		// Parameter order for this form: IDs, dispatchers, services, locale, page offset 1, page
		// size 10, passport, then a Boolean.
		Object[] params = new Object[] {
				new String[] {"report1","report2"},
				new String[] {"d1","d1"},
				new String[] {"ReportService","ReportService"},
				"en-ca",
				Integer.valueOf(1),
				Integer.valueOf(10),
				"passport1",
				Boolean.TRUE
		};
		// The signature is null, so the proxy must tell this form apart from the parameter values
		// alone.
		CompositeData[] reports = (CompositeData[])
			monitor.invoke("getDetails",params,null);
		// the count, then the page from offset 1: report2 only
		assertEquals(2,reports.length);
		assertEquals("report2",reports[1].get("RequestID"));
	}

	//Test that a dispatcher that fails, or that has no MBean here, leaves the details of the others
	public void testGetDetailsWithFailingDispatcher() throws JMException {
		ProxyInteractiveReportMonitor monitor = new ProxyInteractiveReportMonitor();
		monitor.typeMBeans.put("d1", new DetailsMBean(false));
		// d2 throws on every call, and d3 has no entry in typeMBeans at all.
		monitor.typeMBeans.put("d2", new DetailsMBean(true));
		Object[] params = new Object[] {
				new String[] {"report2","report1","report3"},
				new String[] {"d2","d1","d3"},
				"en-ca",
				"passport1"
		};
		CompositeData[] reports = (CompositeData[])
			monitor.invoke("getDetails",params,null);
		// Only d1's report survives: a count row plus report1, so two rows, with report1 at index
		// 1 although it was second in the request.
		assertEquals(2,reports.length);
		assertEquals("report1",reports[1].get("RequestID"));
	}

	/**
	 * Answers getDetails with a count and one detail per requested ID, or fails with
	 * MBeanException.
	 */
	private static class DetailsMBean implements DynamicMBean {
		/**
		 * Set at construction; when true, every invoke fails before reading its parameters.
		 */
		private final boolean fail;

		DetailsMBean(boolean fail) {
			this.fail = fail;
		}

		public Object invoke(String actionName, Object[] params, String[] signature)
				throws MBeanException {
			if (fail) {
				throw new MBeanException(new Exception("dispatcher down"));
			}
			try {
				// Only the first parameter, the ID array, is read; the action name and the other
				// parameters are ignored.
				String[] ids = (String[])params[0];
				// Slot 0 holds the count, so the array is one longer than the IDs: two IDs give
				// three entries.
				CompositeData[] result = new CompositeData[ids.length + 1];
				// The count row is built from the number of IDs; for example, 2 IDs give
				// getCountCompositeData(2, 0, 2).
				result[0] = new CountCompositeDataSupport().getCountCompositeData(ids.length, 0, ids.length);
				for (int i = 0; i < ids.length; i++) {
					// Each detail is an otherwise empty record that carries only the requested ID,
					// so tests can check which IDs came through.
					CachedReportData data = new CachedReportData();
					data.setRequestID(ids[i]);
					result[i + 1] = data.getLongCompositeData();
				}
				return result;
			} catch (OpenDataException e) {
				throw new MBeanException(e);
			}
		}

		/**
		 * The stub exposes no attributes; the remaining DynamicMBean methods do nothing or return
		 * empty lists or null.
		 */
		public Object getAttribute(String attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute);
		}

		public void setAttribute(Attribute attribute) {
		}

		public AttributeList getAttributes(String[] attributes) {
			return new AttributeList();
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}

		public MBeanInfo getMBeanInfo() {
			return null;
		}
	}

	/**
	 * Test that when the type mbeans are created and propagated to the mbean
	 * repository, the groups are updated correctly.
	 */
	public void testUpdateGroups() throws Exception {
		//Create one of the fake dispatcherName types
		new InteractiveReportMonitorWrapper(mBeanRepository,"d1");
		// The d1 wrapper above is kept only for its effect on the repository. After the proxy is
		// registered, updateGroups must give the proxy exactly one type MBean.
		ProxyInteractiveReportMonitor proxyInteractiveReportMonitor = new ProxyInteractiveReportMonitor();
		mBeanRepository.registerMBean(ObjectName.getInstance(
				"com.norbevia:type=ReportServerInteractiveRequests"),
				proxyInteractiveReportMonitor);
		mBeanRepository.updateGroups();
		assertEquals(1,proxyInteractiveReportMonitor.typeMBeans.size());
	}

	
	/*
	 * Auxiliary functions
	 */

	private FakeReportServerRequest createRunningReport(
			String reportID,
			String reportName,
			String passportID) {
		// Builds a fake request with the given ID, report name and passport, so each dispatcher's
		// report can be told apart.
		FakeReportServerRequest fakeReportServerRequest = 
			new FakeReportServerRequest(reportID);
		fakeReportServerRequest.setReportName(reportName);
		fakeReportServerRequest.setPassportID(passportID);
		return fakeReportServerRequest;
	}

	private CompositeData[] getDetailsFromMonitor(
			ProxyInteractiveReportMonitor monitor,
			String[] reportIDs,
			String[] dispatchers,
			String passportID)
		throws MBeanException, ReflectionException {
		// Locale is fixed to en-ca, and the four values match the signature below: two String
		// arrays, then two Strings.
		Object[] params = new Object[] {
				reportIDs,
				dispatchers,
				"en-ca",
				passportID
		};
		// The String[] entries use the JVM array name, the Class.getName form that MBean
		// signatures expect.
		String[] signature = new String[] {
				"[Ljava.lang.String;",
				"[Ljava.lang.String;",
				String.class.getName(),
				String.class.getName()
		};
		CompositeData[] reports = (CompositeData[])
			monitor.invoke("getDetails",params,signature);
		return reports;
	}

	/**
	 * Pairs a d1 dispatcher wrapper with a proxy on the test's shared repository. Field
	 * initialisers run in declaration order, so the wrapper exists before the proxy, and any
	 * JMException they throw surfaces from the constructor.
	 */
	public class InteractiveAndProxyMonitorWrapper {

		InteractiveReportMonitorWrapper monitorWrapper = new InteractiveReportMonitorWrapper(mBeanRepository,"d1");
		ProxyInteractiveReportMonitor monitor = new ProxyInteractiveReportMonitor(mBeanRepository);

		public InteractiveAndProxyMonitorWrapper() throws JMException {
		}

		public void addRunningRequest(FakeReportServerRequest request) {
			monitorWrapper.addRunningRequest(request);
		}

		public void addQueuedRequest(FakeReportServerRequest request) {
			monitorWrapper.addQueuedRequest(request);
		}

		/**
		 * Casts the proxy's raw attribute value to CompositeData[], the type in which Reports is
		 * read throughout.
		 */
		public CompositeData[] getAttribute(String attribute) throws JMException {
			return (CompositeData[])monitor.getAttribute(attribute);
		}

	}

}
