// Stand-in for the outside SOAP API library: the data movement service stub, over SOAP through
// Axis 1.4. wait goes with the ".absolute" SOAPAction and cancel with ".control": both reach the
// conversation where it runs.
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.RemoteException;

public class DataMovementServiceStub extends BibusStub implements DataMovementService_Port {
    static final String NS = "http://developer.norbevia.com/schemas/dataMovementService/1";

    public DataMovementServiceStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super(endpointURL, service);
    }

    public AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke(NS, NS, "run", new String[] {"objectPath", "parameterValues", "options"},
                new Class[] {SearchPathSingleObject.class, ParameterValue[].class, Option[].class},
                new Object[] {objectPath, parameterValues, options}, AsynchReply.class);
    }

    public AsynchReply runSpecification(DataMovementServiceSpecification specification, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke(NS, NS, "runSpecification", new String[] {"specification", "parameterValues", "options"},
                new Class[] {DataMovementServiceSpecification.class, ParameterValue[].class, Option[].class},
                new Object[] {specification, parameterValues, options}, AsynchReply.class);
    }

    public AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
        return (AsynchReply) invoke(NS, NS + ".absolute", "wait", new String[] {"conversation", "parameterValues", "options"},
                new Class[] {AsynchRequest.class, ParameterValue[].class, Option[].class},
                new Object[] {conversation, parameterValues, options}, AsynchReply.class);
    }

    public AsynchReply cancel(AsynchRequest conversation) throws RemoteException {
        return (AsynchReply) invoke(NS, NS + ".control", "cancel", new String[] {"conversation"},
                new Class[] {AsynchRequest.class}, new Object[] {conversation}, AsynchReply.class);
    }

    public AsynchReply release(AsynchRequest conversation) throws RemoteException {
        return (AsynchReply) invoke(NS, NS, "release", new String[] {"conversation"},
                new Class[] {AsynchRequest.class}, new Object[] {conversation}, AsynchReply.class);
    }
}
