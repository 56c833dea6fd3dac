package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerAddCommand;
import com.norbevia.pogo.contentmanager.ContentManagerDeleteCommand;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.contentmanager.ContentManagerUpdateCommand;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.Slogger;
import com.norbevia.pogo.logging.messages.ServiceErrorAuditMsg;
import com.norbevia.pogo.logging.messages.ServiceEventAuditMsg;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.pdk.Tracking;
import com.norbevia.pogo.services.DispatcherServices;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.Version;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Registers the dispatcher and its services in Content Manager.
 */
public class CMBootstrap {

    static final PogoLogger cat = PogoLogger.getLogger();

    static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");
    static final Slogger slogger = loggingRealm.getLogger(CMBootstrap.class.getName());

    private String dispatcherName;

    private PogoEngine pogoEngine;
    private String dispatcherGUID;

    private static final String DISP_PROP_SERVERGROUP = "com.ibm.norbevia.pogo.dispatcher.servergroup";
    private String runningState = "running";
    private boolean runningStateChange = false;
    // this is the default name in Content Manager.
    private String symbolicName = null;
    private boolean editionChange = false;


    public CMBootstrap(PogoEngine engine) {
        this(PropertyInserter.getProperty("dispatcher.name"), engine);
    }

    public CMBootstrap(String dispatcherName, PogoEngine engine) {
        this(dispatcherName, engine, PropertyInserter.getProperty("dispatcher.symbolicname"));
    }

    public CMBootstrap(String dispatcherName, PogoEngine engine, String symbolicName) {
        this.dispatcherName = dispatcherName;
        this.pogoEngine = engine;
        this.symbolicName = symbolicName;
    }

    /**
     * Both failure branches log, audit and then rethrow the same exception, so the caller sees the
     * failure. SOAP faults are caught first so their fault XML is logged and attached as audit
     * data. Audit messages are written only when their level is enabled.
     */
    public void run() throws Exception {
        try {
            registerDispatcher();
            cat.info("Dispatcher was successfully registered in Content Manager.");
            if (slogger.isEnabledFor(ServiceEventAuditMsg.levelOf())) {
                ServiceEventAuditMsg msg =
                    new ServiceEventAuditMsg("dispatcherBootstrap", "StartService");
                msg.setStatus("Info");

                String logData = DispatcherStrings
                    .getInstance().getString("REGISTRATION_SUCCESS", new Object[] { 
                    dispatcherName });
                msg.setLogData(logData);
                slogger.log(msg);
            }
        } catch (SoapFaultException sfx) {
            if (cat.isErrorEnabled()) {
                cat.error("An attempt to register the dispatcher in Content Manager was unsuccessful.  Will retry periodically.");
                cat.error(sfx.getFault().asXML());
            }
            if (slogger.isEnabledFor(ServiceErrorAuditMsg.levelOf())) {
                ServiceErrorAuditMsg msg =
                    new ServiceErrorAuditMsg(dispatcherName, "registerInCM");
                String errorMsg = DispatcherStrings
                    .getInstance().getString("REGISTRATION_FAILURE", new Object[] { 
                    NodeIdGuidMapper.getContentManagerNID().toString() });
                msg.addErrorMessage(errorMsg);
                msg.addErrorMessage(sfx.getLocalizedMessage());
                msg.setLogData(sfx.getFault().asXML());
                slogger.log(msg);
            }
            throw sfx;
        } catch (Exception ex) {
            if (cat.isErrorEnabled()) {
                cat.error("An attempt to register the dispatcher in Content Manager was unsuccessful.  Will retry periodically.");
                cat.error(ex.getLocalizedMessage(), ex);
            }
            if (slogger.isEnabledFor(ServiceErrorAuditMsg.levelOf())) {
                ServiceErrorAuditMsg msg =
                    new ServiceErrorAuditMsg(dispatcherName, "registerInCM");
                String errorMsg = DispatcherStrings
                    .getInstance().getString("REGISTRATION_FAILURE", new Object[] { 
                    NodeIdGuidMapper.getContentManagerNID().toString() });
                msg.addErrorMessage(errorMsg);
                msg.addErrorMessage(ex);
                slogger.log(msg);
            } 
            throw ex;
        }
    }
    
