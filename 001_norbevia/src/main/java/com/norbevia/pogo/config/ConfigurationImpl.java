package com.norbevia.pogo.config;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.DomUtils;

import java.util.List;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Dispatcher Configuration information
 */
public class ConfigurationImpl implements Configuration
{
    // Define tracing category
    static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(ConfigurationImpl.class.getName());

    /**
     * Our configuration settings are in here
     */
    private ICCLConfiguration icclconfig; 

    /**
     *  The last response we got from cm#configuration
     */ 
    protected Element cmResponse = null;
        
    
    /** The dispatcher listing */
    private DispatcherList dispatcherNameList;
    
    /**
     * The service whose advanced settings were last loaded into icclconfig. Null means the
     * unfiltered response; it also drives the filtering in getCmResponse().
     */
    private String currentService = null;

    static final Namespace CRN_NAMESPACE = new Namespace( "crn", "http://developer.norbevia.com/schemas/crconfig/1/" );
    static final QName qnParameter = new QName( "parameter",CRN_NAMESPACE );

    /**
     * Only stored and returned by this class.
     */
    private boolean forceRunningStateOnReconfigure = false;
    
    /**
     * Constructor.  Uses the shared CCL configuration and a new dispatcher list.
     */      
    public ConfigurationImpl()
    {
        this( new DispatcherList() );
    }

    public ConfigurationImpl( DispatcherList dispatcherList )
    {
        icclconfig = CCLConfigurationFactory.getInstance();
        dispatcherNameList = dispatcherList;
    }

    /**
     * Copy constructor: builds a separate CCL configuration from the source's root value, but
     * shares the source's cmResponse element and dispatcher list, and carries its forced running
     * state update. If any step throws, an empty configuration is used, and cmResponse and the
     * list may stay null.
     */
    public ConfigurationImpl( Configuration config )
    {
        try
        {
            Element root= config.getICCLConfiguration().getValueElement("",false);
            // aliasRoots is appended to the root as a crn:parameter before the new configuration
            // is created from it.
            copyAliasRootsProp(config, root);
            icclconfig = CCLConfigurationFactory.createConfiguration( root );
            icclconfig.init();
            this.cmResponse = config.getCmResponse();
            dispatcherNameList = (DispatcherList)config.getDispatcherList();
            if ( config instanceof ConfigurationImpl )
            {
                forceRunningStateOnReconfigure = ( (ConfigurationImpl) config ).getForceUpdateRunningStateOnReconfigure();
            }
        }
        catch( Exception e )
        {
            logger.error( "Failed to copy cclconfiguration with exception:  ", e );
            icclconfig = CCLConfigurationFactory.createConfiguration(); //copy failed, create new
        }
    }

    /**
     * Reinitializes the configuration from the given cm#configuration response.
     */
    public void reconfigure( Element elem )
    {
        // Assigned before init, so cmResponse holds the new element even when init fails.
        cmResponse = elem;
        try
        {
            icclconfig.init( elem );
            //force the configuration cache to be reinitialized by setting the service
            // previously used to get option values.
            currentService = null;
        }
        catch (  Exception e )
        {
            logFatalError( e, elem );
            // The init failure is logged with the whole document, then rethrown unchecked.
            throw new RuntimeException( e );
        }
    }

    protected void copyAliasRootsProp( Configuration config, Element root ) throws Exception
    {
        Element value = config.getICCLConfiguration().getValueElement( "aliasRoots", false );
        if ( value != null )
        {
            // add the value as <crn:parameter name="aliasRoots">value</crn:parameter>
            Element param = root.addElement( qnParameter );
            param.addAttribute( "name", "aliasRoots" );            
            param.add( value );
        }
    }

    /**
     * Returns the name of the local dispatcher.
     *
     * @return local dispatcher name from the dispatcher list.
     */
    public String getLocalDispatcherName()
    {
        return ( (DispatcherList) getDispatcherList() ).getLocalDispatcherName();
    }


    /**
     * Returns the DispatcherListElement of the local dispatcher.
     *
     * @return local dispatcher element in the dispatcher list.
     */
    public DispatcherListElement getLocalDispatcherElement()
    {
        return ( (DispatcherList) getDispatcherList() ).getLocalDispatcherElement();
    }


    /**
     * Called to see if anything is installed locally. If the local search path is missing
     * then the dispatcher is considered unavailable.
     *
     */
    public boolean isLocalDispatcherAvailable()
    {
        return ( getLocalSearchPath()!=null );
    }

