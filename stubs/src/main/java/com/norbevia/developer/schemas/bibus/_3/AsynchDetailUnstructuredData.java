// Stand-in for the outside SOAP API library (bibus 3 beans): bean AsynchDetailUnstructuredData.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailUnstructuredData extends AsynchDetail implements java.io.Serializable {
    private XmlEncodedXML data;

    public AsynchDetailUnstructuredData() {
    }

    public XmlEncodedXML getData() {
        return data;
    }

    public void setData(XmlEncodedXML data) {
        this.data = data;
    }
}
