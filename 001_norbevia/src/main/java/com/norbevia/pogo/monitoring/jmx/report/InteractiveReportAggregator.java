package com.norbevia.pogo.monitoring.jmx.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * @see ProxyInteractiveReportMonitor
 */
public class InteractiveReportAggregator extends ProxyInteractiveReportMonitor {

    private static final Logger cat = 
        Hierarchy.getDefaultHierarchy().getLoggerFor(
        		InteractiveReportAggregator.class.getName());

    /**
     * @see com.norbevia.pogo.monitoring.jmx.report.ProxyInteractiveReportMonitor#getTypes
     */
    protected String[] getTypes(Object[] arguments) {

        // This is the single report case
        if (arguments.length == 8) {
            // Eight arguments mark the single-report call. Its service types are taken from the
            // third argument as given.
            String[] types = (String[])arguments[2];
            return types;
        }
        
        // Otherwise the first argument holds request IDs, and each one is attributed to
        // ReportService. For example, three IDs give three ReportService entries.
        String[] requestIDs = (String[])(arguments[0]);
        String[] types = new String[requestIDs.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = "ReportService";
        }
        return types;
    }
    
    /**
     * Add the dynamic mbean that should be connected to during calls to
     * execute on the mbean.
     * @param service the type that represents this mbean
     * @param typeMBean the dynamic mbean to connect to for this type. 
     */
    public void addMBean(String service, DynamicMBean typeMBean) {
        // Replaces any mbean already added for the same service.
        typeMBeans.put(service, typeMBean);
    }
    
    /**
     * Calls each of the mbeans in this aggregator and collects the object
     * that they return. The responses are stored in a HashMap where the
     * key is the service for the reponses value (array of objects).
     * @param method the method to exectute on each mbean
     * @param arguments arguments for the method
     * @param params the type of the arguments.
     * @return the hashmap of the responses from each mbean
     */
    protected HashMap<Object, Object[]> proxyInvoke(String method, Object[] arguments,
                                String[] params)
        throws ReflectionException
    {
        HashMap<Object, Object[]>returnMap = new HashMap<Object, Object[]>();
        Iterator<Map.Entry<String, DynamicMBean>> iter = typeMBeans.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DynamicMBean> entry = iter.next();
            Object serviceName = entry.getKey();
            DynamicMBean mbean = entry.getValue();
            try {
                // Each result is expected to be a CompositeData array whose first element is a
                // header.
                Object[] reportDetails = (Object[])mbean.invoke(method, arguments, params);
                returnMap.put(serviceName, reportDetails);
            } catch (MBeanException e) {
                String message = "MBeanException in proxyInvoke";
                cat.info(message, e);
            }            
        }
        return returnMap;
    }

    /**
     * Compiles a list of the composite data that are returned in the hashmap
     * of responses from mbeans.
     * @param reportIDs The IDs of the reports that should be returned. This
     * provides the order for the returned composite data since the values are
     * returned in a hash.
     * @param types the service names of the reports that this should list
     * details for.
     * @param typeResults the composite data for all of the reports.
     * 
     * @return a list containing the composite data for all of the reports.
     */
    protected ArrayList<CompositeData> mergeResults(String[] reportIDs,
                                                    String[] types,
                                                    HashMap<Object, Object[]> typeResults) {
        
        // types is not used. Results are matched by request ID across all services.
        return merge(reportIDs, typeResults.values());
    }
    
    public ArrayList<CompositeData> merge(String[] reportIDs, Collection<?> collection) {
        HashMap<String, CompositeData> resultHash = createResultHash(collection);
        
        // put the values in the right order and set the return array
        ArrayList<CompositeData> merged = new ArrayList<CompositeData>();
        // Output follows the order of reportIDs. IDs with no result are skipped, and a repeated ID
        // repeats the same entry.
        for (int i = 0; i < reportIDs.length; i++) {
            CompositeData composite = resultHash.get(reportIDs[i]);
            if (composite != null)
            	merged.add(composite);
        }

        return merged;
    }
    
    /**
     * Stores the composite data in a hash where the key is the report ID
     * of the composite data's value. This allows the calling code to easily
     * pull values in the correct order -- i.e. the order that was requested.
     * 
     * @param collection the collection of composite data
     * 
     * @return a hash with report ID as key and the composite data as the value
     */
    private HashMap<String, CompositeData> createResultHash(Collection<?> collection) {
        HashMap<String, CompositeData> resultHash = new HashMap<String, CompositeData>();
        
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            CompositeData[] composites = (CompositeData[])iterator.next();
            
            // ignore composite[0] which is the header data for this result
            for (int i = 1; i < composites.length; i++) {
                // A one-element array adds nothing. A later result with the same RequestID
                // overwrites an earlier one, and the iteration order over services is unspecified.
                String key = (String)composites[i].get("RequestID");
                resultHash.put(key, composites[i]);
            }
        }
       
        return resultHash;
    }
}
