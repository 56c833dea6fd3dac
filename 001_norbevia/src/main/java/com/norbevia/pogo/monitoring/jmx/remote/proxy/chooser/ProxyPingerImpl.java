/*
 * Polls a proxy's checkproxy servlet over HTTP on a timer and reports the first failed poll. The
 * URL to poll is derived once from the JMX URL, and the one-argument constructor opens a
 * connection to it. monitor schedules a task that calls proxyIsAvailable every interval. On the
 * first unavailable result the timer is cancelled and the callback is told, so each instance
 * reports at most one failure.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.http.SimpleHttpConnection;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.threads.SafeTimerTask;

import java.util.Timer;

public class ProxyPingerImpl extends ProxyPinger
{
	private static PogoLogger log = PogoLogger.getLogger();
	private static final String CHECKPROXY_EXTENSION = "/servlet/dispatch/checkproxy";
    /**
     * Both the initial delay and the period of the ping task, in milliseconds.
     */
    private static final int PROXY_PING_INTERVAL = 10000;

	protected String proxyPingUrl;
	private SimpleHttpConnection connection;
	private Timer timer;
	
	public ProxyPingerImpl(String jmxurl)
	{
		this(jmxurl, new Timer(true));
		// Runs after this(...) so proxyPingUrl is already set; a failure here leaves connection
		// null, which proxyIsAvailable treats as unavailable.
		connection = createSimpleHttpConnection();
	}

	public ProxyPingerImpl(String jmxurl, Timer timer)
	{
		super(jmxurl);
		proxyPingUrl = MBeanUtils.getHostUrlFromHessianUrl(jmxurl) + CHECKPROXY_EXTENSION;
		this.timer = timer;
	}

	public void setHttpConnection(SimpleHttpConnection simpleHttpConnection) {
		connection = simpleHttpConnection;
	}
	
	protected SimpleHttpConnection createSimpleHttpConnection()
	{
		try {
			return getNewSimpleHttpConnection();
		}
		catch (Exception e) {
			log.error("ProxyPingerImpl() - Unable to create connection to '" + proxyPingUrl + "'. Ping to the proxy server will fail. ", e);
			return null;
		}
	}

	protected SimpleHttpConnection getNewSimpleHttpConnection() throws Exception {
		return SimpleHttpConnection.getNewConnection(proxyPingUrl);
	}
	
	public void monitor(PingFailureCallback callback)
	{
		monitor(callback, PROXY_PING_INTERVAL);
	}
	
	protected void monitor(final PingFailureCallback callback, int pingInterval)
	{
		log.debug("monitor() - start timer to monitor proxy server '" + proxyPingUrl + "'");
		
		timer.schedule(new SafeTimerTask("JMXProxyPinger")
        {
            public void safeRun()
            {
                if (!proxyIsAvailable()) {
                	cancelTimer(callback);
                }
            }
            
        }, pingInterval, pingInterval);
	}
	
	protected void cancelTimer(PingFailureCallback callback)
    {
		log.debug("cancelTimer() - The proxy server '" + proxyPingUrl + "' is not available any more, cancel the timer.");
	    // A cancelled Timer cannot be scheduled again, so a new pinger is needed to resume
	    // watching.
	    timer.cancel();
	    notifyFailure(callback);
    }
	
	public boolean proxyIsAvailable()
	{
		String response = null;
		if (connection != null) {
			response = connection.get();
		}
		// A missing connection or a null response both count as unavailable.
		return response != null;
	}
       
    public void notifyFailure(PingFailureCallback callback)
    {
        callback.pingFaliure();
    }
	
	public void stop()
	{
		log.debug("stop() - stop pingging if the proxy server is avaliable or not.");
		if (timer != null) {
			timer.cancel();
		}
	}
}
