package com.norbevia.p2plb.clerver.balancer;

import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.CamProtect;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelope;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.internal.ombridge.BridgeHandler;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;

/**
 * The Object Model Bridge and Schema export handlers provide Mediation and transformation from an older version of a gateway 
 * to the newest version of a gateway so that the newest version of the gateway will be able to understand
 * and process requests from the older gateways.
 * 
 * This class will handle the bridging - the incoming bridgeRequest() assumes the MessageContext
 * variable for the request envelope has already been set.  bridgeResponse() will convert back
 * to the version the caller originally used.
 */
public class OMBridgeHelper {
	
	private static final PogoLogger log = PogoLogger.getLogger();

	private static final String REQUEST_ENVELOPE = "request.envelope";
	private static final String RESPONSE_ENVELOPE = "response.envelope";
	
	// default outgoing version used when bridging a response without an explicit version
	private static final String COLORADO_VERSION = "201012";

	private String latestVersion; 
	private CryptoFacility cryptoFacility;
	
	public OMBridgeHelper() {
		this(new CryptoFacility());
	}
	
	public OMBridgeHelper(CryptoFacility cryptoFacility) {
		this.cryptoFacility = cryptoFacility;
		loadLatestVersion();
	}
	
	protected void loadLatestVersion() {
		List<String> supportedVersions = getSupportedVersions();
		
		// Never empty: getSupportedVersions falls back to the test list, whose first entry is
		// "201301".
		latestVersion = supportedVersions.get(0); // current version is always first in list
	}

	/**
	 * cryptoFacility stays null here, and the supported-version lookup is skipped.
	 */
	public OMBridgeHelper(String version) {
		latestVersion = version;
	}
	
	public OMBridgeHelper(CryptoFacility cryptoFacility, String version) {
		latestVersion = version;
		this.cryptoFacility = cryptoFacility;
	}
	
	/**
	 * Given a call where the MessageContext already has the request envelope DOM4J,
	 * change the envelope to the version supported by the GW
	 * @param mc
	 * @return
	 */
	public BIBusEnvelope bridgeRequest(MessageContext mc) {
		return bridgeRequest(mc, latestVersion);
	}
	
	/**
	 * Given a call where the MessageContext already has the request DOM4J Envelope
	 * @param mc
	 * @param version
	 */
	public BIBusEnvelope bridgeRequest(MessageContext mc, String version) {
		//save original SOAP envelope so its BiBus Header can be used to replace the redirected header
		BIBusEnvelope originalEnvelope = copyHeaderToNewEnvelope(mc);
		
		String bridgeVersion = mapEditionToSoapActionVersion(version);
		
		// The incoming version is always latestVersion; only the outgoing side comes from the
		// caller, after mapping to a SOAP action version.
		bridgeRequest(mc, latestVersion, bridgeVersion);

		//to repackage the BiBus header, must get bridge redirected request from MessageContext and replace original
		BIBusEnvelope bridgedEnvelope = swapEnvelope(mc, originalEnvelope);
		
		return bridgedEnvelope;
	}
	
	protected String mapEditionToSoapActionVersion(String version) {
		return BridgeHandler.mapEditionToSoapActionVersion(version);
	}
	
	/**
	 * version(input) corresponds to the version value found on the SOAP Version element
	 * @param mc
	 * @param incoming
	 * @param outgoing
	 */
	public void bridgeRequest(MessageContext mc, String incoming, String outgoing) {
		BIBusEnvelope envelope = getRequestEnvelope(mc);
		SOAPEnvelope bridgedRequest = bridgeRequest(envelope, incoming, outgoing);
		putRequestEnvelope(mc, bridgedRequest);
	}
	
	/**
	 * Copies the request envelope's header to a new envelope so the BIBUS security related items
	 * are carried to the newly bridged envelope.
	 * 
	 * @param mc the request envelope is obtained from here and replaced by the new envelope
	 * @return the original request envelope
	 */
	BIBusEnvelope copyHeaderToNewEnvelope(MessageContext mc) {
		BIBusEnvelope originalEnvelope = getRequestEnvelope(mc);
		Envelope target = originalEnvelope.newBIBusEnvelope();
		originalEnvelope.copyBiBusHeaderTo(target);
		putRequestEnvelope(mc, target);
		return originalEnvelope;
	}
	
