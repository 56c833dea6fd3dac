// Stand-in for the outside SOAP API library: the data movement service port (called members only).
package com.norbevia.developer.schemas.bibus._3;

public interface DataMovementService_Port extends java.rmi.Remote {
    AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;

    AsynchReply runSpecification(DataMovementServiceSpecification specification, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;

    AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;

    AsynchReply cancel(AsynchRequest conversation) throws java.rmi.RemoteException;

    AsynchReply release(AsynchRequest conversation) throws java.rmi.RemoteException;
}
