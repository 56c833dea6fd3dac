package com.norbevia.pogo.util;

import java.util.Base64;

/**
 * Base64 in the forms the dispatcher uses: mode 0 is plain base64, mode 1 the URL-safe form
 * without padding (the f, k and s values and /gd/ path info), mode 2 the form of the tracking
 * node id (plain alphabet, no padding). Decoding takes the text with or without padding.
 */
public class base64
{
    public static byte[] decode(int mode, String text)
    {
        String s = text.trim();
        if (mode == 1)
        {
            return Base64.getUrlDecoder().decode(unpad(s));
        }
        return Base64.getMimeDecoder().decode(mode == 2 ? pad(s) : s);
    }

    public static String encode(int mode, byte[] bytes)
    {
        switch (mode)
        {
            case 1: return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            case 2: return Base64.getEncoder().withoutPadding().encodeToString(bytes);
            default: return Base64.getEncoder().encodeToString(bytes);
        }
    }

    private static String unpad(String s)
    {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=')
        {
            end--;
        }
        return s.substring(0, end);
    }

    private static String pad(String s)
    {
        StringBuilder b = new StringBuilder(unpad(s));
        while (b.length() % 4 != 0)
        {
            b.append('=');
        }
        return b.toString();
    }
}
