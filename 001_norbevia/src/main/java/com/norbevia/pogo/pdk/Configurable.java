package com.norbevia.pogo.pdk;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * An object which implements Configurable can have the method configure called
 * on it by the ConfigurationDispatcher class. It will be called only if:
 *
 * 	1) The dispatcher receives a notification the the cms/config/SearchPath node
 * 		 or it property values has updated.
 * 	and
 * 	2) at least one of the values returned from getPropertyNames() has changed value.
 *
 * Note: Implementing parties should be sure to lazy-load any services that they
 * need. Depending on the subject name, these might not yet be initialized in
 * the ServicesEngineImpl, or ProxiesEngine. As well, make sure to tolerant to
 * the failure with a .COGPOGO_LOG.info() message indicating that no action can be
 * taken. This means that handling the cms/config/SearchPath node needs to be
 * tolerant to the absence of a loaded NotificationService, for example.
 *
 *
 */
public interface Configurable {

	/**
	 * The subject is required by the ConfigurationDispatcher to make an "Observer"
	 * relationship with the Configurable type.
	 *
	 * Use the following constants for service-subjects:
	 * 	Constants.SUBJECT -- when you are concerned about changes to the top
	 * 		level config element (
	 * 		<pre>
	 * 		&lt;cms&gt;
	 * 			&lt;cmresponse&gt;
	 * 			&lt;!-- Look here for updated changes --&gt;
	 * 			&lt;/cmresponse&gt;
	 * 		</pre>
	 * 	Constants.RESPONSE_SUBJECT_PROXY -- when you are concerned about changes
	 * 		to the cmresponse/proxy element.
	 *
	 * @return The string code indicating the changed subject of interest
	 */
	public String getSubject();

	/**
	 * @return The names of one or more property-elements to monitor.
	 *
	 * Matching is done based on a Set.contains(...) operation. Example property
	 * names are "async", "local_requests_only", etc. If one of these values
	 * has changed, then the subscriber will be notified. If no such values
	 * have changed, Configurable.configure will NOT be called.
	 */
	public Set<String> getPropertyNames();

	/**
	 * Will be called by the ConfigurationDispatcher to pass in a reference
	 * to the node in the ConfigurationTree that composed the
	 * subject/propertyname pair.
	 * @param subject The subject of interest as defined by the implementing
	 * 		Configurable class (ie: for a Proxy, this might be response/proxy).
	 * @param configChanges a reference to a collection of values fitting the
	 * 		"subject" key
	 *
	 */
	public void configure(String subject, Map<String, Element> configChanges) throws PogoConfigException;

}
