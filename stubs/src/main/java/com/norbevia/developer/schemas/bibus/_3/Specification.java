// Stand-in for the outside SOAP API library (bibus 3 beans): simple type Specification, whose text
// is its XmlEncodedXML value. Serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class Specification implements java.io.Serializable {
    private XmlEncodedXML value;

    public Specification() {
    }

    public Specification(String value) {
        this.value = new XmlEncodedXML(value);
    }

    public XmlEncodedXML getValue() {
        return value;
    }

    public void setValue(XmlEncodedXML value) {
        this.value = value;
    }

    public String toString() {
        return value == null ? null : value.getValue();
    }
}
