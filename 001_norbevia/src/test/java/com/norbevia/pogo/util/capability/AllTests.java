package com.norbevia.pogo.util.capability;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * <p>
 * all JUnit tests of util/capability directory
 * </p>
 */
public class AllTests
{

    /**
     * <p>
     * Gets the test suite of all tests
     * </p>
     *
     * @return suite - TestSuite
     */
    public static Test suite()
    {
        // Each addTestSuite call runs every public test method of that class. A new test class in
        // this package runs only after it is added here.
        TestSuite suite = new TestSuite("Test for com.norbevia.pogo.util.capability");
        //$JUnit-BEGIN$
        suite.addTestSuite(UserCapabilitiesCacheTest.class);
        suite.addTestSuite(UserCapabilitiesCacheXMLTest.class);
        suite.addTestSuite(UserCapabilitiesCacheEnvelopeTest.class);
        suite.addTestSuite(UserCapabilitiesCacheDecodeHandlerTest.class);
        suite.addTestSuite(UserCapabilityBitEncoderTest.class);
        //$JUnit-END$
        return suite;
    }

}
