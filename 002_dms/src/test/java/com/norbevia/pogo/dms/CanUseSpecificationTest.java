/*
 * Tests DMSCMAccess.canUseSpecification on hand-built SOAP envelopes whose userCapabilityCache
 * holds a capability list and an optional signature. Class setup writes a temporary configuration
 * file and points the com.norbevia.cclcfgapi.file property at it before any test runs. sign
 * computes an HMAC over the capability text through CAMFactory's signing session and
 * Base64-encodes it. check wraps the list and signature in an envelope and exposes it through a
 * proxy MessageContext. Acceptance needs both a signature over the exact text and
 * canUseSpecifications in that text.
 */
package com.norbevia.pogo.dms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.log.Hierarchy;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The capability check of the data movement service: a specification may run only when the
 * request's user capabilities carry canUseSpecifications and their signature verifies.
 */
public class CanUseSpecificationTest
{
    private static final String CAN = "<userCapabilities><item>canUseSpecifications</item></userCapabilities>";

    @BeforeClass
    public static void configuration() throws Exception
    {
        File config = File.createTempFile("dmsconfig", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), "<configuration><disp_sharedsecret>dms-test-secret</disp_sharedsecret></configuration>".getBytes("UTF-8"));
        // Set once per class, before sign or the access check run in any test.
        System.setProperty("com.norbevia.cclcfgapi.file", config.getPath());
    }

    private static String sign(String capabilities) throws Exception
    {
        CAMFactory factory = new CAMFactory();
        factory.initialize(null);
        // The HMAC covers the UTF-8 bytes of the very string later placed in the envelope, so any
        // change to that text yields a different signature.
        return Base64.getEncoder().encodeToString(factory.createSigningSession().hmac(capabilities.getBytes("UTF-8")));
    }

    private static boolean check(String capabilities, String signature) throws Exception
    {
        final BIBusEnvelope envelope = new BIBusEnvelope(new StringReader(
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><SOAP-ENV:Header><bus:biBusHeader>"
            + "<bus:userCapabilityCache>" + capabilities + (signature == null ? "" : "<signature>" + signature + "</signature>")
            + "</bus:userCapabilityCache></bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body/></SOAP-ENV:Envelope>"));
        MessageContext mc = (MessageContext) Proxy.newProxyInstance(MessageContext.class.getClassLoader(),
            new Class[] {MessageContext.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // The proxy answers only getProperty("request.envelope"); every other method
                    // returns null.
                    return "getProperty".equals(method.getName()) && "request.envelope".equals(args[0]) ? envelope : null;
                }
            });
        return new DMSCMAccess(Hierarchy.getDefaultHierarchy().getLoggerFor("test")).canUseSpecification(mc);
    }

    @Test
    public void signedCapabilityIsAccepted() throws Exception
    {
        assertTrue(check(CAN, sign(CAN)));
    }

    @Test
    public void unsignedTamperedOrMissingCapabilityIsRefused() throws Exception
    {
        // Three refusals follow. The first has no signature. The second signs a different list
        // than the one sent. The third is correctly signed but its list lacks
        // canUseSpecifications.
        assertFalse(check(CAN, null));
        String other = "<userCapabilities><item>canUseQueryStudio</item></userCapabilities>";
        assertFalse(check(CAN, sign(other)));
        assertFalse(check(other, sign(other)));
    }
}
