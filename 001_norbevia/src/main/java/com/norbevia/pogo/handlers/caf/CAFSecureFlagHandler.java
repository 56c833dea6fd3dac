/*
 * Checks, once per message context, whether a CAF secure state is available for the request and
 * stores the outcome in "caf.sealOfApprovalSet". When the outcome is true it registers itself as a
 * pre-respond hook. Any later pass with that flag set, and any clonePassport request, takes the
 * cleanup branch, which clears the secure state on the response envelope. On the first pass, an
 * external CAF handler has its secure state copied onto the request envelope, and an internal one
 * has the state cleared unless the request is balanced. compose_impl keeps the engine that
 * configure later uses to set the "caf.CAFFactory" context attribute.
 */
package com.norbevia.pogo.handlers.caf;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.CAFRuntimeException;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/** Handler that sets the CAF secure state on the request envelope.
 */
public class CAFSecureFlagHandler extends BasicHandler
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(CAFSecureFlagHandler.class.getName());

    public CAFSecureFlagHandler()
    {
        super(cat);
    }

    public void invokeImpl(MessageContext mc)
    throws PogoException
    {
        if ("true".equals(mc.getProperty("soapActionIsNotSupportedLocally")) ) {
            cat.debug("invokeImpl: Skipping CAF because soapActionIsNotSupportedLocally");
            return;
        }
        /* A request is processed only once; requests seen before and
           clonePassport requests only get their secure state cleaned up. */

        if ( ifSealOfApprovalSetTrue(mc) || ifClonedPassportRequest(mc) )
        {
            cat.debug("we've seen the request already or is a clonePassport request, so just do cleanup");
            cleanupCAFSecureFlag(mc);
        }
        else
        {
            Boolean certified = processRequest(mc);
            // FALSE is stored as well, but only TRUE counts as "seen", so a context whose earlier
            // attempt failed is processed again on the next pass.
            mc.setProperty("caf.sealOfApprovalSet", certified);

            if (certified.booleanValue())
            {
                // The hook is registered only after success, so response cleanup is queued only
                // for certified requests.
                mc.addPreRespondHook(this);
            }
        }
    }

    private Boolean processRequest(MessageContext mc)
    {
        if ( "true".equals(mc.getProperty("soapActionIsNotSupportedLocally")) ) {
            cat.debug("processRequest: Skipping CAF because soapActionIsNotSupportedLocally");
            return Boolean.FALSE;
        }

        CAFHandler cafHandler =
            (CAFHandler) mc.getProperty("caf.CAFHandler");
        if (cafHandler == null)
        {
            cat.debug("cafHandler is not set in MessageContext, do nothing.");
            return Boolean.FALSE;
        }

        String sealOfApproval = null;
        try {
            sealOfApproval = cafHandler.getSecureState();
        } catch (CAFRuntimeException ex) {
            // The fault is recorded on the context, and FALSE keeps the seal flag unset and no
            // hook is added.
            mc.setFault(new Fault("CAF_ERRPAGE_CONTACTADMIN", ex));
            return Boolean.FALSE;
        }

        if (sealOfApproval == null)
        {
            cat.debug("No CAF seal of approval available.");
            return Boolean.FALSE;
        }

        Object o = mc.getProperty("request.envelope");

        if ((o == null) || (!(o instanceof BIBusEnvelope)))
        {
            cat.debug("No request envelope found, or envelope is not instance of BIBusEnvelope, this should never happen.");
            return Boolean.FALSE;
         }
         else
         {
            Boolean balancedRequest = (Boolean) mc.getProperty("balancedRequest");
            BIBusEnvelope env = (BIBusEnvelope) o;
            // There are three outcomes: an external handler puts the seal on the request, an
            // internal handler with an unbalanced request clears it, and a balanced internal
            // request is left unchanged. All three still return TRUE.
            if (cafHandler.getExternal())
            {
                env.setCAFSecureState(sealOfApproval);
            }
            else if (balancedRequest == false)
            {
                env.setCAFSecureState(null);
            }
            return Boolean.TRUE;
         }
    }

    public void configure(Configuration configuration)
    {
         // This depends on compose_impl having run first, because pogoEngine is only assigned
         // there.
         pogoEngine.getContext().setAttribute("caf.CAFFactory", new Object());
    }

    private PogoEngine pogoEngine;

    public void compose_impl(PogoEngine engine)
        throws PogoException
    {
        this.pogoEngine = engine;
    }

    private boolean ifSealOfApprovalSetTrue(MessageContext mc)
    {
        Boolean sealOfApproval = (Boolean)mc.getProperty("caf.sealOfApprovalSet");

        // Null means the context has not been processed yet; FALSE means it was processed without
        // success.
        return (sealOfApproval != null) && (sealOfApproval.booleanValue() == true);
    }

    protected boolean ifClonedPassportRequest(MessageContext mc)
    {
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        // With no request envelope the CAM action can't be read, so the request is treated as not
        // a clone.
        if (requestEnvelope == null)
        {
            cat.debug("NULL request envelope; nothing to do in CAFResetSecureFlagHandler");
            return false;
        }

        return isClonePassportRequest(requestEnvelope.getCAMAction());
    }

    protected void cleanupCAFSecureFlag(MessageContext mc)
    {
        // Cleanup acts on the response envelope, not the request; anything other than a
        // BIBusEnvelope is only logged.
        Object o = mc.getProperty("response.envelope");

        if ((o != null) && (o instanceof BIBusEnvelope))
        {
            BIBusEnvelope env = (BIBusEnvelope) o;
            env.setCAFSecureState(null);
        }
        else if (o == null)
        {
            cat.warn("should remove cafSecureFlag, but response is null.");
        }
        else
        {
            cat.warn("should remove cafSecureFlag, but response is not an instance of BIBusEnvelope: " + o.getClass().getName());
        }
    }

    private boolean isClonePassportRequest(String camAction)
    {
        // The literal comes first, so a null CAM action yields false.
        return "clonePassport".equals(camAction);
    }

}
