// Stand-in for the outside SOAP API library (bibus 3 beans): bean BaseClassArrayProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class BaseClassArrayProp implements java.io.Serializable {
    private BaseClass[] value;

    public BaseClassArrayProp() {
    }

    public BaseClass[] getValue() {
        return value;
    }

    public void setValue(BaseClass[] value) {
        this.value = value;
    }
}
