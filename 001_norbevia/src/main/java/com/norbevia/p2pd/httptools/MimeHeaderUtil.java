package com.norbevia.p2pd.httptools;

import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for reading header values and for copying headers between servlet objects and
 * InternetHeaders.
 */
public class MimeHeaderUtil {
    /**
     * If the specified header object has a multipart boundary in the 
     * content_type header, then
     * return the boundary.  Otherwise return null.
     * @throws HttpToolError 
     */

    @Deprecated
    public static String isMultipart(InternetHeaders hdrs) throws HttpToolError {

        String content_type = getFirstHeader(hdrs, "content-type");
        return isMultipart(content_type);
    }
    
    /**
     * @param hdr - which header to get
     * @return the first header found with the specified name, or null if not found
     */
    private static String getFirstHeader(InternetHeaders hdrs, String hdr)
    {
        // A null headers object or an absent header both yield null, so callers need only one null
        // check.
        String[] values = (null == hdrs) ? null : hdrs.getHeader(hdr);
        return ((null == values) || (values.length <= 0)) ? null : values[0];
    }

    /**
     * Examine the value of the content-type header.  If it indicates a
     * multipart response, the boundary is returned.  Else, return null.
     * @param content_type - the value of the content-type header
     * @return the boundary specified in the header, or null if not multipart
     * @throws HttpToolError
     */
    @Deprecated
    public static String isMultipart(String content_type) throws HttpToolError {
        // A missing content-type throws rather than being treated as "not multipart".
        if (null == content_type)
            throw new HttpToolError(HttpToolError.BAD_RESPONSE);
        // The prefix test is case-sensitive: "Multipart/mixed" returns null.
        return content_type.startsWith("multipart/") ? getBoundary(content_type) : null;
    }

    /**
     * Return the multipart boundary, or throw an exception
     * if not specified.
     * 
     * @param content_type -- the content type of the response
     * @return the boundary string
     * @throws HttpToolError 
     */

    private static String getBoundary(String content_type) throws HttpToolError {
        String s = MIMEPartParser.getBoundaryFromContentType(content_type);
        // A multipart type with no boundary or an empty one throws, so a non-null result is never
        // empty.
        if (StringUtils.isEmpty(s))
            throw new HttpToolError(HttpToolError.MALFORMED_CONTENT_LENGTH);
        return s;
    }

    /**
     * If the specified header object indicates a chunked response, 
     * return true.  The Transfer-Encoding header value must contain
     * "chunked".
     */
    public static boolean isChunked(InternetHeaders hdrs) {
        // Only the first transfer-encoding header is examined.
        return isChunked(getFirstHeader(hdrs, "transfer-encoding"));
    }

    /**
     * If the specified Transfer-Encoding value indicates a chunked response, 
     * return true.  The value must contain "chunked".
     */
    public static boolean isChunked(String s) {
        if (null == s)
            return false;
        // Substring match, so a value such as "gzip, chunked" also counts as chunked.
        return (s.contains("chunked"));
    }

    public static boolean isGzip(InternetHeaders hdrs) {
        return isGzip(getFirstHeader(hdrs,"content-encoding"));
    }
    
    public static boolean isGzip(String s) {
        if (null == s)
            return false;
        // Substring match, so "x-gzip" also returns true.
        return (s.contains("gzip"));
    }
    
    /**
     * Copy headers from a servlet request to an InternetHeaders object.
     * 
     * @param req -- servlet request (input)
     * @param i_headers -- internet headers (output)
     */

    public static void copyHeaders(HttpServletRequest req, InternetHeaders i_headers) {
        for (Enumeration e = req.getHeaderNames(); e.hasMoreElements();) {
            copyHeader(req, (String) e.nextElement(), i_headers);
        }
    }

    /**
     * Copy the named header from a servlet request to an Internet Headers object.  All
     * instances of the named header must be copied.
     * 
     * @param req
     * @param name
     * @param i_headers
     */
    private static void copyHeader(HttpServletRequest req, String name, InternetHeaders i_headers) {
        for (Enumeration e = req.getHeaders(name); e.hasMoreElements();) {
            // addHeader keeps repeated headers as separate entries, in request order.
            i_headers.addHeader(name, (String) e.nextElement());
        }
    }

    public static void copyHeaders(InternetHeaders from, HttpServletResponse to) {
        for (Enumeration e = from.getAllHeaders(); e.hasMoreElements();)
            copyHeader((Header) e.nextElement(), to);
    }

    private static void copyHeader(Header header, HttpServletResponse to) {
        // setHeader replaces any earlier value, so for a name that appears more than once only the
        // last value reaches the response.
        to.setHeader(header.getName(), header.getValue());
    }
    
    /**
     * This method retrieves the user agent value from the HTTP header.
     * If the user agent is not set, it resolves to a null value.
     * 
     * @param mc - the message context
     * @return userAgent the user agent set in the HTTP header
     */
    public static String getUserAgent(MessageContext mc) {
        String userAgent = null;
        // The property must hold InternetHeaders when present. Absence gives a null result.
        InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
        if (headers != null) {
            // With a null delimiter only the first user-agent value is returned.
            userAgent = headers.getHeader("user-agent", null);
        }
        return userAgent;

    }
}
