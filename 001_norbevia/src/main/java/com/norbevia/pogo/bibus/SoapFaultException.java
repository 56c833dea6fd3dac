/*
 * Exception carrying a SOAP fault element and a detail string, both attached after construction
 * through setters.
 */
package com.norbevia.pogo.bibus;

import org.dom4j.Element;

public class SoapFaultException extends CommandExecutionException
{
    /**
     * Marker text for a missing detail; nothing here sets it automatically.
     */
    public static final String NO_DETAILS = "--no details--";

    private static final long serialVersionUID = 1L;
    private Element fault;
    private String  detail;

    public SoapFaultException(String message)
    {
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setFault(Element soapFault) {
        fault = soapFault;
    }

    public Element getFault()
    {
        return fault;
    }

    public String getDetail()
    {
        return detail;
    }
}
