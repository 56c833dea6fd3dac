package com.norbevia.pogo.http;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;

/**
 * An Http connection that writes a prologue right after
 * the connection is opened.
 */
public class HttpConnectionWithPrologue extends HttpConnection
{
    /** The prologue. */
    private byte[] prologue;

    /**
     * @param hostConfiguration   the HostConfiguration used by this connection
     * @param prologue            the prologue
     */
    public HttpConnectionWithPrologue(HostConfiguration hostConfiguration, byte[] prologue)
    {
        super(hostConfiguration);
        this.prologue = prologue;
    }


    /**
     * Opens the connection, then writes the prologue if there is one.
     *
     * @throws IOException    if an I/O error occurs
     */
    public void open() throws IOException
    {
        // The prologue goes out on every open, before any request bytes are written. A null
        // prologue sends nothing extra.
        superOpen();

        if (this.prologue != null)
        {
            this.write(this.prologue);
        }
    }

    /**
     * Open the connection.
     *
     * @throws IOException    if an I/O error occurs
     */
    protected void superOpen() throws IOException
    {
        // Overriding this hook replaces the underlying open, while open still writes the prologue
        // afterwards.
        super.open();
    }


    /**
     * Gets the prologue used by this connection.
     *
     * @return  the prologue
     */
    byte[] getPrologue()
    {
        return prologue;
    }

}
