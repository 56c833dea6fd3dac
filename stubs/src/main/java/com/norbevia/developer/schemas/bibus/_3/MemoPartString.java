// Stand-in for the outside SOAP API library (bibus 3 beans): bean MemoPartString.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class MemoPartString extends MemoPart implements java.io.Serializable {
    private String name;
    private String text;

    public MemoPartString() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
