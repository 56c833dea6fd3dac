// Stand-in for the outside logging library: an audit indication (an operation and its data).
package com.norbevia.indications;

public class LogAuditIndication extends LogIndication {

    public LogAuditIndication(String component, int buildNumber) {
        super(component, buildNumber);
    }

    public void setOperation(String operation) {
        put("operation", operation);
    }

    protected String kind() {
        return "Audit";
    }
}