	/**
	 * Reverses the process of copyHeaderToNewEnvelope(): first obtains a handle to the modified envelope and
	 * then copies the header into the original envelope from the modified one.  Sets the resulting envelope
	 * back onto the message context, and returns the handle to the caller.
	 * 
	 * @param mc envelope is gotten from here, and back-propagated
	 * @param originalEnvelope the envelope that receives the header of the bridged envelope
	 * @return handle to original envelope with the bridged envelope header
	 */
	private BIBusEnvelope swapEnvelope(MessageContext mc, BIBusEnvelope originalEnvelope) {
		BIBusEnvelope bridgedEnvelope = getRequestEnvelope(mc);
		bridgedEnvelope.copyBiBusHeaderTo(originalEnvelope);
		putRequestEnvelope(mc, originalEnvelope);
		return originalEnvelope;
	}
	
	private BIBusEnvelope getRequestEnvelope(MessageContext mc) {
		return (BIBusEnvelope)mc.getProperty(REQUEST_ENVELOPE);
	}
	
	private void putRequestEnvelope(MessageContext mc, Envelope target) {
		//paranoid check
		if (target != null) {
			mc.setProperty(REQUEST_ENVELOPE, target);
		}
	}

	private BIBusEnvelope getResponseEnvelope(MessageContext mc) {
		return (BIBusEnvelope)mc.getProperty(RESPONSE_ENVELOPE);
	}
	
	private void putResponseEnvelope(MessageContext mc, Envelope target) {
		mc.setProperty(RESPONSE_ENVELOPE, target);
	}

	public void bridgeResponse(MessageContext mc) {
		// Without a version the outgoing version is the fixed COLORADO_VERSION, used as is without
		// edition mapping.
		bridgeResponse(mc, latestVersion, COLORADO_VERSION);
	}

	public void bridgeResponse(MessageContext mc, String version) {
		String bridgeVersion = mapEditionToSoapActionVersion(version);

		bridgeResponse(mc, latestVersion, bridgeVersion);
	}
	
	/**
	 * version(input) corresponds to the version value found on the SOAP Version element
	 * @param mc
	 * @param incoming
	 * @param outgoing
	 */
	public void bridgeResponse(MessageContext mc, String incoming, String outgoing) {
		BIBusEnvelope biBusEnvelope = getResponseEnvelope(mc);
		// With no response envelope in the context nothing is bridged.
		if (biBusEnvelope != null) {
			SOAPEnvelope bridgedReponse = bridgeResponse(biBusEnvelope, incoming, outgoing);
			try {
				putResponseEnvelope(mc, biBusEnvelope.fromDom4j((BIBusEnvelope)bridgedReponse));
			} catch (Exception e) {
				// On failure the response envelope in the context is left unchanged.
				log.warn("Exception converting envelope.  Bridging not done ", e);
			}
		}
	}

	public List<String> getSupportedVersions() {
		try {
			List<String> supportedVersions = BridgeHandler.getSupportedVersions();
			// An empty list from the bridge library is treated like a missing library.
			return (supportedVersions.size() > 0 ? supportedVersions : getTestSupportedVersions());
		} catch (NoClassDefFoundError e) {
			// to assist with testing, return basic implementation which can be accomplished here for simple testing
			return getTestSupportedVersions();
		}
	}
	
	protected List<String> getTestSupportedVersions() {
		String[] versions = new String[] {"201301", "201109"};
		return Arrays.asList(versions);
	}
	
