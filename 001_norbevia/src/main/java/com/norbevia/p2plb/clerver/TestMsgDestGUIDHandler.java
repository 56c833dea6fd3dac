/*
 * Refuses requests addressed to this dispatcher under a different GUID. It compares the targetGUID
 * transport value, which Pinger sets, with this node's own GUID, and a mismatch sets a
 * TARGET_GUID_MISMATCH fault on the context. A request without targetGUID is logged and let
 * through.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * test if the receiving dispatcher has a different GUID than the sending dispatcher expects. see TestMsgSourceGUIDHandler
 */
public class TestMsgDestGUIDHandler extends TestMsgGUIDBase {
	
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(TestMsgDestGUIDHandler.class.getName());
	
	public TestMsgDestGUIDHandler() { super(cat); }
	
	@Override
    public void invokeImpl(MessageContext mc) throws PogoException {
		BIBusEnvelope env_request = (BIBusEnvelope)mc.getProperty("request.envelope");
		String targetGUID = env_request.getDispatcherTransportValue("targetGUID");
		// Messages without this header are logged but not refused.
		if ( targetGUID == null ) {
			cat.error("received message that does not have targetGUID");
			return;
		}
		String myGUID = NodeID.getSelf().getGuid();
		if ( ! myGUID.equals(targetGUID) ) {
			// shouldLog limits the error to once per GUID per logging period; repeats fall through
			// to the debug line.
			if ( cat.isErrorEnabled() && shouldLog(targetGUID) ) {
				StringBuffer sb = new StringBuffer();
				sb .append("Received request from a dispatcher that knows me by a different GUID.")
					.append("It sent GUID=\"").append(targetGUID).append("\".")
					.append(" My GUID is \"").append(myGUID).append("\".")
					.append(" This likely means I am registered in more than one ContentStore.")
					.append(" Will reply with a fault.");
				cat.error(sb.toString());
			} else if ( cat.isDebugEnabled() ) {
				cat.debug("reply with fault to request from dispatcher that knows by a different GUID.");
			}
			// Setting the fault and returning is how refusal is signalled; a matching GUID returns
			// with no change.
			Fault f = new Fault("TARGET_GUID_MISMATCH");
	        f.addDetail("Message refused, source of ping knows me by a different GUID.");
	        mc.setFault(f);
			return;
		}
       
	}
	


}