    /**
     * Synchronizes the definition of the current dispatcher in CM.  This consists
     * of determining whether the dispatcher object exists and, if not, creating it.
     *
     * Also triggers initial synchronization between services defined on the file system
     * and those registered in CM.
     */
    void registerDispatcher() throws CommandExecutionException {
        // Null means no usable registration: nothing was found, duplicates or a non-dispatcher
        // object were deleted, or the object had no search path. Every one of these cases adds a
        // new dispatcher.
        String actualPath = updateExistingDispatchers();

        if (actualPath == null) {
            cat.info("Dispatcher object ", dispatcherName, " is not yet registered at.");
            cat.debug("Adding dispatcher ", dispatcherName, " to CM.");
            actualPath = addDispatcher(dispatcherName);
            // already makes the running state "running" when adding the dispatcher
            runningStateChange = false;
            cat.debug("Added dispatcher, search path is ", actualPath);
        } else if (runningStateChange) {
            cat.info("Dispatcher object ", dispatcherName, " is already registered at ", actualPath,
                " and will be updated with new runningState=", runningState);
            // This update also writes the edition, so the edition-only branch below is needed only
            // when the running state is unchanged.
            updateDispatcherRunningState(actualPath);
        } else if (editionChange) {
            cat.info("Dispatcher object ", dispatcherName, " is already registered at ", actualPath,
                " and will be updated with new edition=", getVersion());
            updateEdition(actualPath);
        } else {
            cat.info("Dispatcher object ", dispatcherName, " is already registered at ", actualPath);
        }

        // Services are synchronized first, then setTrackingId uses dispatcherGUID. Every path
        // above sets it: from the query result, the rename response or the add response. If the
        // add returns no search path, nothing is synchronized and the GUID is not published.
        if (actualPath != null) { 
            updateAllServices(actualPath);
            
            // then set my tracking id
            setTrackingId();
            //then save our dispatcher path
            saveDispatcherPath(actualPath);
        }
    }

    /**
     * Stores the dispatcher path in the servlet context.
     * @param actualPath - this is /configuration/... no file://
     */
    private void saveDispatcherPath(String actualPath) {
        pogoEngine.getContext().setAttribute("com.ibm.norbevia.pogo.dispatcher.path", actualPath);
    }

    private void setTrackingId() {
        // The GUID becomes the base for request IDs and is mapped to this node's NodeID.
        Tracking.getInstance().setRequestIDBasename(dispatcherGUID);
        NodeIdGuidMapper.getInstance().put(dispatcherGUID, NodeID.getSelf());
    }

    /**
     * First finds out if the dispatcher is already registered in CM.  Ideally, there should be
     * one CMClass that corresponds to "me".  If so, and the location attribute has been changed,
     * updates search path and defaultName for that CMClass.
     *
     * Otherwise, if the current dispatcher is running in standby state, sets it to running.
     *
     * @return actualPath null indicates that current dispatcher is not registered in CM.
     */
    private String updateExistingDispatchers() throws CommandExecutionException {
        // Any count other than one is treated as unregistered. With more than one match, every
        // match is deleted, including a valid one, and a fresh dispatcher is added.
        List<CMClass> resultList = getRegisteredDispatchers();

        if (resultList.size() == 0) {
            cat.debug("dispatcher ", dispatcherName, " is not (yet) registered.");
            return null;
        } else if (resultList.size() > 1) {
            // This should never happen, but...
            cat.error("Multiple CM objects with dispatcherPath=\"", dispatcherName, "\" all will be deleted");
            removeDispatchers(resultList);
            return null;
        }

        CMClass res = resultList.get(0);
        runningState = getPropertyValue(res, "runningState");
        runningStateChange = false;
        // Only standby and disabled are promoted to running. Any other stored value is kept as it
        // is.
        if ("standby".equals(runningState) || "disabled".equals(runningState)) {
            // already starts running as soon as added, so only need to do it for changing from standby to running
            cat.debug("Dispatcher's runningState was \"" + runningState + "\", will update to \"running\"");
            runningState = "running"; // change it to running since the dispatcher is running
            runningStateChange = true;
        }

        String edition = getPropertyValue(res, "edition");
        // A missing edition, or one that differs from the truncated getVersion() string, counts as
        // a change.
        editionChange = (edition == null) || !edition.equals(getVersion());

        // The suffix test accepts class names ending in either "Dispatcher" or "dispatcher". The
        // runningState read above stays in the field even when the object is deleted here, and
        // addDispatcher then sends it.
        if (!res.getCMClassName().endsWith("ispatcher")) {
            // This should never happen, but...
            cat.error("This should never happen: CM object with dispatcherPath=\"", dispatcherName, " is not a dispatcher.");
            removeDispatchers(resultList);
            return null;
        }

        return checkForNewName(res);
    }

