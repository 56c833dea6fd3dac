package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.contentmanager.ContentManagerConfigurationCommand;
import com.norbevia.pogo.logging.LoggingRealm;
import com.norbevia.pogo.logging.LoggingRealmFactory;
import com.norbevia.pogo.logging.Slogger;
import com.norbevia.pogo.logging.messages.ServiceErrorAuditMsg;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.services.DispatcherServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * ConfigurationCMQuery object used to execute the configure query.
 * Provides interface to query the CM and invalid attribute checking.
 *
 */
public class ConfigurationCMQuery {
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( ConfigurationCMQuery.class.getName() );
    static final LoggingRealm loggingRealm = LoggingRealmFactory.getInstance("DISP");
    static final Slogger slogger = loggingRealm.getLogger(ConfigurationCMQuery.class.getName());
        
    private final String dispatcherName;
    /**
     * Starts at the epoch, so the first query sends the epoch as its last modification time, and
     * checkTime treats any parsed time after the epoch as newer until a query records a real one.
     */
    private Date lastModificationTime = new Date(0);
    /**
     * One instance is shared by every query; both parse and format use this millisecond pattern,
     * so a time from CM in another layout fails to parse.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private boolean noDispatcher;
    protected DispatcherServices dispatcherServices;
    /**
     * Shrinks as CM reports invalid attributes; the same list is passed to every new query
     * command.
     */
    private ArrayList<String> globalParameters;
    protected ArrayList<String> invalidAttributeList;
    
    public ConfigurationCMQuery(PogoEngine pogoEngine, String dispatcherName){
        this.dispatcherServices = pogoEngine.getDispatcherServices();
        this.dispatcherName = dispatcherName;
        this.globalParameters = dispatcherServices.getGlobalAttributeList();
        this.invalidAttributeList = new ArrayList<String>();
    }
    
    /**
     * Executes the Query command against the configuration tree, retrying while invalid
     * attributes are reported, and records the last modification time.
     * If the local dispatcher is not available the configuration is flagged to force an
     * update of the running state on reconfigure.
     * 
     * @param configuration ConfigurationImpl  The configuration object to attach too.
     * @return true if the local dispatcher is available in the configuration.
     * @throws Exception
     */
    boolean queryCM(ConfigurationImpl configuration) throws Exception {
        ContentManagerConfigurationCommand cmd = null;
        cmd = runQueryCommand(configuration);
        // The time is recorded before the dispatcher check, so it advances even when the local
        // dispatcher is absent.
        setLastModificationTime(cmd.getLastModificationTime());
        
        if(configuration.isLocalDispatcherAvailable()){
            setNoDispatcher(false);
        }
        else{
            setNoDispatcher(true);
            //accelerate an immediate refresh running state on dispatcher reconfigure.
            configuration.setForceUpdateRunningStateOnReconfigure(true);
        }

        return !isNoDispatcher();
    }

    ContentManagerConfigurationCommand runQueryCommand(ConfigurationImpl configuration)throws CommandExecutionException, SoapFaultException{
        // Send a trusted refresh command to CM - this should loop if we detect bad configuration records
        CommandInvalidAttribute commandInvalidAttribute = runCommandCheckForInvalidAttribute(configuration);
        
        // Each pass drops the reported attribute and builds a new command. The loop ends only when
        // a run reports no invalid attribute; an unrecoverable fault leaves by exception.
        while (commandInvalidAttribute.invalidAttribute != null) {
            commandInvalidAttribute = runCommandCheckForInvalidAttribute(configuration);
        }
        return commandInvalidAttribute.command;
    }

    private void setLastModificationTime(String lastModificationTime) {
        try {
            // On a parse failure the previous time is kept, so the next query sends the old value
            // again.
            this.lastModificationTime = dateFormat.parse(lastModificationTime);
            
        } catch (ParseException ex) {
            cat.error("unable to parse lastModificationTime from CM", ex);
        }
    }

    /**
     * Run the configuration query command and check for an invalid attribute.
     * If one is returned it is removed from our list and marked as invalid.
     * 
     * @param configuration
     * @throws SoapFaultException
     * @throws CommandExecutionException 
     */
    protected CommandInvalidAttribute runCommandCheckForInvalidAttribute(ConfigurationImpl configuration) throws SoapFaultException, CommandExecutionException {
        // A new command is built on every pass because the property names and global parameters
        // change once an invalid attribute is removed.
        ContentManagerConfigurationCommand cmd = createContentManagerQueryCommand(configuration);
        
        initializeCommand(cmd);
        String invalidAttribute = executeCheckForInvalidAttribute(cmd);
        
        if(invalidAttribute != null){
            // The attribute is removed from the global parameters and filtered out of the
            // dispatcher attributes, so the next command carries neither.
            globalParameters.remove(invalidAttribute);
            invalidAttributeList.add(invalidAttribute);
            cat.error("Invalid service attribute detected( " + invalidAttribute +
                    ") Service definition file corrupted.");
        }
        return new CommandInvalidAttribute(cmd, invalidAttribute);
    }
    
