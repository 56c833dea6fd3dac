/*
 * Builds the XTS fault-handling request as dom4j elements: createXtsEnvelope starts a new envelope
 * from a copy of a source header, and addBodyFault fills its body with one wrapper element that
 * holds copies of the fault response and the original request, plus a back-button option.
 */
package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class Dom4jXtsRequestFactory extends XtsRequestFactory
{
    private static final Namespace NS_XTS_FAULT = Namespace.get("fault", "http://developer.norbevia.com/schemas/xts/portal/iFaultHandler/1/");

    private static QName qn_xts_handleFault = new QName("handleFault", NS_XTS_FAULT);
    private static QName qn_xts_prompt = new QName("prompt", NS_XTS_FAULT);
    private static QName qn_xts_fault = new QName("fault", NS_XTS_FAULT);
    private static QName qn_xts_originalRequest = new QName("originalRequest", NS_XTS_FAULT);
    private static QName qn_xts_option = new QName("option", NS_XTS_FAULT);

    protected SOAPEnvelope createXtsEnvelope(SOAPEnvelope biBusHeaderSource)
    {
        // The header is copied, so the new envelope does not share the source envelope's header
        // element.
        return new BIBusEnvelope(biBusHeaderSource.getHeader().createCopy());
    }

    protected void addBodyFault(SOAPEnvelope xtsEnvelope, SOAPEnvelope faultEnvelope, SOAPEnvelope originalRequest)
    {
        Element bodyFault = createBodyFault(xtsEnvelope, faultEnvelope);
        bodyFault.addElement(qn_xts_fault).add(faultEnvelope.getEnvelope().createCopy());
        bodyFault.addElement(qn_xts_originalRequest).add(originalRequest.getEnvelope().createCopy());
        addBackButtonOption(bodyFault);
    }

    private Element createBodyFault(SOAPEnvelope xtsEnvelope, SOAPEnvelope faultResponse)
    {
        Element biBusHeader = faultResponse.getHeader().element("biBusHeader");
        // The fault's header must contain a biBusHeader, and the fault must be a BIBusEnvelope;
        // either a Prompt element or pps_promptfault equal to "true" makes this a prompt.
        Boolean isPrompt = (biBusHeader.element("Prompt") != null) ||
            "true".equals(((BIBusEnvelope)faultResponse).getFormValue("pps_promptfault"));
        QName qname = (isPrompt.booleanValue()) ? qn_xts_prompt : qn_xts_handleFault;
        return xtsEnvelope.getBody().addElement(qname);
    }

    private void addBackButtonOption(Element bodyFault)
    {
        // Produces option/param with name="backButton" and text false.
        Element backButtonOption = bodyFault.addElement(qn_xts_option).addElement("param");
        backButtonOption.addAttribute("name", "backButton");
        backButtonOption.addText("false");
    }
}
