// Stand-in for the outside SOAP API library (bibus 3 beans): bean HdrSession.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class HdrSession implements java.io.Serializable {
    private EnvironmentVar[] environmentVars;

    public HdrSession() {
    }

    public EnvironmentVar[] getEnvironmentVars() {
        return environmentVars;
    }

    public void setEnvironmentVars(EnvironmentVar[] environmentVars) {
        this.environmentVars = environmentVars;
    }
}
