package com.norbevia.stubs.host;

import com.norbevia.stubs.cm.ContentManagerServlet;
import com.norbevia.stubs.cm.ContentManagerStandIn;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Stand-in for the application server that hosts the dispatcher: Jetty 9.4 serving the p2pd
 * webapp at /p2pd on the given port, in the foreground, until the process is stopped. It also
 * registers the host's file-notification MBean stand-in (FileNotification). With the system property
 * com.norbevia.stubs.cm.hosted=true it also serves the Content Manager stand-in at /p2pd/servlet,
 * beside the dispatcher, as the real Content Manager shares a dispatcher's web container.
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
        if (Boolean.getBoolean("com.norbevia.stubs.cm.hosted"))
        {
            ContentManagerStandIn contentManager = new ContentManagerStandIn("http://localhost:" + port + "/p2pd/servlet",
                ContentManagerStandIn.class.getResourceAsStream("cmstore.xml"));
            context.addServlet(new ServletHolder(new ContentManagerServlet(contentManager)), "/servlet");
        }
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }
}
