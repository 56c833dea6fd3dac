package com.norbevia.pogo.dms;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.HashMap;

/***
 * This class is used as the single point of entry for the HashMap
 * which encompases all of the DM requests/responses "properties". 
 * In the case of async requests, we need to provide a separate
 * object to perform this task, and in the case of synch requests,
 * we create a HashMap which is contained in the DMSContext class.
 * 
 * All accesses to the data must go via this class. In an effort to
 * keep things clean and safe, this class will manage all of the context.
 *
 * The DMSContext class provides synchronized access to the 
 * map's contents.
 */
public class DMSContext {

    /**
     * The internal map for the DMSContext
     */
    public static HashMap map = new HashMap();

    /**
     * The synchronizing object
     */
    public static String syncMap = "syncMap";

    // Pull out the details required to access the correct contextMap
    // to perform the context data access request	
    public static String getContextId(MessageContext mc, AsyncContext ac) throws Exception {
        // Sync requests carry the id as a message context property, async ones on the
        // AsyncContext. In both cases the request envelope's tracking request context is the
        // fallback, and an exception is thrown when every source is null.
        String thisMethod = "DMSContext.getContextId: ";
        String conversationID = null;

        // In the case of an Async request, building the context Id is 
        // something we need to resolve from the AsynchContext. In the
        // case of Sync requests we need to get it from the MessageContext. 
        if (ac == null) {
            conversationID = (String) mc.getProperty(DMSConstants.CONVERSATION_ID);
            DMSHandler.logger.debug(thisMethod + "MessageContext conversationID " + conversationID);
        } else {
            conversationID = ac.getConversationID();
            DMSHandler.logger.debug(thisMethod + "AsynchContext conversationID " + conversationID);
        }

        // fall back to the tracking request context of the request envelope
        if (conversationID == null) {
            // The request envelope property must be present here, since it is dereferenced
            // directly.
            BIBusEnvelope busEnvelope = (BIBusEnvelope) mc.getProperty(DMSConstants.MC_PROPERTY_REQUEST_ENVELOPE);
            conversationID = busEnvelope.getTrackingRequestContext();
        }

        // Do we have a valid conversation ID? If not, fail.
        if (conversationID == null) {
            throw new Exception("DMSContext");
        }

        return (conversationID);
    }

    // Retrieve the contextMap to be used to access the asynchronous
    // request data.
    public static HashMap getContextMap(AsyncContext ac, String conversationID) {
        String thisMethod = "DMSContext.getContextMap: ";
        HashMap contextMap = null;

        // if the AsyncContext is null, we are dealing with a sync request
        // so we need to package the data in the static HashMap
        if (ac == null) {
            // A new sync map is not stored until putContextMap, so getProperty on an unknown
            // conversation leaves the static map unchanged and returns null.
            contextMap = (HashMap) map.get(conversationID);
            if (contextMap == null) {
                contextMap = new HashMap();
                DMSHandler.logger.debug(thisMethod + "Created new map for " + conversationID);
            }
            DMSHandler.logger.debug(thisMethod + "Got map for " + conversationID + " from DMSContext");
        } else {
            // otherwise its an Async request and we need to get the AsyncContext
            // data object instead
            contextMap = (HashMap) ac.getContextObj();
            if (contextMap == null) {
                contextMap = new HashMap();
                DMSHandler.logger.debug(thisMethod + "Created new map for " + conversationID);
            }
            DMSHandler.logger.debug(thisMethod + "Got map for " + conversationID + " from AsyncContext");
        }

        return (contextMap);
    }

    // Place an update version of the contextMap into the correct
    // storage object.
    public static void putContextMap(AsyncContext ac, HashMap contextMap, String conversationID) {
        String thisMethod = "DMSContext.putContextMap: ";

        // if the AsyncContext is null, we are dealing with a sync request
        // so we need to package the data in the static HashMap
        if (ac == null) {
            // Sync maps live in the static map, keyed by conversation id and shared across all
            // threads.
            map.put(conversationID, contextMap);
            DMSHandler.logger.debug(thisMethod + "Put new map for " + conversationID + " in DMSContext");

        } else {
            // otherwise its an Async request and we need to get the AsyncContext
            // data object instead
            ac.setContextObj(contextMap);
            DMSHandler.logger.debug(thisMethod + "Put new map for " + conversationID + " in AsyncContext");
        }
    }

    // These two methods provide the go between functionality to
    // simplify and centralize the access to the property data.  
    public static void setProperty(String fieldName, Object fieldValue, MessageContext mc, AsyncContext ac) throws Exception {
        String conversationID = getContextId(mc, ac);

        // Read, modify and store run under one lock on syncMap, so two setProperty calls on the
        // same conversation cannot lose each other's entry. The id is resolved before locking
        // because it reads only the request.
        synchronized (syncMap) {
            HashMap contextMap = getContextMap(ac, conversationID);
            contextMap.put(fieldName, fieldValue);
            putContextMap(ac, contextMap, conversationID);
        }
    }

    public static Object getProperty(String fieldName, MessageContext mc, AsyncContext ac) throws Exception {
        Object fieldValue = null;
        String conversationID = getContextId(mc, ac);

        // synchronize access to the map
        synchronized (syncMap) {
            // Also locked, since setProperty on another thread may be writing the same map.
            HashMap contextMap = getContextMap(ac, conversationID);
            fieldValue = contextMap.get(fieldName);
        }

        return (fieldValue);
    }
}
