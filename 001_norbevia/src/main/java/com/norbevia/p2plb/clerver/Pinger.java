/*
 * Pings another node with a SOAP request and records round-trip message times, so the caller can
 * learn whether the node answers and how far its clock is from ours. ping() stores the target
 * node, cluster name and SSL flag in fields, then resolves the host, creates a fresh MessageTimes
 * and runs the inherited execute(). The protected overrides are the hooks that command uses: they
 * choose the connection and path, build an empty ping body, and carry the times and both GUIDs in
 * transport headers. Each outcome is left in pingResult or errorCode for the caller to read
 * afterwards.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.core.MessageTimes;
import com.norbevia.p2plb.model.ClusterView;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeView;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;
import com.norbevia.pogo.pdk.common.BodyFaultException;

import java.net.ConnectException;

import org.apache.commons.lang.StringUtils;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * ping!
 * 
 */
public class Pinger extends BIBusCommand {
	/**
	 * Shared by all instances; each branch tests the debug level before building a string.
	 */
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(Pinger.class.getName());

  /**
   *  target node
   */
	private NodeID target_nid;
	
  /**
   *  timings
   */
  private MessageTimes message_times;	

	/**
	 * cluster the target is pinged as a member of; null when pinged without one
	 */
	private String cluster_name;

	private boolean doSSL;
	private String pingResult;
	private String errorCode;

	/**
	 * do the ping
	 */
	public boolean ping(NodeView nv, ClusterView cv) {
		target_nid = nv.getNodeID();
		// With a cluster view that has no name this gives an empty string rather than null, so the
		// cluster_name header is still sent.
		cluster_name = (cv == null) ? null : StringUtils.defaultString(cv.getClusterName());
		doSSL = nv.getSSLRequired();
		
		 StringBuffer sb = null;
         if ( cat.isDebugEnabled() ) {
           sb = new StringBuffer();
           sb.append("pinging node: ").append( target_nid.toString());
           if (cv != null) {
                 sb.append(", cluster: ").append( cv.getClusterName());
           }
           cat.debug(sb.toString());
         }
		
		// An unresolvable host ends the ping before any connection attempt; false is returned with
		// errorCode UNKNOWN_HOST.
		if ( ! target_nid.resolveHostInetAddress() ) {
			if ( cat.isDebugEnabled() ) {
				cat.error("Cannot ping because cannot resolve IP address of Node: " + target_nid.toString());
			}
			errorCode = "UNKNOWN_HOST";
			return false;
		}
		
		try {
			// Must come before execute(), because the header and response hooks read and stamp
			// message_times.
			createMessageTimes();
			execute();
			BIBusEnvelope response_env = getResponseEnvelope();
      // Copies the filled-in times into the node view, from which the clock offset logged below is
      // derived.
      nv.getNodeTime().set(message_times);
      if ( cat.isDebugEnabled() ) {
        cat.debug("Message times:\n" + message_times.getDiagString());
      }
			if ( cat.isDebugEnabled() ) {
				cat.debug("ping succeeded, set clock offset to: " + message_times.getClockOffset());
			}
			pingResult = response_env.getDispatcherTransportValue("p2plb_result");
			errorCode = null;
			return true;
		} catch (SoapFaultException sfx) {
			// Prefers the error code of the first present exception in the fault detail; only if
			// none is present does the fault detail text become errorCode.
			String soapError =  extractErrorCode(getResponseEnvelope());
			errorCode = (soapError != null) ? soapError : sfx.getDetail();
			
			if ( cat.isDebugEnabled() ) {
				cat.debug("Ping failed, reply was a SOAPFault:" + sfx.getMessage() + ", " + sfx.getDetail());
			}
		} catch (CommandExecutionException cxx) {
			// Three cases: a refused connection gives CONNECT_FAIL, another root cause gives that
			// cause's message, and no root cause gives the wrapper's own message.
			if ( cxx.getTargetException() instanceof ConnectException ) {
				cat.debug("ping failed, could not connect.");
				errorCode = "CONNECT_FAIL";
			} else if ( cxx.getTargetException() != null ) {
				errorCode = cxx.getTargetException().getMessage();
				if ( cat.isDebugEnabled() ) {
					cat.debug("ping failed for more malign reason, root cause:" ,cxx.getTargetException() );
				}
			} else {
				errorCode = cxx.getMessage();
				if ( cat.isDebugEnabled() ) {
					cat.debug("ping failed for more malign reason:" ,cxx);
				}
			}
		}
		// Reached only through one of the catch blocks, each of which has set errorCode.
		return false;
	}

