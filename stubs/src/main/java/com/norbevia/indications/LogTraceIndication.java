// Stand-in for the outside logging library: a trace indication (action code, object, message).
package com.norbevia.indications;

public class LogTraceIndication extends LogIndication {

    public LogTraceIndication(String component, int buildNumber) {
        super(component, buildNumber);
    }

    public void setAction(byte action) {
        put("action", Byte.valueOf(action));
    }

    public void setObject(String object) {
        put("object", object);
    }

    public void setMessage(String message) {
        put("message", message);
    }

    protected String kind() {
        return "Trace";
    }
}
