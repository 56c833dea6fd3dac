// Stand-in for a patched Axis class that the outside SOAP API library ships: the SOAP headers a
// service stub carries from call to call. Implicit headers (such as biBusHeader) are replaced by
// the one each response brings back; explicit headers are the others that were set.
package org.apache.axis.serviceContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

public class ServiceContext {

    private final Map implicitHeaders = new LinkedHashMap();
    private final List explicitHeaders = new ArrayList();

    /** Sets the implicit header called name; the namespace is the one it goes out in. */
    public void setImplicitHeader(String namespace, String name, Object value) {
        implicitHeaders.put(name, value instanceof SOAPHeaderElement ? value : new SOAPHeaderElement(namespace, name, value));
    }

    /** The implicit header called name (any namespace), or null. */
    public SOAPHeaderElement getImplicitHeader(String namespace, String name) {
        return (SOAPHeaderElement) implicitHeaders.get(name);
    }

    public SOAPHeaderElement[] getExplicitHeaders() {
        return (SOAPHeaderElement[]) explicitHeaders.toArray(new SOAPHeaderElement[explicitHeaders.size()]);
    }

    public void addExplicitHeader(SOAPHeaderElement header) {
        explicitHeaders.add(header);
    }

    /** Takes the header called name from the call's response, when there is one. */
    public void updateImplicitHeader(Call call, String namespace, String name) throws AxisFault {
        SOAPHeaderElement header = findResponseHeader(call, name);
        if (header != null) {
            implicitHeaders.put(name, header);
        }
    }

    /** An explicit header that the response carries again replaces the one sent. */
    public void updateExplicitHeaders(Call call) throws AxisFault {
        for (int i = 0; i < explicitHeaders.size(); i++) {
            SOAPHeaderElement sent = (SOAPHeaderElement) explicitHeaders.get(i);
            SOAPHeaderElement back = findResponseHeader(call, sent.getName());
            if (back != null) {
                explicitHeaders.set(i, back);
            }
        }
    }

    private static SOAPHeaderElement findResponseHeader(Call call, String name) throws AxisFault {
        if (call == null || call.getMessageContext() == null) {
            return null;
        }
        Message response = call.getMessageContext().getResponseMessage();
        if (response == null) {
            return null;
        }
        SOAPEnvelope env = response.getSOAPEnvelope();
        for (Iterator it = env.getHeaders().iterator(); it.hasNext();) {
            SOAPHeaderElement h = (SOAPHeaderElement) it.next();
            if (name.equals(h.getName())) {
                return h;
            }
        }
        return null;
    }
}
