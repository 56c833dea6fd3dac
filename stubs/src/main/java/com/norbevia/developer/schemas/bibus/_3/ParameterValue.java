// Stand-in for the outside SOAP API library (bibus 3 beans): bean ParameterValue.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class ParameterValue implements java.io.Serializable {
    private String name;
    private ParmValueItem[] value;

    public ParameterValue() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParmValueItem[] getValue() {
        return value;
    }

    public void setValue(ParmValueItem[] value) {
        this.value = value;
    }
}