	/**
	 * 
	 * @return either a SoapEnvelope or a BiBusEnvelope
	 */
	public SOAPEnvelope bridgeRequest(BIBusEnvelope biBusEnvelope, String srcVersion, String dstVersion) {
		// check to see if trusted request, in which case, need to sign message again and return it as Request
		String serviceID = getMessageTrust(biBusEnvelope);
		// getMessageTrust must run first: it checks the signature on the unbridged bytes and
		// clears the CAM protect header before the message is transformed.
		SOAPEnvelope bridgedEnvelope = processMessage(biBusEnvelope, srcVersion, dstVersion);
		if (serviceID != null) {
			// A trusted request is re-signed for its service ID and returned as a new
			// BIBusEnvelope, or as null if signing fails.
			return setMessageTrust(bridgedEnvelope, serviceID);
		}
		// not trusted, so must be wrong packaging for SOAP	
		try {
			return biBusEnvelope.fromDom4j((BIBusEnvelope)bridgedEnvelope);
		} catch (Exception e) {
			log.warn("Exception converting envelope.  Bridging not done ", e);
			return null;
		}
	}
	
	public SOAPEnvelope bridgeResponse(BIBusEnvelope biBusEnvelope, String srcVersion, String dstVersion) {
		return processMessage(biBusEnvelope, srcVersion, dstVersion);
	}
	
	/**
	 * Does the real work of processing the SOAP envelope with the OM Bridge
	 * @param biBusEnvelope
	 * @param srcVersion
	 * @param dstVersion
	 * @return mutated envelope
	 */
	private SOAPEnvelope processMessage(BIBusEnvelope biBusEnvelope, String srcVersion, String dstVersion) {
		try {
			BIBusEnvelope dom4jEnvelope = (BIBusEnvelope)biBusEnvelope.toDom4j();
			return bridgeUsingDocument(dom4jEnvelope, srcVersion, dstVersion);
		} catch (Exception e) {
			log.warn("Exception converting envelope. Bridging not done ", e);
			// On failure the unconverted input is returned, so callers get the message unbridged
			// rather than an error.
			return biBusEnvelope;
		}
	}
	
	protected Dom4jEnvelope bridgeUsingDocument(BIBusEnvelope dom4jEnvelope, String srcVersion, String dstVersion) {
		Document doc = dom4jEnvelope.getAsDocument();
		
		// The bridge changes the document in place; it is then wrapped in a new envelope.
		BridgeHandler.processMessage(doc, srcVersion, dstVersion, dom4jEnvelope.getPassportID());
		return new Dom4jEnvelope(doc);
	}
	
	/**
	 * For a request, checks whether it is trusted: if the CAM protect header is present and the
	 * content is signed, the service ID is returned and the header is cleared; otherwise null.
	 * 
	 * @param biBusEnvelope
	 * @return
	 */
	private String getMessageTrust(BIBusEnvelope biBusEnvelope) {
	  	String serviceID = null;
	  	CamProtect camProtect = biBusEnvelope.getBiBusHeader().getCamProtect();
		if (camProtect.isPresent()) {
			try {
				byte[] buf = biBusEnvelope.getAsBytesForSignatureCheck();
				if (cryptoFacility.isContentSigned(buf)) {
					serviceID = camProtect.getServiceId();
					// Cleared only after the service ID is read, so the old protect header is not
					// carried into the bridged message; signTrustedRequest adds protection again.
					camProtect.clear();					
				}
			} catch (Exception e) {
				log.warn("Error getting message trust", e);
				// Any failure while checking trust makes the request count as untrusted.
				return null;
			}
		}
		return serviceID;
	}
	
	/**
	 * If bridging a Trusted Request, it needs to be signed again.
	 * 
	 * @param bridgedEnvelope
	 * @param serviceID
	 * @return
	 */
	private BIBusEnvelope setMessageTrust(SOAPEnvelope bridgedEnvelope, String serviceID) {
		try {
			byte[] msg = bridgedEnvelope.getAsBytesForSignatureCheck();
			byte[] trustedRequest = cryptoFacility.signTrustedRequest(msg, serviceID);
			return new BIBusEnvelope(new ByteArrayInputStream(trustedRequest));
		} catch (Exception e) {
			log.warn("Cannot bridge SOAP message", e);
			return null;
		}
	}

}
