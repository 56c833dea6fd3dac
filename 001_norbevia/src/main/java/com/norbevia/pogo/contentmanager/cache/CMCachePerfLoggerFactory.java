package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PerfLogger;

/**
 * Single source of performance loggers for this package, so they all share the name held in
 * LOGGER_NAME.
 */
public class CMCachePerfLoggerFactory {
    /**
     * The qualified logger name.  This is the only place it should appear
     * within the code.
     */
    private static final String LOGGER_NAME = "Perf.cmcs";
     
    /**
     * Returns an initialized performance logger.  This should be called
     * when there is an appropriate message context.
     * @param classObj The class that will typically own the logger
     * @param messageContext A context that contains the SOAP ACTION
     * @return A performance logger
     */
    public static PerfLogger createPerfLogger (Class<?> classObj,
                                               MessageContext messageContext) {
        return new PerfLogger(LOGGER_NAME, classObj, messageContext);
        }
    
    /**
     * Returns an initialized performance logger.  This should not be called
     * when there is an appropriate message context.  However, there are
     * certain methods that do not have access to one.
     * @param classObj The class that will typically own the logger
     * @return A performance logger
     */
    public static PerfLogger createPerfLogger (Class<?> classObj) {
        // A null message context gives a logger with no SOAP action attached.
        return new PerfLogger(LOGGER_NAME, classObj, null);
        }
    }