	/**
	 * Walks the body fault's exceptions in order and returns the code of the first one marked
	 * present, or null when none is.
	 */
	String extractErrorCode(BIBusEnvelope response) {
        BodyFaultDetail detail = response.getBodyFault().getDetail();
        for (BodyFaultException exception : detail.getExceptions()) {
            if (exception.isPresent()) {
                return exception.getErrorCode();
            }
        }
        return null;
	}
	
	
	/**
	 * add info used by target
	 */
	@Override
    protected void addExtraSOAPHeaders() {
		BIBusEnvelope request_env = getRequestEnvelope();
		request_env.setDispatcherTransport("p2plb_messagetimes", message_times.toString());
		// The receiving side compares targetGUID with its own GUID and sourceGUID with its known
		// GUIDs, faulting on a mismatch.
		request_env.setDispatcherTransport("targetGUID", target_nid.getGuid());
		request_env.setDispatcherTransport("sourceGUID",NodeID.getSelf().getGuid());
		// PingSkeleton answers "unknown" for a named cluster it does not know
		if (cluster_name != null)
			request_env.setDispatcherTransport("cluster_name", cluster_name);
	}

	@Override
    protected void addExtraHTTPHeaders(ServerConnection connection) {
		super.addExtraHTTPHeaders(connection);
		connection.setRequestHeader("SOAPAction","p2plbPing");
    // Stamps the send time and writes the times header again, so the request carries that stamp.
    message_times.setSrcOut();
    getRequestEnvelope().setDispatcherTransport("p2plb_messagetimes",message_times.toString());
	}


	/**
	 * Valid only after ping() has created the message times.
	 */
	public long getClockOffset() {
        return message_times.getClockOffset();
    }
    public MessageTimes getMessageTimes() {
        return message_times;
    }

	void createMessageTimes() {
        message_times = new MessageTimes();
	}

	
	public String getErrorCode() {
		return errorCode;
	}
	
	@Override
    protected
	ServerConnection fetchServerConnection() {
		// Host, port and SSL come from the NodeView given to the latest ping() call.
		return new StandaloneServerConnection(target_nid.getHost(), target_nid.getPort(), getSsl());
	}

	private boolean getSsl() {
		return doSSL;
	}

	@Override
    protected
	String fetchRequestContext() {
		return target_nid.getPath();
	}

	@Override
    protected
	void handleResponseImpl(Element responseElement) throws CommandExecutionException {
      // Loads the times echoed by the target, then stamps arrival; the clock offset read in ping()
      // comes from these combined times.
      message_times.fromString( getResponseEnvelope().getDispatcherTransportValue("p2plb_messagetimes"));
      message_times.setSrcIn();
	}
	
	@Override
    protected
	void executeImpl(Element bodyElement) throws CommandExecutionException {
		// Any earlier ping element is detached first, so the body holds exactly one empty ping
		// request even if the element is reused.
		Element eOldPingReq = bodyElement.element(LBEnvelope.qn_p2plbPingRequest);
		if ( eOldPingReq != null) { eOldPingReq.detach(); }
		bodyElement.addElement(LBEnvelope.qn_p2plbPingRequest); // start with empty element
	}

	public
	String getPingResult() {
	    return pingResult;
	}
    

    @Override
    public void setResponseEnvelope(BIBusEnvelope envelope) {
        super.setResponseEnvelope(envelope);
    }
}
