// Stand-in for the outside SOAP API library (bibus 3 beans): bean CAMPassport.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class CAMPassport implements java.io.Serializable {
    private String id;

    public CAMPassport() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