    /**
     * Renames the registered dispatcher if its dispatcherPath or defaultName no longer match.
     *
     * @param res the registered dispatcher
     * @return the search path of the dispatcher, or null if it has none
     * @throws CommandExecutionException
     */
    private String checkForNewName(CMClass res) throws CommandExecutionException {
        // Without a search path the object cannot be updated, so it is treated as unregistered.
        String searchPath = getPropertyValue(res, "searchPath");
        if (searchPath == null) {
            return null;
        }
        
        String dispPath = getPropertyValue(res, "dispatcherPath");
        String defaultName = getPropertyValue(res, "defaultName");
        String newDefaultName = defaultName;
        // first check if the symbolic name is defined
        if (isSymbolicNameDefined()) {
            newDefaultName = symbolicName;
        } else {
            // otherwise, check if the defaultName has not been changed by user
            if (defaultNameHasNotBeenChanged(defaultName, dispPath)) {
                // note the user might have already moved the object within CM
                newDefaultName = dispatcherName;
            }
        }

        if (hasNotChanged(dispPath, defaultName, newDefaultName)) {
            extractDispatcherID(res);
        } else {
            cat.info("Dispatcher name has been changed.  Updating path from ", dispPath, " to ", dispatcherName, " and defaultName from ", defaultName, " to ", newDefaultName);
            searchPath = renameDispatcher(dispatcherName, searchPath, newDefaultName);
        }
        return searchPath;
    }

    private String getPropertyValue(CMClass res, String propertyName) {
        // The "//" form is an absolute XPath, so it matches the first such node anywhere in the
        // document that holds the property element. The result is null when the property has no
        // value node.
        Node propertyNode = res.getPropertyAsElement(propertyName)
                    .selectSingleNode(
                            "//" + propertyName + "/value");

        return null == propertyNode ? null : propertyNode.getText();
    }

    private boolean isSymbolicNameDefined() {
        return StringUtils.isNotEmpty(symbolicName);
    }

    private boolean defaultNameHasNotBeenChanged(String defaultName,
            String dispPath) {
        // The comparison ignores case. defaultName must not be null.
        return defaultName.equalsIgnoreCase(dispPath);
    }

    private boolean hasNotChanged(String dispPath, String defaultName,
            String newDefaultName) {
        return dispPath.equalsIgnoreCase(dispatcherName)
                // make sure the current and new default names are the same
                && defaultNameHasNotBeenChanged(newDefaultName, defaultName);
    }

    /**
     * Updates the dispatcherPath and defaultName of this dispatcher in CM.
     *
     * @param path the new dispatcherPath
     * @param searchPath the search path of the dispatcher object
     * @param newDefaultName the new defaultName
     * @return the new search path, or null if none was returned
     * @throws CommandExecutionException
     */
    private String renameDispatcher(String path, String searchPath, String newDefaultName) throws CommandExecutionException {
        ContentManagerUpdateCommand update = new ContentManagerUpdateCommand();
        update.addObject("dispatcher");
        update.setSearchPath(searchPath);
        update.setDispatcherPath(path);
        update.setDefaultName(newDefaultName);
        // The rename also writes the current runningState, which is why the pending state change
        // is cleared after it.
        update.setRunningState(runningState);
        update.addRequestedProperty("dispatcherID");
        update.addRequestedProperty("searchPath");
        update.setDoTrustedRequest(true);
        update.execute();
        runningStateChange = false;
        Element responseElement = update.getUpdateResponse();
        // The GUID comes from the update response because dispatcherID was requested above.
        setGuid(responseElement);
        
        Element value = (Element) responseElement.selectSingleNode("//searchPath/value");
        if (value == null)
            return null;
        
        return value.getTextTrim();
    }

