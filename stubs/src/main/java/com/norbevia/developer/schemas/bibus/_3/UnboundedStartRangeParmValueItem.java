// Stand-in for the outside SOAP API library (bibus 3 beans): bean UnboundedStartRangeParmValueItem.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedStartRangeParmValueItem extends ParmValueItem implements java.io.Serializable {
    private SimpleParmValueItem end;

    public UnboundedStartRangeParmValueItem() {
    }

    public SimpleParmValueItem getEnd() {
        return end;
    }

    public void setEnd(SimpleParmValueItem end) {
        this.end = end;
    }
}
