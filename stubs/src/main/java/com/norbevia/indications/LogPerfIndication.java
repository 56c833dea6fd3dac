// Stand-in for the outside logging library: a performance indication; its counters are written
// with it.
package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

public class LogPerfIndication extends LogIndication {

    private final CCLResourceCounterSet counters;

    public LogPerfIndication() {
        this("", 0, null);
    }

    public LogPerfIndication(String component, int buildNumber, CCLResourceCounterSet counters) {
        super(component, buildNumber);
        this.counters = counters != null ? counters : new CCLResourceCounterSet("perf", null);
    }

    public CCLResourceCounterSet getCCLRCS() {
        return counters;
    }

    public void setClassId(String classId) {
        put("classId", classId);
    }

    public void setMethodId(String methodId) {
        put("methodId", methodId);
    }

    public void setTime(long time) {
        put("time", Long.valueOf(time));
    }

    protected String kind() {
        return "Perf";
    }

    public String toString() {
        return super.toString() + " counters={" + counters + "}";
    }
}
