package com.norbevia.pogo.util.capability;

/**
 * <p>
 * UserCapabilityCache Exception
 * </p>
 */
public class UserCapabilitiesCacheException extends Exception
{
    private static final long serialVersionUID = -7990191859326815942L;


    /**
     * <p>
     * UserCapabilitiesCacheException
     * </p>
     * 
     * @param string -
     */
    public UserCapabilitiesCacheException( String string )
    {
        super( string );
    }

    /**
     * <p>
     * UserCapabilitiesCacheException
     * </p>
     * 
     * @param string -
     * @param exception -
     */
    public UserCapabilitiesCacheException( String string, Exception exception )
    {
        // Keeps the underlying exception as cause, for example the UnsupportedEncodingException
        // from URL decoding.
        super( string, exception );
    }

}
