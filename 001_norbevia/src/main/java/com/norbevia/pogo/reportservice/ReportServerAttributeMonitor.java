package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Keeps the configuration attribute names the report service reacts to, with their last known values,
 * and reports whether any of them has changed.
 */
public class ReportServerAttributeMonitor {

    /**
     * The list of attribute names not required by the report service process
     * 
     * @return
     */

	protected String[] getIgnoredNames() {
		return _ignoredNames;
	}

	private String[] _ignoredNames = {
			"rsAffineConnections",
			"rsPeakAffineConnections",
			"rsNonAffineConnections",
			"rsPeakNonAffineConnections",
			"rsMaximumProcesses",
			"rsPeakMaximumProcesses",
			"brsAffineConnections",
			"brsPeakAffineConnections",
			"brsNonAffineConnections",
			"brsPeakNonAffineConnections",
			"brsMaximumProcesses",
			"brsPeakMaximumProcesses",
			"rsQueueLimit"
        };

    /**
     * Returns the list of additional names not in the attributes configuration element that should be included
     * 
     * @return
     */

	protected String[] getAdditionalNames() {
		return _additionalNames;
	}

	private String[] _additionalNames = {
			"periodicalDocumentVersionRetentionAge",
			"periodicalDocumentVersionRetentionCount",
			"rsAuditLevel",
			"rsAuditNativeQuery",
			"brsAuditLevel",
			"brsAuditNativeQuery"
        };

    // Key is the name of the attribute to monitor, the value is the last known value of that attribute
    private HashMap<String,String> attributeNames = new HashMap<String,String>();

	public ReportServerAttributeMonitor( Element configElement ) {
        // Ignored names are removed before additional ones are added, so a name in both arrays
        // stays monitored.
        getAttributeNames( configElement );
        removeIgnoredNames();
        addAdditionalNames();
    }

    /**
     * Leaves the map empty, so checkConfiguration always returns false.
     */
    public ReportServerAttributeMonitor() {
    }

    /**
     * Fills the map with the names listed under the attributes element.
     */
    private void getAttributeNames( Element configElement ) {
        List<Element> attributeElements = getAttributes( configElement );
        for(Element attributeElement : attributeElements) {
            // Names are trimmed, and a repeated name collapses into one key.
            String attributeName = attributeElement.getTextTrim();
            attributeNames.put( attributeName, null ); //value is null until the first configuration check
        }
    }

    /**
     * @param configElement
     * @return
     */
    private List<Element> getAttributes( Element configElement ) {
        // The path starts at the document root, not at configElement, and takes the first match.
        // With no attributes element, the next line throws NullPointerException.
        Element attributesElement = (Element) configElement.selectSingleNode( "//attributes" );
        return attributesElement.elements();
    }
    
    private void removeIgnoredNames(){
        String[] ignoredNames = getIgnoredNames();
        for(int i=0;i<ignoredNames.length;i++) {
            this.attributeNames.remove(ignoredNames[i]);
        }       
    }

    private void addAdditionalNames(){
        String[] additionalNames = getAdditionalNames();
        for(int i=0;i<additionalNames.length;i++) {
            this.attributeNames.put(additionalNames[i], null);
        }       
    }
    
    public int getSize() {
        return attributeNames.size();
    }

    
   /**
    * Looks up each monitored attribute in the configuration and stores its current value.
    * 
    * @param configuration
    * @return true if any previously known value has changed
    */
    public boolean checkConfiguration( Configuration configuration ) {
       
        boolean changed = false;
        // Only existing keys are put during this loop. Adding a new key here would throw
        // ConcurrentModificationException.
        for ( Iterator < ? > iterator = attributeNames.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry <?,?> entry = (Map.Entry <?,?>) iterator.next();
            boolean entryChanged = checkEntry( configuration, entry );
            // Non-short-circuit OR, so every entry is still read and stored after the first
            // change.
            changed |= entryChanged;
        }

        return changed;
    }

    /**
     * @param configuration
     * @param entry
     * @return
     */
    private boolean checkEntry( Configuration configuration, Map.Entry <?,?> entry ) {
        String name = (String)entry.getKey();
        String oldValue = (String)entry.getValue();
        String newValue = configuration.getValue(name);
        return updateValueIfChanged( name, oldValue, newValue );
    }

    /**
     * @param name
     * @param oldValue
     * @param newValue
     * @return
     */
    private boolean updateValueIfChanged( String name, String oldValue, String newValue ) {
        boolean changed =false;
        // The value has changed
        if ( oldValue == null || !oldValue.equals( newValue )) {
            attributeNames.put( name, newValue ); // changes get entered
            changed = checkValueIsNotNull( oldValue );
        }
        return changed;
    }

    /**
     * @param oldValue
     * @return
     */
    private boolean checkValueIsNotNull( String oldValue ) {
        return oldValue != null;
    }
    
}
