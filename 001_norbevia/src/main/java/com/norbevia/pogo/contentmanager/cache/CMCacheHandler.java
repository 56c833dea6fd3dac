/*
 * Handles requests for the content manager cache service, acting as a pipeline handler that is
 * configured, suspended and resumed by its host. When CMCacheService reports the service enabled,
 * each request gets its own HandlerSession, built from the shared ResponseCache and the current
 * HandlerConfig. Otherwise the handler answers directly with a 500 SOAP fault carrying localized
 * detail text. configure and reconfigure both rebuild one HandlerConfig and push it to
 * CMCacheService, CacheValidator and the response cache. suspend and resume only flip the
 * service's suspended flag, which feeds the same enabled check.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.BodyHandlerFactory;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Collection;
import java.util.Locale;

import javax.mail.internet.InternetHeaders;

public class CMCacheHandler extends BasicHandler implements BodyHandlerFactory {
    private final static PogoLogger log = PogoLogger.getLogger();
    
    /**
     * Lookup key for the localized detail text of the disabled fault; the fixed English string
     * below becomes the fault string itself.
     */
    protected final static String cacheDisabledMessageCode = "contentManagerCacheService.disabled";
    
    /**
     * Fault string sent when the cache service is disabled.
     */
    protected final static String backwardCompatibleMessageCode = "contentManagerCacheService is disabled";

    /**
     * One cache per handler instance, shared by every session it creates and reconfigured in
     * place, so cached responses survive reconfiguration.
     */
    private ResponseCache responseCache = new ResponseCache();
    /**
     * Stays null until a configure or reconfigure call builds a HandlerConfig; sessions created
     * before that receive null.
     */
    private HandlerConfig handlerConfig;
    private HandlerSessionFactory factory;
    
    public CMCacheHandler () {
        this(new HandlerSessionFactory());
    }
    
    public CMCacheHandler(HandlerSessionFactory factory) {
        super(log.getNativeLogger());
        this.factory = factory;
    }
    
    /**
     * This method is called to handle a SOAP request.
     */
    public void invokeImpl(MessageContext mc) {
        // The check runs per request, so a suspend or configuration change takes effect on the
        // next request without any lock held here.
        if (CMCacheService.isEnabled())
            handleRequest(mc);
        else
            tryToSendCacheDisabledFault(mc);
    }

    private void handleRequest(MessageContext mc) {
        // A new session per request; only the response cache and the config object are shared
        // between concurrent requests.
        HandlerSession session = factory.createHandlerSession(
                mc, responseCache, handlerConfig);
        session.handleRequest();
    }
    
    private void tryToSendCacheDisabledFault(MessageContext mc) {
        try {
            sendCacheDisabledFault(mc);
            }
        catch (Exception exception) {
            log.warn("Exception while attempting to send SOAP response: ",
                     exception);
            }
        }
    
    private void sendCacheDisabledFault(MessageContext mc) 
        throws Exception {
        Fault fault = getCacheDisabledFault(mc);
        // setFault must come before getFaultEnvelope, which reads the fault back from the context
        // to build the response envelope.
        mc.setFault(fault);
        mc.setProperty("response.status_code", "500");
        mc.setProperty("response.status_msg", "Internal Server Error");
        mc.setProperty("response.headers", new InternetHeaders());
        mc.setProperty("response.envelope", getFaultEnvelope(mc));
        // Any exception from building or sending the fault reaches tryToSendCacheDisabledFault,
        // which logs it as a warning, so the caller never sees it.
        mc.respond("response");
        }
    
    private Fault getCacheDisabledFault(MessageContext mc) {
        Fault fault = new Fault(backwardCompatibleMessageCode);
        fault.setDetailMessasge(getMessageString(mc));
        return fault;
        }
    
    private String getMessageString(MessageContext mc) {
        Locale locale = (Locale) mc.getProperty("locale");
        return DispatcherStrings.getInstance().getString(
                cacheDisabledMessageCode, locale);
        }
    
    private Envelope getFaultEnvelope(MessageContext mc) {
        Fault fault = mc.getFault();
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) 
                mc.getProperty("request.envelope");
        return fault.generateEnvelope(requestEnvelope);
        }
    
    private void updateConfiguration(Configuration config) {
        try {
            // If the HandlerConfig constructor throws, the old config stays everywhere; if a later
            // step throws, handlerConfig and the steps before it already hold the new config while
            // the rest keep the old one.
            handlerConfig = new HandlerConfig(config);
            CMCacheService.setConfig(handlerConfig);
            CacheValidator.updateConfiguration(handlerConfig);
            responseCache.updateConfiguration(handlerConfig);
            }
        catch (Exception exception) {
            log.error("Exception while attempting to update the handler " +
                      "configuration: ", exception);
            }
        }

    public void configure(Configuration config) {
        logConfiguration("configure", config);
        updateConfiguration(config);
        }
    
    private void logConfiguration(String callerMethodName, 
                                  Configuration config) {
        log.debug("Entered ", callerMethodName, 
                "() with the following configuration parameters:");
        // The entry message is always passed to debug, but parameter values are read only at debug
        // level, and any failure reading them is swallowed by tryToLogAllConfigParameters.
        if (log.isDebugEnabled())
            tryToLogAllConfigParameters(config);
        }
    
    private void tryToLogAllConfigParameters(Configuration config) {
        try {
            logAllConfigParameters(config);
            }
        catch (Exception exception) {
            log.debug("Failed to log configuration parameters");
            }
        }
    
    private void logAllConfigParameters(Configuration config) 
        throws CCLConfigurationException {
        ICCLConfiguration cclConfig = config.getICCLConfiguration();
        Collection<String> parameterNames = cclConfig.getParameterNames();
        for (String parameterName : parameterNames)
            log.debug("   ", parameterName, " = ", config.getValue(parameterName));
        }

    public void reconfigure(Configuration config) {
        logConfiguration("reconfigure", config);
        updateConfiguration(config);
        }

    public void resume() {
        log.enter();
        CMCacheService.setSuspended(false);
        }

    public void suspend(boolean immediate) {
        log.enter();
        // The immediate flag is not consulted; suspension only marks the service disabled, so
        // later requests get the disabled fault.
        CMCacheService.setSuspended(true);
        }
    
    public int getHeapLimit () {
        return responseCache.getHeapLimit();
        }

    public BodyHandler createBodyHandler() {
        return new CMCacheRequestBodyHandler();
        }
    }
