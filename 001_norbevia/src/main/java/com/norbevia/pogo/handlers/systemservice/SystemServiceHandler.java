/*
 * Dispatches system service SOAP requests: the first child of the request body names the
 * operation, the SOAPAction header chooses between two tables of operation objects, and the chosen
 * object builds a response envelope that is stored with an HTTP status in the message context.
 * initialize fills both tables and must run before invokeImpl or reconfigure. configure and
 * reconfigure replace the configuration read on each request, and the operation objects are shared
 * across requests, so any state they cache, such as the format file root, is shared too.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * SystemServiceHandler receives system service requests in SOAP format.<br>
 * The request is then dispatched to the proper handler for the operation. The response is then delivered back to the
 * caller as a SOAP message.
 */
public class SystemServiceHandler extends BasicHandler {
    /**
     * Only an exact, case-sensitive match of the request's SOAPAction with this value selects the
     * version 1 table; every other value uses the default table.
     */
    private static final String SYSTEM_SERVICE_SOAPACTION = "http://developer.norbevia.com/schemas/systemService/1";

    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(
            SystemServiceHandler.class.getName());

    private Configuration configurationWrapper;

    /**
     * Operation name to handler for the default endpoint; unmodifiable once initialize has built
     * it.
     */
    private Map<String, SystemServiceTemplate> operationLookupMap;

    /**
     * Holds the same operation names as the default table, mapped to the V1 subclasses, which
     * differ only in how response elements are named or typed.
     */
    private Map<String, SystemServiceTemplate> operationLookupMapV1; // operation map for version 1, same as operationLookupMap but
                                                              // very small difference

    private static final InternetHeaders nullInternetHeaders = new InternetHeaders();

    /**
     * Constructor
     */
    public SystemServiceHandler() {
        // Hands this class's logger to the base handler.
        super(logger);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.pdk.Handler#configure(com.norbevia.pogo.pdk.Configuration)
     */
    public void configure(Configuration configuration) {
        // Only stores the configuration; the CCL configuration is fetched from it on each request.
        configurationWrapper = configuration;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.pdk.Handler#reconfigure(com.norbevia.pogo.pdk.Configuration)
     */
    public void reconfigure(Configuration configuration) {
        configurationWrapper = configuration;
        // The new CCL configuration is passed to each operation in the default table so it can
        // refresh its settings; most operations inherit an empty reconfigure.
        ICCLConfiguration cclConfiguration = configuration.getICCLConfiguration();
        for (Iterator<SystemServiceTemplate> it = operationLookupMap.values().iterator(); it.hasNext();) {
            SystemServiceTemplate templateClass = it.next();
            templateClass.reconfigure(cclConfiguration);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.pdk.Handler#initialize()
     */
    public void initialize() {
        // Each operation gets one instance here, reused for every request; the maps are wrapped
        // unmodifiable so nothing can alter them after this point.
        Map<String, SystemServiceTemplate> lookupMap = new HashMap<String, SystemServiceTemplate>();
        lookupMap.put("mapContentLocale", new MapContentLocale());
        lookupMap.put("mapProductLocale", new MapProductLocale());
        lookupMap.put("normalizeLocale", new NormalizeLocale());
        lookupMap.put("validateContentLocale", new ValidateContentLocale());
        lookupMap.put("validateProductLocale", new ValidateProductLocale());
        lookupMap.put("getConfiguration", new GetConfiguration());
        lookupMap.put("getFormatSamples", new GetFormatSamples());
        operationLookupMap = Collections.unmodifiableMap(lookupMap);

        Map<String, SystemServiceTemplate> lookupMapV1 = new HashMap<String, SystemServiceTemplate>();
        lookupMapV1.put("mapContentLocale", new MapContentLocaleV1());
        lookupMapV1.put("mapProductLocale", new MapProductLocaleV1());
        lookupMapV1.put("normalizeLocale", new NormalizeLocaleV1());
        lookupMapV1.put("validateContentLocale", new ValidateContentLocaleV1());
        lookupMapV1.put("validateProductLocale", new ValidateProductLocaleV1());
        lookupMapV1.put("getConfiguration", new GetConfigurationV1());
        lookupMapV1.put("getFormatSamples", new GetFormatSamplesV1());
        operationLookupMapV1 = Collections.unmodifiableMap(lookupMapV1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.pogo.pdk.BasicHandler#invokeImpl(com.norbevia.pogo.pdk.MessageContext)
     */
    public void invokeImpl(MessageContext mc) {
        // The request envelope is expected under "request.envelope" as a BIBusEnvelope.
        BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        Element soapBody = envelope.getBody();

        Iterator<?> it = soapBody.elementIterator();

        // An empty body has no operation to run and gets the same noOperation fault as an unknown
        // name.
        if (!it.hasNext()) {
            mc.setFault(new Fault("SystemServiceHandler.noOperation"));
            return;
        }
        // Only the first body child is used; its local name is the key into the operation table
        // and any further children are ignored.
        Element operationElement = (Element) it.next();
        String operationName = operationElement.getName();
        String soapAction = mc.getStrProperty("request.soapaction");
        // The SOAPAction property must be present, since equals is called on it.
        boolean v1 = soapAction.equals(SYSTEM_SERVICE_SOAPACTION);
        try {
            SystemServiceTemplate serviceOperation;
            if (v1) {
                serviceOperation = operationLookupMapV1.get(operationName);
            } else {
                serviceOperation = operationLookupMap.get(operationName);
            }
            // A name missing from the chosen table gives the noOperation fault and no response
            // envelope.
            if (serviceOperation == null) {
                mc.setFault(new Fault("SystemServiceHandler.noOperation"));
                return;
            }
            // Read per request, so a configuration replaced by reconfigure takes effect on the
            // next request.
            ICCLConfiguration cclConfiguration = configurationWrapper.getICCLConfiguration();
            SOAPEnvelope responseEnvelope = serviceOperation.performOperation(operationElement, cclConfiguration,
                    envelope);
            // Request headers are copied onto the response after the operation has built its body.
            envelope.copyHeaderTo(responseEnvelope);

            mc.setResponseName("response");
            mc.setProperty("response.envelope", responseEnvelope);
            mc.setProperty("response.headers", nullInternetHeaders);
            // A fault in the response body makes the status 500; otherwise it is 200.
            if (responseEnvelope.getBodyFault().isPresent()) {
                mc.setProperty("response.status_code", "500");
                mc.setProperty("response.status_msg", "Internal Server Error");
            } else {
                mc.setProperty("response.status_code", "200");
                mc.setProperty("response.status_msg", "OK");
            }
        } catch (Exception ex) {
            logger.debug("SystemService request failed", ex);
            mc.setFault(new Fault("SystemServiceHandler.requestFailed", ex));
        }
    }
}
