package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.config.DispatcherListService;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class RefreshController implements RefreshControllerReconfigureInterface{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( RefreshController.class.getName() );

    private PogoEngine pogoEngine;
    private boolean firstTime = true;
    /**
     * Created at field initialization, so this same instance is already set when it is shared with
     * PeakTimeChecker and passed to each query.
     */
    private ConfigurationImpl configuration = new ConfigurationImpl();
    private Element queryResultElement;
    private Element cmValueElement;
    private Element cmItemElement;
    private ConfigurationCMQuery configurationCMQuery;
    private PeakTimeChecker peakTimeChecker;
    
    public RefreshController(String dispatcherName, PogoEngine engine) {
        this.pogoEngine = engine;
        this.configurationCMQuery = new ConfigurationCMQuery(pogoEngine, dispatcherName);
        
        inititalizeCmElements();
        peakTimeChecker = new PeakTimeChecker(this, configuration);
    }

    /**
     * Create basic elements that will be used to build a proper response to the CM when calling
     * CCL.init().
     */
    private void inititalizeCmElements() {
        // Builds queryResult/item/contentManager/value with an xsi:type string attribute; only the
        // value text changes between runs.
        queryResultElement = DocumentHelper.createElement("queryResult");
        cmItemElement = queryResultElement.addElement("item");
        Element name = cmItemElement.addElement("contentManager");
        cmValueElement = name.addElement("value");
        cmValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
    }
    
    /**
     * Only execute the steps of a configure or reconfigure if the query found the local dispatcher.
     *  
     * @throws Exception 
     */
    public void run() throws Exception {
        // When the local dispatcher is not found nothing else runs and firstTime stays true, so
        // composition waits for a query that finds it.
        if(configurationCMQuery.queryCM(configuration)){
            addActiveCmToConfiguration();
            parseInstalledComponents();

            if (firstTime) {
                composeAndConfigureServices();
                // Cleared only once composition succeeded, so a failed first pass is composed again.
                firstTime = false;
            } else
                reconfigureServices();
        }
    }

    /**
     * Build a proper query response element that CCLConfiguration can parse so that we can get the
     * active CM from it using CCLConfiguration.init().
     */
    private void addActiveCmToConfiguration() {
        String activeCM = NodeIdGuidMapper.getContentManagerNID().getURI();
        cmValueElement.setText(activeCM);
        
        try {
            configuration.getICCLConfiguration().init(queryResultElement);
        } catch (CCLConfigurationException e) {
            cat.error("ICCLConfiguration blew up.",e );
        }
        
        //ensure that the cm contains the updated active CM.
        //if the item is not found create a new one.
        Element cmResp = configuration.getCmResponse(null);
        Node cmNode = cmResp.selectSingleNode("//item/contentManager/value");
        if(cmNode == null){
            //there was no item, add ours instead.
            Element cmItemDuplicate = cmItemElement.createCopy();
            cmResp.add(cmItemDuplicate);
        }
        else{
            //take the node found and change the data in it
            cmNode.setText(activeCM);            
        }
    }

    public boolean checkTime(String newTime) {
        return configurationCMQuery.checkTime(newTime);
    }
    
    /*
     * Compose the configuration service and then configure it.
     */
    private void composeAndConfigureServices() {
        // add a inPeakPeriod key, value pair
        peakTimeChecker.addInPeakToConfig();

        // inPeakDemandPeriod is written first so services configure with the current period.
        pogoEngine.getDispatcherServices().compose(pogoEngine);
        // Timers are created only after this call, so a PeakTimerTask reconfigure always follows
        // the initial configure.
        pogoEngine.getDispatcherServices().configure(configuration);

        // set up the timers
        peakTimeChecker.createPeakTimers();
    }
    
    /*
     * Configure all the services again.
     * This should only be done after configure has been run.
     */
    private void reconfigureServices() {
        // Changed peak hours and the updated inPeakDemandPeriod reach the configuration before the
        // services are reconfigured.
        peakTimeChecker.checkPeakTimes();
        reconfigureAllServices();
    }
    
    /**
     * Reconfigure all dispatcher services with the current configuration.
     */
    @Override
    public void reconfigureAllServices() {
        pogoEngine.getDispatcherServices().reconfigure(configuration);
    }

    /*
     * Collect the installed components per dispatcher and for the whole system
     * and store them in the engine context.
     */
    private void parseInstalledComponents() {
        Map<String, Set<String>> installedMap = new HashMap<String, Set<String>> ();
        Set<String> completeComponents = new HashSet<String> ();
        
        DispatcherList dispatcherList = (DispatcherList)configuration.getDispatcherList();
        for (Iterator<DispatcherListElement> iter = dispatcherList.getAllDispatcherListElements(); iter.hasNext(); ) {
            DispatcherListElement dle = iter.next();
            String dispatcherName = dle.getName();
            
            Set<String> installedList = new HashSet<String> ();
            for (Iterator<DispatcherListService> iterator = dle.iterator(); iterator.hasNext();) {
                DispatcherListService service = iterator.next();
                if (service.getName().equals("installedComponent")) {
                    installedList.add(service.getComponentID());
                    completeComponents.add(service.getComponentID());
                }
            }
            // Dispatchers with no installed components get no entry.
            if (installedList.size() > 0) {
                installedMap.put(dispatcherName, installedList);
            }
        }

        if (PogoMBeanServer.isNoJMX()) {
            // The noJMX marker goes only into the system set.
            completeComponents.add("noJMX");
        }
        
        // The system entry is always present, even when empty, and holds the union of every
        // dispatcher's components.
        installedMap.put("system", completeComponents);
        pogoEngine.getContext().setAttribute("com.norbevia.pogo.InstalledComponents", installedMap);
    }

    /**
     * returns whether the local dispatcher is unregistered.
     */
    public boolean isUnregisteredDispatcher() {
        return configurationCMQuery.isNoDispatcher();
    }
}
