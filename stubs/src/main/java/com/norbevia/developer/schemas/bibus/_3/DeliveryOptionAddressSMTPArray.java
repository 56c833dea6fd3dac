// Stand-in for the outside SOAP API library (bibus 3 beans): bean DeliveryOptionAddressSMTPArray.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class DeliveryOptionAddressSMTPArray extends Option implements java.io.Serializable {
    private DeliveryOptionEnum name;
    private AddressSMTP[] value;

    public DeliveryOptionAddressSMTPArray() {
    }

    public DeliveryOptionEnum getName() {
        return name;
    }

    public void setName(DeliveryOptionEnum name) {
        this.name = name;
    }

    public AddressSMTP[] getValue() {
        return value;
    }

    public void setValue(AddressSMTP[] value) {
        this.value = value;
    }
}
