// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchOptionBoolean.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionBoolean extends Option implements java.io.Serializable {
    private AsynchOptionEnum name;
    private boolean value;

    public AsynchOptionBoolean() {
    }

    public AsynchOptionEnum getName() {
        return name;
    }

    public void setName(AsynchOptionEnum name) {
        this.name = name;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
