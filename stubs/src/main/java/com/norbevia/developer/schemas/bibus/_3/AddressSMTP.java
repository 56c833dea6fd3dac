// Stand-in for the outside SOAP API library (bibus 3 beans): bean AddressSMTP.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AddressSMTP implements java.io.Serializable {
    private String value;

    public AddressSMTP() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