    /**
     * Get the dispatcher services attributes, excluding the ones marked as invalid.
     * 
     * @return ArrayList<String> - containing valid properties  
     */
    protected ArrayList<String> getValidDispatcherServicesAttributeList() {
        ArrayList<String> attributeList = new ArrayList<String>();
        // Keeps the order of getAttributeList(); only names already reported invalid are skipped.
        for(String attr : dispatcherServices.getAttributeList()){
            if(!invalidAttributeList.contains(attr)){
                attributeList.add(attr);
            }
        }
        return attributeList;
    }
    
    /*
     * Add all properties to the command for querying the CM configuration tree.
     */
    private void initializeCommand(ContentManagerConfigurationCommand cmd) {
        for(String attr : getValidDispatcherServicesAttributeList()){
            cmd.addQueryPropertyName(attr);
        }   
        // mark this as a "trusted" request
        cmd.setDoTrustedRequest(true);
        if(cat.isDebugEnabled())
            cat.debug("Using "+lastModificationTime+" for userCapability configuration query");
        // CM receives the time last recorded by queryCM, in the same pattern that checkTime
        // parses.
        cmd.setLastModificationTime(dateFormat.format(lastModificationTime));
    }

    /*
     * Run the command and return the name of the invalid service reported by the fault, or null on success.
     */
    String executeCheckForInvalidAttribute(BIBusCommand command) throws CommandExecutionException, SoapFaultException {
        try{
            // Null is returned only when execute completes without a SOAP fault.
            command.execute();
        }
        catch(SoapFaultException sfe){
            try{//see if we can recover from the exception.
                // A fault that CMUtils cannot map to an invalid service comes back as
                // SoapFaultException; it is audit-logged and rethrown to the caller.
                return CMUtils.getInvalidService(sfe);
            }
            catch(SoapFaultException e){
                logServiceError(e);
                throw e;
            }
        }
        return null;
    }

    /**
     * log the exception that we could not recover from.
     * @param e
     */
    private void logServiceError(SoapFaultException e) {
        ServiceErrorAuditMsg msg = new ServiceErrorAuditMsg("Dispatcher","configure");
        msg.addErrorMessage(e);
        msg.addErrorMessage(e.getDetail());
        slogger.log(msg);
        
    }
    
    /*
     * Create a command to query the CM for dispatcher properties.
     */
    ContentManagerConfigurationCommand createContentManagerQueryCommand(ConfigurationImpl configuration) {
        StringBuffer query = createSearchPath();
        return new ContentManagerConfigurationCommand(query.toString(), dispatcherName, configuration, globalParameters);
    }

    /**
     * Build a search path of services that only we care about.
     * 
     * @return StringBuffer containing the path
     */
    private StringBuffer createSearchPath() {
        StringBuffer query = new StringBuffer("/configuration/descendant::dispatcher[@dispatcherPath=\"");
        query.append(dispatcherName);
        query.append("\"]");
        query.append("/*[");
        // Starts empty so that " or " appears only between terms; with no bootstrap services the
        // predicate is an empty pair of brackets.
        String seperator = "";
        for(Service service : dispatcherServices.getBootstrapServices()){
            query.append(seperator);
            query.append("@objectClass=\"");
            query.append(service.getName());
            query.append("\"");
            seperator = " or ";
        }
        query.append("]");
        return query;
    }
    
    /*
     * Check to see if there is a newer value in the CM than the one we've got.
     * 
     * @return true if new time is after the last modification time.
     */
    public boolean checkTime(String newTime) {
        try {
            Date newDate = dateFormat.parse(newTime);
            if(cat.isDebugEnabled()){
                cat.debug("Checking to see if configuration has changed");
                cat.debug("old lastModificationTime = "+lastModificationTime+", new lastModificationTime = "+newDate);
            }
            // The comparison is strict, so an equal time counts as unchanged. A time that fails to
            // parse also returns false.
            return newDate.after(lastModificationTime);
        } catch (ParseException e) {
            cat.error("unable to parse lastModificationTime from CM", e);
        }
        return false;
    }

    /**
     * sets noDispatcher
     * 
     * @param value boolean value to set noDispatcher to
     */
    void setNoDispatcher(boolean value) {
        this.noDispatcher = value;
    }


    /**
     * get the value of noDispatcher
     * 
     * @return boolean - the noDispatcher property
     */
    public boolean isNoDispatcher() {
        return noDispatcher;
    }

    /**
     * @return Returns the globalParameters.
     */
    public ArrayList<String> getGlobalParameters() {
        return globalParameters;
    }
    
    /**
     * Holds the executed command and the invalid attribute it reported, if any.
     * 
     */
    public class CommandInvalidAttribute {
        public ContentManagerConfigurationCommand command;
        public String invalidAttribute;
        
        public CommandInvalidAttribute(ContentManagerConfigurationCommand command, String invalidAttribute){
            this.command = command;
            this.invalidAttribute = invalidAttribute;
        }
    }
}
