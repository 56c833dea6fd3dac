/*
 * Builds a SOAP "cancel" request for one interactive report and sends it to the node this code
 * runs on. The constructor reads that node's address from NodeID.getSelf() and fills in the
 * passport and conversation context of the request envelope. After that, the overridden hooks the
 * base command calls only supply the body element, the SOAPAction header, the connection and the
 * request path. Any reply body is ignored.
 */
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CommandExecutor;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;
import com.norbevia.pogo.pdk.common.UserCapabilityCacheException;
import com.norbevia.pogo.util.PogoLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class InteractiveReportCancellation extends BIBusCommand implements CommandExecutor {

    private static final PogoLogger log = PogoLogger.getLogger();
    
    private static final int DEFAULT_AFFINITY_STRENGTH = 30000;
    private String requestContext;
    private String host;
    private int port;
    private boolean ssl;

    private final String soapAction = "http://developer.norbevia.com/schemas/bibus/3#reportService.control";
		
		
    
	public InteractiveReportCancellation(String passportID, String reportID, int processID) {
	    this(passportID, reportID, processID, null);
	}
	
	/**
	 * The first argument may carry capabilities after a "#": "p1#caps" gives passport "p1" and
	 * capability string "caps", while "p1" alone uses the userCapabilities argument. Only the text before the
	 * first "#" and the text after it are used.
	 */
	public InteractiveReportCancellation(String passportIdUserCapabilities, String reportID, int processID, String userCapabilities) {
       
	    NodeID self = NodeID.getSelf();
        host = self.getHost();
        port = self.getPort();
        // ssl is set only when the protocol is exactly "https", because the comparison is
        // case-sensitive.
        ssl = self.getProtocol().equals("https");
        requestContext = self.getPath();
        
        // String.split drops trailing empty strings, so "p1#" yields a single element and the
        // userCapabilities argument is used, just as for "p1".
        String[] passportAndCapabilities = passportIdUserCapabilities.split("#");
        String passportID = passportAndCapabilities[0];
        String userCapability = (passportAndCapabilities.length > 1) ? passportAndCapabilities[1] : userCapabilities;
        getRequestEnvelope().createCamPassportElement(passportID);
		getRequestEnvelope().setConversationContextID(reportID);
		getRequestEnvelope().setConversationContextNodeID(self.getGuid());
		getRequestEnvelope().setConversationContextAffinityStrength(DEFAULT_AFFINITY_STRENGTH);
		getRequestEnvelope().setConversationContextProcessID(processID);
	    parseUserCapabilityCache(userCapability);

	}

	/**
	 * Null means no capabilities. Otherwise the string is URL-decoded as UTF-8 before it is stored
	 * in the header's capability cache, so "%23" arrives as "#". Either failure is logged at debug
	 * level, and the command is still built and can be sent without capabilities.
	 */
	private void parseUserCapabilityCache(String userCapabilities) {
        if (userCapabilities != null) {
            try {
                UserCapabilityCache userCapabilityCache = getRequestEnvelope().getBiBusHeader().getUserCapabilityCache();
                String decodedCapabilities = URLDecoder.decode(userCapabilities, "UTF-8");
                userCapabilityCache.parseAndStoreCookie(decodedCapabilities);
            } catch (UserCapabilityCacheException e) {
                log.debug("Unable to decode user capability cache ", e);
            } catch (UnsupportedEncodingException e) {
                log.debug("Unable to URL decode user capability cache ", e);
            }
        }
    }

    @Override
	protected void addExtraHTTPHeaders(ServerConnection connection) {
		super.addExtraHTTPHeaders(connection);
		// super runs first so the base headers stay in place. SOAPAction is taken from
		// getSoapAction, so a subclass that overrides it changes this header.
		connection.setRequestHeader("SOAPAction", getSoapAction());
	}

	@Override
	protected void executeImpl(Element bodyElement) throws CommandExecutionException {
		// The body carries only an empty rs:cancel element; the data that identifies the report
		// travels in the request envelope filled by the constructor.
		bodyElement.addElement(getCancelQName());
	}

	protected QName getCancelQName() {
	    Namespace NS_REPORT_SERVICE = Namespace.get("rs", "http://developer.norbevia.com/schemas/reportService/1");
  	  QName CANCEL = DocumentHelper.createQName("cancel", NS_REPORT_SERVICE);
  	  return CANCEL;
	}

	@Override
	protected String fetchRequestContext() {
	    return requestContext;
	}

	@Override
	protected ServerConnection fetchServerConnection() {
	    // A new connection object is made on each call, aimed at the host, port and protocol
	    // captured at construction.
	    return new StandaloneServerConnection(host, port, ssl);
	}

	@Override
	protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
	}

	protected String getSoapAction() {
		return soapAction;
	}
	
}
