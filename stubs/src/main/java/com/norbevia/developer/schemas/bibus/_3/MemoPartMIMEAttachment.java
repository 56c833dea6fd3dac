// Stand-in for the outside SOAP API library (bibus 3 beans): bean MemoPartMIMEAttachment.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class MemoPartMIMEAttachment extends MemoPart implements java.io.Serializable {
    private String contentID;
    private byte[] data;
    private String name;

    public MemoPartMIMEAttachment() {
    }

    public String getContentID() {
        return contentID;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
