/*
 * Forwards a request unchanged over a ServerConnection supplied by the caller, to a path given at
 * construction, carrying the incoming request headers taken from the message context. The path is
 * URL-encoded once in the constructor and returned as the request context. Auto-release is turned
 * off, the response body step does nothing, and the response envelope is reported as supported.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.bibus.BIBusPassThroughCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.URLEncoderDecoder;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetHeaders;

public class LBForwardingPassThroughCommand extends BIBusPassThroughCommand
{
    private static final PogoLogger log = PogoLogger.getLogger();
        
    private ServerConnection connection;
    private String uriPath;

    public LBForwardingPassThroughCommand( BIBusEnvelope envelope,
        MessageContext mc, ServerConnection connection, String uriPath )
    {
         super( envelope, getRequestHeaders( mc ), mc );
         this.connection = connection;
         // Encoded once here, so fetchRequestContext returns the same encoded string every time; a
         // null path stays null.
         this.uriPath = encodePath( uriPath );
         setAutoRelease( false );
    }

    private String encodePath( String path )
    {
        if ( path != null )
        {
            try
            {
                // UTF-8 encoding with both option flags passed as false.
                path = URLEncoderDecoder.encode( path, "UTF-8", false, false );
            }
            catch ( UnsupportedEncodingException e )
            {
                // keep the path unencoded if UTF-8 is unsupported
            }
        }
        return path;
    }

    private static InternetHeaders getRequestHeaders( MessageContext mc )
    {
        return ( (InternetHeaders) mc.getProperty( "request.headers" ) );
    }

    protected String fetchRequestContext()
    {
        return uriPath;
    }

    protected ServerConnection fetchServerConnection()
    {
        return this.connection;
    }

    public boolean supportsResponseEnvelope()
    {
        return true;
    }

    /**
     * Overrides the base body step with nothing, so this class does no processing of the response
     * body.
     */
    protected void processResponseBody() throws CommandExecutionException
    {

    }
    
    
    // For testing
    public void updateRequestForTesting() throws CommandExecutionException
    {
        // Exposes the protected updateRequest so tests can check the built request.
        updateRequest();
    }
}
