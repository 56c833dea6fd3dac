// Stand-in for the outside SOAP API library (bibus 3 beans): bean Message.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class Message implements java.io.Serializable {
    private String messageString;

    public Message() {
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }
}