    /**
     * Updates the runningState and edition of this dispatcher in CM.
     *
     * @param searchPath
     * @throws CommandExecutionException
     */
    void updateDispatcherRunningState(String searchPath) throws CommandExecutionException {
        ContentManagerUpdateCommand update = new ContentManagerUpdateCommand();
        update.addObject("dispatcher");
        update.setSearchPath(searchPath);
        update.setRunningState(runningState);
        update.setEdition(getVersion());
        update.setDoTrustedRequest(true);
        update.execute();
        runningStateChange = false;
    }

    private void updateEdition(String searchPath) throws CommandExecutionException {
        ContentManagerUpdateCommand update = new ContentManagerUpdateCommand();
        update.addObject("dispatcher");
        update.setSearchPath(searchPath);
        update.setEdition(getVersion());
        update.setDoTrustedRequest(true);
        update.execute();
    }

    /**
     * Asks CM for a list of registered dispatchers that match dispatcherName under any of the
     * local host names.
     *
     * @return the matching dispatchers
     * @throws CommandExecutionException
     */
    private List<CMClass> getRegisteredDispatchers() throws CommandExecutionException {
        ContentManagerQueryCommand query = new ContentManagerQueryCommand(
                getCMSearchPathForRegisteredDispatchers());

        query.addQueryPropertyName("searchPath");
        query.addQueryPropertyName("dispatcherPath");
        query.addQueryPropertyName("dispatcherID");
        query.addQueryPropertyName("runningState");
        query.addQueryPropertyName("defaultName");
        query.addQueryPropertyName("edition");
        query.setDoTrustedRequest(true);
        query.execute();
        return query.getResultList();
    }

    /**
     * This creates a CM search path that will fetch all registered dispatchers that matches any recognized combination of
     * protocol and host name.
     * @return
     */
    protected String getCMSearchPathForRegisteredDispatchers() {
        String dispatcherHostPort = dispatcherName.substring(dispatcherName.indexOf("//"));
        String dispatcherOldName = dispatcherHostPort.substring(0, dispatcherHostPort.indexOf('/', 2));

        // The result has the form /configuration/descendant::dispatcher[test or test or ...]. The
        // ends-with tests leave out the protocol, so a dispatcher stored under another scheme
        // still matches.
        StringBuffer cmSearchBuffer = new StringBuffer("/configuration/descendant::dispatcher[");
        buildCMSearchPath(dispatcherHostPort, dispatcherOldName, cmSearchBuffer);
        cmSearchBuffer.append("]");

        cat.debug("Querying CM with searchBuffer = ", cmSearchBuffer);

        return cmSearchBuffer.toString();
    }

    /**
     * Builds dispatcher CM search path using host name, host name with dns domain and ip address as well as 
     * symbolic name if is defined.
     * @param dispatcherHostPort the dispatcher name starting at "//host:port"
     * @param dispatcherOldName the "//host:port" part of the dispatcher name
     * @param searchBuffer
     */
    private void buildCMSearchPath(String dispatcherHostPort,
            String dispatcherOldName, StringBuffer searchBuffer) {
        try {
            // The symbolic name test is appended first and always ends with " or ", so host tests
            // must follow it. Only getLocalHost can throw here, before any host test is added, and
            // the catch then supplies the configured path so the expression stays well formed.
            appendSymbolicName(searchBuffer);
            
            // start with short host name, e.g. myHost 
            InetAddress inet = InetAddress.getLocalHost();
            // Both tails start at the first ':', for example ":9300/p2pd/servlet/dispatch" and
            // ":9300", so only the host part is swapped for each local name. A dispatcher name
            // without a port colon throws here.
            String dispatcherHostPortEnd = dispatcherHostPort.substring(dispatcherHostPort.indexOf(':'));
            String dispatcherOldNameEnd = dispatcherOldName.substring(dispatcherOldName.indexOf(':'));
            appendNewOldHostNames("//" + inet.getHostName() + dispatcherHostPortEnd, "//" + inet.getHostName() + dispatcherOldNameEnd, searchBuffer);
            searchBuffer.append(" or ");

            // next check for the full name, e.g. myHost.dns.domain
            appendNewOldHostNames("//" + inet.getCanonicalHostName() + dispatcherHostPortEnd, "//" + inet.getCanonicalHostName() + dispatcherOldNameEnd, searchBuffer);
            searchBuffer.append(" or ");

            // then search ip address
            appendNewOldHostNames("//" + inet.getHostAddress() + dispatcherHostPortEnd, "//" + inet.getHostAddress() + dispatcherOldNameEnd, searchBuffer);
            searchBuffer.append(" or ");
            // then check default dispatcherPath, if they were all identical, e.g. same node
            appendNewOldHostNames(dispatcherHostPort, dispatcherOldName, searchBuffer);
        } catch (UnknownHostException e) {
            // local host unknown, fall back to the configured dispatcherPath only
            appendNewOldHostNames(dispatcherHostPort, dispatcherOldName, searchBuffer);
        }
    }

