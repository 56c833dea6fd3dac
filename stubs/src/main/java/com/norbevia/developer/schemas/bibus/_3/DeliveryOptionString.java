// Stand-in for the outside SOAP API library (bibus 3 beans): bean DeliveryOptionString.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class DeliveryOptionString extends Option implements java.io.Serializable {
    private DeliveryOptionEnum name;
    private String value;

    public DeliveryOptionString() {
    }

    public DeliveryOptionEnum getName() {
        return name;
    }

    public void setName(DeliveryOptionEnum name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
