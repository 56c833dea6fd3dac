// Stand-in for the outside SOAP API library (bibus 3 beans): bean MemoPart.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class MemoPart implements java.io.Serializable {
    private SmtpContentDispositionEnum contentDisposition;

    public MemoPart() {
    }

    public SmtpContentDispositionEnum getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(SmtpContentDispositionEnum contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
}
