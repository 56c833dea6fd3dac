// Stand-in for the outside SOAP API library (bibus 3 beans): bean MemoPartComposite.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class MemoPartComposite extends MemoPart implements java.io.Serializable {
    private MemoPart[] parts;
    private SmtpContentTypeEnum contentType;

    public MemoPartComposite() {
    }

    public MemoPart[] getParts() {
        return parts;
    }

    public void setParts(MemoPart[] parts) {
        this.parts = parts;
    }

    public SmtpContentTypeEnum getContentType() {
        return contentType;
    }

    public void setContentType(SmtpContentTypeEnum contentType) {
        this.contentType = contentType;
    }
}