    private void appendSymbolicName(StringBuffer searchBuffer) {
        if (isSymbolicNameDefined()) {
            searchBuffer.append("@defaultName = '");
            searchBuffer.append(symbolicName + "' or ");
        }
    }

    /**
     * Each call adds two tests: the full path and the bare "//host:port" form.
     */
    private void appendNewOldHostNames(String hostName, String oldHostName, StringBuffer searchBuffer) {
        searchBuffer.append("ends-with(@dispatcherPath, '");
        searchBuffer.append(hostName + "')");
        searchBuffer.append(" or ends-with(@dispatcherPath, '");
        searchBuffer.append(oldHostName + "')");
    }

    private void removeDispatchers(List<CMClass> resultList) throws CommandExecutionException {
        ContentManagerDeleteCommand cmd = new ContentManagerDeleteCommand();
        // All matches are deleted in one forced, recursive request, which also removes objects
        // beneath each dispatcher. Matches without a search path value are skipped.
        cmd.setForce(true);
        cmd.setRecursive(true);

        for (CMClass res : resultList) {
            Element elem = res.getPropertyAsElement("searchPath").element("value");

            if (elem != null) {
                String path = elem.getTextTrim();
                cmd.addObject("dispatcher");
                cmd.setSearchPath(path);
            }
        }

        try {
            cmd.setDoTrustedRequest(true);
            cmd.execute();
        } catch (CommandExecutionException e) {
            throw new CommandExecutionException(e, "trouble deleting extra dispatchers from CM" + e.getMessage());
        }
    }

    private String addDispatcher(String objectName) throws CommandExecutionException {
        ContentManagerAddCommand addCmd = new ContentManagerAddCommand();
        addCmd.setSearch("/configuration");
        addCmd.addObject("dispatcher");
        // set the defaultname and dispatcherPath to the current one, otherwise it is going to be populated to empty
        // but the dispatcherPath cannot be empty
        addCmd.setDefaultName(isSymbolicNameDefined() ? symbolicName : objectName);
        addCmd.setDispatcherPath(objectName);
        // always set as running state
        addCmd.setRunningState(runningState);
        addCmd.setUpdateAction("update");
        addCmd.setEdition(getVersion());
        // set the servergroup in the property or system property if they are not empty
        setInitDispatcherProperties(addCmd);
        addCmd.addRequestedProperty("dispatcherID");
        addCmd.addRequestedProperty("searchPath");
        addCmd.setDoTrustedRequest(true);
        addCmd.execute();
        // The GUID is taken from the add response, which carries dispatcherID because it was
        // requested above.
        extractDispatcherId(addCmd);
        return addCmd.getResponseSearchPath();
    }

