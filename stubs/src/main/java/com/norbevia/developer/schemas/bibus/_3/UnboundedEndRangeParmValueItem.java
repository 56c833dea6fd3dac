// Stand-in for the outside SOAP API library (bibus 3 beans): bean UnboundedEndRangeParmValueItem.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedEndRangeParmValueItem extends ParmValueItem implements java.io.Serializable {
    private SimpleParmValueItem start;

    public UnboundedEndRangeParmValueItem() {
    }

    public SimpleParmValueItem getStart() {
        return start;
    }

    public void setStart(SimpleParmValueItem start) {
        this.start = start;
    }
}
