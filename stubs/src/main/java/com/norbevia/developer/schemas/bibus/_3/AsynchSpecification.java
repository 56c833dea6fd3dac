// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchSpecification.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchSpecification implements java.io.Serializable {
    private Specification value;

    public AsynchSpecification() {
    }

    public Specification getValue() {
        return value;
    }

    public void setValue(Specification value) {
        this.value = value;
    }
}
