package com.norbevia.pogo.http.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Test;

/** A raw POST tells the server how its body is delimited, and a resent copy keeps its URI. */
public class RawPostMethodTest
{
    private static RawPostMethod post(String uri, int length)
    {
        RawPostMethod post = new RawPostMethod(uri);
        post.setRequestBodyGenerator(new MsgBodyGenerator() {
            public void writeBody(OutputStream output) throws IOException {
                output.write("hello".getBytes(StandardCharsets.US_ASCII));
            }
            public boolean rewind() {
                return true;
            }
        });
        post.setRequestContentLength(length);
        return post;
    }

    /** The request head that the server receives for the post, lower case. */
    private static String requestHead(int length) throws Exception
    {
        try (ServerSocket server = new ServerSocket(0)) {
            RawPostMethod post = post("http://localhost:" + server.getLocalPort() + "/p2pd/servlet/dispatch", length);
            Thread client = new Thread(() -> {
                try {
                    new HttpClient().executeMethod(post);
                } catch (IOException e) {
                    // the answer is not what this test reads
                }
            });
            client.start();
            StringBuilder head = new StringBuilder();
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                for (String line; (line = in.readLine()) != null && !line.isEmpty();)
                    head.append(line.toLowerCase()).append('\n');
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            client.join(10000);
            return head.toString();
        }
    }

    @Test
    public void knownLengthIsSentAsContentLengthAndUnknownChunked() throws Exception
    {
        String known = requestHead(5);
        assertTrue(known, known.contains("content-length: 5\n"));
        String unknown = requestHead(-1);
        assertTrue(unknown, unknown.contains("transfer-encoding: chunked\n"));
    }

    @Test
    public void cloneKeepsTheQueryString() throws Exception
    {
        RawPostMethod copy = (RawPostMethod) post("/p2pd/servlet/dispatch/ext?b_action=xts.run", -1).clone();
        assertEquals("/p2pd/servlet/dispatch/ext", copy.getPath());
        assertEquals("b_action=xts.run", copy.getQueryString());
    }
}
