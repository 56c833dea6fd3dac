/*
 * Tests UserCapabilitiesCache.parse on four inputs: a full cookie, a value without '&', an empty
 * string and a signature-only cookie. They check the resulting signature, the decoded capability
 * names, and the empty state.
 */
package com.norbevia.pogo.util.capability;

import java.util.ArrayList;
import java.util.HashSet;

import junit.framework.TestCase;

/**
 * <p>Junit test for UserCapabilitiesCache</p>
 */
public class UserCapabilitiesCacheTest extends TestCase
{
    private final String can1 = "canUseHTML";
    private final String can2 = "canUseReportStudio";
    private final String can3 = "canUseReportStudioFileManagement";
    private final String can4 = "canUseUserDefinedSQL";
    private final String can5 = "canUseUserDefinedUser";
    
    /**
     * Decodes to can1 through can4, as the first test asserts.
     */
    private final String cookieValue = "2D;8&MS0yLTM="; 
    private final String cookieValue2 = "&MS0yLTM=";    
    private final String cookieSignature = "MS0yLTM=";
    
    /**
     * Fails because it has no '&', so split yields one part, not because of its letter case.
     */
    private final String badCookieValue = "2d;8";
    
    /**
     * Test method for {@link com.norbevia.pogo.util.capability.UserCapabilitiesCache#parse(java.lang.String)}.
     * @throws UserCapabilitiesCacheException 
     */
    public void testUserCapabilitiesCacheParse() throws UserCapabilitiesCacheException
    {
        UserCapabilitiesCache cache = new UserCapabilitiesCache();        
        cache.parse( cookieValue );        
        
        String actualSig = cache.getSignature();
        assertEquals( "CAPCACHE#01", cookieSignature, actualSig );
        
        // A HashSet is used so that membership is checked regardless of the decoded order.
        HashSet capObjs = new HashSet(cache.getCapabilities());
        assertEquals( "CAPCACHE#02", true, capObjs.contains( can1 ) );
        assertEquals( "CAPCACHE#03", true, capObjs.contains( can2 ) );
        assertEquals( "CAPCACHE#04", true, capObjs.contains( can3 ) );
        assertEquals( "CAPCACHE#05", true, capObjs.contains( can4 ) );
        // can5 is a name that the decoded set must not contain.
        assertEquals( "CAPCACHE#06", false, capObjs.contains( can5 ) );
    }
    
    public void testUserCapabilitiesCacheParseFailure()
    {
        UserCapabilitiesCache cache = new UserCapabilitiesCache();        
        try
        {
            cache.parse( badCookieValue );
            fail( "Parse suceeded" );
        }
        catch ( UserCapabilitiesCacheException e )
        {
            // expected
        }
    }
    
    public void testUserCapabilitiesCacheParseEmpty() throws UserCapabilitiesCacheException
    {
        UserCapabilitiesCache cache = new UserCapabilitiesCache();        
        // Splitting "" gives [""], which parse treats as no cookie, so the cache stays empty.
        cache.parse( "" );
        assertEquals( "CAPCACHE#07", true, cache.isEmpty() );
    }
    
    public void testUserCapabilitiesCacheParseSigOnly() throws UserCapabilitiesCacheException
    {
        UserCapabilitiesCache cache = new UserCapabilitiesCache();        
        // The leading '&' leaves an empty capability part, which is expected to decode to no
        // capabilities while keeping the signature.
        cache.parse( cookieValue2 );
        ArrayList capObjs = cache.getCapabilities();
        assertEquals("CAPCACHE#08",0,capObjs.size());
        assertEquals("CAPCACHE#09",cookieSignature,cache.getSignature());
    }

}
