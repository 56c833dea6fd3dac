// Stand-in for the outside SOAP API library (bibus 3 beans): bean AddOptions.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AddOptions implements java.io.Serializable {
    private PropEnum[] returnProperties;
    private EncodingEnum dataEncoding;

    public AddOptions() {
    }

    public PropEnum[] getReturnProperties() {
        return returnProperties;
    }

    public void setReturnProperties(PropEnum[] returnProperties) {
        this.returnProperties = returnProperties;
    }

    public EncodingEnum getDataEncoding() {
        return dataEncoding;
    }

    public void setDataEncoding(EncodingEnum dataEncoding) {
        this.dataEncoding = dataEncoding;
    }
}
