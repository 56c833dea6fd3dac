// Stand-in for the outside SOAP API library (bibus 3 beans): bean Sort.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class Sort implements java.io.Serializable {
    private PropEnum propName;

    public Sort() {
    }

    public PropEnum getPropName() {
        return propName;
    }

    public void setPropName(PropEnum propName) {
        this.propName = propName;
    }
}
