// Stand-in for the outside SOAP API library: the Content Manager service stub, over SOAP through
// Axis 1.4 (SOAPAction http://developer.norbevia.com/schemas/contentManagerService/1).
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.RemoteException;

public class ContentManagerServiceStub extends BibusStub implements ContentManagerService_Port {
    static final String NS = "http://developer.norbevia.com/schemas/contentManagerService/1";

    public ContentManagerServiceStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super(endpointURL, service);
    }

    public BaseClass[] add(SearchPathSingleObject parentPath, BaseClass[] objects, AddOptions options) throws RemoteException {
        return (BaseClass[]) invoke(NS, NS, "add", new String[] {"parentPath", "objects", "options"},
                new Class[] {SearchPathSingleObject.class, BaseClass[].class, AddOptions.class},
                new Object[] {parentPath, objects, options}, BaseClass[].class);
    }

    public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options) throws RemoteException {
        return (BaseClass[]) invoke(NS, NS, "query", new String[] {"search", "properties", "sortBy", "options"},
                new Class[] {SearchPathMultipleObject.class, PropEnum[].class, Sort[].class, QueryOptions.class},
                new Object[] {search, properties, sortBy, options}, BaseClass[].class);
    }

    public void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws RemoteException {
        invoke(NS, NS, "logon", new String[] {"credentials", "roles"},
                new Class[] {XmlEncodedXML.class, SearchPathSingleObject[].class},
                new Object[] {credentials, roles}, null);
    }
}
