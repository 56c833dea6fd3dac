/*
 * Chooses a request processor from the HTTP method and the content-type prefix. Tests run in
 * order, so "multipart/form-data" is checked before the broader "multipart", and any other POST
 * content type falls through to the header-injecting processor.
 */
package com.norbevia.pogo.transport;

public class RequestProcessorFactory
{
    public static RequestProcessor createRequestProcessor(boolean isGetRequest, String content_type, String[][] extraHeaders)
    {
        if (isGetRequest || content_type==null)
            return new FormRequestProcessor(extraHeaders); // the default for HTTP GET, and for HTTP POST without a content_type.
        else if (content_type.startsWith("text/xml"))
            return new SOAPRequestProcessor(extraHeaders);
        else if (content_type.startsWith("multipart/form-data"))
            return new MultipartFormRequestProcessor(extraHeaders);
        else if (content_type.startsWith("multipart"))
            return new MultipartRequestProcessor(extraHeaders);
        else if (content_type.startsWith("application/x-www-form-urlencoded"))
            return new FormRequestProcessor(extraHeaders);
	else
	    return new PostFormRequestProcessor(extraHeaders);
    }
}
