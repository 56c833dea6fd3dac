// Stand-in for the outside SOAP API library (bibus 3 beans): bean AgentDefinition.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AgentDefinition extends BaseClass implements java.io.Serializable {
    private StringProp packageBase;

    public AgentDefinition() {
    }

    public StringProp getPackageBase() {
        return packageBase;
    }

    public void setPackageBase(StringProp packageBase) {
        this.packageBase = packageBase;
    }
}
