/*
 * An IOException whose message is built when getMessage is called, not when it is thrown: the
 * stored error code, one of the constants below, is resolved through the DispatcherStrings
 * dictionary, and any details are appended to the resolved text.
 */
package com.norbevia.p2pd.httptools;

import com.norbevia.pogo.impl.DispatcherStrings;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class HttpToolError extends IOException
{
    // Errors for use HttpServer message dictionary, internal to the dispatcher
    public static final String CHUNKED_AND_LENGTH = "HttpToolError.CHUNKED_AND_LENGTH";
    /**
     * Each value is a dictionary key, not display text; getMessage turns it into text.
     */
    public static final String HEADER_LINE_TOO_LONG = "HttpToolError.HEADER_LINE_TOO_LONG";
    public static final String EXPECTING_CHUNKSIZE = "HttpToolError.EXPECTING_CHUNKSIZE";
    public static final String RIDICULOUS_CHUNKSIZE = "HttpToolError.RIDICULOUS_CHUNKSIZE";
    public static final String LINE_TOO_LONG = "HttpToolError.LINE_TOO_LONG";
    public static final String MALFORMED_CONTENT_LENGTH = "HttpToolError.MALFORMED_CONTENT_LENGTH";
    public static final String UNBALANCED_MULTIPART = "HttpToolError.UNBALANCED_MULTIPART";
    public static final String BAD_RESPONSE = "HttpToolError.BAD_RESPONSE";
    public static final String READ_FAILED = "HttpToolError.READ_FAILED";
    
    private static final long serialVersionUID = 1L;

    /**
     * Error code to internationalize
     */
    private final String errcode;
    
    /**
     * Optional additional details to append to the message
     */
    private final String details;
    
    public HttpToolError(String errcode) {
        // Passing null details makes getMessage return the dictionary text alone.
        this(errcode,null);
    }
    public HttpToolError(String errcode, String details) {
        this.errcode = errcode;
        this.details = details;
    }
    @Override
    public String getMessage()
    {
        String msg = DispatcherStrings.getInstance().getString(errcode);
        // StringUtils.isEmpty treats both null and "" as empty, so either one yields the bare
        // message.
        if (StringUtils.isEmpty(details))
            return msg;
        // Nothing is inserted between the two parts, so any spacing or punctuation must be part of
        // details itself.
        return msg+details;
    }
}
