package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerMultipleQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class InteractiveReportCMQuery {

    static final Logger cat = 
        Hierarchy.getDefaultHierarchy().getLoggerFor(InteractiveReportCMQuery.class.getName());
    
	/**
	 * The command to query the content manager. 
	 */
	protected ContentManagerMultipleQueryCommand command;
	
    /** query for cam identity */
	protected CAMIdentityQuery identityQuery;
	
	/**
	 * The data from the request (user who submited, report name, etc).
	 */
	private ArrayList<CachedReportData> queryData = new ArrayList<CachedReportData>();
	
	/**
	 * Map the query items from the user query to the position in the
	 * content manager response. This is used to extract the user 
	 * information from the response.
	 */
	private HashMap<String, Integer> passportMap = new HashMap<String, Integer>();

	/**
	 * Map the query items from the report query to the position in the
	 * content manager response. This is used to extract the report (and 
	 * its specification) information from the response.
	 */
    private HashMap<String, Integer> reportMap = new HashMap<String, Integer>();

    /**
     * value of the @shown attribute that queried reports must have
     */
    private final boolean shown;
    
	
	/**
	 * Creates the object with all the params necessary to make the 
	 * content manager queries.
	 * @param contentLocale the user's content locale
	 * @param adminPassportID the passport to make requests with
	 * @param shown value of the @shown attribute that queried reports must have
	 */
	public InteractiveReportCMQuery(String contentLocale,
	                                String adminPassportID, boolean shown)
	{
        // The default command searches from the root. The identity query uses the same admin
        // passport as the content query.
        this(contentLocale, adminPassportID, shown, new ContentManagerMultipleQueryCommand("/"), new CAMIdentityQuery(adminPassportID));
	}

    public InteractiveReportCMQuery(String contentLocale, String adminPassportID,
                                    boolean shown, ContentManagerMultipleQueryCommand accountQueryCommand,
                                    CAMIdentityQuery identityQuery) {
        this.shown = shown;
        command = accountQueryCommand;
        this.identityQuery = identityQuery;
        BIBusEnvelope requestEnvelope = command.getRequestEnvelope();
        // The admin passport, not the report owners', is the one sent with the content manager
        // search.
        requestEnvelope.createCamPassportElement(adminPassportID);

        // The locale preference is set only for a non-empty locale.
        if (contentLocale != null && !"".equals(contentLocale)) {
            requestEnvelope.setUserPreference("contentLocale", contentLocale);
        }
        command.setDoTrustedRequest(true);
    }
	
	/**
	 * Reset the object to its initial state.
	 */
	public void reset() {
		// The maps hold positions within the current command, so they must be cleared with it.
		// Otherwise stale positions would point at the wrong results.
		command.reset();
		queryData.clear();
		passportMap.clear();
		reportMap.clear();
	}
	
	/**
	 * Add the informations from the cached report data.
	 * @param data the data to be obained from the content manager
	 */
	public void addRequest(CachedReportData data) {
		// queryData keeps every request, while each distinct passport and report path is queried
		// once and shared by position.
		queryData.add(data);
		
		addPassportID(data.getPassportID());
		addReportPath(data.getReportPath());
	}
	
	/**
	 * Build the query for the content manager using the report path passed in.
	 * If the report path is not null and no query for the report path has
	 * previously been added, then add a search properties for the report 
	 * path.
	 * 
	 * @param reportPath the path to the report.
	 */
	private void addReportPath(String reportPath) {
        // Null or empty paths are not queried, and extractReportName then treats the request as a
        // specification.
        if ((reportPath != null)
                && !reportPath.equals("")
                && !reportMap.containsKey(reportPath)) {
            
            String[] reportProperties = {"defaultName", "objectClass",  "storeID", "screenTip"};
            StringBuffer qualifiedReportPath = new StringBuffer(reportPath);
            // A report is returned only if the admin holds one of these permissions and @shown
            // matches the flag. Otherwise its result part has no value.
            qualifiedReportPath.append("[(permission('read') or ");
            qualifiedReportPath.append("permission('write') or ");
            qualifiedReportPath.append("permission('execute') or ");
            qualifiedReportPath.append("permission('setPolicy') or ");
            qualifiedReportPath.append("permission('traverse')) and ");
            qualifiedReportPath.append("@shown='");
            // Appends true or false.
            qualifiedReportPath.append(shown);
            qualifiedReportPath.append("']");
            // The returned position is the index later passed to hasValue and getValue.
            int position = command.addSearchProperties(qualifiedReportPath.toString(), reportProperties);
            reportMap.put(reportPath, new Integer(position));
        }
	}

	/**
	 * If this passport is new, then add it to the xml query.
	 * 
	 * @param passportID the passport id to possibly be queried
	 */
	private void addPassportID(String passportID) {
		if (!passportMap.containsKey(passportID)) {    		            
            String[] passportQueryProperties = {"defaultName", "userName", "tenantID"};    		
    		int position = command.addSearchProperties(createPassportIDSearchPath(passportID), passportQueryProperties);
    		passportMap.put(passportID, new Integer(position));
		}
	}
	
	/**
	 * @param returnList the list the readable report composite data is added to.
	 * 
	 * @throws CommandExecutionException
	 */
	public void execute(List<CompositeData> returnList) throws CommandExecutionException {
        // Identity is fetched first. If it throws, the content query is not executed.
        List<String> adminReadTenantIDs = getAdminReadTenantIDs();
	    command.execute();
	    
	    for (int i = 0; i < queryData.size(); i++) {
	        CachedReportData cachedReportData = queryData.get(i);
	        
            if (extractReportName(cachedReportData)) {
                extractUserData(cachedReportData);
                // User data is extracted before these checks because both read the tenant ID it
                // sets.
                if (canReadRecord(cachedReportData) && canReadRecordTenant(cachedReportData, adminReadTenantIDs)){
                    try {
                        returnList.add(cachedReportData.getLongCompositeData());
                    } catch (OpenDataException e) {
                        cat.error("Exception getting composite data", e);
                    }
                }
	        }
	    }
	}

    /**
     * Determines if the tenant id can be read for the record.
     */
    private boolean canReadRecord(CachedReportData cachedReportData) {
        // A record whose user has no tenant ID is never returned.
        return cachedReportData.getTenantID() != null;
    }
	
	private boolean canReadRecordTenant(CachedReportData cachedReportData, List<String> adminReadTenantIDs) {
        // A null or empty read list means no tenant restriction. Otherwise the record's tenant
        // must be in the list.
        return adminReadTenantIDs == null || adminReadTenantIDs.isEmpty()
                            || adminReadTenantIDs.contains(cachedReportData.getTenantID());
    }

    /**
     * Get the tenantIDs for which the current user has read access.
     * @return {@link List} of {@link String} tenant IDs
     * @throws CommandExecutionException
     */
    protected List<String> getAdminReadTenantIDs() throws CommandExecutionException {
        identityQuery.execute();
        return identityQuery.getTenancy().getReadTenantIDs();
    }
	
	/**
	 * Creates the path to insert into the search properties. The format is
	 * 'passportID('thePassportID')'
	 * 
	 * @param passportID
	 * @return
	 */
	private String createPassportIDSearchPath(String passportID) {
		StringBuffer buffer = new StringBuffer("passportID('");
		buffer.append(passportID);
		buffer.append("')");
		return buffer.toString();
	}
	
	/**
	 * Extract report information from the request. If the reportPath of
	 * the request is not in the reportMap, set the report details as if
	 * it was a specification.
	 * 
	 * If the report is in the map, use it's position to extract the 
	 * current values from the report details (report name, class, 
	 * store ID, screen tip). If the values for the properties are not
	 * set, then the report data for this request is not set.
	 * 
	 * @param data the data from the report request
	 * @return true if the data was extracted or false otherwise.
	 */
	private boolean extractReportName(CachedReportData data) {
        Integer position = reportMap.get(data.getReportPath());
        
        if (position == null) {
            extractSpecification(data);
        } else {
            int part = position.intValue();
            // A queried path with no value, such as one the admin cannot see, drops the request
            // from the result.
            if (!command.hasValue(part)) {
                return false;
            }
            extractReportData(data, part);
        }
        
        return true;
    }

    /**
	 * Extract the properties about a report.
	 * 
	 * @param data
	 * @param part
	 */
	private void extractReportData(CachedReportData data, int part) {
		String reportName = command.getValue(part, "defaultName");
		String objectClass = command.getValue(part, "objectClass");
		String storeID = command.getValue(part, "storeID");

		String screenTip = null;
		Element valueElement = command.getValueElement(part, "screenTip");
		if (valueElement != null) {
			// The screen tip is read from the first item's value element. Any missing level leaves
			// it null.
			Element itemElement = valueElement.element("item");
			if (itemElement != null) {
				valueElement = itemElement.element("value");
				if (valueElement != null) {
					screenTip = valueElement.getTextTrim();
				}
			}
		}

		data.setRequestName(reportName);
		data.setObjectClass(objectClass);
		data.setStoreID(storeID);
		data.setScreenTip(screenTip);
	}
	
	/**
	 * Use the value of the passportID in the cached data to extract the 
	 * user's name from the list of users. The passportID is used as a key
	 * to the index of the users details.
	 * 
	 * @param data the data from the report request.
	 */
	private void extractUserData(CachedReportData data) {
		String passportID = data.getPassportID();
		Integer position = passportMap.get(passportID);		
		// position is non-null only because addRequest registered every passport before execution.
		// Data that was not added must not reach here.
		int part = position.intValue();
    	String userName = command.getValue(part, "defaultName");    	
    	String userID = command.getValue(part, "userName");
        String tenantID = command.getValue(part, "tenantID");
		data.setUserName(userName);
		data.setUserID(userID);
		data.setTenantID(tenantID);
	}
	
	/**
	 * If we couldn't pull the report information from the content manager,
	 * then we assume it is a specification. Set the name to empty and
	 * set the object class to specification.
	 * 
	 * @param data the data for this specification.
	 */
	private void extractSpecification(CachedReportData data) {
		data.setRequestName("");
		data.setObjectClass("specification");
	}


	/**
	 * @return the<code>arraylist</code> report data that make up this query
	 */
	protected ArrayList<CachedReportData> getQueryData() {
		// Returns the live list, so changes to it affect the next execute.
		return queryData;
	}
}
