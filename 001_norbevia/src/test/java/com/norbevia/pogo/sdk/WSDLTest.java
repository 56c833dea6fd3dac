/*
 * Points wsdl.name at a resource path with no file behind it, runs the WSDL handler once on a
 * fresh message context, then reads the fault code from that context.
 */
package com.norbevia.pogo.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.impl.MessageContextImpl;

/** A WSDL resource that cannot be read answers the CANNOT_READ_WSDL fault. */
public class WSDLTest
{
    @Test
    public void missingWsdlResourceFaults() throws Exception
    {
        PropertyInserter.setProperty("wsdl.name", "com/norbevia/pogo/sdk/no-such.wsdl");
        MessageContextImpl mc = new MessageContextImpl();
        new WSDL().invokeImpl(mc);
        assertEquals("CANNOT_READ_WSDL", mc.getFault().getMessageCode());
    }
}
