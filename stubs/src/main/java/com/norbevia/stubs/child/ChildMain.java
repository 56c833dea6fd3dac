// Stand-in for the product's child processes (report server, planning data service, toolkit
// server, data movement worker): one program that the services start through their exe_name
// launcher scripts in p2pd/bin. The first argument names the role (rs, pds, tk, dms); the rest is
// the command line the parent built. The report server and toolkit roles print
// "port=<PORT> pid=<PID>", the planning data service role prints only the port; after that line
// nothing more goes to stdout or stderr. It then answers the parent's HTTP/1.1 calls (chunked or
// sized POST bodies, keep-alive): /config, /cclconfiguration, /noop with 200, /stop by exiting,
// the work path with a SOAP envelope computed from the request (see SoapWorker), /cancel as a
// cancel of the conversation the posted envelope names, and
// GET ?b_action=rc&f=... with an output it produced. Rendering is not rebuilt. The dms role
// hands over to com.norbevia.stubs.child.DataMovementChild.run(String[]). A child whose parent
// has gone (it was handed to init) exits, so no stand-in outlives its dispatcher.
package com.norbevia.stubs.child;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChildMain
{
    private final boolean prologue;
    private final SoapWorker worker = new SoapWorker();
    private volatile boolean configured;

    ChildMain(String[] args)
    {
        boolean lt = false;
        for (String a : args)
            if (a.startsWith("lightthreads=") && Integer.parseInt(a.substring(13)) > 0)
                lt = true;
        prologue = lt;
    }

    public static void main(String[] args) throws Exception
    {
        String role = args.length > 0 ? args[0] : "rs";
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        Thread orphanWatch = new Thread() {
            public void run() { exitWhenOrphaned(); }
        };
        orphanWatch.setDaemon(true);
        orphanWatch.start();
        if ("dms".equals(role)) {
            Class.forName("com.norbevia.stubs.child.DataMovementChild")
                .getMethod("run", String[].class).invoke(null, (Object) rest);
            return;
        }
        ServerSocket server = new ServerSocket(0);
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        PrintStream out = System.out;
        out.println("pds".equals(role) ? String.valueOf(server.getLocalPort())
                                       : "port=" + server.getLocalPort() + " pid=" + pid);
        out.flush();
        // the parent reads one line and closes the pipes: nothing more may be written to them
        PrintStream nowhere = new PrintStream(new OutputStream() { public void write(int b) {} });
        System.setOut(nowhere);
        System.setErr(nowhere);
        new ChildMain(rest).serve(server);
    }

    /** Linux: the parent pid is field 4 of /proc/self/stat; 1 means the parent is gone. */
    static void exitWhenOrphaned()
    {
        File stat = new File("/proc/self/stat");
        while (stat.exists()) {
            try {
                String s = new String(Files.readAllBytes(stat.toPath()), "ISO-8859-1");
                if ("1".equals(s.substring(s.lastIndexOf(')') + 2).split(" ")[1]))
                    System.exit(0);
                Thread.sleep(2000);
            } catch (Exception e) {
                return;
            }
        }
    }

    void serve(ServerSocket server) throws IOException
    {
        while (true) {
            final Socket s = server.accept();
            Thread t = new Thread() { public void run() { handle(s); } };
            t.setDaemon(true);
            t.start();
        }
    }

    void handle(Socket s)
    {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (prologue && in.read() < 0)
                return;
            while (true) {
                String line = readLine(in);
                if (line == null || line.length() == 0)
                    return;
                String[] req = line.split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (String h; (h = readLine(in)) != null && h.length() > 0; ) {
                    int c = h.indexOf(':');
                    if (c > 0)
                        headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                byte[] body = readBody(in, headers);
                String target = req.length > 1 ? req[1] : "/";
                String path = target.indexOf('?') >= 0 ? target.substring(0, target.indexOf('?')) : target;
                String query = target.indexOf('?') >= 0 ? target.substring(target.indexOf('?') + 1) : "";
                if ("GET".equals(req[0])) {
                    Map<String, String> q = parseQuery(query);
                    byte[] output = "rc".equals(q.get("b_action")) ? worker.getOutput(q.get("f")) : null;
                    if (output == null)
                        respond(out, 404, "text/plain", ("no output " + q.get("f")).getBytes("UTF-8"));
                    else
                        respond(out, 200, worker.getOutputType(q.get("f")), output);
                } else if ("/config".equals(path)) {
                    // an empty configuration leaves the child unconfigured
                    configured = body.length > 0;
                    respond(out, 200, "text/xml", new byte[0]);
                } else if ("/cclconfiguration".equals(path) || "/noop".equals(path)) {
                    respond(out, 200, "text/xml", new byte[0]);
                } else if ("/stop".equals(path)) {
                    respond(out, 200, "text/xml", new byte[0]);
                    System.exit(0);
                } else {
                    SoapWorker.Result r = worker.process(body, configured, "/cancel".equals(path));
                    respond(out, r.fault ? 500 : 200, "text/xml; charset=utf-8", r.body);
                }
            }
        } catch (Exception e) {
            // connection dropped by the parent
        } finally {
            try { s.close(); } catch (IOException e) { }
        }
    }

    static Map<String, String> parseQuery(String query) throws IOException
    {
        Map<String, String> q = new HashMap<String, String>();
        for (String p : query.split("&")) {
            int e = p.indexOf('=');
            if (e > 0)
                q.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), "UTF-8"));
        }
        return q;
    }

    static void respond(OutputStream out, int code, String type, byte[] body) throws IOException
    {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Internal Server Error")
            + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (readLine(in).length() > 0) { }
                    break;
                }
                copy(in, buf, n);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, buf, Integer.parseInt(headers.get("content-length")));
        }
        return buf.toByteArray();
    }

    static void copy(InputStream in, ByteArrayOutputStream buf, int n) throws IOException
    {
        byte[] b = new byte[8192];
        while (n > 0) {
            int r = in.read(b, 0, Math.min(n, b.length));
            if (r < 0)
                throw new IOException("body ended early");
            buf.write(b, 0, r);
            n -= r;
        }
    }

    static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            if (c != '\r')
                sb.append((char) c);
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }
}
