/*
 * Builds a test double for one dispatcher's interactive-request monitor. Two fake lists, queued
 * and running, are handed to a TestableInteractiveReportMonitor, which is wrapped as a
 * DynamicMBean and stored in the given MBeanRepository. After construction, tests feed requests
 * through the add methods into those same list objects.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.report.test.DynamicMBeanWrapper;
import com.norbevia.pogo.monitoring.jmx.report.test.FakeInteractiveReportList;
import com.norbevia.pogo.monitoring.jmx.report.test.FakeReportServerRequest;
import com.norbevia.pogo.monitoring.jmx.report.test.TestableInteractiveReportMonitor;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.ObjectName;

public class InteractiveReportMonitorWrapper {
    private FakeInteractiveReportList queueList = new FakeInteractiveReportList();
    private FakeInteractiveReportList runningList = new FakeInteractiveReportList();
    
    public InteractiveReportMonitorWrapper(MBeanRepository mBeanRepository, String dispatcherName) throws JMException {
        TestableInteractiveReportMonitor inMonitor = new TestableInteractiveReportMonitor(queueList, runningList, dispatcherName);
        DynamicMBean proxy = new DynamicMBeanWrapper(inMonitor);
        // The dispatcher value is quoted so that names containing commas, colons or equals signs
        // stay valid. A quote or unescaped backslash in dispatcherName makes
        // ObjectName.getInstance throw MalformedObjectNameException, which is a JMException.
        mBeanRepository.put(ObjectName.getInstance("com.norbevia:type=ReportServerInteractiveRequests,dispatcher=\"" 
                + dispatcherName + "\""), proxy);
    }
    
    public void addQueuedRequest(FakeReportServerRequest request) {
        queueList.addRequest(request);
    }

    public void addRunningRequest(FakeReportServerRequest request) {
        runningList.addRequest(request);
    }
}
