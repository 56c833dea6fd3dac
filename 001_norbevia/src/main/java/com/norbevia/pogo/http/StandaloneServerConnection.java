package com.norbevia.pogo.http;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.util.CAMUtils;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A BiBus connection to a standalone server, i.e. a socket... where there
 * isn't a content manager agent wrapper around.
 */
public class StandaloneServerConnection extends ServerConnection {
	private static final Logger category =
            Hierarchy.getDefaultHierarchy().
                getLoggerFor(StandaloneServerConnection.class.getName());

	private String host;
	private int port;
	private boolean ssl;
	// shared by all instances; set up once on first use
	private static CAMFactory camf = null;
    private CAMUtils camUtils = new CAMUtils();

	/**
	 * Create a connection to a standalone (non-agent wrapped) server.
	 *
	 * @param host The hostname with the remote service
	 * @param port The port of the remote service
	 * @param ssl If SSL is required
	 */
	public StandaloneServerConnection(String host, int port, boolean ssl) {
		this(host, port, ssl,
                    PropertyInserter.getProperty("dispatcher.temp", "../temp/dispatcher"));
	}

	/**
	 * Create a connection to a standalone (non-agent wrapped) server.
	 *
	 * @param host The hostname with the remote service
	 * @param port The port of the remote service
	 * @param ssl If SSL is required
	 * @param tmpDir A directory for temporary storage
	 */
	public StandaloneServerConnection(String host, int port, boolean ssl, String tmpDir) {
		// The superclass gets no host and port -1. The real endpoint is kept here and applied in
		// setupHTTPClient.
		super(new RawPostMethodFactory(), null, -1, tmpDir);

		this.host = host;
		this.port = port;
		this.ssl = ssl;
	}


	/**
	 * Create a connection to a standalone (non-agent wrapped) server.
	 *
	 * @param camUtils Utilities for making CAM connections
	 */
	public StandaloneServerConnection(CAMUtils camUtils) {
		this(null, 0, false);
        // This is set after the chained constructor has run, which replaces the default CAMUtils
        // created by the field initializer.
        this.camUtils = camUtils;
	}

	/**
	 * If there is no camf already established, this will get ready to make a connection.
	 * Worst case scenario, this throws a CAMCryptoException...
	 */
	void initializeCAMFactory() throws CAMCryptoException {
		// camf is static and this check is not synchronized. The factory from whichever instance's
		// camUtils runs first is kept for all instances, and later camUtils are never consulted.
		if (camf == null) {
			camf = camUtils.getCamFactory();
		}
	}

	/**
	 * Releases this connection by ending the current session.
	 */
	protected void releaseImpl() {
		endSession();
	}

    /**
     * Releases the connection and drops the HTTP client.
     */
    public void dispose()
    {
        release();
        // Release first, so the session ends while the client is still set.
        setHttpClient(null);
    }

    /**
     * Recycles the connection and refreshes the HTTP client.
     */
	public synchronized void recycle() {
		super.recycle();

		// The superclass recycles first, then the session is ended.
		refreshHttpClient();
	}

	/**
	 * This method is called when recycling happens. It simply ends the
	 * current session.
	 */
	protected void refreshHttpClient() {
		endSession();
	}

	/**
	 * Sets up an HTTP client, establishing the socket and SSL connection.
	 */
	protected void setupHTTPClient() {
		try {
			initializeCAMFactory();
		} catch (CAMCryptoException cce) {
			// Setup continues after logging, with camf possibly still null.
			category.error("Unable to initialize CAMFactory", cce);
		}
        setupHTTPClient(host, port, ssl, camf);
    }
}
