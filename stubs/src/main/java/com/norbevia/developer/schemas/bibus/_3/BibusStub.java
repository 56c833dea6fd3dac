// Stand-in for the outside SOAP API library: the common part of the service stubs. Each call goes
// over HTTP through Axis 1.4 as an RPC/encoded SOAP request, with the biBusHeader as a SOAP header;
// the biBusHeader the response brings back is kept and sent with the next call, so a conversation
// carries on.
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.serviceContext.ServiceContext;

public abstract class BibusStub extends org.apache.axis.client.Stub {

    static final String BIBUS_HEADER = "biBusHeader";

    private final ServiceContext serviceContext = new ServiceContext();

    protected BibusStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        this.service = service == null ? new org.apache.axis.client.Service() : service;
        this.cachedEndpoint = endpointURL;
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    /** The biBusHeader goes to the service context; other headers are Axis's own. */
    public void setHeader(String namespace, String partName, Object headerValue) {
        if (BIBUS_HEADER.equals(partName)) {
            serviceContext.setImplicitHeader(namespace, partName, headerValue);
        } else {
            super.setHeader(namespace, partName, headerValue);
        }
    }

    /** The value of the named header as the bean it holds, or null. */
    public Object getHeaderObject(String namespace, String partName) {
        SOAPHeaderElement header = BIBUS_HEADER.equals(partName)
                ? serviceContext.getImplicitHeader(namespace, partName) : getHeader(namespace, partName);
        if (header == null) {
            return null;
        }
        try {
            Object value = header.getObjectValue();
            if (value == null || value instanceof String) {
                value = header.getValueAsType(BibusTypes.qname(partName), BiBusHeader.class);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    protected Call createCall() throws RemoteException {
        try {
            // Axis-generated stubs start from _createCall and copy the maintainSession setting and
            // every property set through _setProperty onto each Call; this stub calls
            // service.createCall directly and copies only endpoint, timeout, username and
            // password, so those other settings never reach the request.
            Call call = (Call) service.createCall();
            if (cachedEndpoint != null) {
                call.setTargetEndpointAddress(cachedEndpoint);
            }
            if (cachedTimeout != null) {
                call.setTimeout(cachedTimeout);
            }
            if (cachedUsername != null) {
                call.setUsername(cachedUsername);
            }
            if (cachedPassword != null) {
                call.setPassword(cachedPassword);
            }
            call.setProperty(AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
            BibusTypes.register(call);
            return call;
        } catch (javax.xml.rpc.ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
    }

    static QName xmlType(Class cls) {
        if (cls == null || cls == Void.TYPE) {
            return XMLType.AXIS_VOID;
        }
        if (cls.isArray()) {
            return Constants.SOAP_ARRAY;
        }
        if (cls == String.class) {
            return Constants.XSD_STRING;
        }
        return BibusTypes.qname(BibusTypes.xmlName(cls.getName().substring(cls.getName().lastIndexOf('.') + 1)));
    }

    /**
     * Invokes operation op of the service whose namespace is serviceNamespace, with the given
     * SOAPAction, named parameters and return class.
     */
    protected Object invoke(String serviceNamespace, String soapAction, String op, String[] names, Class[] types,
            Object[] args, Class returnType) throws RemoteException {
        // Each operation of an Axis-generated stub throws NoEndPointException before building the
        // Call when no endpoint is cached; this stub makes no such check and just leaves the
        // endpoint unset on the Call.
        Call call = createCall();
        call.setOperationStyle(org.apache.axis.constants.Style.RPC);
        call.setOperationUse(org.apache.axis.constants.Use.ENCODED);
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        call.setUseSOAPAction(true);
        call.setSOAPActionURI(soapAction);
        call.setOperationName(new QName(serviceNamespace, op));
        for (int i = 0; i < names.length; i++) {
            call.addParameter(new QName("", names[i]), xmlType(types[i]), types[i], ParameterMode.IN);
            if (types[i].isArray()) {
                // SOAP-encoded arrays carry their members as <item> elements
                call.getOperation().getParamByQName(new QName("", names[i])).setItemQName(new QName("", "item"));
            }
        }
        if (returnType == null) {
            call.setReturnType(XMLType.AXIS_VOID);
        } else {
            call.setReturnType(xmlType(returnType), returnType);
        }
        setRequestHeaders(call);
        SOAPHeaderElement[] explicit = serviceContext.getExplicitHeaders();
        for (int i = 0; i < explicit.length; i++) {
            call.addHeader(explicit[i]);
        }
        SOAPHeaderElement biBusHeader = serviceContext.getImplicitHeader(BibusTypes.NS, BIBUS_HEADER);
        if (biBusHeader != null) {
            call.addHeader(biBusHeader);
        }
        setAttachments(call);
        Object resp;
        try {
            resp = call.invoke(args);
        } finally {
            serviceContext.updateImplicitHeader(call, BibusTypes.NS, BIBUS_HEADER);
            serviceContext.updateExplicitHeaders(call);
        }
        if (resp instanceof RemoteException) {
            throw (RemoteException) resp;
        }
        extractAttachments(call);
        if (returnType == null || resp == null || returnType.isInstance(resp)) {
            return resp;
        }
        return org.apache.axis.utils.JavaUtils.convert(resp, returnType);
    }
}
