/*
 * Holds the capability names and signature carried in one cookie value of the form "<encoded
 * capabilities>&<signature>". parse splits the value, has UserCapabilityBitEncoder decode the
 * first part into the capability list, and keeps the second part as the signature. addCapability
 * and addSignature fill the same two fields directly, and isEmpty reports whether neither has been
 * set.
 */
package com.norbevia.pogo.util.capability;

import java.util.ArrayList;

/**
 * <p>
 * Maps a cookie to the component capabilities
 * </p>
 */
public class UserCapabilitiesCache
{

    private ArrayList capabilities = new ArrayList();
    private String signature;
    
    private static final String SIGNATURE_SEPARATOR = "&";
    
    
    public void parse( String cookie_value ) throws UserCapabilitiesCacheException
    {
        // String.split drops trailing empty parts, so "2D;8&" yields one part and is rejected
        // below, while "&sig" keeps an empty first part.
        String[] split = cookie_value.split( SIGNATURE_SEPARATOR );

        // Splitting "" gives [""], so an empty cookie leaves the cache unchanged and still empty.
        if ( checkForNoMatch( split ) )
            return;

        parseSplit( split );

    }

    private boolean checkForNoMatch( String[] split )
    {
        return (split.length == 1) && (split[0].equals( "" ));
    }

    private void parseSplit( String[] split ) throws UserCapabilitiesCacheException
    {
        // Any value without exactly one '&' ends here, for example "2d;8".
        if ( split.length != 2 )
            throw new UserCapabilitiesCacheException( "improperly signed cookie" );

        UserCapabilityBitEncoder bitEncoder = new UserCapabilityBitEncoder( split[0] );
        capabilities = bitEncoder.decode();
        checkSignature( split[1] );
    }

    private void checkSignature( String signatureValue ) throws UserCapabilitiesCacheException
    {
        // The signature part is stored unchanged.
        signature = signatureValue;
        
        if( (signature==null)&&(capabilities.size()>0) )
            throw new UserCapabilitiesCacheException( "Signature not present" );            
    }

    public ArrayList getCapabilities()
    {
        return capabilities;
    }

    public String getSignature()
    {
        return signature;
    }

    public void addCapability( String capability )
    {
        capabilities.add( capability );
    }

    public void addSignature( String cookieSignature )
    {
        signature = cookieSignature;       
    }

    public boolean isEmpty()
    {
        // Only a fresh cache, or one after parse(""), has neither field set.
        return (signature==null)&&(capabilities.isEmpty());
    }
}
