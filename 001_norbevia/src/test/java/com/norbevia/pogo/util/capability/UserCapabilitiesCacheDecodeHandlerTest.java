package com.norbevia.pogo.util.capability;

import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import java.util.Locale;

import junit.framework.TestCase;

/**
 * <p>
 * JUnit tests for UserCapabilitiesCacheDecodeHandler class
 * </p>
 *
 */
public class UserCapabilitiesCacheDecodeHandlerTest extends TestCase
{
    /**
     * <p>
     * setUp UserCapabilitiesCacheDecodeHandlerTest
     * </p>
     *
     * @see java.util.Locale#setDefault(java.util.Locale)
     *
     * @throws java.lang.Exception -
     */
    protected void setUp() throws Exception
    {
        // Fixes the default locale so the error message lookup in the failure test does not depend
        // on the machine's locale.
        Locale.setDefault(Locale.ENGLISH);
    }
    /**
     * <p>
     * tests invokeImpl when no envelope
     * </p>
     *
     * @see com.norbevia.pogo.impl.MessageContextImpl#MessageContextImpl()
     * @see com.norbevia.pogo.util.capability.UserCapabilitiesCacheDecodeHandler#invokeImpl(com.norbevia.pogo.pdk.MessageContext)
     *
     * @throws com.norbevia.pogo.pdk.PogoException -
     */
    public void testInvokeImpl() throws PogoException
    {
        //need to test when the envelope does not exist
        UserCapabilitiesCacheDecodeHandler handler = new UserCapabilitiesCacheDecodeHandler();
        // A fresh context has no "request.envelope" property, so invokeImpl must return quietly
        // without throwing.
        MessageContext mc = new MessageContextImpl();
        handler.invokeImpl( mc );
    }
    /**
     * <p>
     * tests invokeImpl when no cookie exists
     * </p>
     *
     * @see com.norbevia.pogo.impl.MessageContextImpl#MessageContextImpl()
     * @see com.norbevia.pogo.pdk.BIBusEnvelope#BIBusEnvelope()
     * @see com.norbevia.pogo.pdk.MessageContext#setProperty(java.lang.String, java.lang.Object)
     * @see com.norbevia.pogo.util.capability.UserCapabilitiesCacheDecodeHandler#invokeImpl(com.norbevia.pogo.pdk.MessageContext)
     *
     * @throws com.norbevia.pogo.pdk.PogoException -
     */
    public void testInvokeImplWithEnvelope() throws PogoException
    {
        //need to test when the envelope exist
        UserCapabilitiesCacheDecodeHandler handler = new UserCapabilitiesCacheDecodeHandler();
        MessageContext mc = new MessageContextImpl();

        // The envelope carries no userCapabilities cookie. The cache is empty, no cookie is found,
        // and nothing is decoded or thrown.
        BIBusEnvelope envelope = new BIBusEnvelope();
        mc.setProperty( "request.envelope", envelope );

        handler.invokeImpl( mc );
    }
    /**
     * <p>
     * tests invokeImpl when a bad cookie exists
     * </p>
     *
     * @see com.norbevia.pogo.impl.MessageContextImpl#MessageContextImpl()
     * @see com.norbevia.pogo.pdk.MessageContext#setProperty(java.lang.String, java.lang.Object)
     * @see com.norbevia.pogo.pdk.BIBusEnvelope#BIBusEnvelope()
     * @see com.norbevia.pogo.pdk.BIBusEnvelope#setCookie(java.lang.String, java.lang.String)
     * @see com.norbevia.pogo.util.capability.UserCapabilitiesCacheDecodeHandler#invokeImpl(com.norbevia.pogo.pdk.MessageContext)
     */
    public void testInvokeImplException()
    {
        UserCapabilitiesCacheDecodeHandler handler = new UserCapabilitiesCacheDecodeHandler();
        MessageContext mc = new MessageContextImpl();

        BIBusEnvelope envelope = new BIBusEnvelope();
        // This value has no "&signature" part. The test expects decoding to fail and the handler
        // to turn that failure into a PogoException.
        String bad_cookie_value = "2D;8";
        envelope.setCookie( "userCapabilities", bad_cookie_value ); //$NON-NLS-1$
        mc.setProperty( "request.envelope", envelope );
        try
        {
            handler.invokeImpl( mc );
            // Reached only if invokeImpl returned normally, which this test counts as a failure.
            fail( "no exception" );
        }
        catch ( PogoException e )
        {
            /*
             * expected
             */
        }
    }
    
}
