package com.norbevia.pogo.monitoring.jmx.report.test;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * Test helper: exposes an interactive report monitor as a DynamicMBean.
 */
public class DynamicMBeanWrapper extends StandardMBean {
    public DynamicMBeanWrapper(InteractiveReportMonitorMBean monitor) throws NotCompliantMBeanException {
        super(monitor, InteractiveReportMonitorMBean.class);
    }
}