    private void setInitDispatcherProperties(ContentManagerAddCommand addCmd) {
        // The system property takes priority over the properties file. Blank values count as
        // unset, and with neither set no server group is sent.
        String sgString = System.getProperty(DISP_PROP_SERVERGROUP, "");
        if (StringUtils.isNotBlank(sgString)) {
            cat.info("System property '" + DISP_PROP_SERVERGROUP + "' is set. Set server group to '" + sgString + "' when adding dispatcher ", dispatcherName, " to CM.");
            addCmd.setServerGroup(sgString);
        } else {
            sgString = PropertyInserter.getProperty(DISP_PROP_SERVERGROUP);
            if (StringUtils.isNotBlank(sgString)) {
                cat.info("WEB-INF/Properties file is set with property '" + DISP_PROP_SERVERGROUP + "'. Set server group to '" + sgString + "' when adding dispatcher ", dispatcherName, " to CM.");
                addCmd.setServerGroup(sgString);
            } else {
                cat.debug("Property '" + DISP_PROP_SERVERGROUP + "' is not set via System property or WEB-INF/Properties, server group is not set.");
            }
        }
    }

    /**
     * The version can be at most 20 characters, so truncate the full version string if needed.
     *
     * @return
     */
    static String getVersion() {
        // Longer strings keep their last 20 characters, so a 25-character version drops its first
        // 5. Strings of 20 characters or fewer are returned whole.
        String version = Version.getVersionStr();
        return version.length() < 20 ? version : version.substring(version.length()
                - 20);
    }

    private void extractDispatcherID(CMClass res) {
        Element responseElement = res
                .getPropertyAsElement("dispatcherID");
        setGuid(responseElement);
    }

    private void extractDispatcherId(ContentManagerAddCommand addCmd) {
        Element responseElement = addCmd.getAddResponse();
        setGuid(responseElement);
    }

    private void setGuid(Element responseElement) {
        Element dispatcherIdElement = (Element) responseElement
                .selectSingleNode("//dispatcherID/value");
        // The response must hold a dispatcherID/value node. Each call overwrites dispatcherGUID.
        dispatcherGUID = dispatcherIdElement.getTextTrim();
    }

    /**
     * Convenience method to retrieve a list of services and installed components from CM, and
     * synchronize it with a map supplied from the file system.
     *
     * @param dispatcherPath
     * @throws CommandExecutionException
     */
    private void updateAllServices(String dispatcherPath) throws CommandExecutionException {
        // Services are keyed by name. The synchronizer compares this map and the installed
        // components against the children found under the dispatcher in CM.
        HashMap<String, Service> servicesToAdd = createServiceMapFromServiceFiles();
        Set<String> installedComponentsToAdd = pogoEngine.getInstalledComponents();
        List<CMClass> matches = getServiceAndComponentListFromCM(dispatcherPath);

        ServiceSynchronizer synchronizer = new ServiceSynchronizer(servicesToAdd, installedComponentsToAdd, matches);
        //1. compare what we found in filesystem with 
        //what we found in CM and remove stale services currently registered in 
        //CM that are no longer installed on the file system 
        synchronizer.removeStaleServicesFromCM(dispatcherPath);
        //2.add or update the CM defaultNames
        synchronizer.updateCMDefaultNames(dispatcherPath);
        //3. add what we have to CM and installed components.
        synchronizer.addServicesAndInstalledComponents(dispatcherPath);
    }

    /**
     * Retrieves a list of all services and components registered in CM under the dispatcher.
     *
     * @param dispatcherPath
     * @return
     * @throws CommandExecutionException
     */
    List<CMClass> getServiceAndComponentListFromCM(String dispatcherPath) throws CommandExecutionException {
        ContentManagerQueryCommand query = new ContentManagerQueryCommand(dispatcherPath + "/*");
        query.addQueryPropertyName("objectClass");
        query.addQueryPropertyName("componentID");
        query.setDoTrustedRequest(true);

        query.execute();
        
        return query.getResultList();
    }

    /**
     * Creates a map of services keyed by it's name attribute, from the bootstrap
     * services of the dispatcher.
     *
     * @return
     */
    private HashMap<String, Service> createServiceMapFromServiceFiles() {
        HashMap<String, Service> map = new HashMap<>();
        DispatcherServices dispatcherServices = pogoEngine.getDispatcherServices();
        for (Service service : dispatcherServices.getBootstrapServices()) {
            // When two services share a name, the one returned later replaces the earlier.
            map.put(service.getName(), service);
        }
        return map;
    }

    /**
     * @return Returns the dispatcherName.
     */
    String getDispatcherName() {
        return dispatcherName;
    }
}
