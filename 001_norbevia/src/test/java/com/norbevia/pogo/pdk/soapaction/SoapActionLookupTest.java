/*
 * Checks how SOAPAction lookup handles versions. An action of a supported version that has no
 * mapping falls back to a mapping at another supported version, while an unsupported version finds
 * nothing. With automatic bridging on, a mapping made at the current version is still found
 * directly.
 */
package com.norbevia.pogo.pdk.soapaction;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.clerver.balancer.OMBridgeHelper;
import com.norbevia.pogo.handlers.logic.NoopHandler;
import com.norbevia.pogo.pdk.Handler;

/** A SOAPAction of a supported version that no service maps falls back to another supported version. */
public class SoapActionLookupTest
{
    /**
     * %s is filled with the version number, giving one action string per version.
     */
    private static final String ACTION = "http://www.ibm.com/xmlns/prod/norbevia/systemService/%s/";

    /** A lookup whose current version is 201505, with 201301 supported too. */
    private static SoapActionLookup lookup()
    {
        // Overrides the supported versions so the test does not depend on configuration: 201505 is
        // current and 201301 is also supported.
        return new SoapActionLookup(new OMBridgeHelper("201505") {
            @Override
            public List<String> getSupportedVersions() { return Arrays.asList("201505", "201301"); }
        });
    }

    @Test
    public void unmappedSupportedVersionFallsBackUnsupportedOneDoesNot()
    {
        SoapActionLookup lookup = lookup();
        Handler handler = new NoopHandler();
        lookup.addMapping(String.format(ACTION, "201301"), handler);

        // Only 201301 is mapped, yet the supported 201505 finds that handler.
        assertSame(handler, lookup.lookupSoapAction(String.format(ACTION, "201505")));
        // 199901 is not supported, so there is no fallback and the lookup gives null.
        assertNull(lookup.lookupSoapAction(String.format(ACTION, "199901")));
    }

    @Test
    public void firstMappingAtTheCurrentVersionIsNotBridged()
    {
        // The property is global, so the finally block sets it back to false.
        PropertyInserter.setProperty(SoapActionLookup.ENABLE_AUTOMATIC_BRIDGING, "true");
        try
        {
            SoapActionLookup lookup = lookup();
            Handler handler = new NoopHandler();
            lookup.addMapping(String.format(ACTION, "201505"), handler);

            // With bridging on, the action mapped at the current version still resolves to the
            // handler added for it.
            assertSame(handler, lookup.lookupSoapAction(String.format(ACTION, "201505")));
        }
        finally
        {
            PropertyInserter.setProperty(SoapActionLookup.ENABLE_AUTOMATIC_BRIDGING, "false");
        }
    }
}
