package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerAddCommand;
import com.norbevia.pogo.contentmanager.ContentManagerDeleteCommand;
import com.norbevia.pogo.contentmanager.ContentManagerUpdateCommand;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.util.PogoLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Computes, in the constructor, what to add, delete and rename in the CM so its objects match the
 * services file and installed components.
 */
public class ServiceSynchronizer
{
    static final PogoLogger cat = PogoLogger.getLogger();

    private Map<String, Service> servicesToAdd;
    private Set<String> servicesToRemove = new HashSet<String>();
    private Set<Service> servicesUpdateSet = new HashSet<Service>();
    private Set<String> installedComponentsToAdd;
    private Set<String> installedComponentsToRemove = new HashSet<String>();
    private List<CMClass> classList;
    
    ServiceSynchronizer( Map<String, Service> servicesFromFile, Set<String> installedComponents, List<CMClass> cmClassList)
    {
        // The caller's map is used directly and is emptied of services already in the CM.
        // installedComponents is copied, so the caller's set is not changed.
        servicesToAdd = servicesFromFile;
        installedComponentsToAdd = new HashSet<String>( installedComponents );
                
        classList = cmClassList;
        
        synchronize();
    }

    // Make sure there is an object(s) in the CM that matches the object(s) in
    // the services.xml or installedComponents.  If an object is not in the file anymore
    // but it is in the CM then delete it from the CM.
    protected void synchronize()
    {
        // Check to see what objects are in the CM
        // compare the set of list of current objects in the CM versus the list
        // of existing objects in the file.
        for( CMClass service : classList )
        {
            // Get the service name
            String serviceClass = ((Element) service.getItemElement().selectSingleNode( "objectClass/value" )).getTextTrim();
            String componentID;
            // Checking for installedComponent objects
            if( "installedComponent".equals( serviceClass ) )
            {
                componentID = ((Element)service.getItemElement().selectSingleNode( "componentID/value" ) ).getTextTrim();
                if( installedComponentsToAdd.contains( componentID ) )
                {
                    // Installed component exist in both the file and the CM, no need to add so remove
                    cat.info( "Not overwriting installComponent object ", componentID );
                    installedComponentsToAdd.remove( componentID );
                }
                else
                {
                    // Not in services file so remove since stale
                    installedComponentsToRemove.add( componentID );
                }
            }
            else if( !servicesToAdd.containsKey( serviceClass ) && !serviceClass.endsWith( "runTimeState" ) && !serviceClass.endsWith( "systemMetricThresholds" ) )
            {
                // runTimeState and systemMetricThresholds objects are never
                // removed here.
                servicesToRemove.add( serviceClass );
            }
            else
            {
                // Existing services are never re-added. Only the ones with isForceCMDefaultName
                // get a defaultName update.
                if ( servicesToAdd.containsKey( serviceClass ) )
                {
                    // We do not want to update the service, only add
                    cat.info( "Not overwriting service object ", serviceClass );
                    Service aService = servicesToAdd.remove( serviceClass );
                    if ( aService.isForceCMDefaultName() )
                    {
                        servicesUpdateSet.add( aService );
                    }               
                }
            }             
        }
    }
    
    /**
     * Remove any previously defined service information from CM that is no longer
     * in services file. Do this by name comparison.
     * 
     * @param dispatcherPath
     * @throws CommandExecutionException
     */
    void removeStaleServicesFromCM( String dispatcherPath )
    throws CommandExecutionException
    {        
        // Let's check to see if there is anything to remove
        Iterator<String> installedComponentsIterator = installedComponentsToRemove.iterator();
        Iterator<String> servicesIterator = servicesToRemove.iterator();
        // When there is nothing stale, no CM request is made.
        if ( !installedComponentsIterator.hasNext() && !servicesIterator.hasNext() )
        {
            // Nothing to remove
            return;
        }
        
        // Remove the services that are no longer needed
        ContentManagerDeleteCommand delete = new ContentManagerDeleteCommand();
        String componentID;
        String serviceName;
        // First the installed components
        StringBuffer strBuf;
        // All deletions go into one command, each an addObject followed by its search path.
        while( installedComponentsIterator.hasNext() )
        {
            delete.addObject( "installedComponent" );
            componentID = installedComponentsIterator.next();
            cat.info( "Removing stale installedComponent of type: ", componentID );
            // For example, "/d" and component "X" give
            // "/d/installedComponent[@defaultName='installedComponentX']". This matches the
            // defaultName used when adding.
            strBuf = new StringBuffer( dispatcherPath );
            strBuf.append( "/" );
            strBuf.append( "installedComponent" );
            strBuf.append( "[@defaultName='" );
            strBuf.append( "installedComponent" );
            strBuf.append( componentID );
            strBuf.append( "']" );
            delete.setSearchPath( strBuf.toString() );
        }
        // Then all other previously defined services
        while( servicesIterator.hasNext() )
        {
            serviceName = servicesIterator.next();
            cat.info( "Removing stale object of type: ", serviceName );
            delete.addObject( serviceName );
            delete.setSearchPath( dispatcherPath + "/" + serviceName );
        }
        // One forced, recursive, trusted delete covers every stale object and its children.
        delete.setForce( true );
        delete.setRecursive( true );
        delete.setDoTrustedRequest( true );
        delete.execute();
    }
    
