// Stand-in for the outside SOAP API library (bibus 3 beans): bean DeliveryOptionMemoPart.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class DeliveryOptionMemoPart extends Option implements java.io.Serializable {
    private DeliveryOptionEnum name;
    private MemoPart value;

    public DeliveryOptionMemoPart() {
    }

    public DeliveryOptionEnum getName() {
        return name;
    }

    public void setName(DeliveryOptionEnum name) {
        this.name = name;
    }

    public MemoPart getValue() {
        return value;
    }

    public void setValue(MemoPart value) {
        this.value = value;
    }
}
