package com.norbevia.pogo.config;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.InvalidServiceException;
import com.norbevia.pogo.pdk.PogoConfigException;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.Service;
import com.norbevia.pogo.services.ServiceFactory;
import com.norbevia.pogo.transport.ServletEngineContext;
import com.norbevia.pogo.util.PogoIPFLog;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class performs a single function for the POGO framework: to parse the service configuration file.
 */
public class XMLConfigurator
{
   /**
    * One logger is shared by every instance of this class.
    */
   private final static PogoLogger log = PogoLogger.getLogger();

   /**
    * A null value is passed on to ServiceFactory.create, which then picks its own default loader.
    */
   private ClassLoader classLoader;

   /**
    * Creates an XMLConfigurator using a null classloader.
    */
   public XMLConfigurator()
   {
      this(null);
   }

   /**
    * Creates an XMLConfigurator. A classloader may be supplied, or null to use the default
    * classloader.
    * @param classLoader the classloader to use, or null to use the default classloader
    */
   public XMLConfigurator( ClassLoader classLoader )
   {
      this.classLoader = classLoader;
   }

   /**
    * Loads POGO services from an XML definition file.
    * @param engine an instance of the <code>PogoEngine</code> for which to load services
    * @param config A <code>ServletConfig</code> object, containing the servlet parameters
    */
   public void configure(PogoEngine engine, ServletConfig config )
   {
      // The loading strategy is chosen on each call from a process-wide flag. Both branches read
      // the same "com.norbevia.pogo.xml.folder" init parameter and feed each file through
      // configureFile.
      if ( ServletEngineContext.isCanUseResourcePaths() )
      {
         log.debug( "Loading XML service files using the classloader" );
         configureFromResources( engine, config );
      }
      else
      {
         log.debug( "Loading XML service files using the filesystem" );
         configureFromFiles( engine, config );
      }
   }

   /**
    * Each file is handled on its own. A PogoConfigException for one file is logged as a startup
    * error, and the loop goes on, so a bad file never stops the rest from loading. The Set has no
    * defined order, so services may register in any order.
    */
   private void configureFromResources( PogoEngine engine, ServletConfig config )
   {
      //Find the folder containing the service files
      String xmlFolder = config.getInitParameter("com.norbevia.pogo.xml.folder");
      ServletContext context = config.getServletContext();

      //Find all the files in the services folder
      Set<String> resources = getResourcePaths( context, xmlFolder );

      log.debug( "The servlet container returned ", resources.size(), " matching resource paths" );

      //Process each file
      for ( String resourcePath : resources )
      {
         // The servlet API returns subdirectories as paths ending in "/". The ".xml" check below
         // skips them along with any other non-service file.
         log.debug( "Examining ", resourcePath );

         //Quickly skip any files that don't end in .xml
         if ( !resourcePath.endsWith(".xml") )
         {
            log.debug( resourcePath, " is not an expected service file... skipping" );
            continue;
         }

         //To get the resource as a stream, we also need the full path
         if ( !resourcePath.startsWith( xmlFolder ) )
            resourcePath = xmlFolder + resourcePath;

         log.debug( "Processing services resource: ", resourcePath );

         // The stream is opened with the prefixed full path. A path relative to the folder would
         // not resolve through the ServletContext.
         InputStream resourceStream = context.getResourceAsStream(resourcePath);
         try
         {
            configureFile( engine, resourceStream, resourcePath );
         }
         catch (PogoConfigException e)
         {
            log.error( "failure while configuring ", resourcePath );
            Object[] args = {resourcePath, e.getMessage()};
            String errorMsg = DispatcherStrings.getInstance().getString("XMLConfigurator.fileError", args );
            PogoIPFLog.getInstance().logStartupError( errorMsg );
         }
         finally
         {
            IOUtils.closeQuietly( resourceStream );
         }
      }

      log.debug( "Finished loading services using the classloader" );
   }

   /**
    * This method is isolated to provide a seam for unit tests
    * @param context the <code>ServletContext</code> to use to call getResourcePaths
    * @param xmlFolder path to the folder where the service xml files are located
    * @return a <code>Set</code> of <code>String</code> containing all the matching resource paths
    */
   private Set<String> getResourcePaths(ServletContext context, String xmlFolder)
   {
      return context.getResourcePaths( xmlFolder );
   }


