// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchOptionInt.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionInt extends Option implements java.io.Serializable {
    private AsynchOptionEnum name;
    private int value;

    public AsynchOptionInt() {
    }

    public AsynchOptionEnum getName() {
        return name;
    }

    public void setName(AsynchOptionEnum name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
