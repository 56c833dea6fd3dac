// Stand-in for the outside logging library: a trace indication carrying a named value.
package com.norbevia.indications;

public class LogValueTraceIndication extends LogTraceIndication {

    public LogValueTraceIndication(String component, int buildNumber) {
        super(component, buildNumber);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setValue(String value) {
        put("value", value);
    }

    protected String kind() {
        return "ValueTrace";
    }
}
