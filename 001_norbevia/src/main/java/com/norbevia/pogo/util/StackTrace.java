/*
 * Finds, in the current thread's stack, the frame of whoever called the method that called
 * getCaller. It scans the stack for this class's getCaller frame by file and method name, then
 * steps two frames further down toward the thread's start.
 */
package com.norbevia.pogo.util;

public class StackTrace {
	
    private static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];
    private static final int NOT_FOUND = -1;

    public StackTraceElement getCaller() {
        StackTraceElement[] stackTrace = getStackTrace();
        // Matching ignores case and takes the first frame named getCaller in StackTrace.java; the
        // private overload is not yet on the stack at this point.
        int currentMethod = findElement(stackTrace, "StackTrace.java", "getCaller");
        return (currentMethod == NOT_FOUND) ? null : getCaller(stackTrace, currentMethod);
    }

    /**
     * Protected so a subclass can supply a fixed stack; an exception here yields an empty array
     * and therefore a null result.
     */
    protected StackTraceElement[] getStackTrace() {
        try {
            return Thread.currentThread().getStackTrace();
        } catch (Exception e) {
            return EMPTY_STACK_TRACE;
        }
    }

    private int findElement(StackTraceElement[] stackTrace, String fileName, String methodName) {
        if (stackTrace != null) {
            for (int i=0; i<stackTrace.length; i++) {
                if (stackTraceElementEquals(stackTrace[i], fileName, methodName)) {
                    return i;
                }
            }
        }
        return NOT_FOUND;
    }

    private boolean stackTraceElementEquals(StackTraceElement element, String fileName, String methodName) {
        if (element != null) {
            String fname = element.getFileName();
            String mname = element.getMethodName();
            if (fname != null && mname != null) {
                return fname.equalsIgnoreCase(fileName) && mname.equalsIgnoreCase(methodName);
            }
        }
        return false;
    }

    private StackTraceElement getCaller(StackTraceElement[] stackTrace, int currentMethod) {
        int methodCaller = currentMethod + 1;  /* the caller of the current method */
        int callersCaller = methodCaller + 1;  /* the caller of the caller */
        // E.g. if getCaller sits at index 2 and was called from a logging method at 3, index 4 is
        // returned: the code that called the logging method. Null when the stack is shorter.
        return getElement(stackTrace, callersCaller);
    }

	private StackTraceElement getElement(StackTraceElement[] stackTrace, int index) {
        return (index < stackTrace.length) ? stackTrace[index] : null;
	}

}
