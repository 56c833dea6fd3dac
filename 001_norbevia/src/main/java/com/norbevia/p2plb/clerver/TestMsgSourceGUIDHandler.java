package com.norbevia.p2plb.clerver;

import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

/**
 * test if the GUID of the sending dispatcher is known to me.
 * see TestMsgDestGUIDHandler
 */
public class TestMsgSourceGUIDHandler extends TestMsgGUIDBase {
	
	final static PogoLogger cat = PogoLogger.getLogger();
	
	public TestMsgSourceGUIDHandler() { 
		super(cat.getNativeLogger()); 
	}
	
	@Override
    public void invokeImpl(MessageContext mc) throws PogoException {
	    BIBusEnvelope env_request = (BIBusEnvelope)mc.getProperty("request.envelope");
		//we are only interested in messages from other Dispatchers and this message will have the GUID of the sending Dispatcher.
		String sourceGUID = env_request.getDispatcherTransportValue("sourceGUID");
		boolean found;
		// A missing sourceGUID counts as unknown and is throttled under the single key "--null--".
		if ( sourceGUID == null ) {
		    sourceGUID = "--null--";
		    found = false;
		} else {
			// The sender is accepted only if the NodeIdGuidMapper has an entry for its GUID.
			found= null != NodeIdGuidMapper.getInstance().get(sourceGUID);
		}
		
		if ( found ) return;
		
		
		// didn't find the nodeID is in my nodeIDGuid cache.
		if ( cat.isInfoEnabled() && shouldLog(sourceGUID) ) {
			cat.info("Received request from dispatcher: \"", sourceGUID,
					"\". I cannot resolve that dispatcher's GUID.",
					" This likely means we are running against",
					" different content stores, and I am registered in both.",
					" There is likely on old/incorrect registration for me",
					" in the other content store.  Will reply with a fault.");
		} else if ( cat.isDebugEnabled() ) {
			cat.debug("Reply with fault to request from unknown dispatcher: " + sourceGUID);
			cat.debug(NodeIdGuidMapper.getInstance().toString());
		}
		
		Fault f = new Fault("UNKNOWN_SOURCE_GUID");
        // The unresolved GUID is passed as a fault message parameter, so the caller can see which
        // GUID was rejected.
        f.setMessageParameters(new Object[] {sourceGUID});
        f.addDetail("Request refused, GUID of source is unknown.");
        mc.setFault(f);
		return;
	}
	
}
