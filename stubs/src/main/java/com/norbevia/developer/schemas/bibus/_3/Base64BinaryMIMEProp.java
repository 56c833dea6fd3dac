// Stand-in for the outside SOAP API library (bibus 3 beans): bean Base64BinaryMIMEProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class Base64BinaryMIMEProp implements java.io.Serializable {
    private byte[] value;

    public Base64BinaryMIMEProp() {
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
