package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.config.AdditionalServiceParameter;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.AttributeMap;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log.Priority;

/**
 * Cache non-Pogo services status.
 * 
 * 
 */
public class AdditionalServices {

	private static final PogoLogger log = PogoLogger.getLogger();	
	
   /**
    *  Cache DispatcherSearchPath for attached services.
    */
    private HashMap<String, String> dispatcherPathCache = new HashMap<String, String>();
	
	/**
	 * Get the mbeanServer. Can be overridden.
	 * @return
	 */
    protected MBeanServerConnection getMBeanServer() {
        
        return PogoMBeanServer.getInstance().getProxyMBeanServer();
        
    }


	/**
	 * Add the additional services data of every dispatcher to the dispatcher list.
	 * 
	 * @param dispatcherList
	 */
	public void addToDispatcherList(DispatcherList dispatcherList) {

		// The toString() of each element is used as the dispatcher name for the MBean lookups.
		Iterator<DispatcherListElement> iterator = dispatcherList
				.getAllDispatcherListElements();

		while (iterator.hasNext()) {

			DispatcherListElement dle = iterator.next();
			NodeID nodeID = dle.getNodeID();
			log.debug(
					"addToDispatcherList - call addServicesForDispatcher: nodeid=",
                    nodeID, ", dispatcher name = ", dle.toString());
			addServicesForDispatcher(dle.toString(), dispatcherList);

		} // while

	} // addToDispatcherList

	/**
	 * Add additional services information for the dispatcher specified.
	 * Services reported as available by the dispatcher's
	 * ServiceOperationalStatus MBean are added to the dispatcher list.
	 * 
	 * @param dispatcherName -
	 *            The name of the dispatcher to get the additional service
	 * @param intoThis -
	 *            Into what to add the avaliable services
	 */
	public void addServicesForDispatcher(String dispatcherName,
			DispatcherList intoThis) {

		// This is never null, because lookup failures yield an empty collection, so size() below
		// needs no check.
		Collection<AdditionalServiceParameter> parametersForDispatcher = getParametersForDispatcher(dispatcherName);
		
        log.debug("parametersForDispatcher - size: ", 
                parametersForDispatcher.size() );

        addParametersToDispatcherList(parametersForDispatcher, intoThis);

	} // addServicesForDispatcher



	/**
	 * Get service parameters for given dispatcher name.
	 *  
	 * @param dispatcherName
	 * @return the parameters, or an empty collection on error
	 */
	protected Collection<AdditionalServiceParameter> getParametersForDispatcher(String dispatcherName) {

		try {
		    
		    // Any failure here or in the attribute reads is logged, and the dispatcher then
		    // contributes no services.
		    ObjectName objectName = MBeanUtils.getDispatcherObjectName(
		            dispatcherName, "ServiceOperationalStatus");

			return getParametersForObjectName(objectName, dispatcherName);
			
		} catch (Exception e) {
			log.warn("Exception getting remote service availability for dispatcher " + dispatcherName,  e );
			
			return Collections.emptyList(); 
            
		} // try/catch
		
	} // getParametersForDispatcher

	/**
	 * Get all the attributes off the operational statues objectname. Check the
	 * status and add dispatchers for available services.
	 * 
	 * @param objectName
	 * @return
	 * @throws Exception 
	 */
	private Collection<AdditionalServiceParameter> getParametersForObjectName(ObjectName objectName, String dispatcherName) throws Exception {
		String[] operationalStatusAttributes = getOperationalStatusAttributes( objectName );

		AttributeList attributes = getMBeanServer().getAttributes(objectName, operationalStatusAttributes );
		
		return createAvailableParameters( dispatcherName, operationalStatusAttributes, attributes );
	}

	/**
	 * Set up the parameters as needed for the operational services. Only adds
	 * parameters where the service availability is AVAILABLE.
	 * 
	 * @param attributes
	 * @return
	 * @throws IOException
	 */
	Collection<AdditionalServiceParameter> createAvailableParameters(
            String dispatcherName, String[] operationalStatusAttributes, AttributeList attributes) throws IOException {
		
        log.debug("createAvailableParameters - start - dispName: ", 
                dispatcherName);
        
		// Uses a set, so a parameter equal to one already collected is kept only once.
		HashSet<AdditionalServiceParameter> availableParameters = new HashSet<AdditionalServiceParameter>();

		AttributeMap attributeMap = new AttributeMap(attributes);
		for (int i = 0; i < operationalStatusAttributes.length; i++) {
			String availability = attributeMap
					.get(operationalStatusAttributes[i]);
			
			// Only services whose status equals ServiceStatus.AVAILABLE become parameters. Any
			// other status, or a missing one, is skipped.
			if (availability != null && availability.equals(ServiceStatus.AVAILABLE)) {  
				
				AdditionalServiceParameter parameter = createParameter(dispatcherName, operationalStatusAttributes[i], availability);
                // A null parameter means the dispatcher's search path could not be found, and the
                // service is dropped.
                if (parameter != null) {
				    // running flag = "running" or "stopped"
				    availableParameters.add(parameter);
                } else {
                    log.debug("createAvailableParameters - DispatcherSearchPath return null");
                } 
			} else {
			    log.debug("createAvailableParameters - operationalStatusAttributes[", i, "]: ", 
                        operationalStatusAttributes[i], ", availability: NOT AVAILABLE");
			    
			}

		} // for		

		return availableParameters;
	} // createAvailableParameters

