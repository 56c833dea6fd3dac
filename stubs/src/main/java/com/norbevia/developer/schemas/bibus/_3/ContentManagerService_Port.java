// Stand-in for the outside SOAP API library: the Content Manager service port (called members only).
package com.norbevia.developer.schemas.bibus._3;

public interface ContentManagerService_Port extends java.rmi.Remote {
    BaseClass[] add(SearchPathSingleObject parentPath, BaseClass[] objects, AddOptions options) throws java.rmi.RemoteException;

    BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options) throws java.rmi.RemoteException;

    void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws java.rmi.RemoteException;
}