    /**
     * Each SOAP fault names one invalid service. That service is dropped from both add sets and
     * the whole add is retried. The loop ends when the add succeeds or no name is returned.
     */
    void addServicesAndInstalledComponents( String dispatcherPath )
    throws CommandExecutionException
    {
        String invalidService = addServicesFromSet( dispatcherPath, servicesToAdd );
        while ( invalidService != null )
        {
            cat.error( "The following service is invalid and will not be registered in CM: ", invalidService);
            servicesToAdd.remove( invalidService );
            installedComponentsToAdd.remove( invalidService );
            invalidService = addServicesFromSet( dispatcherPath, servicesToAdd );           
        }
    }
    
    /**
     * Returns null on success or when nothing is to be added. Otherwise it returns the invalid
     * name taken from the fault. Other exceptions propagate.
     */
    String addServicesFromSet( String dispatcherPath, Map<String, Service> services ) 
    throws CommandExecutionException, SoapFaultException
    {
        // If either of the lists has any entries, continue
        if(!services.isEmpty() || !installedComponentsToAdd.isEmpty())
        {
            ContentManagerAddCommand addCmd = createAddCommand();
            String componentName;
            addCmd.setSearch( dispatcherPath );
            // First go through all the services
            for( Service service : services.values() )
            {
                addCmd.addObject( service.getName() );
                addCmd.setDefaultName( service.getCMdefaultName() );
                
                cat.info( "Adding service object ", service.getName());
            }
            // Then go through all the installedComponents
            for( String installedComponent : installedComponentsToAdd )
            {
                addCmd.addObject( "installedComponent" );  
                componentName = "installedComponent" + installedComponent;
                addCmd.setDefaultName( componentName );
                addCmd.setComponentID( installedComponent );
                cat.info( "Adding installedComponent object ", installedComponent );
            }
            
            addCmd.setDoTrustedRequest( true );
            try
            {
                addCmd.execute();
            }
            catch ( SoapFaultException e )
            {
                return CMUtils.getInvalidService( e );
            }

            // Just to clear response
            addCmd.getAddResponse();
        }
        return null;
    }
    
    /**
     * Overridable so a different add command can be supplied.
     */
    protected ContentManagerAddCommand createAddCommand()
    {
        return new ContentManagerAddCommand();
    }
  
    /**
     * Sends one trusted update that sets defaultName on services that already exist in the CM and
     * are flagged to force it.
     */
    void updateCMDefaultNames( String dispatcherPath ) throws CommandExecutionException
    {
        if ( servicesUpdateSet.isEmpty() )
        {
            // Nothing to update
            return;
        }
        
        ContentManagerUpdateCommand updateCmd = new ContentManagerUpdateCommand();
        
        for ( Service service : servicesUpdateSet )
        {
            String serviceClass = service.getName();
            String serviceDefaultName = service.getCMdefaultName();
             
            updateCmd.addObject( serviceClass );
            updateCmd.setSearchPath( dispatcherPath + "/" + serviceClass  );
            updateCmd.setDefaultName( serviceDefaultName );
            
            cat.info( "Forcing defaultName of '", serviceDefaultName, "' for service object ", serviceClass );
        }
        
        updateCmd.setDoTrustedRequest( true );
        updateCmd.execute();
    }
}
