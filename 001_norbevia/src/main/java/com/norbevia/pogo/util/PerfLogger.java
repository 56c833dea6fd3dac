package com.norbevia.pogo.util;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * The PerfLogger class enables performance trace support to help determine slow areas in code. By instantiating a
 * PerfLogger, then calling startTimer and stopTimer, the time taken to run code between those calls will be
 * trace logged. Performance log indications are only written when the requested perf level is enabled.
 */

public class PerfLogger
implements Cloneable
{

    /**
     * LEVEL1 has the highest number. isEnabled tests LEVEL1 only.
     */
    public static enum Level
    {
        LEVEL1(50000),
        LEVEL2(40000),
        LEVEL3(30000),
        LEVEL4(20000),
        LEVEL5(10000);

        private final int level;

        Level(int level)
        {
            this.level = level;
        }

        public int getLevel()
        {
            return this.level;
        }
    }

    protected LogTypedLogger perfLogger = null;

    protected String className;

    protected static final String COMPONENT = "dispatcher";


    protected String requestId = null;

    protected String sessionId = null;


    /**
     * Creates a PerfLogger for the given name and perf indication object. Currently there is only one perfIndication
     * class: LogPerfIndication. The classObj argument should identify the calling context.
     */
    public PerfLogger(String loggerName, Class<?> classObj, MessageContext mc)
    {
        this(loggerName, classObj);

        // the request and session IDs are only read when the logger is enabled
        if (this.isEnabled() && mc != null) {
            BIBusEnvelope env = (BIBusEnvelope) mc.getProperty("request.envelope");
            if (env != null) {
                this.requestId = env.getRequestContext();
                this.sessionId = env.getSessionContext();
            }
        }
    }

    public PerfLogger(String loggerName, Class<?> classObj)
    {
        perfLogger = LogTypedLogger.getInstance(loggerName, LogPerfIndication.class);
        className = classObj.getName();
    }


    public PerfLogger cloneIfEnabled(Class<?> classObj)
    {
        // When disabled, this returns the same instance, not a copy, so className is unchanged.
        return this.isEnabled() ? this.cloneForClass(classObj) : this;
    }

    private PerfLogger cloneForClass(Class<?> classObj)
    {
        try {
            // The clone is shallow, so the copy shares perfLogger and the request and session ids.
            // Only className differs.
            PerfLogger newCopy = (PerfLogger) clone();
            newCopy.className = classObj != null ? classObj.getName() : null;
            return newCopy;
        }
        catch (CloneNotSupportedException e) {
            // Not reached, because the class implements Cloneable.
            return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Returns true if this perf logger is enabled.
     */
    public boolean isEnabled()
    {
        return perfLogger != null && perfLogger.isEnabled(Level.LEVEL1.getLevel());
    }

    /**
     * Returns true if this perf logger and level is enabled.
     */
    public boolean isPerfLevelEnabled(Level level)
    {
        return perfLogger != null && perfLogger.isEnabled(level.getLevel());
    }

    /**
     * Starts a performance timer using the PerfIndication specified on this logger. This description
     * can be any arbitrary Strings at all and can be used for any desired context. Returns null if the perf log level
     * is not enabled.
     */
    public PerfTimer startTimer(Level level, String method, Object... description)
    {
        // A null result can be passed straight to stopTimer, which ignores it.
        if (!isPerfLevelEnabled(level))
            return null;

        CCLResourceCounterSet counter = new CCLResourceCounterSet("Execution", null);
        LogPerfIndication indication = createIndication(level, method, counter, description);

        // START is logged before the counter is enabled, so writing it falls outside the measured
        // span.
        writeToPerfLogger(indication);

        startCounter(counter);

        return new PerfTimer(indication);
    }


    private void startCounter(CCLResourceCounterSet counter)
    {
        counter.enableResourceCounter();
    }


    private void writeToPerfLogger(LogPerfIndication indication)
    {
        perfLogger.log(indication);
    }


    private LogPerfIndication createIndication(Level level, String method, CCLResourceCounterSet counter, Object... description)
    {
        // This same object is mutated and logged again as FINISH by stopTimer.
        LogPerfIndication indication = new LogPerfIndication(COMPONENT, 0, counter);
        indication.setLevel(level.getLevel());
        // className is null only after cloning with a null class. COMPONENT is used instead.
        indication.setClassId(className != null ? className : COMPONENT);
        indication.setMethodId(method);
        indication.setLogData(getString(description));
        indication.setStatus("START");
        indication.setTime(System.currentTimeMillis());
        indication.setRequestID(this.requestId != null ? this.requestId : "");
        indication.setSessionID(this.sessionId != null ? this.sessionId : "");

        return indication;
    }


    /**
     * Stops the performance timer that was returned from startTimer and writes it to the log.
     */
    public void stopTimer(PerfTimer timer)
    {
        if (perfLogger != null && timer != null)
        {
            LogPerfIndication indication = timer.getIndication();

            // The counter is disabled before FINISH is written, mirroring startTimer.
            stopCounter(indication);

            indication.setStatus("FINISH");
            indication.setTime(System.currentTimeMillis());

            writeToPerfLogger(indication);
        }
    }


    private void stopCounter(LogPerfIndication timer)
    {
        timer.getCCLRCS().disableResourceCounter();
    }


    private String getString(Object[] args)
    {
        StringBuilder sb = new StringBuilder();
        // No description gives empty log data. Null elements appear as "null" and parts are joined
        // without separators.
        for (Object arg : args)
            sb.append(arg);
        return sb.toString();
    }
}
