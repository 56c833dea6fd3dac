// Stand-in for the outside SOAP API library (bibus 3 beans): bean ParmValueItem.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class ParmValueItem implements java.io.Serializable {

    public ParmValueItem() {
    }
}
