// Stand-in for the outside SOAP API library: the monitor service port (called members only).
package com.norbevia.developer.schemas.bibus._3;

public interface MonitorService_Port extends java.rmi.Remote {
    AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;

    AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws java.rmi.RemoteException;

    AsynchReply release(AsynchRequest conversation) throws java.rmi.RemoteException;

    AsynchReply background(AsynchRequest conversation) throws java.rmi.RemoteException;
}
