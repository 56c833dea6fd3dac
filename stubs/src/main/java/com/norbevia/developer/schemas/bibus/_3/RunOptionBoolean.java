// Stand-in for the outside SOAP API library (bibus 3 beans): bean RunOptionBoolean.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionBoolean extends Option implements java.io.Serializable {
    private RunOptionEnum name;
    private boolean value;

    public RunOptionBoolean() {
    }

    public RunOptionEnum getName() {
        return name;
    }

    public void setName(RunOptionEnum name) {
        this.name = name;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
