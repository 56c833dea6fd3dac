// Stand-in for the outside SOAP API library: the delivery service stub, over SOAP through Axis 1.4.
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.RemoteException;

public class DeliveryServiceStub extends BibusStub implements DeliveryService_Port {
    static final String NS = "http://developer.norbevia.com/schemas/deliveryService/1";

    public DeliveryServiceStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super(endpointURL, service);
    }

    public AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke(NS, NS, "run", new String[] {"objectPath", "parameterValues", "options"},
                new Class[] {SearchPathSingleObject.class, ParameterValue[].class, Option[].class},
                new Object[] {objectPath, parameterValues, options}, AsynchReply.class);
    }
}
