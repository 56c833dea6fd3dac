// Stand-in for the outside SOAP API library (bibus 3 beans): bean BooleanProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class BooleanProp implements java.io.Serializable {
    private boolean value;

    public BooleanProp() {
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
