// Stand-in for the outside SOAP API library (bibus 3 beans): bean RoutingInfo.
// Only the members the code calls; serialized by Axis 1.4 (RPC/encoded) through BibusTypes.
package com.norbevia.developer.schemas.bibus._3;

public class RoutingInfo implements java.io.Serializable {
    private String routingServerGroup;

    public RoutingInfo() {
    }

    public String getRoutingServerGroup() {
        return routingServerGroup;
    }

    public void setRoutingServerGroup(String routingServerGroup) {
        this.routingServerGroup = routingServerGroup;
    }
}