   private void configureFromFiles( PogoEngine engine, ServletConfig config )
   {
      //Find the folder containing the service files
      String xmlFolder = config.getInitParameter("com.norbevia.pogo.xml.folder");

      // This branch needs the web-app folder to map to a real directory on disk.
      String servicesPath = config.getServletContext().getRealPath(xmlFolder);

      File servicesDir = new File( servicesPath );
      // listFiles gives no guaranteed order, so services from this folder are also configured in
      // no fixed sequence.
      File[] serviceList = servicesDir.listFiles();

      //Process each file
      for ( int i = 0; i < serviceList.length; i++ )
      {
         File file = serviceList[i];
         String fileName = file.getName();

         //Quickly skip any files that don't end in .xml
         if ( !fileName.endsWith( ".xml" ) )
            continue;

         log.debug( "Processing services file: ", fileName );


         // Both a parse or config failure and an unopenable file are logged as startup errors for
         // that file only, and the loop goes on to the next file.
         try
         {
            FileInputStream is = new FileInputStream(file);
            try
            {
               configureFile( engine, is, file.toString() );
            }
            finally
            {
               IOUtils.closeQuietly( is );
            }
         }
         catch (PogoConfigException e)
         {
            log.error( "failure while configuring ", fileName );
            Object[] args = {file, e.getMessage()};
            String errorMsg = DispatcherStrings.getInstance().getString("XMLConfigurator.fileError", args );
            PogoIPFLog.getInstance().logStartupError( errorMsg );
         }
         catch (FileNotFoundException e)
         {
             log.error( "Unable to open config file ", file );
             Object[] args = {file};
             String errorMsg = DispatcherStrings.getInstance().getString("XMLConfigurator.fileNotFound", args );
             PogoIPFLog.getInstance().logStartupError( errorMsg );
         }
      }

      log.debug( "Finished loading services using the filesystem" );
   }

   /**
    * Reads in a configuration XML file from an InputStream and calls the respective
    * service to configure itself based on the settings in the file.
    * @param engine the PogoEngine
    * @param is the InputStream to read
    * @param path the path (for error messages)
    * @throws PogoConfigException
    */
   public Service configureFile( PogoEngine engine, InputStream is, String path ) throws PogoConfigException
   {
      //Create the SAXParser representing the XML file
      SAXReader reader = new SAXReader();
      // If the parser will not accept the feature, the file is refused rather than parsed without
      // it. This surfaces as a PogoConfigException for this path.
      try
      {
         //Disallow DOCTYPE declarations to prevent XXE attacks.
         reader.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      }
      catch ( SAXException e )
      {
         log.fatalError("Unable to set disallow-doctype-decl on SAXReader", e);
         Object[] args = {path};
         String errorMsg = DispatcherStrings.getInstance().getString("XMLConfigurator.parseError", args );
         throw new PogoConfigException( errorMsg, e );
      }

      Document doc;

      try
      {
         // A parse failure becomes a "parseError" message that names only the path.
         doc = reader.read( is );
      }
      catch (DocumentException e)
      {
         Object[] args = {path};
         String errorMsg = DispatcherStrings.getInstance().getString("XMLConfigurator.parseError", args );
         throw new PogoConfigException( errorMsg );
      }

      // Only the root element is looked at. Nested service elements are never configured here.
      Element e = doc.getRootElement();

      try
      {
         Service service = null;
         //Is the root element a service?
         String elementName = e.getName();
         // A root named "service", in any case, is built into a Service. Any other root leaves the
         // return value null.
         if ( "service".equalsIgnoreCase(elementName ) )
         {
            service = configureService( e, engine );
         }

         // This runs even when the root is not a service. It is skipped when configureService
         // throws, because the catch below is then reached first.
         configureServiceAvailability( e, engine );

         return service;
      }
      catch ( InvalidServiceException ex )
      {
         //We don't fail here because the service might be optional.
         log.warn("Error while processing service xml file " + path, ex);
         // A null here means either an invalid service or a non-service root, and callers cannot
         // tell which. A PogoConfigException is not caught and still reaches the caller.
         return null;
      }
   }

   /**
    * The order matters. System properties are inserted before the factory and contextualize read
    * the element, so both see the substituted values. The service and its pool are registered only
    * after both steps succeed, and the pool is keyed by service.getName().
    */
   private Service configureService( Element serviceRootElement, PogoEngine engine ) throws PogoConfigException, InvalidServiceException
   {
      //Apply system properties to xml
      PropertyInserter.insertProperties( serviceRootElement );

      //Initialize the service
      Service service = ServiceFactory.create( serviceRootElement, classLoader );
      HandlerPool pool = service.contextualize( serviceRootElement );

      //Save the configured service and its handler pool in the PogoEngine
      engine.getDispatcherServices().add( service );
      engine.addHandlerPool( service.getName(), pool );
      
      return service;
   }

   /**
    * A name is registered only when the root's "registerInCM" equals "true", ignoring case, and
    * its "name" attribute is non-empty. Every other case returns without any effect.
    */
   private void configureServiceAvailability(Element serviceElement, PogoEngine engine)
   {
       //This attribute is only read off the root node.
       
       String registerInCMValue = serviceElement.attributeValue( "registerInCM" );
       if ( registerInCMValue == null || registerInCMValue.length() == 0 )
           return; //If it's not listed we assume it's false
       if ( !"true".equalsIgnoreCase( registerInCMValue ) )
           return; //If it's not true, we also don't do anything
       
       String serviceName = serviceElement.attributeValue( "name" );
       if ( serviceName == null || serviceName.length() == 0 )
           return; //A missing name is silently ignored.
       
       log.debug( serviceName, " to be added as an installedComponent" );
       engine.addInstalledComponent( serviceName );
   }
}
