package com.norbevia.pogo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL (form) encoding and decoding in a named character encoding.
 */
public class URLEncoderDecoder
{
    public static String encode(String s, String encoding) throws UnsupportedEncodingException
    {
        return encode(s, encoding, true, true);
    }

    /**
     * @param encodeSlash false keeps '/' as it is, for encoding a path
     * @param spaceAsPlus false writes a space as %20 instead of '+'
     */
    public static String encode(String s, String encoding, boolean encodeSlash, boolean spaceAsPlus)
        throws UnsupportedEncodingException
    {
        String encoded = URLEncoder.encode(s, encoding);
        if (!spaceAsPlus)
        {
            encoded = encoded.replace("+", "%20");
        }
        if (!encodeSlash)
        {
            encoded = encoded.replace("%2F", "/");
        }
        return encoded;
    }

    public static String decode(String s, String encoding) throws UnsupportedEncodingException
    {
        return URLDecoder.decode(s, encoding);
    }
}
