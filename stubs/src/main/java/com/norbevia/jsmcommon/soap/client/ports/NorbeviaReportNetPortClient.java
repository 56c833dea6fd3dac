// Stand-in for the outside job-scheduling SOAP library: a Content Manager port client that sends
// the attachments given to it with its next add, through the bibus Axis stub.
package com.norbevia.jsmcommon.soap.client.ports;

import java.net.URL;
import java.rmi.RemoteException;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.jsmcommon.soap.util.JobBiBusHeaders;

public class NorbeviaReportNetPortClient {
    private final ContentManagerServiceStub stub;

    public NorbeviaReportNetPortClient(String url, JobBiBusHeaders headers) {
        try {
            stub = (ContentManagerServiceStub) new ContentManagerService_ServiceLocator().getcontentManagerService(new URL(url));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad Content Manager address " + url, e);
        }
        if (headers != null && headers.getBiBusHeader() != null) {
            stub.setHeader("", "biBusHeader", headers.getBiBusHeader());
        }
    }

    public void addAttachment(Object attachment) {
        stub.addAttachment(attachment);
    }

    /** Adds one object under parentPath; returns the object the Content Manager added. */
    public BaseClass add(String parentPath, BaseClass object, AddOptions options) throws RemoteException {
        BaseClass[] added = stub.add(new SearchPathSingleObject(parentPath), new BaseClass[] {object}, options);
        stub.clearAttachments();
        return added == null || added.length == 0 ? null : added[0];
    }
}
