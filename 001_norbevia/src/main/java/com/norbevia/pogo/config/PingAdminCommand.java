/*
 * Answers a ping admin command with the dispatcher's uptime in seconds and its version string, in
 * one of two shapes. getNameParser reads the dispatcher from the dispatcherPath element, or falls
 * back to the older dispatcher element. That fallback sets isDeprecatedVersion, which executeImpl
 * later reads to choose between a pingReply wrapper and two bare elements.
 */
package com.norbevia.pogo.config;

import com.norbevia.pogo.bibus.BIBusResponse;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.Version;

import java.util.Date;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * PingAdminCommand is a lightweight way to keep track of a dispatcher,
 * but also return information about its state. Is also compatible with the
 * deprecated ping format.
 * @see PingV1AdminCommand
 */
public class PingAdminCommand extends AdminCommand
{
    /**
     * Stays false unless getDeprecatedDispatcherElement has run, so getNameParser must be called
     * before executeImpl for an old-format request to get an old-format answer.
     */
    private boolean isDeprecatedVersion;
	
    public PingAdminCommand(Element e, MessageContext mc)
    {
        super(e, mc);
    }

    @Override
    public boolean executeImpl(BIBusResponse response)
    {
        try {
            if(isDeprecatedVersion)
                generateDeprecatedResponse(response);
            else
                generateResponse(response);
            return true;
        }
        catch(Exception e) {
            response.addFault(e);
            return false;
        }
    }

    private void generateResponse(BIBusResponse response)
    {
        Element pingReplyElement = DocumentHelper.createElement("pingReply");
        pingReplyElement.add(createUptimeElement());
        pingReplyElement.add(createVersionElement());
        response.addResponse(pingReplyElement);
    }
    
    /**
     * The old format adds upTime and version as two separate response elements with no wrapper.
     */
    private void generateDeprecatedResponse(BIBusResponse response)
    {
        Element resp = createUptimeElement();
        response.addResponse(resp);
        resp = createVersionElement();
        response.addResponse(resp);
    }
    
    Element createUptimeElement()
    {
        Element resp = DocumentHelper.createElement("upTime");
        resp.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
        Date now = new Date();
        // Milliseconds since the servlet start time, divided by 1000 with truncation: a difference
        // of 90500 ms gives 90.
        long uptime = (now.getTime() - PogoServlet.starttime.getTime()) / 1000;
        resp.addText(Long.toString(uptime));
        return resp;
    }
    
    Element createVersionElement()
    {
        Element resp = DocumentHelper.createElement("version");
        resp.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        resp.addText(getVersion());
        return resp;
    } 

    private String getVersion()
    {
        return Version.getVersionStr();
    }

    @Override
    DispatcherNameParser getNameParser() throws Exception
    {
        // The parser is built once and cached; if neither element is present, dispatcherElement is
        // null and getText throws.
        if(nameParser == null) {
            Element dispatcherElement = getDispatcherElement();
            String  dispatcherName = dispatcherElement.getText();
            nameParser = new DispatcherNameParser(dispatcherName);
        }
        return nameParser;
    }
    
    Element getDispatcherElement()
    {
        Element serviceElement = getDispatcherPathElement();
        if(serviceElement != null)
            return serviceElement;
        return getDeprecatedDispatcherElement();
    }
    
    Element getDispatcherPathElement()
    {
        return getCommandElement().element("dispatcherPath");
    }
    
    Element getDeprecatedDispatcherElement()
    {
        // The flag is set as a side effect before the lookup, even when the old element is missing
        // too.
        isDeprecatedVersion = true;
        return getCommandElement().element("dispatcher");
    }
  
    @Override
    String getResponseName()
    {
        return "pingResponse";
    }
}
