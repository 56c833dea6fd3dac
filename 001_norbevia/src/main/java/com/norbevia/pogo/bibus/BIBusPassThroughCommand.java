package com.norbevia.pogo.bibus;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

/**
 * An implementation of {@code BIBusCommand} that will send an existing XML
 * structure directly as the body of a request.
 */
public abstract class BIBusPassThroughCommand extends BIBusCommand {

    private static final PogoLogger log = PogoLogger.getLogger();

    private BIBusEnvelope passThroughEnvelope;
    private InternetHeaders mimeHeaders;
    /**
     * Empty unless setRequestContext is called.
     */
    private String requestContext = "";

    /**
     * Creates a BIBusPassThroughCommand object with a particular XML body and
     * headers to send as the body and as the headers of the request.
     * 
     * @param envelope
     *            The xml structure to send as the body of the request.
     * @param headers
     *            The headers that will be sent as headers of the request.
     */

    public BIBusPassThroughCommand(BIBusEnvelope envelope,
            InternetHeaders headers) {
        super();
        // The envelope is only stored here. updateRequest later puts it in place of the blank
        // envelope built by the superclass constructor.
        initialize(envelope, headers);
    }

    public BIBusPassThroughCommand(BIBusEnvelope envelope,
            InternetHeaders headers, MessageContext mc) {
        super(mc);
        initialize(envelope, headers);
    }

    private void initialize(BIBusEnvelope envelope, InternetHeaders headers) {
        passThroughEnvelope = envelope;
        mimeHeaders = headers;
    }

    @Override
    protected String fetchRequestContext() {
        return requestContext;
    }

    public void setRequestContext(String context) {
        requestContext = context;
    }

    @Override
    protected void handleResponseMIMEHeaders(org.apache.commons.httpclient.Header[] headers) {
        // Every response header is copied, and repeated names are kept as separate entries.
        int size = headers.length;
        for (int i = 0; i < size; i++) {
            responseMimeHeaders.addHeader(headers[i].getName(), headers[i].getValue());
        }
    }

    /**
     * Copies the headers of the original message onto the request, leaving
     * out content-length, transfer-encoding, host and, unless enabled, an
     * "Expect: 100-continue" header.
     * 
     * @param connection
     *            The {@link ServerConnection} used to communicate with the
     *            server when making this request.
     */
    @Override
    protected void addExtraHTTPHeaders(ServerConnection connection) {
        Enumeration<?> eHeaders = mimeHeaders.getAllHeaders();
        Header hdr;
        String headerName;
        boolean firstCookie = true;
        while (eHeaders.hasMoreElements()) {
            hdr = (Header) eHeaders.nextElement();
            headerName = hdr.getName();

            // These describe the framing of the original body, so they are not copied onto the new
            // request.
            if (headerName.equalsIgnoreCase("content-length")
                    || headerName.equalsIgnoreCase("transfer-encoding")) {
                // Omit specific headers
                continue;
            }

            if (headerName.equalsIgnoreCase("host")) {
                continue;
            }

            // Multiple cookie headers are all passed on, not just the last one
            if (headerName.equalsIgnoreCase("cookie")) {
                // The first cookie replaces any cookie header already set on the connection. Later
                // cookies are added beside it.
                if (firstCookie) {
                    connection.setRequestHeader(headerName, hdr.getValue());
                    firstCookie = false;
                } else {
                    connection.addRequestHeader(headerName, hdr.getValue());
                }
                continue;
            }

            // An Expect header containing "100" is dropped unless the expect100Continue property
            // is true. Other Expect values are forwarded.
            if (headerName.equalsIgnoreCase("expect")) {
                if (hdr.getValue().indexOf("100") != -1) {
                    if (shouldIgnoreExpect100Continue()) {
                        continue;
                    }
                }
            }

            // Unlike cookies, other headers go through setRequestHeader, not addRequestHeader.
            connection.setRequestHeader(headerName, hdr.getValue());
        }
    }

	private boolean shouldIgnoreExpect100Continue() {
		return !Boolean.valueOf(PropertyInserter.getProperty("expect100Continue", "false"));
	}

    /**
     * This method does not create a connection; it returns
     * <code>null</code>.
     * 
     * @return <code>null</code>.
     */
    @Override
    protected ServerConnection fetchServerConnection() {
        // prepareConnection calls setAutoRetry on the returned connection, so a subclass that
        // executes must override this.
        return null;
    }

    @Override
    protected void updateRequest() throws CommandExecutionException {
        // The pass-through envelope is sent as given. executeImpl is not called.
        setRequestEvelope(passThroughEnvelope);
	}

    /**
     * Overridden for empty method
     * 
     * @param requestElement
     *            Ignored.
     * @throws CommandExecutionException
     *             Never.
     */
    @Override
    protected void executeImpl(Element requestElement)
            throws CommandExecutionException {
    }

    /**
     * Overridden for empty method
     * 
     * @param responseElement
     *            Ignored.
     * @throws CommandExecutionException
     *             Never.
     */
    @Override
    protected void handleResponseImpl(Element responseElement)
            throws CommandExecutionException {
    }

    @Override
    protected void addExtraSOAPHeaders() {
    }

}
