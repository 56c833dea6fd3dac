// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchOptionEncoding.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchOptionEncoding extends Option implements java.io.Serializable {
    private AsynchOptionEnum name;
    private EncodingEnum value;

    public AsynchOptionEncoding() {
    }

    public AsynchOptionEnum getName() {
        return name;
    }

    public void setName(AsynchOptionEnum name) {
        this.name = name;
    }

    public EncodingEnum getValue() {
        return value;
    }

    public void setValue(EncodingEnum value) {
        this.value = value;
    }
}
