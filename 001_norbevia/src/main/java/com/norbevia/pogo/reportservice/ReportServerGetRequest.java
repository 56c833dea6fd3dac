/*
 * Sends a report server request as an HTTP GET. sendRequest acquires a connection, builds a GET
 * command carrying the optional query string and the request path, executes it without
 * auto-release, and records process time and last access. saveResponse then copies the command's
 * status code, raw headers and raw response stream into the message context under "rscache."
 * properties. It returns false if either the headers or the stream cannot be obtained.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

import java.io.InputStream;
import java.rmi.NoSuchObjectException;

import javax.mail.internet.InternetHeaders;

public class ReportServerGetRequest extends ReportServerRequest 
{
    
    private static final PogoLogger log = PogoLogger.getLogger();
    
    private String queryString;
    
    public ReportServerGetRequest(RSComponentFactory factory, BIBusEnvelope anEnvelope,
            InternetHeaders headers, ReportServerQueue queue, String dispatcherGuid, 
            InteractiveReportExecutingRequests executingRequests)
    {
        super(factory, anEnvelope, headers, queue, dispatcherGuid, executingRequests);
    }
    
    public void sendRequest()
            throws CommandExecutionException, NoConnectionException,
                NoSuchObjectException, ServiceStoppedException, ProcessShutdownException
    {
        // Must come first, because the following lines use the inherited connection field that
        // this call fills in.
        getConnection();
        // Sets the request content length to -2 before the command is built on this connection.
        connection.setRequestContentLength(-2);
        command = createGetCommand(requestHeaders, connection);
        // Auto-release is turned off, so the connection is not handed back as part of execute;
        // saveResponse later reads the raw response from this same command.
        command.setAutoRelease(false);
        // Process time spans execute plus updatePerformanceIndicator, measured from this
        // timestamp.
        timeWhenRequestWasSentToProcess = System.currentTimeMillis();
        command.execute();
        updatePerformanceIndicator();
        getRequestInfo().setProcessTime(System.currentTimeMillis() - timeWhenRequestWasSentToProcess);
        lastAccessed = System.currentTimeMillis();

    }

    /**
     * Takes effect only if set before sendRequest builds the command; null means no query string
     * is added.
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
    
    protected ReportServiceGetCommand createGetCommand(InternetHeaders requestHeaders, ServerConnection connection)
    {
        ReportServiceGetCommand getCommand = componentFactory.createGetCommand(requestHeaders, connection);
        if (queryString != null)
        {
            getCommand.setQueryString(queryString);
        }
        getCommand.setRequestContext(requestPath);
        return getCommand;
    }

    /**
     * Requires sendRequest to have run, since it reads the command. The status code is stored even
     * when a later step fails and the method returns false.
     */
    public boolean saveResponse(MessageContext mc) {
        int statusCode = this.command.getStatusCode();
        mc.setProperty("rscache.statusCode", statusCode);

        try {
            InternetHeaders headers = this.command.getRawResponseHeaders();
            mc.setProperty("rscache.headers", headers);
        } catch (Exception ex) {
            log.error(this, ".saveResponse failed to get response headers.", ex);
            return false;
        }

        try {
            InputStream response = this.command.getRawResponse();
            mc.setProperty("rscache.response", response);
        } catch (Exception ex) {
            log.error(this, ".saveResponse failed to get response stream.", ex);
            return false;
        }

        return true;
    }

}
