// Stand-in for the outside SOAP API library: the contentManager service locator (an Axis 1.4 Service).
package com.norbevia.developer.schemas.bibus._3;

public class ContentManagerService_ServiceLocator extends org.apache.axis.client.Service {

    public ContentManagerService_ServiceLocator() {
    }

    public ContentManagerService_Port getcontentManagerService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new ContentManagerServiceStub(portAddress, this);
    }
}
