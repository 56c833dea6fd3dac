package com.norbevia.pogo.stax.connection;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.stax.SOAPFault;
import com.norbevia.pogo.stax.SOAPMessage;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;
import com.norbevia.pogo.util.PogoLogger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;

import javax.xml.stream.XMLStreamException;

/** Specialized BUS Connection that supports a bus:// URL.
 * When a user specifies a URL of bus://dispatcher/xyz they will be routed to the dispatcher path followed by /xyz
 * When a user specifies a URL of bus://cm/xyz they will be routed to the Content Manager path followed by /xyz
 */
public class BusConnectionImpl extends SOAPConnectionImpl {

    public static String BUS_DISPATCHER = "bus://dispatcher";
    public static String BUS_CM = "bus://cm";

    private ServerConnection conn;
    private String cmPath;
    private String dispatcherPath;

    /**
     * Fixed at construction; getDispatcherConnection asks for the remote connection when it is
     * non-null and for the local one when it is null.
     */
    private final NodeID nodeID; // if set, connect to the remote dispatcher with this NodeID
    private static PogoLogger log = PogoLogger.getLogger();
    private PerfLogger perfLogger;

    /** constructor for connections to the local dispatcher */
    public BusConnectionImpl(PerfLogger perfLogger, String cmPath, String dispatcherPath) {
        this(perfLogger, cmPath, dispatcherPath, null);
    }

    /** constructor for connections to the dispatcher with the given NodeID */
    public BusConnectionImpl(PerfLogger perfLogger, String cmPath, String dispatcherPath, NodeID nid) {
        super(perfLogger);
        this.cmPath = cmPath;
        this.dispatcherPath = dispatcherPath;
        this.nodeID = nid;
        // This class times its own steps with its own clone, while super(perfLogger) gives the
        // superclass a separate clone.
        this.perfLogger = perfLogger.cloneIfEnabled(getClass());
    }

    public void execute(final SOAPMessage message, String urlString) throws MalformedURLException, SOAPFault, IOException, XMLStreamException {
        PerfTimer executeTimer = null;
        String url;
        // Matching is a plain prefix test, so whatever follows the 16 or 8 prefix characters is
        // appended to the path unchanged.
        if (urlString.startsWith(BUS_DISPATCHER)) {
            executeTimer = perfLogger.startTimer(PerfLogger.Level.LEVEL2, "execute", BUS_DISPATCHER);
            conn = getDispatcherConnection();
            url = dispatcherPath + urlString.substring(BUS_DISPATCHER.length());
        } else if (urlString.startsWith(BUS_CM)) {
            executeTimer = perfLogger.startTimer(PerfLogger.Level.LEVEL2, "execute", BUS_CM);
            conn = DispatcherConnectionManager.getContentManagerConnection();
            url = cmPath + urlString.substring(BUS_CM.length());
        } else {
            // Normal SOAPConections can take care of http://.
            super.execute(message, urlString);
            return;
        }

        String soapAction = message.getSOAPAction();
        if (soapAction != null) {
            conn.setRequestHeader("SOAPAction", soapAction); //$NON-NLS-1$
        }
        conn.addRequestHeader("Content-Type", "text/xml; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
        conn.addRequestHeader("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
        // The body is produced only when sendRequest asks for it. rewind returning false reports
        // that the body cannot be written a second time.
        conn.setRequestBodySource(new MsgBodyGenerator() {
            public boolean rewind() {
                // SOAPMessage cannot be redone
                return false;
            }

            public void writeBody(OutputStream os) throws IOException {
                // UTF-8 matches the charset in the Content-Type header. The flush pushes the
                // buffered text into os, and the writer is not closed, so os stays open for the
                // connection.
                Writer writerOutput = new BufferedWriter(new OutputStreamWriter(os, "UTF-8")); //$NON-NLS-1$
                writeRequest(message, writerOutput, true);
                writerOutput.flush();
            }
        });

        // Only in debug mode, this serializes the message a second time and logs it before the
        // request is sent.
        logRequest(message);

        try {
            PerfTimer sendRequestTimer = perfLogger.startTimer(PerfLogger.Level.LEVEL2, "execute", "Send SOAP Request");
            int result = conn.sendRequest(url);
            perfLogger.stopTimer(sendRequestTimer);
            InputStream input = new BufferedInputStream(conn.getInputStream(), 4096);
            // A 500 is still parsed because a SOAP fault comes back with that status, and
            // readResponse turns it into a SOAPFault or passes it to the fault handler.
            if (result < 400 || result == 500) {
                String contentTypeValue = conn.getResponseContentType();
                processResponse(message, input, contentTypeValue);
            } else {
                log.error("SOAP Connection response code: ", Integer.valueOf(result)); //$NON-NLS-1$
                throw new IOException("SOAP Connection error " + result + " : " + conn.getStatusText());
            }
        } finally {
            // Runs on success, error status and exceptions alike, so the connection is always
            // released. The timer is stopped after the release.
            disconnect();
            perfLogger.stopTimer(executeTimer);
        }

    }

    private ServerConnection getDispatcherConnection() {
        return nodeID != null ? 
            DispatcherConnectionManager.getRemoteDispatcherConnection(nodeID) :
                DispatcherConnectionManager.getLocalDispatcherConnection();
    }

    /**
     * Setting conn to null after release makes a second call fall through to m_connection. If
     * neither is set, the call does nothing.
     */
    public void disconnect() {
        if (conn != null) {
            conn.release();
            conn = null;
        } else if (m_connection != null) {
            super.disconnect();
        }
    }
}
