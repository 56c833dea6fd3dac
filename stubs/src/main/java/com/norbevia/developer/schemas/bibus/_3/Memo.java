// Stand-in for the outside SOAP API library (bibus 3 beans): bean Memo.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class Memo extends BaseClass implements java.io.Serializable {
    private OptionArrayProp options;

    public Memo() {
    }

    public OptionArrayProp getOptions() {
        return options;
    }

    public void setOptions(OptionArrayProp options) {
        this.options = options;
    }
}
