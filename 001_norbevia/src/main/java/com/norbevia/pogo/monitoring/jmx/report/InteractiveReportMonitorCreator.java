/*
 * Registers one aggregate MBean for interactive report monitoring. createMBeans queries the
 * platform MBean server for names matching "type=interactveReportMonitor,*". It wraps each name
 * that has a "service" key in an MBeanWrapper and adds it to an InteractiveReportAggregator under
 * that service value. It then registers the aggregator under the name built from
 * "type=ReportServerInteractiveRequests". Only MBeans registered at the moment of the call are
 * included.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class InteractiveReportMonitorCreator {
    
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(InteractiveReportMonitorCreator.class.getName());
    public InteractiveReportMonitorCreator() {
    }
    
    public void createMBeans(){
       MBeanServer server = PogoMBeanServer.getInstance().getServer();
       InteractiveReportAggregator aggregator = new InteractiveReportAggregator();
       Set<ObjectName> objectNameList = getObjectNameList(server);
       for (Iterator<ObjectName> iterator = objectNameList.iterator(); iterator.hasNext();) {
           ObjectName name = iterator.next();
           String service = name.getKeyProperty("service"); 
           // Names without a "service" key are skipped.
           if (service != null) {
               if(cat.isDebugEnabled()) {
                   cat.debug("Found objectName = " + name + " service = " + service);
               }
               DynamicMBean typeMBean = new MBeanWrapper(server, name);
               aggregator.addMBean(service, typeMBean);
           }
           
       }
       try {
           String objectName = MBeanUtils.buildObjectName("type=ReportServerInteractiveRequests");
           cat.debug("Registering " + objectName);
           // A JMException here, such as a name already registered, is logged at info level and
           // not rethrown.
           server.registerMBean( aggregator, MBeanUtils.createObjectNameInstance(objectName));
       }
       catch (JMException e) {
           cat.info("Error registering aggregateInteractiveReportMonitor", e);
       }
    }
    
    private Set<ObjectName> getObjectNameList(MBeanServer server) {
        Set<ObjectName> objectNameList;
        try {
            // A null query expression means the name pattern is the only filter. A malformed
            // pattern yields an empty set, and the aggregator is still registered with no members.
            objectNameList = server.queryNames(MBeanUtils.createObjectNameInstance("type=interactveReportMonitor,*"), null);
        } catch (MalformedObjectNameException e) {
            cat.info("Unexpected exception ", e);
            objectNameList = new HashSet<ObjectName>();
        }
        return objectNameList;
    }
    
}
