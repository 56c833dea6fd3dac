// Stand-in for the outside SOAP API library: the monitor service locator (an Axis 1.4 Service).
package com.norbevia.developer.schemas.bibus._3;

public class MonitorService_ServiceLocator extends org.apache.axis.client.Service {

    public MonitorService_ServiceLocator() {
    }

    public MonitorService_Port getmonitorService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new MonitorServiceStub(portAddress, this);
    }
}
