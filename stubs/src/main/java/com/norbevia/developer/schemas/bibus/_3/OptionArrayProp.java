// Stand-in for the outside SOAP API library (bibus 3 beans): bean OptionArrayProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class OptionArrayProp implements java.io.Serializable {
    private Option[] value;

    public OptionArrayProp() {
    }

    public Option[] getValue() {
        return value;
    }

    public void setValue(Option[] value) {
        this.value = value;
    }
}
