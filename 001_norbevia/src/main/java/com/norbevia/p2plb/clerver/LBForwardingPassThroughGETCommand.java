/*
 * Forwarding command for GET requests that passes the forwarded server's raw response back instead
 * of a response envelope. processResponse copies every raw response header into a text header
 * block ending in a blank line. It chains that block in front of the raw response stream as the
 * single attachment and installs a PogoGETResponder on the message context.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.handlers.dispatchercache.StringHeaderBuilder;
import com.norbevia.pogo.handlers.dispatchercache.io.HeaderInputStream;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.impl.PogoGETResponder;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

public class LBForwardingPassThroughGETCommand extends LBForwardingPassThroughCommand
{
    private MessageContext mc;
    private List<InputStream> attachments;
    
    public LBForwardingPassThroughGETCommand( BIBusEnvelope envelope,
        MessageContext mc, ServerConnection connection, String uriPath )
    {
         super( envelope, mc, connection, uriPath );
         this.mc = mc;
    }

    protected void processResponse() throws Exception
    {
        StringHeaderBuilder headerBuilder = new StringHeaderBuilder();
        InternetHeaders iHeaders = getRawResponseHeaders();
        Enumeration<?> enumHdrs = iHeaders.getAllHeaders();
        while( enumHdrs.hasMoreElements() )
        {
            Header hdr = (Header) enumHdrs.nextElement();
            headerBuilder.setHeader( hdr.getName(), hdr.getValue() );
        }
        // The blank line ends the header block, so what follows in the chained stream reads as the
        // body.
        headerBuilder.addEmptyLine();
        // Capacity one, because exactly one combined stream is added.
        this.attachments = new ArrayList<InputStream>( 1 );
        this.attachments.add( new HeaderInputStream( headerBuilder.toString(),
                                                     getRawResponse() ) );
        mc.setProperty( "pogo.responder", new PogoGETResponder() );
    }
    
    /**
     * attachments is set only in processResponse, so this must not be called before that step has
     * run.
     */
    public Iterator<InputStream> getAttachments()
    {
        return this.attachments.iterator();
    }
    
    public boolean supportsResponseEnvelope()
    {
        return false;
    }
}
