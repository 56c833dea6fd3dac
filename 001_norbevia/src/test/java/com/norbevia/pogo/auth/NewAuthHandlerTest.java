/*
 * Tests NewAuthHandler and CookieQuoter. The first test subclasses the handler, swaps in a no-op
 * inner handler and a request modifier, and feeds it a context whose response envelope holds a
 * recoverable-auth fault. The modifier stores the prior response in the savedPriorResponse field
 * so the test can see that it ran. The second test turns on the global quoteCookies property and
 * restores it afterwards.
 */
package com.norbevia.pogo.auth;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.async.test.DummyPogoEngine;
import com.norbevia.pogo.async.test.FakeMessageContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Unit tests class NewAuthHandler
 *
 */
public class NewAuthHandlerTest extends TestCase {
    /**
     * Logger used by the stub auth handler
     */
	private static final Logger cat = Hierarchy.
            getDefaultHierarchy().getLoggerFor(NewAuthHandler.class.getName());
    
    /**
     * Result of the last call of alterRequest
     */
    private BIBusEnvelope savedPriorResponse;
    
    /**
     * Tests the basics of the invokeImpl method
     * 
     * @throws PogoException
     */
    public void testInvokeImpl() throws PogoException {
        // The instance initializer runs after the superclass constructor, so it overrides any
        // auth_handler and reqModifier that the constructor set.
        NewAuthHandler uut = new NewAuthHandler() {
            { // initialization block
                // A stub inner handler that does nothing, backed by DummyPogoEngine, so the test
                // needs no real engine.
                auth_handler = new BasicHandler(NewAuthHandlerTest.cat) {
                    protected PogoEngine getPogoEngine() {
                        return new DummyPogoEngine();
                    }
                    public void invokeImpl(MessageContext mc) throws PogoException {
                        
                    }
                };
                
                reqModifier = new CAMSystemRecoverableHandler() {
                    public void alterRequest(HttpServletRequest requestAsReceived,
                                             BIBusEnvelope priorResponse,
                                             BIBusEnvelope requestToExecute) {
                        // Recording the argument here is the only evidence the test has that
                        // invokeImpl reached alterRequest.
                        savedPriorResponse = priorResponse;
                        if (priorResponse.getFault() != null) {
                            priorResponse.getFault().detach();
                        }
                    }
                };
            }
        };
        
        MessageContext mc = new FakeMessageContext();
        mc.setProperty("setCookieInThisDispatcher", Boolean.TRUE);
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        // The fault carries exception/errorCodeString = camAuthSystemRecoverable, the case the
        // test expects to reach reqModifier.
        responseEnvelope.createFaultElement("faultCode", "faultString");
        responseEnvelope
                .getFault()
                .addElement( "exception" )
                .addElement("errorCodeString")
                .addText("camAuthSystemRecoverable");
        mc.setProperty("response.envelope", responseEnvelope);
        
        uut.invokeImpl(mc);
        
        // A non-null value means alterRequest was called and was given a prior response.
        assertNotNull(savedPriorResponse);
    }

    /**
     * With quoting on, a cookie value that is one double quote is taken as it is
     */
    public void testUnquoteOfALoneQuote() {
        // quoteCookies is process-wide, so the finally block sets it back to "false" rather than
        // to whatever value it held before.
        PropertyInserter.setProperty("quoteCookies", "true");
        try {
            // A lone quote is a single character, so it cannot be both an opening and a closing
            // quote and must come back unchanged.
            assertEquals("\"", CookieQuoter.maybeUnquotedValue("\""));
        } finally {
            PropertyInserter.setProperty("quoteCookies", "false");
        }
    }
}