	/**
	 * Create the appropriate parameter. If the dispatcher name is null, it is
	 * taken from the service name ("dispatcher,service").
	 * 
	 * @param dispatcherName
	 * @param serviceName
	 * @param availability
	 * @return the parameter, or null if the dispatcher path is unknown
	 * @throws IOException
	 */
	private AdditionalServiceParameter createParameter(String dispatcherName,
			String serviceName, String availability) throws IOException {
		AdditionalServiceParameter result = null;

		// With no dispatcher name, serviceName must hold "dispatcher,service", e.g. "d1,report"
		// gives dispatcher "d1" and service "report". Without a comma, the second nextToken throws
		// NoSuchElementException.
		if (dispatcherName == null) {
			StringTokenizer tokenizer = new StringTokenizer(serviceName, ",");
			dispatcherName = tokenizer.nextToken();
			serviceName = tokenizer.nextToken();
		} // if

		String path = getPathForDispatcher(dispatcherName);
		// The comparison ignores case, so "AVAILABLE" and "Available" both give "running", and
		// anything else gives "stopped".
		String running = availability.equalsIgnoreCase("available") ? "running"
				: "stopped";

		if (path == null) {
			result = null;
		} else {
			result = new AdditionalServiceParameter(serviceName, running, path);
		}

		return result;
	}

	/**
	 * Get the path the lookup the dispatcher path. Keep them in a map for
	 * future use
	 * 
	 * @param dispatcherName
	 * @return
	 * @throws IOException
	 */
	String getPathForDispatcher(String dispatcherName)
			throws IOException {
		// A null result is also stored, but get cannot tell it from a miss, so a dispatcher whose
		// path lookup failed is looked up again on the next call.
		String path = dispatcherPathCache.get(dispatcherName);
		if (path == null) {
			path = lookupDispatcherPath(dispatcherName);
			dispatcherPathCache.put(dispatcherName, path);
		} // if
		return path;
	} // getPathForDispatcher

	/**
	 * Get the dispatchers mbean and get the search path.
	 * 
	 * @param dispatcherName
	 * @return
	 * @throws IOException
	 */
	private String lookupDispatcherPath(String dispatcherName)
			throws IOException {
			
		// Only JMException is turned into null here. An IOException from the connection goes to
		// the caller.
		try {

			ObjectName dispatcherObjectName = MBeanUtils.getDispatcherObjectName(
                    dispatcherName, "Metrics"); 

			return (String) getMBeanServer().getAttribute(
					dispatcherObjectName, "DispatcherSearchPath");

		} catch (JMException e) {
			
            log.warn("Exception getting dispatcher search path ", e);
			
			return null;
			
		} // try/catch
		
	} // lookupDispatcherPath


	/**
	 * Run through all the attributes and return the names of the ones that
	 * don't contain OperationalStatus.
	 * 
	 * @throws Exception 
	 */
	String[] getOperationalStatusAttributes(ObjectName objectName) throws Exception {
        
	    MBeanInfo beanInfo = getMBeanServer().getMBeanInfo(objectName);
		MBeanAttributeInfo[] attributeInfo = beanInfo.getAttributes();
		ArrayList<String> attributes = new ArrayList<String>();
		for (int i = 0; i < attributeInfo.length; i++) {
			MBeanAttributeInfo info = attributeInfo[i];
			String attributeName = info.getName();
			// Names containing "OperationalStatus" are left out. Every other attribute is treated
			// as a service whose value is its availability.
			if ( attributeName.contains("OperationalStatus") == false ) {
				attributes.add(attributeName);
			}
		}
		return attributes.toArray(new String[attributes.size()]);
	}
	
	
	
	
	/**
     * For each new parameter - add it to the dispatcher list.
     * @param set
     * @param dispatcherList
     */
    private void addParametersToDispatcherList(Collection<AdditionalServiceParameter> set, DispatcherList dispatcherList) {

        for (AdditionalServiceParameter additionalServiceParameter : set) {
            
            dispatcherList.addServiceToDispatcherList(additionalServiceParameter);
            
        } // for
        
    } // addParametersToDispatcherList
    
    /** 
     * Set the logger priority.
     * @param priority
     */
    public static void setLogPriority(Priority priority) {
        
        // The logger is static, so this changes the priority for every instance.
        log.setPriority(priority);
        
    } // setLogPriority
	 
	
}  // class AdditionalServices
