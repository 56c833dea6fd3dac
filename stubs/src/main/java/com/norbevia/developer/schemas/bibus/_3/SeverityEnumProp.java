// Stand-in for the outside SOAP API library (bibus 3 beans): bean SeverityEnumProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class SeverityEnumProp implements java.io.Serializable {
    private SeverityEnum value;

    public SeverityEnumProp() {
    }

    public SeverityEnum getValue() {
        return value;
    }

    public void setValue(SeverityEnum value) {
        this.value = value;
    }
}
