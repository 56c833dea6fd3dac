/*
 * Makes a JMeter load-test thread reuse the d_p dispatcher transport value recorded for it. Only
 * requests whose envelope carries a d_jmeter_thread transport value are touched. If the message
 * context holds no jmeter.tid, the handler stores the thread id there and replaces the request's
 * d_p with the value saved for that thread. If jmeter.tid is already set, for example by that
 * earlier step, the handler instead saves the context's process_mta.d_p under that thread id. The
 * saved values live in one synchronized map per handler instance, so the d_p recorded for a thread
 * is used by that thread's next request.
 */
package com.norbevia.p2pd.process_mta;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JMeterPIDFixupHandler extends BasicHandler {

    private static final PogoLogger log =
        PogoLogger.getLogger();
    
    private static final String JMETER_THREAD_TRANSPORT_VALUE
        = "d_jmeter_thread";
    
    private static final String JMETER_TID_PROPERTY
        = "jmeter.tid";
    
    private static final String DP_TRANSPORT_VALUE
        = "d_p";
    
    private static final String PROCESS_MTA_DP_PROPERTY
        = "process_mta.d_p";
    
    /**
     * Maps a JMeter thread id to the last d_p saved for it. The map is shared by all invocations
     * of this handler instance and is wrapped so that concurrent gets and puts keep the HashMap
     * consistent.
     */
    private final Map<String, String> jmeterFixup
        = Collections.synchronizedMap(new HashMap<String, String>());
    
    public JMeterPIDFixupHandler() {
        super(log.getNativeLogger());
    }
    
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        // Precondition: the context must hold a BIBusEnvelope under request.envelope, because the
        // envelope is dereferenced right away.
        BIBusEnvelope request = (BIBusEnvelope)
            mc.getProperty("request.envelope");
        
        String jmeterThreadId = request.getDispatcherTransportValue(
            JMETER_THREAD_TRANSPORT_VALUE);
        
        if (jmeterThreadId != null) {
            handleJMeterFixup(mc, request, jmeterThreadId);
        }
    }

    private void handleJMeterFixup(
        MessageContext mc,
        BIBusEnvelope request,
        String jmeterThreadId) {
        
        String savedThreadId = (String)
            mc.getProperty(JMETER_TID_PROPERTY);
        
        // With thread id "7", a context without jmeter.tid takes the first branch and gets
        // jmeter.tid = "7". A context already holding "7" takes the second branch, which saves a
        // mapping and does not modify the request.
        if (savedThreadId == null) {
            handleFirstInvocation(mc, request, jmeterThreadId);
        } else {
            saveProcessIdUsedByJMeterThread(mc, savedThreadId);
        }
    }

    private void handleFirstInvocation(
        MessageContext mc,
        BIBusEnvelope request,
        String jmeterThreadId) {
        
        mc.setProperty(JMETER_TID_PROPERTY, jmeterThreadId);
        
        String dp = request.getDispatcherTransportValue(DP_TRANSPORT_VALUE);
        
        // d_p is only rewritten when the request already carries one.
        if (dp != null) {
            replaceDP(request, jmeterThreadId, dp);
        }
    }

    private void replaceDP(
        BIBusEnvelope request,
        String jmeterThreadId,
        String oldDP) {
        
        // Returns null if no d_p has been saved yet for this thread, and that null is what gets
        // set on the request.
        String newDP = jmeterFixup.get(jmeterThreadId);
        
        request.setDispatcherTransport(DP_TRANSPORT_VALUE, newDP);
        
        log.debug("JMeter fixup for thread [", jmeterThreadId,
            "], changed d_p from: ", oldDP, " to: ", newDP);
    }

    private void saveProcessIdUsedByJMeterThread(
        MessageContext mc,
        String tid) {
        
        String dp = (String) mc.getProperty(PROCESS_MTA_DP_PROPERTY);
        
        // Replaces any earlier mapping for the thread, so the most recent save wins.
        jmeterFixup.put(tid, dp);
        
        log.debug("JMeter fixup for thread [", tid,
            "], save mapping of d_p to: ", dp);
    }

}
