// Stand-in for the outside SOAP API library (bibus 3 beans): bean UserCapabilityEnumArrayProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityEnumArrayProp implements java.io.Serializable {
    private UserCapabilityEnum[] value;

    public UserCapabilityEnumArrayProp() {
    }

    public UserCapabilityEnum[] getValue() {
        return value;
    }

    public void setValue(UserCapabilityEnum[] value) {
        this.value = value;
    }
}
