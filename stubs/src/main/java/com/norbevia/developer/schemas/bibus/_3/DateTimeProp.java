// Stand-in for the outside SOAP API library (bibus 3 beans): bean DateTimeProp.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class DateTimeProp implements java.io.Serializable {
    private java.util.Calendar value;

    public DateTimeProp() {
    }

    public java.util.Calendar getValue() {
        return value;
    }

    public void setValue(java.util.Calendar value) {
        this.value = value;
    }
}
