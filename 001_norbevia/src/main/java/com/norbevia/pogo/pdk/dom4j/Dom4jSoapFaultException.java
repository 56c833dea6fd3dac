/*
 * Builds a SOAP fault exception from a body fault. The fault detail XML, or a fixed placeholder
 * when the detail is absent, becomes this exception's detail, and the body fault is then linked
 * back to this exception.
 */
package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;

public class Dom4jSoapFaultException extends SoapFaultException
{
  private static final long serialVersionUID = 1L;

  /**
   * Create a processor-specific exception.
   * 
   * @param bodyFault
   */
  public Dom4jSoapFaultException(BodyFault bodyFault)
  {
    super("");
    setDetail(bodyFault.getDetail());
    bodyFault.setExceptionFault(this);
  } // constructor

  private void setDetail(BodyFaultDetail faultDetail)
  {
    setDetail(faultDetail.isPresent() ? faultDetail.asXML() : "--no details--");
  } // setDetail
  
} // class Dom4jSoapFaultException
