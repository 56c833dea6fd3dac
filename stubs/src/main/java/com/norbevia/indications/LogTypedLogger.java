// Stand-in for the outside logging library: a logger for one kind of indication. It writes
// through the logkit logger of the same name in the default hierarchy; levels of 30000 and
// above are written at INFO, lower levels at DEBUG. A write made while another indication is
// being written on the same thread (a logkit target feeding back into indications) is dropped.
package com.norbevia.indications;

import java.util.HashMap;
import java.util.Map;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class LogTypedLogger {

    private static final Map<String, LogTypedLogger> loggers = new HashMap<String, LogTypedLogger>();
    private static final ThreadLocal<Boolean> writing = new ThreadLocal<Boolean>();

    private final String name;
    private final Class<?> indicationClass;
    private final Logger logger;

    protected LogTypedLogger(String name, Class<?> indicationClass) {
        this.name = name;
        this.indicationClass = indicationClass;
        this.logger = Hierarchy.getDefaultHierarchy().getLoggerFor(name);
    }

    public static LogTypedLogger getInstance(String name, Class<?> indicationClass) {
        synchronized (loggers) {
            String key = name + "|" + (indicationClass == null ? "" : indicationClass.getName());
            LogTypedLogger typed = loggers.get(key);
            if (typed == null) {
                typed = new LogTypedLogger(name, indicationClass);
                loggers.put(key, typed);
            }
            return typed;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled(int level) {
        if (!LogIPFControl.isRunning()) {
            return false;
        }
        return level >= 30000 ? logger.isInfoEnabled() : logger.isDebugEnabled();
    }

    public boolean isEnabledFor(org.apache.log4j.Level level) {
        return level != null && isEnabled(level.toInt());
    }

    public void log(LogIndication indication) {
        if (indication == null || !LogIPFControl.isRunning() || Boolean.TRUE.equals(writing.get())) {
            return;
        }
        if (indicationClass != null && !indicationClass.isInstance(indication)) {
            return;
        }
        writing.set(Boolean.TRUE);
        try {
            String text = indication.toString();
            if (indication.getLevel() >= 30000 || indication instanceof LogAuditIndication) {
                logger.info(text);
            } else {
                logger.debug(text);
            }
        } finally {
            writing.set(Boolean.FALSE);
        }
    }
}
