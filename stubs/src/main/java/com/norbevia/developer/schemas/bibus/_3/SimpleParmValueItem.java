// Stand-in for the outside SOAP API library (bibus 3 beans): bean SimpleParmValueItem.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class SimpleParmValueItem extends ParmValueItem implements java.io.Serializable {
    private String display;
    private String use;

    public SimpleParmValueItem() {
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }
}
