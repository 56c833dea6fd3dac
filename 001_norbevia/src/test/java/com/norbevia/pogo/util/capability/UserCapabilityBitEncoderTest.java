/*
 * Fixes how UserCapabilityBitEncoder turns a capability mask string into capability names and into
 * a BigInteger. The string is hexadecimal groups separated by ';', each group 32 bits wide, with
 * the first group the most significant. For example, "1;1" must give 0x100000001. decode lists the
 * names of set bits, with bit 0 before bit 1 for "3". The empty string decodes to an empty list,
 * and a set bit beyond the highest known capability must raise UserCapabilitiesCacheException.
 */
package com.norbevia.pogo.util.capability;

import java.math.BigInteger;
import java.util.ArrayList;

import junit.framework.TestCase;

public class UserCapabilityBitEncoderTest extends TestCase {
    public void testEmptyDecode() throws UserCapabilitiesCacheException {
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("");
        ArrayList decode = bitEncoder.decode();
        assertEquals(0, decode.size());        
    }

    public void testSingleDecode() throws UserCapabilitiesCacheException {
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("1");
        ArrayList decode = bitEncoder.decode();
        assertEquals(1, decode.size());
        assertEquals("canUseAdaptiveAnalytics", decode.get(0));
    }
    public void testSingleDecode2() throws UserCapabilitiesCacheException {
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("2");
        ArrayList decode = bitEncoder.decode();
        assertEquals(1, decode.size());
        assertEquals("canUseAnalysisStudio", decode.get(0));
    }
    public void testSingleDecode3() throws UserCapabilitiesCacheException {
        // 0x80000000 is bit 31, the top bit of a single 32-bit group, and it must still map to a
        // capability.
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("80000000");
        ArrayList decode = bitEncoder.decode();
        assertEquals(1, decode.size());
        assertEquals("canUseConditionalSubscriptions", decode.get(0));
    }
    public void testSingleDecode4() throws UserCapabilitiesCacheException {
        // The leading group is the higher word, so this sets bit 32, not bit 0, and must name a
        // different capability than "1" does.
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("1;0");
        ArrayList decode = bitEncoder.decode();
        assertEquals(1, decode.size());
        assertEquals("canUseReportStudio", decode.get(0));
    }

    public void testDoubleDecode() throws UserCapabilitiesCacheException {
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("3");
        ArrayList decode = bitEncoder.decode();
        assertEquals(2, decode.size());
        assertEquals("canUseAdaptiveAnalytics", decode.get(0));
        assertEquals("canUseAnalysisStudio", decode.get(1));
    }
    public void testLastDecode() throws UserCapabilitiesCacheException {
        // 0x4000 is bit 14 of the third group from the right, so the set bit is 64 + 14 = 78; the
        // test expects it to decode to the last capability.
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("4000;0;0");
        ArrayList decode = bitEncoder.decode();
        assertEquals(1, decode.size());
        assertEquals("canUseUsersGroupsAndRolesTool", decode.get(0));
    }
    public void testOutOfRangeDecode() {
        // A fourth group puts the set bit at 96, past that last capability, so decode must throw
        // rather than return a list.
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("1;0;0;0");
        try {
            bitEncoder.decode();
            fail("Decode didn't throw exception");
        } catch (UserCapabilitiesCacheException e) {
            
        }
        
    }
    public void testGetBitArray() throws UserCapabilitiesCacheException {
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("1");
        BigInteger bigInteger = bitEncoder.createBitArray();
        assertEquals(new BigInteger("1"), bigInteger);
    }
    public void testGetBitArray2() throws UserCapabilitiesCacheException {
        // Traced: the high group 1 shifted left 32 bits plus the low group 1 gives 4294967297,
        // written here as hex 100000001.
        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder("1;1");
        BigInteger bigInteger = bitEncoder.createBitArray();
        assertEquals(new BigInteger("100000001", 16), bigInteger);
    }
    
}
