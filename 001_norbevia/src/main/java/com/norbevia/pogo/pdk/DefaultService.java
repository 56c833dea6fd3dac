package com.norbevia.pogo.pdk;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.services.attributes.ServiceAttribute;
import com.norbevia.pogo.util.DomUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *  Default implementation of the Service interface, which can be used
 *  as a base class when creating services.
 */
public class DefaultService implements Service {
    protected String serviceName = null;
    private String CMdefaultName = null;
    private boolean registerInCM = false;
    private int loadPriority = DEFAULT_LOAD_PRIORITY; // Default load priority
    /**
     * 100 doubles as the "not set" marker. getUnloadPriority then falls back to the load priority.
     */
    private int unloadPriority = 100; // Default unload priority
    protected List<ServiceAttribute> attrList = new ArrayList<ServiceAttribute>();
    /**
     * Static and shared by all services. Filled once from the CBS configuration on the first
     * disabledProperty check, and reset only by setConfigForTesting.
     */
    static HashMap<String,String> enabledHash = null;
    private static PogoLogger log = PogoLogger.getLogger();
    private boolean logStartStop = true;
    private boolean forceCMDefaultName = false;
    private boolean suspendable = true;
    private HashMap<String,String> serviceParameters = new HashMap<String,String>();
    protected ClassLoader classLoader;

    private static ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();

    static {
        // If init fails, the class still loads and later lookups run against this config object
        // anyway.
        try {
            config.init();
        } catch (CCLConfigurationException e) {
            //Not much we can do
            log.warn("CCL configuration initialization failed: ", String.valueOf(e.getMessage()));
        }
    }


    /**
     * Contextualize the service with a DOM Element
     * representing the Services section of the ServiceConfiguration xml file.
     *
     * <pre>
     * &lt;platform&gt;
     *      &lt;service name='<b>their service name</b>'
     *               <b>loadPriority='150'
     *               <b>class-path=''
     *               <b>service-class='this.is.the.name.of.this.Class'</b>
     *               <b>package-name='service.jar'</b>&gt;
     *               <b>registerInCM='true'
     *               <b>CMdefaultName='my chosen name'</b>
     *          &lt;prerequisites&gt;
     *              &lt;prerequisite classExists="this.is.the.name.of.myclass"/>
     *          &lt;/prerequisites&gt;
     *          &lt;dispatchers&gt;
     *              &lt;dispatcher name='local' class='org.apache...'/>
     *              &lt;dispatcher name='not-so-local' class='org.jms....'/>
     *          &lt;/dispatchers&gt;
     *          &lt;handlers&gt;
     *              &lt;handler name='local' class='com.norbevia....'/>
     *          &lt;/handlers&gt;
     *          &lt;logger configfile='config/dispatcherHandlers.xml' configkey='dispatcher'/>
     *          &lt;configuration&gt;
     *              &lt;property name='username' value='admin'/&gt;
     *          &lt;/configuration>
     *      &lt;/service&gt;
     * &lt;/platform&gt;
     * </pre>
     * @return always null in this default implementation.
     *
     */
    public HandlerPool contextualize(Element serviceElement) throws InvalidServiceException {
        // Saved first, so getServiceParameter sees every raw attribute even if a prerequisite
        // check throws later.
        saveServiceParameters(serviceElement);

        // Read and save the load priority value.
        String priority =  serviceElement.attributeValue("loadPriority");
        // A non-numeric value makes parseInt throw NumberFormatException instead of
        // InvalidServiceException. For example, "150" sets loadPriority to 150.
        if ((priority != null) && (priority.length()>0))
            loadPriority = Integer.parseInt(priority);

        // Should we register this service with CM?
        String reg = serviceElement.attributeValue ("registerInCM");
        if ((reg != null) && (reg.length()>0))
        {
            // Any value other than "true" in any case gives false. CMdefaultName is read whenever
            // the flag attribute is present, even when it is false.
            registerInCM = Boolean.valueOf(reg).booleanValue();
            // The default name to publish with.
            CMdefaultName = serviceElement.attributeValue ("CMdefaultName");
        }
        // Flag was not present, leave it false.

        checkForPrerequisites(serviceElement);

        // Runs only after all prerequisites pass, so a rejected service never loads attributes.
        loadAttributes(serviceElement);

        return null;
    }