    public boolean getForceUpdateRunningStateOnReconfigure()
    {
        return forceRunningStateOnReconfigure;
    }

    public void setForceUpdateRunningStateOnReconfigure(boolean argForceRunningStateOnReconfigure)
    {
        forceRunningStateOnReconfigure = argForceRunningStateOnReconfigure;
    }

    protected void logFatalError( Exception e, Element elem )
    {
        logger.fatalError( "CCL Configuration failed to initialize: ", e );
        logger.fatalError( "Initialization document was:\n" + elem.asXML() );
    }

    /**
     * Return the value of a parameter
     *
     * @param name parameter name
     * @return parameter value
     */
    public String getValue( String name )
    {
        try
        {
            // Any configuration error yields null, the same as an absent parameter.
            return icclconfig.getValue( name, false );
        }
        catch( CCLConfigurationException e )
        {
            return null;
        }
    }

    /**
     * Return the value of a parameter as an element
     *
     * @param name parameter name
     * @return parameter value
     */
    public Element getValueElement(String name )
    {
        try
        {
            return icclconfig.getValueElement( name, true );
        }
        catch( CCLConfigurationException e )
        {
           return null;
        }
    }

    /**
     * The last response from cm#configuration
     *
     * @return org.dom4j.Element an element
     */
    public org.dom4j.Element getCmResponse()
    {
        return getCmResponse( currentService );
    }


    /**
     * The last response from cm#configuration
     * may apply a filter based on service name
     *
     * @param serviceName String
     * @return org.dom4j.Element an element
     */
    public org.dom4j.Element getCmResponse( String serviceName )
    {
        // Without a service name, the stored element itself is returned, not a copy.
        if ( serviceName == null )
        {
            return cmResponse;
        }
        // filter out advanced settings of other services, leaving only the one
        // for the given service type.

        String cmName = "cm:" + serviceName;
        // Works on a copy so removing advancedSettings leaves the stored response intact.
        Document cmResponseCopy = DocumentHelper.createDocument(cmResponse.createCopy());
        // The copy loses namespaces declared on ancestors of cmResponse. They are redeclared on
        // its root so prefixes still resolve.
        transferNS(cmResponse,cmResponseCopy.getRootElement());
        for (Element serviceElement : getQueryResultItems(cmResponseCopy)) {
            String serviceType = serviceElement.attributeValue( "type" );
            // For service "abc", items typed "cm:abc" or "cm:configuration" keep their advanced
            // settings, as do untyped items; all others lose them.
            if ( serviceType != null && !serviceType.equals( cmName ) && !serviceType.equals( "cm:configuration" ) )
            {
                removeAdvancedSettingElement(serviceElement);
            }
        }
        return cmResponseCopy.getRootElement();
    }

    private List<Element> getQueryResultItems(Document cmResponseCopy)
    {
        return DomUtils.selectElements(cmResponseCopy, "//queryResult/item");
    }

    /**
     * Recurses to the root first, so declarations are added from the root down to src.
     */
    private static void transferNS(Element src, Element dst)
    {
        // not root? go to root
        if ( !src.isRootElement() )
        {
            transferNS( src.getParent(), dst );

        }

        // copy the namespaces declared on this element
        for (Namespace ns :  getDeclaredNamespaces(src))
        {
            dst.addNamespace(ns.getPrefix(), ns.getURI());
        }
    }

    /**
     * @param src Element
     * @return the namespaces declared on the element
     */
    private static List<Namespace> getDeclaredNamespaces(Element src)
    {
        return src.declaredNamespaces();
    }

    /**
     * @param serviceElement Element
     */
    private void removeAdvancedSettingElement(Element serviceElement)
    {
        // Relative path, so only a direct child named advancedSettings is removed.
        Element advSetElement = (Element) serviceElement.selectSingleNode(
            "advancedSettings" );
        if ( advSetElement != null )
        {
            advSetElement.detach();
        }
    }

    /**
     * The lists of dispatchers
     *
     * @return Object
     */
    public Object getDispatcherList()
    {
        return dispatcherNameList;
    }

    /**
     * Creates the services of the dispatcher list from the given element.
     *
     * @param element CM list of servers and services
     */
    public void setServiceList( Element element )
    {
        dispatcherNameList.createServicesFromElement( element );
    }

