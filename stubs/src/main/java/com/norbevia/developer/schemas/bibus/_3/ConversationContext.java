// Stand-in for the outside SOAP API library (bibus 3 beans): bean ConversationContext.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class ConversationContext implements java.io.Serializable {
    private String id;
    private String processID;
    private String affinityStrength;
    private String status;

    public ConversationContext() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessID() {
        return processID;
    }

    public void setProcessID(String processID) {
        this.processID = processID;
    }

    public String getAffinityStrength() {
        return affinityStrength;
    }

    public void setAffinityStrength(String affinityStrength) {
        this.affinityStrength = affinityStrength;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