    void saveServiceParameters(Element serviceElement) {
        List<Attribute> attributes = serviceElement.attributes();
        for (Attribute attribute : attributes) {
            serviceParameters.put(attribute.getName(), attribute.getValue());
        }
    }

    private void checkForPrerequisites( Element serviceElement ) throws InvalidServiceException {
        // One prerequisite element may carry several checks. The first failing check throws
        // InvalidServiceException and ends the scan.
        List<Element> prerequisites = DomUtils.selectNodesFromElement( serviceElement, "prerequisites/prerequisite" );
        for (Element e : prerequisites) {
            String className =e.attributeValue("classExists");
            if (className != null && className.length() > 0) {
                // A passing classExists check continues with the other checks on this element and
                // all later prerequisite elements.
                checkClassExists( className );
            }

            String fileName = e.attributeValue("fileExists");
            if (fileName != null && fileName.length() > 0) {
                checkFileExists( fileName );
            }

            String disabledProperty = e.attributeValue("disabledProperty");
            if (disabledProperty != null && disabledProperty.length() > 0) {
                checkProperty( disabledProperty );
            }

            String systemPropertyBool = e.attributeValue("systemPropertyBool");
            if (systemPropertyBool != null && systemPropertyBool.length() > 0) {
                checkSystemPropertyBool( systemPropertyBool );
            }

            String systemPropertyFail = e.attributeValue("systemPropertyFail");
            if (systemPropertyFail != null && systemPropertyFail.length() > 0) {
                checkSystemPropertyFail( systemPropertyFail );
            }

            String localCMProperty = e.attributeValue("localCMProperty");
            if (localCMProperty != null && localCMProperty.length() > 0) {
                checkLocalCMProperty( localCMProperty);
            }
            String localProperty = e.attributeValue("localPropertyFail");
            if (localProperty != null && localProperty.length() > 0) {
                checkLocalProperty( localProperty);
            }
        }
    }

    private void checkClassExists( String className ) throws InvalidServiceException {
        try
        {
            // The class must load and be instantiable with a public no-argument constructor. Any
            // exception counts as unavailable.
            Class.forName( className ).newInstance();
        }
        catch (Exception e)
        {
            // Don't register in CM if not loadable
            registerInCM = false;

            // and don't load the service.
            throw new InvalidServiceException();
        }
    }

    private void checkFileExists(String fileName) throws InvalidServiceException {
        // The file name is resolved through the CCL configuration before the existence test.
        String effectivePath = config.resolveEffectivePath(fileName);
        File aFile = new File(effectivePath);

        if (!aFile.exists())
        {
            // Don't register in CM if can't see file
            registerInCM = false;

            log.warn("Prerequisite file not found: [", fileName, "]. Effective path: [", effectivePath, "]");
            // and don't load the service.
            throw new InvalidServiceException();
        }
    }

    private void checkProperty( String disabledProperty ) throws InvalidServiceException {
        String disabled = getConfigValue( disabledProperty );
        // getConfigValue returns "false" for a parameter absent from CBS, so a missing parameter
        // also rejects the service.
        if (disabled.equalsIgnoreCase("false"))
        {
            registerInCM = false;
            throw new InvalidServiceException();
        }
    }

    private void checkSystemPropertyBool( String propName ) throws InvalidServiceException {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // An unset property therefore rejects the service.
        if (Boolean.getBoolean(propName))
        {
            log.debug("Satisfied prerequisite that System property is true: ", propName);
        }
        else
        {
            log.debug("failed prerequisite on System Bool property ", propName);
            throw new InvalidServiceException();
        }
    }

