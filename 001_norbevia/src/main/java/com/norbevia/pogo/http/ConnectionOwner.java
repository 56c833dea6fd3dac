package com.norbevia.pogo.http;

import com.norbevia.accman.jcam.crypto.CAMFactory;

/**
 * An interface to SHIELD a Connection from its owner (ConnectionPool)
 */
public interface ConnectionOwner
{

    /**
     * Return a connection to its owner
     */
    public void release(ServerConnection aConnection);

    /**
     * This disposes the whole owner and its pooled connections, not just one connection.
     */
    public void dispose();

    /*
     * Indicate whether to dispose or to return to owner to maintain the current
     * "nice" vs. "tough" behavior of the existing model. This should apply to
     * ALL pool implementations whether they are resizable or not
     */
    public boolean isDisposeUponFailure();

    /**
     * A pool built around an existing GenericObjectPool reports a null host and port 0.
     */
    public String getHost();

    public int getPort();

    public boolean getSsl();

    /**
     * Returns the CAM factory held by this owner.
     */
    public CAMFactory getCAMFactory();
}
