/*
 * Base for watchers of one proxy URL: monitor starts watching, stop ends it, and notifyFailure
 * passes a failure to the callback's pingFaliure.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

public abstract class ProxyPinger
{
    protected final String proxyUrl;

    public ProxyPinger(String proxyUrl)
    {
        this.proxyUrl = proxyUrl;
    }

    public abstract void monitor(PingFailureCallback callback);

    public abstract boolean proxyIsAvailable();

    public abstract void stop();

    public void notifyFailure(PingFailureCallback callback)
    {
        callback.pingFaliure();
    }

}