    private void checkSystemPropertyFail( String propName ) throws InvalidServiceException {
        // This is the reverse of checkSystemPropertyBool: "true" rejects the service, while unset
        // or any other value passes.
        if (Boolean.getBoolean(propName))
        {
            log.warn("failed prerequisite on System Fail property ", propName);
            throw new InvalidServiceException();
        }
        else
        {
            log.debug("Satisfied prerequisite that System property is true: ", propName);
        }
    }

    private void checkLocalCMProperty( String localCMProperty) throws InvalidServiceException {
        List<NodeID> cmNodes = getPossibleCMValues(localCMProperty);
        // Passes if any CM node is local. An empty list rejects the service.
        for (NodeID cmNode : cmNodes)
        {
            if (cmNode.isLocalToSelf())
            {
                return;
            }
        }
        throw new InvalidServiceException();
    }

    private void checkLocalProperty( String localProperty) throws InvalidServiceException {
        String property = PropertyInserter.getProperty(localProperty, "false");
        // Rejects the service only when the property reads "true" in any case.
        if (property.equalsIgnoreCase("true"))
        {
            registerInCM = false;
            throw new InvalidServiceException();
        }
    }

    private List<NodeID> getPossibleCMValues( String localCMProperty) {
        return NodeIdGuidMapper.getInstance().getCmUrlList();
    }

    private String getConfigValue(String disabledProperty) {
        // Loaded lazily once. After a failed parse the map stays empty, so every lookup returns
        // "false" until setConfigForTesting clears it.
        if(enabledHash == null){
            getEnabledHashValues();
        }
        String prop = enabledHash.get(disabledProperty);
        if(prop == null)
            return "false";
        else
            return prop;
    }

