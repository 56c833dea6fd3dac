// Stand-in for the outside SOAP API library: the dataMovement service locator (an Axis 1.4 Service).
package com.norbevia.developer.schemas.bibus._3;

public class DataMovementService_ServiceLocator extends org.apache.axis.client.Service {

    public DataMovementService_ServiceLocator() {
    }

    public DataMovementService_Port getdataMovementService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new DataMovementServiceStub(portAddress, this);
    }
}
