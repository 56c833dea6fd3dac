// Stand-in for the outside SOAP API library (bibus 3 beans): bean HistoryDetailDataMovementService.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class HistoryDetailDataMovementService extends HistoryDetail implements java.io.Serializable {
    private Base64BinaryMIMEProp data;

    public HistoryDetailDataMovementService() {
    }

    public Base64BinaryMIMEProp getData() {
        return data;
    }

    public void setData(Base64BinaryMIMEProp data) {
        this.data = data;
    }
}
