// Stand-in for the outside logging library: the base of all log indications (a record with the
// component, build, level and the request/session/step ids), written through LogTypedLogger.
package com.norbevia.indications;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogIndication {

    private final String component;
    private final int buildNumber;
    private int level;
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public LogIndication(String component, int buildNumber) {
        this.component = component;
        this.buildNumber = buildNumber;
    }

    protected void put(String name, Object value) {
        synchronized (fields) {
            fields.put(name, value);
        }
    }

    protected Object get(String name) {
        synchronized (fields) {
            return fields.get(name);
        }
    }

    public String getComponent() {
        return component;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRequestID(String id) {
        put("requestID", id);
    }

    public String getRequestID() {
        return (String) get("requestID");
    }

    public void setSessionID(String id) {
        put("sessionID", id);
    }

    public void setStepID(String id) {
        put("stepID", id);
    }

    public void setSubRequestID(String id) {
        put("subRequestID", id);
    }

    public void setLogData(String data) {
        put("logData", data);
    }

    public void setStatus(String status) {
        put("status", status);
    }

    /** The indication kind used in the written line, e.g. "Audit". */
    protected String kind() {
        return "Indication";
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(kind()).append(" [").append(component).append(' ').append(buildNumber)
                .append("] level=").append(level);
        synchronized (fields) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (e.getValue() != null) {
                    sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
                }
            }
        }
        return sb.toString();
    }
}
