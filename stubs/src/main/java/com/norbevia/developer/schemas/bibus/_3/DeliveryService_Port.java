// Stand-in for the outside SOAP API library: the delivery service port (called members only).
package com.norbevia.developer.schemas.bibus._3;

public interface DeliveryService_Port extends java.rmi.Remote {
    AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;
}
