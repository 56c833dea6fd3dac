package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

/**
 * The ReportServiceGetCommand implements the logic for issuing a GET request to the 
 * Report Service, appending any additional information and waiting for the response.
 */
public class ReportServiceGetCommand extends BIBusCommand
{
    private ServerConnection aConnection;
    private String queryString;
    private InternetHeaders headers;
    /**
     * The empty default means fetchRequestContext never returns null unless null is set
     * explicitly.
     */
    private String requestContext = "";

	/**
	 * Creates a GET command that forwards the given headers over the given
	 * server connection.
	 */
    public ReportServiceGetCommand(InternetHeaders headers, ServerConnection aConnection)
    {
		super();
		this.headers = headers;
        this.aConnection = aConnection;
    }

    /**
     * Sets the query string that is passed on to the server connection.
     */
    public void setQueryString(String queryString) 
    {
        this.queryString = queryString;
    }
    
	/**
	 * Sets the context to include in the log file, to get a better understanding of the context
     * from which this command was created.
	 * @param requestContext the context that is being sent to the server
	 */
	public void setRequestContext(String requestContext) 
	{
		this.requestContext = requestContext;
	}
	
    /**
	 * Only preparation of the query string is needed.
	 * @param bodyElement not used
     */
	@Override
	protected void executeImpl(Element bodyElement) throws CommandExecutionException 
    {
        // The body element is ignored; a GET sends only the query string.
        aConnection.setQueryString(queryString);
    }        

	/**
	 * Nothing to do for a GET response.
	 * @param bodyElement not used
	 */
	@Override
	protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException
    {
    }
    
	/**
	 * Returns the connection that was set in the constructor, with the
	 * HTTP element charset set to UTF-8.
	 */
    @Override
    protected ServerConnection fetchServerConnection()
    {
        // This changes the parameters of the connection's own HttpClient, so the UTF-8 element
        // charset also applies to later uses of this connection.
        aConnection.getHttpClient().getParams().setParameter("http.protocol.element-charset", "UTF-8");
        return( aConnection );
    }
    
	/**
	 * Returns the current context in which this command is being executed.  The return
     * value can be used to inspect the log files and get a better understanding of where
     * this BIBusCommand was created.
	 */
	@Override
	protected String fetchRequestContext() 
    {
        return(requestContext);
    }

    /**
     * No message body is written for a GET request.
     */
    @Override
    protected void createMessageOutputter()
    {
    }

    /**
     * The content type of the response is not checked for a GET request.
     */
    @Override
    protected void checkResponseContentType(ServerConnection aConnection, InputStream inStream)
		throws CommandExecutionException, IOException
    {
    }

	/**
	 * No response processing is needed for a GET request.
     */
	@Override
	protected void processResponse() throws Exception
    {
    }

	/**
	 * Copies the incoming headers to the connection, except content-length,
	 * transfer-encoding, host and an "expect: 100" header.
	 */
	@Override
	protected void addExtraHTTPHeaders(ServerConnection connection)
	{
		    // No body is written for this GET, so content-length and transfer-encoding from the
		    // incoming request would describe a body that is never sent. Host names the incoming
		    // server rather than this connection's target. An "expect" header with 100 would wait
		    // for a body that never comes.
		    Enumeration<?> eHeaders = headers.getAllHeaders();
		    while(eHeaders.hasMoreElements())
		    {
				Header hdr = (Header)eHeaders.nextElement();
				String headerName = hdr.getName();

                // Names are compared without case. An expect header is dropped when its value
                // contains "100" anywhere.
                if (headerName.equalsIgnoreCase("content-length") ||
                    headerName.equalsIgnoreCase("transfer-encoding") ||
                    headerName.equalsIgnoreCase("host") ||
					(headerName.equalsIgnoreCase("expect") && hdr.getValue().indexOf("100") != -1) )
                {
                    continue;
                }

		  	    connection.setRequestHeader(headerName, hdr.getValue());
		    }
	}
	
}
