// Stand-in for the outside SOAP API library (bibus 3 beans): bean Session.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class Session extends BaseClass implements java.io.Serializable {
    private UserCapabilityEnumArrayProp userCapabilities;

    public Session() {
    }

    public UserCapabilityEnumArrayProp getUserCapabilities() {
        return userCapabilities;
    }

    public void setUserCapabilities(UserCapabilityEnumArrayProp userCapabilities) {
        this.userCapabilities = userCapabilities;
    }
}
