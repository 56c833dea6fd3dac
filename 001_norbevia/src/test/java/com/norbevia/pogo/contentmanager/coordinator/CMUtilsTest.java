package com.norbevia.pogo.contentmanager.coordinator;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.norbevia.pogo.bibus.SoapFaultException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class CMUtilsTest {

    @Test
    public void listedCodeWithoutAQuotedClassRethrowsTheFault() {
        Element fault = DocumentHelper.createDocument().addElement("Fault");
        fault.addElement("detail").addElement("messageString").setText("CM-REQ-4016 The class is not valid.");
        SoapFaultException sfe = new SoapFaultException("fault");
        sfe.setFault(fault);
        try {
            CMUtils.getInvalidService(sfe);
            fail("the fault was not rethrown");
        } catch (SoapFaultException e) {
            assertSame(sfe, e);
        }
    }
}
