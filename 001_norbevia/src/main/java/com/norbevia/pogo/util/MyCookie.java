/*
 * Builds one commons-httpclient Cookie from a Set-Cookie value. The first ';' segment is
 * name=value, and the other segments are attributes matched case-insensitively, with unknown ones
 * ignored. The result holds zero or one cookie; for example, "a=1; Path=/; Secure" gives cookie
 * a=1 with path "/" and the secure flag set.
 */
package com.norbevia.pogo.util;

import java.util.Date;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

/**
 * Parses a Set-Cookie header into commons-httpclient cookies without needing the host the header
 * came from: the domain and path are those the header names, if any.
 */
public class MyCookie
{
    public static Cookie[] parse(Header setCookieHeader)
    {
        return parse(setCookieHeader.getValue());
    }

    public static Cookie[] parse(String setCookie)
    {
        String[] parts = setCookie.split(";");
        int eq = parts[0].indexOf('=');
        // No '=' at all, or an empty name such as in "=x", gives an empty array.
        if (eq <= 0)
        {
            return new Cookie[0];
        }
        // Splitting at the first '=' keeps any later '=' in the value. The domain stays null
        // unless a domain attribute follows.
        Cookie cookie = new Cookie(null, parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim());
        for (int i = 1; i < parts.length; i++)
        {
            String part = parts[i].trim();
            int e = part.indexOf('=');
            // An attribute without '=', such as "Secure", gets its lowercased name and an empty
            // value.
            String name = (e < 0 ? part : part.substring(0, e)).trim().toLowerCase();
            String value = e < 0 ? "" : part.substring(e + 1).trim();
            if (name.equals("path"))
            {
                cookie.setPath(value);
                cookie.setPathAttributeSpecified(true);
            }
            else if (name.equals("domain"))
            {
                cookie.setDomain(value);
                cookie.setDomainAttributeSpecified(true);
            }
            else if (name.equals("secure"))
            {
                cookie.setSecure(true);
            }
            else if (name.equals("max-age"))
            {
                // Max-age is in seconds from now; for example, 60 sets the expiry to the current
                // time plus 60000 ms. A non-numeric value throws NumberFormatException out of
                // parse.
                cookie.setExpiryDate(new Date(System.currentTimeMillis() + 1000L * Long.parseLong(value)));
            }
            else if (name.equals("expires"))
            {
                try
                {
                    cookie.setExpiryDate(DateUtil.parseDate(value));
                }
                catch (DateParseException ignored)
                {
                    // an unreadable date leaves a session cookie
                }
            }
        }
        return new Cookie[] { cookie };
    }
}