    /**
     * Adds a service to the dispatcher list.
     *
     * @param name String
     * @param disabled String
     * @param parent String
     * @param componentID String
     */
    public void addServiceToDispatcherList( String name, String disabled, String parent, String componentID )
    {
        addServiceToDispatcherList( new AdditionalServiceParameter( name, disabled, parent, componentID ) );
    }

    public void addServiceToDispatcherList( AdditionalServiceParameter parameterObject )
    {
        dispatcherNameList.addServiceToDispatcherList( parameterObject );
    }

    /**
     * The lists of dispatchers as an element
     *
     * @param elem
     */
    public void setDispatcherList( Element elem )
    {
        // Reset first so entries from the previous list do not survive the rebuild.
        dispatcherNameList.reset();
        dispatcherNameList.createDispatcherListFromElement( elem );
    }

    public ICCLConfiguration getICCLConfiguration()
    {
    	return icclconfig;
    }
    
    public void setCCLConfigurationForTesting( ICCLConfiguration testConfig )
    {
        icclconfig = testConfig;
    }
    
    /**
     * Reinitializes the configuration with the advanced settings of the given service,
     * unless it is already the current service.
     *
     * @param serviceName
     */
    public void reconfigureForService( String serviceName )
    {
        // Does nothing before any cm response is known, and currentService is left unchanged.
        if ( this.cmResponse == null )
        {
            return;
        }
        // serviceName must be non-null. Repeating the current service does nothing.
        if ( !serviceName.equals( currentService ) )
        {
            // Set before the lookup. A service without advancedSettings (none, or nil) still
            // becomes current and is not retried until reconfigure clears it, while icclconfig
            // keeps its earlier settings: in the service's own copy of the configuration, the
            // configuration's own.
            currentService = serviceName;
            String cmServiceName="cm:"+serviceName;
            Element serviceElement = (Element) this.cmResponse.selectSingleNode( "//queryResult/item[@xsi:type = '" + cmServiceName + "']/advancedSettings[not(@xsi:nil = 'true')]" );

            if ( serviceElement == null ) return;

            // Wraps a copy in the queryResult/item shape that init also receives from setValue.
            // The copy keeps the original inside cmResponse.
            Element queryResultElement = DocumentHelper.createElement("queryResult");
            Element itemElement = queryResultElement.addElement( "item" );
            itemElement.add( serviceElement.createCopy() );

            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("reinitializing cclconfig for currentService="+currentService+" with: "+queryResultElement.asXML());
                }
                icclconfig.init( queryResultElement );
            } catch (CCLConfigurationException e) {
                // Logged, not thrown; currentService already names this service.
                logger.fatalError("ICCLConfiguration.init() failed in reinit for service: "+serviceName,e);
            }
        }
    }

    public String getLocalLoadBalancingMode()
    {
        return dispatcherNameList.getLocalLoadBalancingMode();
    }

    public String getLocalSearchPath()
    {
        return dispatcherNameList.getLocalSearchPath();
    }

    public String getLocalServerGroup()
    {
        return dispatcherNameList.getLocalServerGroup();
    }
    /**
     * Sets the value of the CCL configuration node and refreshes the configuration cache.
     *
     * @param name the name of the parameter whose value is to be set
     * @param value the value of the parameter to set
     *
     * @throws CCLConfigurationException if there is a problem with the init of the updated configuration.
     */
    public void setValue( String name, String value ) throws CCLConfigurationException
    {
        // init receives a queryResult whose single item holds only this parameter.
        Element element = DocumentHelper.createElement("queryResult");
        setValueInElement(element, name,value);
        icclconfig.init( element );
        // Mirrored into cmResponse only after init succeeds. It is appended as a new item directly
        // under the cmResponse root element.
        addToCmResponse(name,value);
    }

    /**
     * @param element Element
     * @param name String
     * @param value string
     */
    private void setValueInElement(Element element, String name, String value)
    {
        Element itemElement = element.addElement( "item" );
        Element nameElement = itemElement.addElement( name );
        Element valueElement = nameElement.addElement( "value" );
        // The value is marked as xsd:string through xsi:type.
        valueElement.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING );
        valueElement.setText(value);
    }

    private void addToCmResponse(String name, String value)
    {
        if (cmResponse != null)
        {
            setValueInElement(cmResponse, name,value);
        }
    }
}
