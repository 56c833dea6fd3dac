// Stand-in for the monitor service's "background" call (an outside service of the product), beside
// the Content Manager stand-in: the conversation handed over goes on in the background, so the
// answer is an asynchReply with status "working", no secondary requests for the caller, and the
// conversation it took over as its primary request.
package com.norbevia.stubs.cm;

import org.dom4j.Element;
import org.dom4j.QName;

public class MonitorServiceBackground {

    /** Answers the body method background (its child "conversation") into respBody. */
    public static void answer(Element method, Element respBody) {
        Element result = respBody.addElement(QName.get("backgroundResponse", CmRequestProcessor.NS_BUS)).addElement("result");
        result.addAttribute(CmRequestProcessor.XSI_TYPE, "bus:asynchReply");
        Element status = result.addElement("status");
        status.addAttribute(CmRequestProcessor.XSI_TYPE, "bus:asynchReplyStatusEnum");
        status.setText("working");
        Element secondary = result.addElement("secondaryRequests");
        secondary.addAttribute(CmRequestProcessor.XSI_TYPE, "SOAP-ENC:Array");
        secondary.addAttribute(QName.get("arrayType", "SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/"), "bus:asynchSecondaryRequest[0]");
        Element conversation = ContentManagerStandIn.child(method, "conversation");
        if (conversation != null) {
            Element primary = conversation.createCopy();
            primary.setQName(QName.get("primaryRequest"));
            result.add(primary);
        }
    }
}
