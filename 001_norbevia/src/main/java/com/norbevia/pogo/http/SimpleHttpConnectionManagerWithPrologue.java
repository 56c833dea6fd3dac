package com.norbevia.pogo.http;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

/**
* A simple connection manager which maintains exactly one connection.
* Synchronization is not used.
*/
public class SimpleHttpConnectionManagerWithPrologue extends SimpleHttpConnectionManager {
	private byte[] prologue;
	/**
	 * Create a new simple connection manager.
	 *
	 * @param alwaysClose whether force connection close
	 * @param prologue the prologue bytes for new connections
	 */
	public SimpleHttpConnectionManagerWithPrologue(boolean alwaysClose, byte[] prologue) {
		super(alwaysClose);
		this.prologue = prologue;
	}

	/**
	 * Gets an <code>HttpConnection</code> for the given host configuration.
	 * @param hostConfiguration the configuration specifying the host
	 * @return <code>HttpConnection</code> a connection that can be used to
	 * communicate with the host specified by the configuration
	 */
	public HttpConnection getConnection(HostConfiguration hostConfiguration) {
		return getConnection(hostConfiguration, 0);
	}

	/**
	 * @deprecated Parameterize connection manager and use {@link #getConnectionWithTimeout}.
	 * @param hostConfiguration the host configuration
	 * @param timeout the time to wait for a connection in milliseconds
	 * @return a connection
	 */
	@Deprecated
	public HttpConnection getConnection(HostConfiguration hostConfiguration, long timeout) {
		return getConnectionWithTimeout(hostConfiguration, timeout);
	}

	/**
	 * @param hostConfiguration the host configuration
	 * @param timeout passed on to the superclass
	 * @see SimpleHttpConnectionManager#getConnectionWithTimeout(HostConfiguration, long)
	 */
	@Override
	public HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration, long timeout) {
		// Read the connection before calling super, because super creates and stores one when none
		// exists. After the call, a first use can no longer be detected.
		HttpConnection connTemp = this.httpConnection;
		HttpConnection rVal = super.getConnectionWithTimeout(hostConfiguration, timeout);

		// on first use, replace the plain connection with one that sends the prologue
		if (connTemp == null){
			// The plain connection super just made is discarded. The replacement gets this manager
			// and these defaults, so release and settings behave as they would for the
			// superclass's own connection. Later calls see a non-null connection and reuse it.
			rVal = new HttpConnectionWithPrologue(hostConfiguration, prologue);
			rVal.setHttpConnectionManager(this);
			rVal.getParams().setDefaults(this.getParams());
			this.httpConnection = rVal;
		}
		return this.httpConnection;
	}

}
