// Stand-in for the outside SOAP API library (bibus 3 beans): bean HierarchicalParmValueItem.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class HierarchicalParmValueItem extends ParmValueItem implements java.io.Serializable {
    private SimpleParmValueItem value;
    private HierarchicalParmValueItem[] subNodes;

    public HierarchicalParmValueItem() {
    }

    public SimpleParmValueItem getValue() {
        return value;
    }

    public void setValue(SimpleParmValueItem value) {
        this.value = value;
    }

    public HierarchicalParmValueItem[] getSubNodes() {
        return subNodes;
    }

    public void setSubNodes(HierarchicalParmValueItem[] subNodes) {
        this.subNodes = subNodes;
    }
}
