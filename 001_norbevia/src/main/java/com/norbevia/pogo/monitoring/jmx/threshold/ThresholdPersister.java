package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerAddCommand;
import com.norbevia.pogo.contentmanager.ContentManagerDeleteCommand;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * Stores thresholds in the Content Manager as systemMetricThresholds objects named "<canonical
 * MBean name>,attribute=<attribute name>". It also reads them back and recreates them in a
 * ThresholdManager.
 */
public class ThresholdPersister {
    
    final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ThresholdPersister.class.getName());
    
    /**
     * The same separator builds the stored defaultName and splits it when reading. Changing it
     * makes stored entries unreadable, because recreateThresholdsForPath would then skip them.
     */
    private final static String ATTRIBUTE_SEPERATOR = ",attribute=";
    
    private final static String CONFIGURATION = "/configuration";
    
    private String localSearchPath;

    /**
     * Write a new threshold to the Content Manager.
     * @param mbeanName server MBean object name
     * @param attributeName attribute of the MBean being thresholded
     * @param thresholdParameters threshold values to be written to the CM 
     * @throws MalformedObjectNameException 
     */
    public void writeToCM(String mbeanName, String attributeName, ThresholdParameters thresholdParameters)
    throws MalformedObjectNameException, CommandExecutionException {
        ContentManagerAddCommand addCmd = new ContentManagerAddCommand();

        addCmd.addObject("systemMetricThresholds");
        // Example: "dom:type=X,service=Y" and "Count" give "dom:service=Y,type=X,attribute=Count".
        // The canonical name sorts the keys, so the key order in mbeanName does not change the
        // stored name.
        addCmd.setDefaultName(generateDefaultName(mbeanName, attributeName));
        addCmd.setSearch(generateSearchPath(mbeanName));
        addCmd.setSystemMetricThresholds(attributeName, thresholdParameters);
        addCmd.setUpdateAction("update");
        addCmd.setDoTrustedRequest(true);

        try {
            addCmd.execute();
        } catch (CommandExecutionException e) {
            cat.error("Exception adding threshold to CM", e);
            // The exception is logged and rethrown, so callers still see that the write failed.
            throw e;
        }
    }

    /**
     * The CM uniquely identifies a systemMetricThreshold by the combination of
     * its defaultName and search location. This defaultName must be unique across all locations
     * in the CM. So, we generate the default name by appending the attribute name to the 
     * existing MBean name (which in turn must be unique). Note: since the cm stores the 
     * defaultName as an attribute, entity references must be resolved when storing its value -- 
     * e.g. a quote is represented as '&quot;'.
     * @param mbeanName
     * @param attributeName
     * @return
     * @throws MalformedObjectNameException 
     * @throws NullPointerException 
     */
    private String generateDefaultName(String mbeanName, String attributeName)
    throws MalformedObjectNameException, NullPointerException {
        ObjectName mBeanObjectName = ObjectName.getInstance(mbeanName);

        String canonicalName = mBeanObjectName.getCanonicalName();
        String defaultName = canonicalName + ATTRIBUTE_SEPERATOR + attributeName;

        // Only double quotes are escaped, for example those added by ObjectName.quote around
        // dispatcher values. recreateThresholdsForPath reverses exactly this replacement.
        return normalize(defaultName);
    }

    private String normalize(String defaultName) {
        return defaultName.replaceAll("\"", "&quot;");
    }
    
    /**
     * Thresholds of MBeans that have a "group" key are stored under /configuration,
     * all other thresholds are stored under the local search path.
     * @param mbeanName
     * @return
     * @throws MalformedObjectNameException 
     */
    private String generateSearchPath(String mbeanName) throws MalformedObjectNameException {
        ObjectName mBeanObjectName = ObjectName.getInstance(mbeanName);
        
        // Only the presence of the key matters; its value is ignored.
        if (mBeanObjectName.getKeyProperty("group") != null) {
            return CONFIGURATION;
        }
        else {
            return localSearchPath;
        }
    }

    /**
     * Sets the folder where local thresholds are saved and read from.
     * 
     * @param localSearchPath
     */
    public void setLocalSearchPath(String localSearchPath) {
        this.localSearchPath = localSearchPath;
    }
    
    /**
     * Reads from the folder given to setLocalSearchPath, so that setter must be called first.
     */
    public void recreateThresholds(ThresholdManager thresholdManager) {
        recreateThresholdsForPath(thresholdManager, localSearchPath + "/systemMetricThresholds");        
    }
    
    public void recreateConsolidatedThresholds(ThresholdManager thresholdManager) {
        recreateThresholdsForPath(thresholdManager, CONFIGURATION + "/systemMetricThresholds");        
    }
    
    /**
     * Never throws. If the query fails, it logs an error and creates nothing. If a single entry
     * fails, it logs at info and the remaining entries are still processed.
     */
    private void recreateThresholdsForPath(ThresholdManager thresholdManager, String path) {
        ContentManagerQueryCommand queryCmd = new ContentManagerQueryCommand(path);
        queryCmd.addQueryPropertyName("defaultName");
        ThresholdParameters.addThresholdsToQuery(queryCmd);
        queryCmd.setDoTrustedRequest(true);

        try {
            queryCmd.execute();                
            for (CMClass cmClass : queryCmd.getResultList()) {
                Element node = (Element) cmClass.getPropertyAsElement("defaultName").selectSingleNode("value");
                // Undoes normalize so that quoted ObjectName values match the names the MBeans
                // were registered under.
                String text = node.getTextTrim().replaceAll("&quot;", "\"");
                int attributePos = text.indexOf(ATTRIBUTE_SEPERATOR);
                // Entries whose name has no separator were not written by writeToCM and are
                // skipped.
                if (attributePos == -1)
                	continue;
                // Splits at the first separator. Everything before it is the canonical MBean name
                // and everything after it is the attribute.
                String mBeanName = text.substring(0, attributePos);
                String attributeName = text.substring(attributePos
                        + ATTRIBUTE_SEPERATOR.length());
                try {
                    ThresholdParameters thresholdParameters = ThresholdParameters.create(cmClass.getItemElement());
                    thresholdManager.createThreshold(mBeanName, attributeName, thresholdParameters);
                    if (cat.isInfoEnabled()) {
                        StringBuffer strBuf = new StringBuffer("Created threshold MBean= ");
                        strBuf.append(mBeanName);
                        strBuf.append(" attribute = ").append(attributeName);
                        strBuf.append(" parameters = ").append(thresholdParameters);
                        cat.info(strBuf.toString());
                    }
                }
                catch (Exception e) {
                	//not fatal for the remaining thresholds, so only logged at info level
                    cat.info("Cannot create threshold for " + text, e);
                }
            }
        }
        catch (Exception e) {
            cat.error("Error reading thresholds from CM", e);
        }
    }

    /**
     * Deletes the entry writeToCM stored for this MBean and attribute. It does nothing when there
     * is no folder for it.
     */
    public void remove(String mbeanName, String attributeName) throws MalformedObjectNameException, CommandExecutionException {
       
        String searchFolder = generateSearchPath(mbeanName);
        //null when the MBean has no group key and no local search path is set, so nothing is stored
        if (searchFolder==null){
            return;
        }
        
        ContentManagerDeleteCommand deleteCmd  = new ContentManagerDeleteCommand();
        deleteCmd.addObject("systemMetricThresholds");
        
        //use the sdk searchPath model to query this location
        StringBuffer searchPath = new StringBuffer(searchFolder);
        searchPath.append("/systemMetricThresholds[@name='");
        // Uses the same name as writeToCM so the delete targets that object. Example:
        // "/configuration/systemMetricThresholds[@name='dom:group=g,type=X,attribute=Count']".
        searchPath.append(generateDefaultName(mbeanName, attributeName));
        searchPath.append("']");
        String path = searchPath.toString();
        
        deleteCmd.setSearchPath(path);
        deleteCmd.setDoTrustedRequest(true);
        
        
        try {
            deleteCmd.execute();
        } catch (CommandExecutionException e) {
            cat.error("Exception deleteing threshold from CM", e);
            throw e;
        }       
        
    }
    
}
