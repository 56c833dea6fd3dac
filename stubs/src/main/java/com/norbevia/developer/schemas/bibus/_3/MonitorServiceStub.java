// Stand-in for the outside SOAP API library: the monitor service stub, over SOAP through Axis 1.4.
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.RemoteException;

public class MonitorServiceStub extends BibusStub implements MonitorService_Port {
    static final String NS = "http://developer.norbevia.com/schemas/monitorService/1";

    public MonitorServiceStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super(endpointURL, service);
    }

    public AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke(NS, NS, "run", new String[] {"objectPath", "parameterValues", "options"},
                new Class[] {SearchPathSingleObject.class, ParameterValue[].class, Option[].class},
                new Object[] {objectPath, parameterValues, options}, AsynchReply.class);
    }

    public AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke(NS, NS + ".absolute", "wait", new String[] {"conversation", "parameterValues", "options"},
                new Class[] {AsynchRequest.class, ParameterValue[].class, Option[].class},
                new Object[] {conversation, parameterValues, options}, AsynchReply.class);
    }

    public AsynchReply release(AsynchRequest conversation) throws RemoteException {
        return (AsynchReply) invoke(NS, NS, "release", new String[] {"conversation"},
                new Class[] {AsynchRequest.class}, new Object[] {conversation}, AsynchReply.class);
    }

    public AsynchReply background(AsynchRequest conversation) throws RemoteException {
        return (AsynchReply) invoke(NS, NS, "background", new String[] {"conversation"},
                new Class[] {AsynchRequest.class}, new Object[] {conversation}, AsynchReply.class);
    }
}
