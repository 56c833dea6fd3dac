package com.norbevia.p2pd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.norbevia.stubs.cm.ContentManagerStandIn;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the Content Manager stand-in and the webapp in Jetty, each on a free port, as the README's
 * start does, from the test class path; the dispatcher registers in the stand-in and becomes ready
 * through the Content Manager.
 * The tests run with target/install/bin as their working folder (surefire's workingDirectory), so
 * the code's ../configuration, ../logs and ../temp lie in target/install.
 */
public class TestDispatcher
{
    /**
     * Stays null until the first start and marks whether the dispatcher is already up.
     */
    private static Server server;
    private static int port;
    private static ContentManagerStandIn contentManager;

    public static synchronized int start() throws Exception
    {
        // Later calls, from any test class, get the same port back without starting anything.
        if (server != null)
            return port;
        // Binding to port 0 lets the system choose a free port. The socket is closed again so
        // Jetty can bind it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        int cmPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            cmPort = socket.getLocalPort();
        }
        // The working folder is target/install/bin, so ".." is target/install.
        File install = new File("..").getCanonicalFile();
        File configuration = new File(install, "configuration");
        for (String dir : new String[] { "logs", "temp", "configuration" })
            new File(install, dir).mkdirs();
        // Without the basedir property, ../../.. from target/install/bin is the module folder.
        File base = new File(System.getProperty("basedir", "../../.."));
        // the install's configuration folder, as the start lays it out
        for (File file : new File(base, "configuration").listFiles())
            Files.copy(file.toPath(), new File(configuration, file.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String xml = new String(Files.readAllBytes(new File(base, "configuration/configuration.xml").toPath()), StandardCharsets.UTF_8);
        File config = new File(configuration, "configuration.xml");
        // Maps the shipped ports to the chosen ones: 9300 to the webapp and 9301 to the Content
        // Manager. For example, localhost:9300/p2pd becomes localhost:<port>/p2pd. The trailing
        // slash keeps other port numbers untouched.
        xml = xml.replace("localhost:9300/", "localhost:" + port + "/").replace("localhost:9301/", "localhost:" + cmPort + "/");
        // Overwrites the unmodified copy made by the loop above, so it must come after that loop.
        Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.norbevia.cclcfgapi.file", config.getPath());
        // the child-process stand-in's launchers (p2pd/bin) run on the test class path
        for (File file : new File(base, "bin").listFiles())
        {
            File copy = new File(install, "bin/" + file.getName());
            Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Keeps the launcher's executable bit, which Files.copy does not guarantee.
            copy.setExecutable(file.canExecute());
        }
        Files.write(new File(install, "bin/child.classpath").toPath(), System.getProperty("java.class.path").getBytes(StandardCharsets.UTF_8));
        contentManager = ContentManagerStandIn.start(cmPort);

        server = new Server(port);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/p2pd");
        context.setResourceBase(new File(base, "src/main/webapp").getPath());
        // Parent-first loading makes the webapp use the classes on the test class path.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return port;
    }

    /** The Content Manager stand-in that the dispatcher uses. */
    public static ContentManagerStandIn getContentManager()
    {
        return contentManager;
    }

    /** Waits until /p2pd/ping answers 200 (the engine is ready), at most the given time. */
    public static boolean waitUntilReady(long millis) throws Exception
    {
        // Polls every 200 ms and gives false once the time is up. A refused connection makes
        // getResponseCode throw, and that is not retried.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if (get("/p2pd/ping").status == 200)
                return true;
            Thread.sleep(200);
        }
        return false;
    }

    public static Reply get(String path) throws Exception
    {
        return send("GET", path, null, null, null);
    }

    public static Reply post(String path, String contentType, String soapAction, String body) throws Exception
    {
        return send("POST", path, contentType, soapAction, body);
    }

    private static Reply send(String method, String path, String contentType, String soapAction, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // get passes null here, so only POSTs carry a SOAPAction.
        if (soapAction != null)
            connection.setRequestProperty("SOAPAction", soapAction);
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        reply.contentType = connection.getContentType();
        // For codes of 400 and above getInputStream throws, so the error stream is read instead.
        // It can be null, hence the check below.
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            in.close();
        }
        // The body is always decoded as UTF-8, whatever charset the content type names.
        reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return reply;
    }

    public static class Reply
    {
        public int status;
        public String contentType;
        public String body;
    }
}