    private void getEnabledHashValues(){
        // Assigned before parsing, so a CCL or parse error leaves an empty map instead of null and
        // the load is not retried.
        enabledHash = new HashMap<String,String>();
        try {
            String cbs = config.getValue("CBS", false);
            Document doc = DocumentHelper.parseText(cbs);
            // Each parameter child needs a name attribute and a value child. A parameter without a
            // value child throws NullPointerException, which is not caught here.
            for(Iterator<?> it = doc.getRootElement().elementIterator("parameter");it.hasNext();){
                Element e = (Element)it.next();
                String name = e.attributeValue("name");
                String value = e.element("value").getText();
                enabledHash.put(name, value);
            }
        } catch (CCLConfigurationException e) {
            log.warn("Unable to read CBS configuration: ", String.valueOf(e.getMessage()));
        } catch (DocumentException e) {
            log.warn("Unable to parse CBS configuration: ", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Parse the collection of service attributes out of the service xml config and add them to
     * the list of attributes
     * @param serviceElement
     */
    void loadAttributes(Element serviceElement) {
        // Appends one ServiceAttribute per attributes/attribute element, in document order. The
        // list is not cleared first, so calling contextualize again adds duplicates.
        Iterator<?> attrs = serviceElement.selectNodes("attributes/attribute").iterator();
        while (attrs.hasNext()) {
            Element attrElem = (Element)attrs.next();
            ServiceAttribute serviceAttribute = new ServiceAttribute(attrElem);
            attrList.add(serviceAttribute);
        }
    }

    /**
     * Default implementation -- do nothing.
     */
    public void compose(PogoEngine s) {
    }

    /**
     * Default implementation -- do nothing.
     */
    public void configure(Configuration c) {
    }

    /**
     * Default implementation -- do nothing.
     */
    public void initialize() {
    }

    /**
     * Start the service.
     * Default implementation -- do nothing.
     */
    public void start() {
    }

    /**
     * Called once all services have started.
     * Default implementation -- do nothing.
     */
    public void allServicesStarted () {

    }

    /**
     * Stop the service.
     * Default implementation -- do nothing.
     */
    public void stop() {
    }

    /**
     * Default implementation: do nothing.
     */
    public void suspend() {
    }

    /**
     * Default implementation: do nothing.
     */
    public void suspend(boolean immediate) {
    }

    /**
     * Default implementation: do nothing.
     */
    public void resume() {
    }

    /**
     * Default implementation -- do nothing.
     */
    public void reconfigure(Configuration c) {
    }

    /**
     * Default implementation -- do nothing.
     */
    public void dispose() {
    }

    /**
     * Get the Service Name.
     * @return the name of the service.
     */
    public String getName() { return serviceName; }

    /**
     * Set the Service Name.
     * @param name.
     */
    public void setName(String name) { this.serviceName = name; }

    /**
     * Get the Service Load Priority.
     * @return the load priority of the service.
     */
    public int getLoadPriority() { return loadPriority; }
    public void setLoadPriority(int loadPriority) { this.loadPriority = loadPriority; }

    /**
     * Get the Service Unload Priority.
     * @return the unload priority of the service.
     */
    public int getUnloadPriority() {
        // For example, load 150 with unload unset gives 150, and load 150 with unload 80 gives 80.
        // Setting unload to 100 explicitly also gives 150.
        return (unloadPriority == 100) ? loadPriority : unloadPriority;
    }
    public void setUnloadPriority(int unloadPriority) {
        this.unloadPriority = unloadPriority;
    }

    /**
     * Get the Service Default Name for Content Manager.
     * @return the CAM default name of the service.
     */
    public String getCMdefaultName() { return CMdefaultName; }

    /**
     * Get the flag that indicates whether this service should be made available to
     * Content Manager.
     * @return the flag
     */
    public boolean isRegisterInCM() {
        return registerInCM;
    }

    /**
     * Return the service attributes loaded from the service configuration
     * @return the list of internal service attribute objects
     */
    public List<ServiceAttribute> getAttributeList() {
        // Returns the live list, so changes by callers affect this service.
        return attrList;
    }

    /**
    * Is Service Start/Stop logged.
    * @return true if service start stop is logged, false if not
    */
    public boolean isLogStartStop() {
        return logStartStop;
    }

    /**
    * Set Service Start/Stop logged.
    * @params value true if service start stop should be logged
    * false if it should not
    */
    public void setLogStartStop( boolean value) {
        logStartStop = value;
    }

    /**
    * Is Service CMdefaultName forced
    * @return true if the CMdefaultName is forced, false if not
    */
    public boolean isForceCMDefaultName() {
        return forceCMDefaultName;
    }

    /**
    * Set whether the CMdefaultName is forced
    * @params value true to force the CMdefaultName value
    *         false to not force the value
    */
    public void setForceCMDefaultName( boolean value) {
        forceCMDefaultName = value;
    }

    /**
    * Set whether the service is able to be suspended
    * @params value
    */
    public void setSuspendable( boolean value) {
        suspendable = value;
    }

    /**
    * return whether the service is able to be suspended
    * @return boolean value
    */
    public boolean isSuspendable() {
        return suspendable;
    }


    /**
     * For testing purposes only, a method to allow setting of a different CCL
     * configuration object to be loaded
     * @param config
     * @return the existing config - primarily for storing and resetting after a test
     */
    public static ICCLConfiguration setConfigForTesting(ICCLConfiguration config) {
        ICCLConfiguration oldConfig = DefaultService.config;
        DefaultService.config = config;
        // Cleared so the next disabledProperty check rereads CBS from the new config. The previous
        // config is returned so a test can restore it.
        enabledHash = null;
        return oldConfig;
    }

    /**
     * For testing purposes only, set the PogoLogger
     * to allow for logging calls on mocks
     * @param log
     */
    public static void setLoggerForTesting( PogoLogger log) {
    	DefaultService.log = log;
    }

    public String getServiceParameter(String parameterName) {
        return serviceParameters.get(parameterName);
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;

    }

}
