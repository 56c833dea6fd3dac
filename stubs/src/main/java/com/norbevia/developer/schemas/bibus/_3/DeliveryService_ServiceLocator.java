// Stand-in for the outside SOAP API library: the delivery service locator (an Axis 1.4 Service).
package com.norbevia.developer.schemas.bibus._3;

public class DeliveryService_ServiceLocator extends org.apache.axis.client.Service {

    public DeliveryService_ServiceLocator() {
    }

    public DeliveryService_Port getdeliveryService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new DeliveryServiceStub(portAddress, this);
    }
}
