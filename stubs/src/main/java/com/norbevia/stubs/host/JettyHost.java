package com.norbevia.stubs.host;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Stand-in for the application server that hosts the dispatcher: Jetty 9.4 serving the p2pd
 * webapp at /p2pd on the given port, in the foreground, until the process is stopped. It also
 * registers the host's file-notification MBean stand-in (FileNotification).
 * Usage: JettyHost <port> <webapp folder or war>
 */
public class JettyHost
{
    public static void main(String[] args) throws Exception
    {
        Server server = start(Integer.parseInt(args[0]), args[1]);
        server.join();
    }

    public static Server start(int port, String webapp) throws Exception
    {
        // the host's file-notification MBean, which the drop-in folder monitor notifies
        FileNotification.register();
        Server server = new Server(port);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/p2pd");
        context.setWar(webapp);
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }
}
