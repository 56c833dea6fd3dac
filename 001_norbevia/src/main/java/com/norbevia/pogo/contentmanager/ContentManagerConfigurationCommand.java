/*
 * Builds one multi-part content manager query for the global configuration properties, the
 * dispatcher and service lists, one dispatcher's audit settings, alias roots and job services,
 * then merges the answers into a single property element that is handed to ConfigurationImpl.
 * executeImpl appends the sub-queries in a fixed order, and handleResponseImpl reads the
 * queryResult elements back purely by position, so the two methods must be changed together. Items
 * from the other parts are detached and re-attached under the second result before reconfigure is
 * called. The last modification time and the no-dispatcher flag stay on the instance for the
 * caller to read afterwards.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.DomUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class ContentManagerConfigurationCommand extends ContentManagerMultipleQueryCommand {

   private PogoLogger log = PogoLogger.getLogger();

   private static final Namespace ns_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");

   private final String SOAP_ENC_Array = ns_SOAP_ENC.getPrefix() + ":Array";

   private static final QName BUS_sortBy = new QName("sortBy", BUS_NAMESPACE);

   private static final QName BUS_propName = new QName("propName", BUS_NAMESPACE);

   private static final QName BUS_order = new QName("order", BUS_NAMESPACE);

   private static final String BUS_avPropEnum = BIBusEnvelope.NS_BUS.getPrefix() + ":propEnum";

   private static final String BUS_avOrderEnum = BIBusEnvelope.NS_BUS.getPrefix() + ":orderEnum";

   private static final String BUS_avSort = BIBusEnvelope.NS_BUS.getPrefix() + ":sort";

   private String[] configurationProperties;

   /**
    * Properties always requested from /configuration; any extra names passed to the constructor
    * are appended after these.
    */
   String[] defaultConfigurationProperties =
      {
         "lastConfigurationModificationTime", "defaultFont", "supportedFonts", "supportedCurrencies", "serverLocale", "cookieDomain", "cookiePath",
         "cookieSecure", "supportedProductLocales", "productLocaleMap", "supportedContentLocales", "contentLocaleMap", "serverTimeZoneID",
         "emailEncoding", "archiveLocationFileSchemeRoot", "periodicalDocumentVersionRetentionAge", "periodicalDocumentVersionRetentionCount",
         "glossaryURI", "metadataInformationURI" };

   // Dispatcher path whose properties are queried
   private String dispatcherName;

   private ConfigurationImpl configuration;

   private String lastModificationTime;

   private boolean queryEmpty;

   /**
    * Set during response handling when the dispatcher-properties part holds no item, meaning no
    * dispatcher matched dispatcherName.
    */
   private boolean noDispatcher = false;
   
   /**
    * Declaration order is the ranking that compareTo uses when choosing a job service, from
    * MINIMAL as the lowest to FULL as the highest.
    */
   private enum AuditLevel {MINIMAL, BASIC, REQUEST, TRACE, FULL}

   public ContentManagerConfigurationCommand(
         String objectName, 
         String dispatcherName, 
         ConfigurationImpl configuration,
         ArrayList<String> additionalQueryParams) {

      super(objectName);
      this.dispatcherName = dispatcherName;
      this.configuration = configuration;
      this.configurationProperties = initializeConfigurationProperties(additionalQueryParams);

      // Every request built by this command carries productLocale en, set here before executeImpl
      // runs.
      forceEnglishLocale();
   }
   
   /**
    * Returns the defaults followed by the extra names in their given order, without removing
    * duplicates; the extra list must not be null, because ArrayList.addAll throws on null.
    */
   private String[] initializeConfigurationProperties(ArrayList<String> additionalQueryParams) {
      ArrayList<String> propertiesArrayList = new ArrayList<String>(Arrays.asList(defaultConfigurationProperties));
      propertiesArrayList.addAll(additionalQueryParams);
      
      return propertiesArrayList.toArray(new String[propertiesArrayList.size()]);
   }

   // Force English product locale for the request
   private void forceEnglishLocale() {
      getRequestEnvelope().setUserPreference("productLocale", "en");
   }

   protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
      // Runs first, so a response without lastConfigurationModificationTime fails with
      // CommandExecutionException before anything is reconfigured.
      extractLastModificationTime(bodyElement);
      List<Element> parts = getQueryPart(bodyElement);
      // Parts are taken by index in the order executeImpl added the queries: 0 configuration, 1
      // the search query, 2 dispatchers, 3 services, 4 the named dispatcher, 5 alias roots, 6 job
      // services.
      Element configResult = parts.get(0);
      Element propResult = parts.get(1);
      Element configItem = configResult.element("item");
      // The item must be detached before it is added, because a dom4j node can have only one
      // parent.
      configItem.detach();
      propResult.add(configItem);
      
      // Part 4 comes from the query filtered on dispatcherName, so an empty result means that
      // dispatcher is not in the configuration.
      Element auditLevelResult = parts.get(4);
      Element auditLevelItem = auditLevelResult.element("item");
      
      if(auditLevelItem != null) {
         auditLevelItem.detach();
         propResult.add(auditLevelItem);
      }else
         this.noDispatcher = true;
      
      // Alias roots and job services are trailing parts, so their handlers run only when the
      // response has that many results; job services need exactly seven.
      if(parts.size() >= 6) {
         handleAliasRoots(parts.get(5), propResult);
      }
      
      if(parts.size() == 7) {
          handleJobServices(parts.get(6), propResult);
      }
      
      log.debug("Calling ConfigurationImpl with the following properties: " + propResult.asXML());
      
      // propResult now holds the configuration item, the dispatcher audit item and any alias roots
      // or chosen job service, and it is passed whole to reconfigure.
      configuration.reconfigure(propResult);
      configuration.setDispatcherList(parts.get(2));
      configuration.setServiceList(parts.get(3));



   }
   

   //Copy alias roots to a sub-element on the response
   protected void handleAliasRoots(Element sourceElem, Element destElem){
      
      // Each alias root item is moved under destElem/aliasRoots/value, and that element is created
      // only when at least one item exists.
      List<Element> aliasRootParts = getItemPart(sourceElem);
      
      if(!aliasRootParts.isEmpty()){
         Element aliasesElem = destElem.addElement("aliasRoots");
         Element valueElem = aliasesElem.addElement("value");
            
         for (Element aliasRoot : aliasRootParts) {
            aliasRoot.detach();
            valueElem.add(aliasRoot);
         }
      }
   }
   
   private void handleJobServices(Element sourceElem, Element destElem) {      
      try {
         // Looks among destElem's items for one with an attribute containing jobService that
         // already carries a jsAuditLevel value.
         Element eJobService = (Element) destElem.selectSingleNode("item[@*[contains(.,'jobService')]]/jsAuditLevel/value");
         // Only add the most verbose running job service to the response, and only
         // if none is present yet and the monitor service is running.
         if (eJobService == null && isMonitorServiceRunning(destElem)) {
            List<Element> jobServiceParts = getItemPart(sourceElem);
            if(!jobServiceParts.isEmpty()) {
               AuditLevel auditLevelCurrent = AuditLevel.MINIMAL;            
               // Example: running items at BASIC and then REQUEST, followed by a stopped FULL
               // item, give REQUEST. The first running item is taken even at MINIMAL because
               // eJobService is still null, and a later item must rank strictly higher to replace
               // it.
               for (Element eJS : jobServiceParts) {
                  eJS.detach();
                  // Once FULL is chosen nothing can rank higher, so the remaining items are only
                  // detached.
                  if (auditLevelCurrent == AuditLevel.FULL) continue;
                  AuditLevel auditLevelCandidate = getJobServiceAuditLevel(eJS);                  
                  if( isJobServiceRunning(eJS) && 
                        (    auditLevelCandidate.compareTo(auditLevelCurrent) > 0
                             || eJobService == null)) {                     
                        eJobService = eJS;
                        auditLevelCurrent = auditLevelCandidate;
                        }   
                     }                  
               if ( eJobService != null ) {
                  //Set the running state of the chosen job service to standby
                  Element eRunningStateValue = (Element) eJobService.selectSingleNode("runningState/value");
                  if (eRunningStateValue != null) {
                     eRunningStateValue.setText("standby");
                  }
                  // The chosen element was already detached in the loop, so it can be added to
                  // destElem directly.
                  destElem.add(eJobService);                           
               }
            }
         } else {
            //Drop the job service results from the response set.
            sourceElem.detach();
         } 
      } catch (Exception e) {
         // Ignore any exceptions.
         log.debug("Exception handling job services from the CM configuration response ", e);
      }
   }

   private AuditLevel getJobServiceAuditLevel(Element elem) {
      AuditLevel auditLevel = AuditLevel.MINIMAL;
      try{
         Element jsAuditLevelValue = (Element) elem.selectSingleNode("jsAuditLevel/value");
         // Matching is case-insensitive through toUpperCase, so "Trace" gives TRACE; a missing
         // value or an unknown name falls into the catch and keeps MINIMAL.
         auditLevel = AuditLevel.valueOf(jsAuditLevelValue.getText().toUpperCase());
      } catch (Exception e)
      {
        // Return the minimum audit level (default value is also "minimal")         
      }            
      return auditLevel;
   }
   
   private boolean isMonitorServiceRunning(Element elem) {
      boolean isMsRunning = false;
      // The leading // searches the whole document from its root, not only under elem; only the
      // text running, in any letter case, counts.
      Element eMsRunningStateValue = (Element) elem.selectSingleNode("//item[@*[contains(., 'monitorService')]]/runningState/value");
      if (eMsRunningStateValue != null && eMsRunningStateValue.getText().equalsIgnoreCase("running")) {
         isMsRunning = true;
      }
      return isMsRunning;
   }   

   private boolean isJobServiceRunning(Element elem) {
      boolean isJsRunning = false;
      Element eJsRunningStateValue = (Element) elem.selectSingleNode("runningState/value");
      if (eJsRunningStateValue != null && eJsRunningStateValue.getText().equalsIgnoreCase("running")) {
         isJsRunning = true;
      }
      return isJsRunning;
   }
   
   private List<Element> getQueryPart(Element bodyElement) {
      // Collects every queryResult in the document in document order, which the positional indexes
      // in handleResponseImpl rely on.
      return DomUtils.selectElements(bodyElement, "//queryResult");
   }

   private List<Element> getItemPart(Element bodyElement) {
      return DomUtils.selectElements(bodyElement, "item");
   }

   private void extractLastModificationTime(Element bodyElement) throws CommandExecutionException {
      // Takes the first match anywhere in the document.
      Node timeElement = bodyElement.selectSingleNode("//lastConfigurationModificationTime/value");
      if(timeElement == null) {
         throw new CommandExecutionException("no lastConfigurationModificationTime");
      }

      setLastModificationTime(timeElement.getText());
   }

   public String getLastModificationTime() {
      return lastModificationTime;
   }

   public boolean isQueryEmpty() {
      return queryEmpty;
   }

   protected void executeImpl(Element bodyElement) throws CommandExecutionException {
      // The order of the additions below fixes the positions that handleResponseImpl reads back.
      Element requests = createRequestsElement(bodyElement);

      addConfigurationQueryProperties(requests);
      Element queryElement = requests.addElement(BUS_ITEM);
      queryElement.addAttribute(SOAPEnvelope.XSI_TYPE, QUERY_REQUEST);
      addSearchElements(queryElement);
      addDispatcherListQuery(requests);
      addServiceListQuery(requests);
      addDispatcherPropertiesQuery(requests);
      addSessionRequestIds("configPolling");

      addAliasRoot(requests);
         
      addJobServices(requests);
   }

   private void addConfigurationQueryProperties(Element requests) {
      String queryObjectName = "/configuration";
      String[] queryProperties = getConfigurationProperties();
      Element configurationQueryElement = addQueryElement(requests, queryObjectName, queryProperties);
      // Configuration results are sorted ascending by defaultName.
      addSortBy(configurationQueryElement, "defaultName", true);
   }

   public String[] getConfigurationProperties() {
      return configurationProperties;
   }

   private void addDispatcherListQuery(Element element) {
      String queryObjectName = "/configuration/descendant::dispatcher";
      String[] queryProperties = { "dispatcherPath", "capacity", "searchPath", "serverGroup", "loadBalancingMode", "dispatcherID", "runningState", "edition" };
      addQueryElement(element, queryObjectName, queryProperties);
   }

   private void addServiceListQuery(Element element) {
      String queryObjectName = "/configuration/descendant::dispatcher/*";
      String[] queryProperties = { "objectClass", "runningState", "parent", "componentID" };
      addQueryElement(element, queryObjectName, queryProperties);
   }

   private void addDispatcherPropertiesQuery(Element anElement) {
      // Matches only the dispatcher whose dispatcherPath equals dispatcherName; its audit item, or
      // the lack of one, sets noDispatcher.
      String searchPath = "/configuration/descendant::dispatcher[@dispatcherPath=\"" + dispatcherName + "\"]";
      String[] queryProperties = { "dispatcherAuditLevel", "peakDemandBeginHour", "nonPeakDemandBeginHour", "dispatcherID" };
      addQueryElement(anElement, searchPath, queryProperties);
   }
   
   
   protected void addAliasRoot(Element anElement){
      String searchPath = "/configuration/*[@objectClass=\"aliasRoot\"]";
      String[] queryProperties = { "defaultName", "windowsURI", "unixURI" };
      addQueryElement(anElement, searchPath, queryProperties);   
   }

   protected void addJobServices(Element anElement){
      // Selects every jobService below any dispatcher; handleJobServices keeps at most one of
      // them.
      String searchPath = "/configuration/descendant::dispatcher/descendant::jobService";
      String[] queryProperties = { "jsAuditLevel", "runningState" };
      addQueryElement(anElement, searchPath, queryProperties);
   }
   
   private void addSortBy(Element elem, String sortByProp, boolean ascending) {
      Element eSortBy = elem.addElement(BUS_sortBy);
      eSortBy.addAttribute(SOAPEnvelope.XSI_TYPE, SOAP_ENC_Array);
      // The declared array size of 1 matches the single sort item added below.
      eSortBy.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":sort[1]");
      Element item = eSortBy.addElement(BUS_ITEM);
      item.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_avSort);
      Element propName = item.addElement(BUS_propName);
      propName.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_avPropEnum);
      propName.setText(sortByProp);
      Element order = item.addElement(BUS_order);
      order.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_avOrderEnum);
      // The order element gets only ascending or descending.
      order.setText(ascending ? "ascending" : "descending");

   }

   public void setLastModificationTime(String lastModificationTime) {
      this.lastModificationTime = lastModificationTime;
   }

   public boolean isNoDispatcher() {
      return this.noDispatcher;
   }
}
