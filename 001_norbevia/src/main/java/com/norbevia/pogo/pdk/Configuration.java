package com.norbevia.pogo.pdk;

import com.norbevia.cclcfgapi.ICCLConfiguration;

import org.dom4j.Element;

/**
 * Passed to configure and reconfigure on services and handlers. getValue reaches only children of
 * the service's configuration element, as the example above shows. getCmResponse(String) and
 * getDispatcherList may return null, so callers must check. getDispatcherList is typed Object, so
 * callers cast it to the Map it describes.
 */
public interface Configuration {

	/**
	 * get named configuration parameter.
	 * The parameter is qualified with the servicename, ie ps:
	 * 	<pre>
	 * 	&lt;dispatchers&gt;
	 * 		&lt;dispatcher name="modelqueue"&gt;
	 * 			&lt;broker_url&gt;tcp://broker.example:7676&lt;/broker_url&gt;
	 * 			&lt;configuration&gt;
	 * 				&lt;send_destination&gt;ModelRequests&lt;/send_destination&gt;
	 * 			&lt;/configuration&gt;
	 * 				&lt;location&gt;cms&lt;/location&gt;
	 * 		&lt;/dispatcher&gt;
	 * 	&lt;/dispatchers&gt;
	 * </pre>
	 * There is no namespace involved.
	 * To get send_destination:
	 * 	configuration.getValue ("send_destination");
	 *
	 * there is no way to access broker_url.
	 *
	 * @param name the value you are seeking to determine.
	 *
	 * @return the requested value.
	 */
	public abstract String getValue(String name);

	/**
	 * CCL Configuration file object accessor
	 * @return the configuration parsed from the CCLconfigurationFile.xml
	 */
	public abstract ICCLConfiguration getICCLConfiguration();

	/**
	 * returns the CMResponse element for reconfiguration purposes.
	 */
	public abstract Element getCmResponse();


	/**
	 * <p>Returns the portion of the DispatcherHost.properties file as a an Element.  The decorator
	 * element's name is provided as the parameter.</p>
	 *
	 * @see getCmResponse
	 * @return Element with the attributes+cargo from the host.includegroups,
	 * 		or null if the appropriate decorated element is not present.
	 */
	public abstract Element getCmResponse(String decorator);

	/**
	 * <p>Return the Map of DispatcherListener objects, keyed by the name of the
	 * group that is inhibited by the DispatcherListener when it becomes activated.</p>
	 * @return The Map of DispatcherListeners, or null if there are none.
	 */
	public abstract Object getDispatcherList();

	/**
	 * <p>Handlers are asked to reconfigure themselves on the basis of the <logicalservice> element
	 * Instead of using the global static CBS_NODE value, support this by resetting the document to the
	 * specified case... </p>
	 * @param serviceName
	 */
	public abstract void reconfigureForService (String serviceName);

    /**
     * Find Load Balancing mode
     * @return String, location of load balancing mode
     */
    public String getLocalLoadBalancingMode();

    /**
     * Find Search Path
     * @return String, location of search path
     */
    public String getLocalSearchPath();

    /**
     * Find Dispatcher's Server Group
     * @return String, the Server Group
     */
    public String getLocalServerGroup();

}
