/*
 * Wraps another handler, built from a "profiledhandler" child element, and passes every lifecycle
 * call on to it. When the configured level is enabled on the "Perf.dispatcher" logger, it logs
 * performance indications around each invocation. contextualize reads the "level" attribute and
 * creates the wrapped handler, so it must run before any forwarding method. configure and
 * reconfigure decide whether profiling is on. invokeImpl then brackets the wrapped invoke with
 * ENTER and EXIT indications from a per-request profiler.
 */
package com.norbevia.pogo.handlers.performance;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.config.HandlerFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.Version;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class PerformanceIndicationHandler extends BasicHandler {
    
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PerformanceIndicationHandler.class.getName());
    
    /**
     * Wrapped handler; it is null until contextualize or setProfileHandler sets it, and every
     * forwarding method dereferences it.
     */
    protected BasicHandler profiledHandler;
    
    private static final String PROFILED_HANDLER = "profiledhandler";
    private static final String LEVEL1 = "level1";
    private static final String LEVEL2 = "level2";
    private static final String LEVEL3 = "level3";
    private static final String LEVEL4 = "level4";
    private static final String LEVEL5 = "level5";
    /**
     * Numeric level from decodeLevel, used both for the logger enable check and on each
     * indication.
     */
    private int level;
    
    /**
     * Cached enable flag; it stays false until configure, reconfigure or setDoThisLevel changes
     * it, so earlier invocations are not profiled.
     */
    private boolean doThisLevel = false;

    private static LogTypedLogger plog = LogTypedLogger.getInstance("Perf.dispatcher",  LogPerfIndication.class);

    public PerformanceIndicationHandler(){
        super(cat);
    }
    

    /**
     * "Subclass constructor"
     * @param subclass_cat
     */
    protected PerformanceIndicationHandler(Logger subclass_cat) {
        super(subclass_cat);
    }
    
    /**
     * Get profiled handler
     * @return the profiledHandler
     */
    public BasicHandler getProfiledHandler() {
        return profiledHandler;
    }
    /**
     * Set the profiled Handler 
     * @param handler the profiledHandler to set
     */
    public void setProfileHandler(BasicHandler handler) {
        this.profiledHandler = handler;
    }
    /**
     * Set whether this level enabled or not
     * @param doThisLevel the doThisLevel to set
     */
    public void setDoThisLevel(boolean doThisLevel) {
        this.doThisLevel = doThisLevel;
    }

    public void contextualize(Element elem) throws PogoException {
        super.contextualize(elem);
        
        getProfilingAttributes(elem);
        
        Element profiledElement = (Element)elem.selectSingleNode(PROFILED_HANDLER);
        // The factory result is cast to BasicHandler, so the configured element must produce one.
        profiledHandler = (BasicHandler)HandlerFactory.create(profiledElement); 
    }


    private void getProfilingAttributes(Element config) {
        String levelStr = config.attributeValue("level");
        level = decodeLevel(levelStr);
    }
    
    // Maps the configured level name to the performance indication level; unknown names use level5
    private int decodeLevel(String levelStr) {
        // Names match case-insensitively and lower names map to higher numbers: "Level2" gives
        // 40000, while an unrecognised "level9" falls through to 10000, the same as level5.
        if (levelStr.equalsIgnoreCase(LEVEL1)){
            return 50000;
        } 
        if (levelStr.equalsIgnoreCase(LEVEL2)){
            return 40000;
        } 
        if (levelStr.equalsIgnoreCase(LEVEL3)){
            return 30000;
        } 
        if (levelStr.equalsIgnoreCase(LEVEL4)){
            return 20000;
        } 
        if (levelStr.equalsIgnoreCase(LEVEL5)){
            return 10000;
        } 
        return 10000;
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
        PerformanceProfiler profiler = null;
        // The flag is read on each call, so a reconfigure that changes the logger's settings
        // affects the next request.
        if (doThisLevel){
            profiler =  new PerformanceProfiler(mc);
            profiler.start();
        }
        // The wrapped handler runs whether or not profiling is on; only the profiler calls are
        // conditional.
        profiledHandler.invoke(mc);
        if (profiler != null)  {
            profiler.stop();
        }
    }


    public void configure(Configuration configuration) {
        // Recomputes the flag from the logger's current settings, using the level decoded in
        // contextualize.
        checkIfEnabled();
        profiledHandler.configure(configuration);
    }



    private void checkIfEnabled() {
        doThisLevel = plog.isEnabled(level);
    }


    public void dispose() {
        profiledHandler.dispose();
    }


    public void initialize() {
        profiledHandler.initialize();
    }


    public void reconfigure(Configuration configuration) {
        checkIfEnabled();
        profiledHandler.reconfigure(configuration);
    }


    public void resume() {
        profiledHandler.resume();
    }


    public void start() {
        profiledHandler.start();
    }


    public void stop() {
        profiledHandler.stop();
    }


    public void suspend(boolean immediate) {
        profiledHandler.suspend(immediate);
    }


    public void compose_impl(PogoEngine engine) throws PogoException {
        profiledHandler.compose(engine);
    }

    
    /**
     * Per-request helper that builds one indication at construction and logs that same object
     * twice, first with status ENTER and then with EXIT, sharing one counter set.
     */
    public class PerformanceProfiler { 

        private CCLResourceCounterSet ctrset;
        private LogPerfIndication pind;

        /**
         * @param mc the message context of the profiled request
         */
        PerformanceProfiler(MessageContext mc) { 
            // The counter set takes its name from the enclosing handler instance.
            ctrset  = new CCLResourceCounterSet(PerformanceIndicationHandler.this.getName(), null);      
            pind = new LogPerfIndication("DISP",
                    getVersion(),
                    ctrset); 
            // Copies the enclosing handler's decoded level, so every indication carries it.
            pind.setLevel(level);
            // The envelope is dereferenced by both insert methods, so the request must carry this
            // property as a BIBusEnvelope.
            BIBusEnvelope env = (BIBusEnvelope)(mc.getProperty("request.envelope")); 
            insertRequestID(env);
            insertSessionID(env);
            // this here is the inner profiler, so the class id is the profiler's class name, not
            // the handler's.
            pind.setClassId(this.getClass().getName());
            pind.setMethodId(mc.getStrProperty("request.soapaction"));
        }

        private int getVersion() {
            return Version.getVersion();
        }

        private void start() {
            // Counters are enabled before the ENTER indication is logged and disabled before the
            // EXIT one.
            ctrset.enableResourceCounter();
            pind.setStatus("ENTER"); 
            plog.log(pind); 
        }

        private void stop() {
            ctrset.disableResourceCounter();
            pind.setStatus("EXIT");
            plog.log(pind);
        }

        /**
         * @param env
         */
        private void insertSessionID(BIBusEnvelope env) {
            String sessionID = null;
            // The passport ID is preferred; for example, a null passport with session context "s1"
            // yields "s1", and both null yields an empty string.
            sessionID = env.getPassportID();
            if (sessionID == null) {
                sessionID = env.getSessionContext();
            }
            pind.setSessionID(sessionID != null ? sessionID : ""); 
        }

        /**
         * @param env
         */
        private void insertRequestID(BIBusEnvelope env) {
            String requestID = env.getRequestContext();
            // A null request context is recorded as an empty string rather than null.
            pind.setRequestID(requestID != null ? requestID : "");
        }
       
        
    }
}
