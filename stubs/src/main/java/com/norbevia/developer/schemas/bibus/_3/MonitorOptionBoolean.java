// Stand-in for the outside SOAP API library (bibus 3 beans): bean MonitorOptionBoolean.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class MonitorOptionBoolean extends Option implements java.io.Serializable {
    private MonitorOptionEnum name;
    private boolean value;

    public MonitorOptionBoolean() {
    }

    public MonitorOptionEnum getName() {
        return name;
    }

    public void setName(MonitorOptionEnum name) {
        this.name = name;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
