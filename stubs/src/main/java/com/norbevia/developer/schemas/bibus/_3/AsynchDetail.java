// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchDetail.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetail implements java.io.Serializable {

    public AsynchDetail() {
    }
}
