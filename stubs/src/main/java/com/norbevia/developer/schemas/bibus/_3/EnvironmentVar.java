// Stand-in for the outside SOAP API library (bibus 3 beans): bean EnvironmentVar.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class EnvironmentVar implements java.io.Serializable {
    private String name;
    private String value;

    public EnvironmentVar() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
