package com.norbevia.pogo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** Attachment parts written as the HTTP body. */
public class PogoSOAPAttachmentResponderTest
{
    @Test
    public void gzipPartDecompressedForTheClientIsSentWithoutItsCompressedLength() throws Exception
    {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped))
        {
            gzip.write("hello hello hello hello".getBytes(StandardCharsets.UTF_8));
        }
        String head = "Content-Type: text/plain\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size() + "\r\n\r\n";
        InputStream part = new SequenceInputStream(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)),
            new ByteArrayInputStream(zipped.toByteArray()));
        MessageContextImpl mc = new MessageContextImpl();
        mc.setProperty("response.attachments", Collections.singletonList(part).iterator());

        final Map<String, String> headers = new HashMap<String, String>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(int b) { body.write(b); }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("setHeader"))
                    headers.put((String) args[0], (String) args[1]);
                else if (method.getName().equals("getOutputStream"))
                    return out;
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });

        new PogoSOAPAttachmentResponder().processAttachments(response, mc, "response", null);

        assertEquals("hello hello hello hello", body.toString("UTF-8"));
        assertNull(headers.get("Content-Length"));
    }
}
