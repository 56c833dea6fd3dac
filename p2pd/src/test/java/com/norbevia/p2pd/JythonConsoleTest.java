/*
 * Starts the Jython console server on a free port from a temporary copy of pysvr.py, connects a
 * plain socket, reads up to the ">>> " prompt, sends 6 * 7 and looks for 42, then stops the server
 * and polls isRunning for up to 10 s. The 120 s test timeout bounds both the connect retries and
 * the blocking prompt reads.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.pogo.jython.JythonServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Jython console: JythonServer runs the shipped WEB-INF/lib/jython/Lib/pysvr.py on a port; a
 * TCP client gets a Python prompt and has an expression evaluated; stop() ends the server.
 */
public class JythonConsoleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void clientGetsPromptAndEvaluatesExpression() throws Exception
    {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed so the console server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // a copy, so the compiled module Jython writes next to pysvr.py stays out of the sources
        File base = new File(System.getProperty("basedir", "../../.."));
        File lib = tmp.newFolder("jython", "Lib");
        Files.copy(new File(base, "src/main/webapp/WEB-INF/lib/jython/Lib/pysvr.py").toPath(), new File(lib, "pysvr.py").toPath());
        JythonServer server = JythonServer.getInstance();
        // The parent of Lib, the jython folder, is what start receives.
        server.start(lib.getParent(), String.valueOf(port));
        try (Socket client = connect(port))
        {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            assertTrue(readUntilPrompt(in).endsWith(">>> "));
            out.write("6 * 7\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(readUntilPrompt(in).contains("42"));
            assertTrue(server.isRunning());
            server.stop();
            long end = System.currentTimeMillis() + 10000;
            while (server.isRunning() && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertFalse(server.isRunning());
        }
    }

    /**
     * Retries every 200 ms for up to 90 s while the connection is refused, because the server may
     * not be listening yet; after that the last ConnectException is thrown.
     */
    private static Socket connect(int port) throws Exception
    {
        long end = System.currentTimeMillis() + 90000;
        while (true)
        {
            try
            {
                return new Socket("localhost", port);
            }
            catch (java.net.ConnectException e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Reads one byte at a time until the text ends with the prompt; each byte becomes one char, so
     * only single-byte text reads correctly. At end of stream the text read so far is returned,
     * and the caller's assertion fails instead of waiting.
     */
    private static String readUntilPrompt(InputStream in) throws Exception
    {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(">>> "))
        {
            int c = in.read();
            if (c < 0)
                break;
            text.append((char) c);
        }
        return text.toString();
    }
}
