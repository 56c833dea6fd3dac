package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.dom4j.Element;

public class CachedReportData {

    /**
     * The short arrays must equal the first eight entries of the long arrays, since
     * setCommonCompositeData fills indexes 0 to 7 for both.
     */
    private final String[] shortTypeNames =
        new String[] {"RequestID", "RequestTime", "RequestTimeDuration",
                      "StartTime", "StartTimeDuration", "ProcessID", "Status",
                      "DispatcherName"};
    
    /**
     * Names, descriptions and types are matched by position. Differing lengths make the
     * CompositeType constructor throw OpenDataException.
     */
    private final String[] longTypeNames =
        new String[] {"RequestID", "RequestTime", "RequestTimeDuration",
                      "StartTime", "StartTimeDuration", "ProcessID", "Status",
                      "DispatcherName", "RequestDefaultName", "UserName",
                      "ObjectClass", "StoreID", "ScreenTip", "UserID",
                      "TenantID"};
    
    private final String[] shortTypeDescs =
        new String[] {"RequestID", "RequestTime", "RequestTimeDuration",
                      "StartTime", "StartTimeDuration", "ProcessID", "Status",
                      "DispatcherName"};
    
    private final String[] longTypeDescs =
        new String[] {"RequestID", "RequestTime", "RequestTimeDuration",
                      "StartTime", "StartTimeDuration", "ProcessID", "Status",
                      "DispatcherName", "RequestDefaultName", "UserName",
                      "ObjectClass", "StoreID", "ScreenTip", "UserID",
                      "TenantID"};
    
