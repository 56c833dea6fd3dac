/*
 * Wraps an org.apache.log Logger so that the varargs logging methods join their arguments into one
 * message only after the level check passes. Each message then goes to a protected log hook, which
 * a subclass can override to send the output elsewhere. A logger is named either by the caller
 * that the shared StackTrace reports or by an explicit class or name. The same StackTrace also
 * drives the entry messages and the stack dumps, which start at the caller frame. Replacing it
 * through setStackTraceForTesting changes the behaviour of every instance.
 */
package com.norbevia.pogo.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.log.Priority;

/**
 * Wrapper around the Logger class that builds messages from argument lists only when the level is enabled.
 */
public class PogoLogger
{
    protected static final String DEFAULT_LOGGER_NAME = PogoLogger.class.getName();
    /**
     * This is static and shared, so a replacement set for testing affects caller lookup and stack
     * dumps in all existing and future loggers.
     */
    protected static StackTrace stackTrace = new StackTrace();

    public static PogoLogger getLogger()
    {
        StackTraceElement caller = stackTrace.getCaller();
        // When no caller is found, the default name is used and the constructor then logs a
        // warning about it.
        String callerName = (caller != null) ? caller.getClassName() : DEFAULT_LOGGER_NAME;
        // Every call builds a new wrapper, but the inner Logger comes from the default hierarchy
        // by name.
        return new PogoLogger(callerName);
    }

    public static PogoLogger getLoggerFor(Class<? extends Object> ownerClass)
    {
        return getLoggerFor(ownerClass.getName());
    }

    public static PogoLogger getLoggerFor(String name)
    {
        return new PogoLogger(name);
    }

    private final String name;

    private Logger log;

    protected PogoLogger(String name)
    {
        this.name = name;
        this.log = Hierarchy.getDefaultHierarchy().getLoggerFor(name);
        // This must run after log is assigned, because warn goes through log.
        warnIfDefaultLoggerNameIsUsed(name);
    }

    private void warnIfDefaultLoggerNameIsUsed(String name)
    {
        if (name.equals(DEFAULT_LOGGER_NAME))
        {
            warn("Unable to retrieve class name from stack trace. Using default logger name: ", DEFAULT_LOGGER_NAME);
        }
    }


    public String getName()
    {
        return name;
    }

    public boolean isDebugEnabled()
    {
        return log.isDebugEnabled();
    }

    /**
     * Each argument goes through StringBuilder.append(Object), so a null element appears as
     * "null". For example, ("a", 1, 'b') gives "a1b". A null array throws a NullPointerException.
     */
    public static String getString( Object[] args )
    {
        StringBuilder sb = new StringBuilder();
        for( Object arg : args ) sb.append(arg);
        return sb.toString();
    }


    /**
     * The public debug checks the level before calling this hook, so a disabled level costs no
     * concatenation.
     */
    protected void logDebug( String msg ) { log.debug(msg); }
    public void debug( Object... args )
    {
        if( isDebugEnabled() )
            logDebug( getString(args) );
    }
    
    public void info( Object... args )
    {
    	if( isInfoEnabled() )
        	logInfo(getString(args));
    }

    public boolean isInfoEnabled()
    {
        return log.isInfoEnabled();
    }

    protected void logInfo( String msg )
    {
        log.info(msg);
    }

    public void warn(Object... args)
    {
        if (isWarnEnabled())
        {
            logWarn(getString(args));
        }
    }

    public boolean isWarnEnabled()
    {
        return log.isWarnEnabled();
    }

    protected void logWarn(String msg)
    {
        log.warn(msg);
    }

    public void error(Object... args)
    {
        if (isErrorEnabled())
        {
            logError(getString(args));
        }
    }

    public boolean isErrorEnabled()
    {
        return log.isErrorEnabled();
    }

    protected void logError(String msg)
    {
        log.error(msg);
    }

    public void fatalError(Object... args)
    {
        if (isFatalErrorEnabled())
        {
            logFatalError(getString(args));
        }
    }

    public boolean isFatalErrorEnabled()
    {
        return log.isFatalErrorEnabled();
    }

    protected void logFatalError(String msg)
    {
        log.fatalError(msg);
    }

    public Logger getNativeLogger()
    {
        return log;
    }


    public void enter()
    {
        if (isDebugEnabled())
        {
            // A null caller from the StackTrace is skipped in logEnteringMessage, so nothing is
            // logged.
            logEnteringMessage(stackTrace.getCaller());
        }
    }


    private void logEnteringMessage(StackTraceElement caller)
    {
        if (caller != null)
        {
            // This produces a message such as "Entering com.x.Y.run(Y.java:42)"; the chars and the
            // int line number are appended like any other argument.
            this.debug("Entering ", caller.getClassName(), '.', caller.getMethodName(), '('
                    , caller.getFileName(), ':', caller.getLineNumber(), ')');
        }
    }


    /**
     * The Throwable overloads forward straight to the Logger with no level check, because they
     * have no message to build.
     */
    public void debug(String msg, Throwable e)
    {
        log.debug(msg, e);
    }

    public void info(String msg, Throwable e)
    {
        log.info(msg, e);
    }

    public void warn(String msg, Throwable e)
    {
        log.warn(msg, e);
    }

    public void error(String msg, Throwable e)
    {
        log.error(msg, e);
    }

    public void fatalError(String msg, Throwable e)
    {
        log.fatalError(msg, e);
    }

    public void setPriority(Priority priority)
    {
        log.setPriority(priority);
    }

    public static void setStackTraceForTesting(StackTrace newStackTrace)
    {
        stackTrace = newStackTrace;
    }

    public void logStackTrace()
    {
        if (isDebugEnabled())
        {
            this.debug(getStackTraceFromCaller());
        }
    }

    public String getStackTrace()
    {
        return getStackTraceFromCaller();
    }

    private String getStackTraceFromCaller()
    {
        StackTraceElement caller = stackTrace.getCaller();
        return getStackTraceStartingAt(caller);
    }

    private String getStackTraceStartingAt(StackTraceElement caller)
    {
        List<StackTraceElement> traceElements = new ArrayList<StackTraceElement>();

        boolean foundCaller = false;
        for (StackTraceElement currentElement : stackTrace.getStackTrace())
        {
            // The assignment inside the condition latches to true at the first frame equal to the
            // caller, so that frame and every later one are kept. If there is no match, for
            // example when the caller is null, only the header is returned.
            if (foundCaller || (foundCaller = currentElement.equals(caller)))
            {
                traceElements.add(currentElement);
            }
        }
        return toString(traceElements);
    }

    private String toString(List<StackTraceElement> stackTraceElements)
    {
        // This local variable shadows the static stackTrace field inside this method.
        StringBuilder stackTrace = new StringBuilder().append("Current stack trace for thread [")
            .append(Thread.currentThread().getName()).append("]:\n");

        for (StackTraceElement stackTraceElement : stackTraceElements)
        {
            stackTrace.append("   ").append(stackTraceElement).append('\n');
        }
        return stackTrace.toString();
    }

    public String getClassName(Object object)
    {
        // Returns the simple class name, such as "PogoLogger" for a PogoLogger instance, or an
        // empty string for null.
        return (object != null) ? object.getClass().getSimpleName() : "";
    }
}
