/*
 * Builds one performance indication per dispatcher request and logs it twice: once as ENTER, with
 * an elapsed-time counter running, and once as EXIT, after the counter stops. The constructor tags
 * the indication with "DISP", the version, the level, and the class and method names. It also
 * copies the request ID from the request envelope's request context and the session ID from the
 * "auth.passportid" property, so the context must already hold a BIBusEnvelope under
 * "request.envelope". start must be called before stop, since both log the same indication object.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogResourceCounterSet;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.Version;

public class PerfIndicationHelper
{

    private MessageContext mc;

    private LogResourceCounterSet ctrset;

    private LogPerfIndication pind;

    public PerfIndicationHelper(MessageContext mc, int level, String name,
            String method)
    {

        this.mc = mc;

        ctrset = new LogResourceCounterSet("elapsed", null);
        pind = new LogPerfIndication("DISP", Version.getVersion(), ctrset);

        pind.setLevel(level);

        BIBusEnvelope env = (BIBusEnvelope) mc
                .getProperty("request.envelope");
        String requestID = env.getRequestContext();
        pind.setRequestID(requestID);

        pind.setClassId(name);
        pind.setMethodId(method);

        insertPassportId();

    }

    public void start(LogTypedLogger logger)
    {
        ctrset.enableResourceCounter();
        pind.setStatus("ENTER");

        logger.log(pind);
    }

    public void stop(LogTypedLogger logger, String logData)
    {
        ctrset.disableResourceCounter();

        // A null logData leaves any data already on the indication unchanged.
        if (logData != null)
        {
            pind.setLogData(logData);
        }
        pind.setStatus("EXIT");

        logger.log(pind);
    }

    private void insertPassportId()
    {
        String passportid = (String) mc.getProperty("auth.passportid");
        pind.setSessionID(passportid);
    }

    /**
     * This returns the request ID copied from the envelope when the helper was constructed.
     */
    String getPerfIndicationRequestID()
    {
        return pind.getRequestID();
    }

}
