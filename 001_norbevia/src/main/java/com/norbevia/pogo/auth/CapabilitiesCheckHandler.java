package com.norbevia.pogo.auth;

import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.contentmanager.CommandFactory;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.BIBusEnvelopeUtils;
import com.norbevia.pogo.util.PogoLogger;

/**
 *  Checks the capabilities of the request user.  If they do not have 
 *  'canUseServerAdministrationTool', a fault will be returned.
 */
public class CapabilitiesCheckHandler extends BasicHandler
{
	private static PogoLogger log = PogoLogger.getLogger();
	private static CryptoFacility cryptoFacility = new CryptoFacility();

	/**
	 * Constructor
	 */
	public CapabilitiesCheckHandler()
	{
		super(log.getNativeLogger());
	}

	/**
	 * Constructor taking the logger to use.
	 */
	public CapabilitiesCheckHandler(PogoLogger log)
	{
		super(log.getNativeLogger());
		// The logger is static, so this replaces it for all instances.
		CapabilitiesCheckHandler.log = log;
	}

	@Override
	public void invokeImpl(MessageContext mc) throws PogoException
    {
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		// A properly signed request skips the capabilities query entirely.
		if (requestIsProperlySigned(requestEnvelope))
		{
		    log.debug("Request is signed.  Skipping capabilities check.");
		    return;
		}

		ContentManagerQueryCommand query = CommandFactory.createUserCapabilitiesQueryCommand(mc);
		// The header moved onto the query here is moved back in the finally block only when a
		// response arrived.
		BIBusEnvelopeUtils.moveAuthenticatedHeaderFromOriginalRequest(query, requestEnvelope);

		BIBusEnvelope response = null;
		try
		{
			log.debug("Querying CM for userCapabilities");
			query.execute();
			response = query.getResponseEnvelope();
		}
		catch(Exception ex)
		{
			// we weren't able to get the user capabilities
			log.error("Cannot retrieve user capabilities, perhas CM is not running?", ex);
			mc.setFault(new Fault("CapabilitiesCheckHandler.queryFailed"));
		}
		finally
		{
			// If execute throws, response stays null, so only the queryFailed fault is set and the
			// permission is not checked.
			if(response != null)
			{
				BIBusEnvelopeUtils.moveAuthenticatedHeaderToOriginalRequest(query, requestEnvelope);
				checkPermission(mc, query);
			}
		}
   }

	/**
	 *  Check for canUseServerAdministrationTool capability.
	 */
	private void checkPermission(MessageContext mc, ContentManagerQueryCommand query)
    {
		// mc is left untouched when the capability is present.
		if(! query.containsResult("canUseServerAdministrationTool"))
        {
			log.debug("The user does not have 'canUseServerAdministrationTool' capability.  Sending SOAP fault.");
			mc.setFault(new Fault("CapabilitiesCheckHandler.requestNotAllowed"));
		}
    }

	/**
	 * Determines if the request is already properly signed.
	 * @param env request to checked.
	 * @return true if request is properly signed.
	 */
	boolean requestIsProperlySigned(BIBusEnvelope env)
	{
	    boolean signedEnvelope = false;
	    try
	    {
            // Any exception counts as unsigned, so the request falls through to the capabilities
            // query.
            signedEnvelope = cryptoFacility.isContentSigned(env.getAsBytesForSignatureCheck());
        }
        catch (Exception e)
        {
            log.debug("Exception thrown while invoking crypto facility: ", e);
        }
	    return signedEnvelope;
	}

	/**
	 * @param cryptoFacility the cryptoFacility to set
	 */
	public static void setCryptoFacilityForTesting(CryptoFacility cryptoFacility)
	{
		CapabilitiesCheckHandler.cryptoFacility = cryptoFacility;
	}
}
