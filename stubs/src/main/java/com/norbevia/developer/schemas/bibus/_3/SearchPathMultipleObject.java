// Stand-in for the outside SOAP API library (bibus 3 beans): simple type SearchPathMultipleObject (its text is the value).
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class SearchPathMultipleObject implements java.io.Serializable {
    private String value;

    public SearchPathMultipleObject() {
    }

    public SearchPathMultipleObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
