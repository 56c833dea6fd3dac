// Stand-in for the outside logging library: an audit indication about access to an object.
package com.norbevia.indications;

public class LogAuditAccessIndication extends LogAuditIndication {

    public LogAuditAccessIndication(String component, int buildNumber) {
        super(component, buildNumber);
    }

    public void setObjectPath(String path) {
        put("objectPath", path);
    }

    public void setObjectType(String type) {
        put("objectType", type);
    }

    public void setErrorMessage(String message) {
        put("errorMessage", message);
    }

    public void setPort(int port) {
        put("port", Integer.valueOf(port));
    }

    protected String kind() {
        return "AuditAccess";
    }
}