    /**
     * These types must match the value classes set below: Long for LONG, Integer for INTEGER, and
     * String otherwise.
     */
    private final OpenType<?>[] shortTypeTypes =
        new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG, SimpleType.LONG,
                           SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER,
                           SimpleType.STRING, SimpleType.STRING};
    
    private final OpenType<?>[] longTypeTypes =
        new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG, SimpleType.LONG,
                           SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER,
                           SimpleType.STRING, SimpleType.STRING,
                           SimpleType.STRING, SimpleType.STRING,
                           SimpleType.STRING, SimpleType.STRING,
                           SimpleType.STRING, SimpleType.STRING,
                           SimpleType.STRING};
    
    private String dispatcherName;
    private long requestTime;
    private long requestTimeDuration;
    private long startTime;
    private long startTimeDuration;
    private String passportID;
    private int processID;
    private String listType;
    private String requestID;
    private String requestName;
    private Element requestBody;
    private String userName;
    private String objectClass;
    private String storeID;
    private String screenTip;
    private String reportPath;
    
    private String userID;
    private String tenantID;
        
    /**
     * Takes the name from the dispatcher.name property when none is given.
     */
    public CachedReportData(){
        dispatcherName = PropertyInserter.getProperty("dispatcher.name");
    }

    public CachedReportData(String dispatcherName){
        this.dispatcherName = dispatcherName;
    }
    
    /**
     * Pull the interesting information about a report out of a 
     * @see ReportServerRequestInformation.
     * @param request the request to use as the source of the information.
     * @param listType the type that this report should be displayed as.
     */
    public void getCachedReportData(ReportServerRequestInformation request,
                                    String listType){
        setRequestID(request.getRequestID());
        // Request time and start time both come from the request's start time, so the two
        // durations differ only by the milliseconds between these calls.
        setRequestTime(request.getStartTime());
        setStartTime(request.getStartTime());
        setProcessID(request.getProcessID());
        setPassportID(request.getPassportID());
        setReportPath(request.getReportPath());
        setRequestBody(request.getRequestBody());
        setType(listType);
    }

    /**
     * Sets the start time and the duration since then.
     * 
     * @param startTime the start time of the request.
     */
    public void setStartTime(long startTime){
        this.startTime = startTime;
        // The duration is measured once, when the time is set, not when the data is read. For
        // example, a start of 1000 set at 4000 stays 3000.
        startTimeDuration = System.currentTimeMillis() - startTime;
    }
    
    /**
     * Sets the request time and the duration since then.
     * 
     * @param requestTime the time the request arrived.
     */
    public void setRequestTime(long requestTime){
        this.requestTime = requestTime;
        requestTimeDuration = System.currentTimeMillis() - requestTime;
    }
    
    public void setRequestID(String requestID){
        this.requestID = requestID;
    }
    
    public void setType(String listType){
        this.listType = listType;
    }
    
    /**
     * Set the client's passport ID.
     * 
     * @param passportID the client's passport ID.
     */
    public void setPassportID(String passportID){
        this.passportID = passportID;
    }
    
    public String getPassportID(){
        return passportID;
    }
    
    /**
     * Set the ID of the process the report is running in.
     * 
     * @param processID the process ID.
     */
    public void setProcessID(int processID){
        this.processID = processID;
    }
    
    public int getProcessID(){
        return processID;
    }

    /**
     * Set the name of this report.
     * 
     * @param requestName the default name of the report.
     */
    public void setRequestName(String requestName){
        this.requestName = requestName;
    }
    
    /**
     * Set the user name of the user who submitted this request.
     * @param userName The name of the user.
     */
    public void setUserName(String userName){
	    // Null becomes an empty string, so hasDetails reports true even when no name was found.
	    if (userName == null)
	    {
	    	this.userName = "";
	    }
	    else
	    {
	    	this.userName = userName;
	    }
    }
    
    /**
     * Returns a composite data object containing the shorter version of the
     * data for this report.
     * 
     * @return the CompositeData for this report.
     * @throws OpenDataException 
     */
    CompositeData getShortCompositeData() throws OpenDataException {
        // A new CompositeType is built on every call.
        CompositeType compositeType =
            new CompositeType("ReportRequests", "reportRequests",
                              shortTypeNames, shortTypeDescs,
                              shortTypeTypes);
        
        // The array is sized from the names, so its length always matches the type.
        Object[] values = new Object[shortTypeNames.length];
        setCommonCompositeData(values);
        
        CompositeDataSupport compositeData = new CompositeDataSupport(
                                                 compositeType,
                                                 shortTypeNames,
                                                 values);
        return compositeData;
    }
    
    /**
     * Returns a composite data object containing the longer version of the
     * data for this report.
     * 
     * @return the CompositeData for this report.
     * @throws OpenDataException 
     */
    public CompositeData getLongCompositeData() throws OpenDataException{
        CompositeType compositeType =
            new CompositeType("DetailedReportRequests",
                              "DetailedReportRequests", longTypeNames,
                              longTypeDescs, longTypeTypes);
        
        Object[] values = new Object[longTypeNames.length];
        setCommonCompositeData(values);
        // Indexes 8 to 14 must follow the order of longTypeNames after DispatcherName.
        values[8] = requestName;
        values[9] = userName;
        values[10] = objectClass;
        values[11] = storeID;
        values[12] = screenTip;
        values[13] = userID;
        values[14] = tenantID;
        CompositeDataSupport compositeData = new CompositeDataSupport(
                compositeType,
                longTypeNames,
                values);
        return compositeData;
    }

    private void setCommonCompositeData(Object[] values) {
	    values[0] = requestID;
        // Boxed so the values match the LONG and INTEGER open types.
        values[1] = new Long(requestTime);
        values[2] = new Long(requestTimeDuration);
        values[3] = new Long(startTime);
        values[4] = new Long(startTimeDuration);
        values[5] = new Integer(processID); 
        // The list type is exposed under the Status item.
        values[6] = listType;
        values[7] = dispatcherName;
    }
    
    /**
     * Detemines whether or not this object has its user details filled.
     * 
     * @return true if this object has all its details otherwise false.
     */
    public boolean hasDetails() {
        // userName is non-null only after setUserName, which turns null into an empty string.
        return userName != null;
    }
    
    /**
     * The object class of this request.
     */
    String getObjectClass() {
        return objectClass;
    }

    /**
     * Set the object class of this request.
     * 
     * @param objectClass the object class of this request.
     */
    void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    /**
     * Sets the human readable description of this request.
     * 
     * @param screenTip the description of this request.
     */
    void setScreenTip(String screenTip) {
        this.screenTip = screenTip;
    }

    /**
     * Sets the store ID of the request in the content manager
     * 
     * @param storeID the store ID of the request in the content manager.
     */
    void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    /**
     * @return Returns the reportPath.
     */
    public String getReportPath() {
        return reportPath;
    }

    /**
     * Set the userID of the user who submitted the request.
     * @param userID
     */
	public void setUserID(String userID) {
	    // Null becomes an empty string, the same as in setUserName.
	    if (userID == null)
	    {
	    	this.userID = "";
	    }
	    else
	    {
	    	this.userID = userID;
	    }
	}

    /**
     * Sets the full path to the report that this request is running
     * 
     * @param reportPath the full content manager path to this report
     */
    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    /**
     * Returns the xml dom4j Element that represents the request body to the
     * dispatcher server.
     * 
     * @return the xml dom4j Element for this request
     */
    public Element getRequestBody() {
        return requestBody;
    }

    /**
     * Sets the xml dom4j Element that represents the request body to be 
     * dispatcher server.
     * 
     * @param requestBody the xml dom4j Element for this request.
     */
    public void setRequestBody(Element requestBody) {
        this.requestBody = requestBody;
    }
    
    /**
     * Sets the TenantID that the user belongs to
     * @param tenantID
     */
    public void setTenantID(String tenantID) {
    	// Stored as given. A null tenant keeps InteractiveReportCMQuery from returning the record.
    	this.tenantID = tenantID;
    }
    
    /**
     * Gets the TenantID that the user belongs to
     * @return tenantID
     */
    public String getTenantID() {
        return tenantID;
    }
}
