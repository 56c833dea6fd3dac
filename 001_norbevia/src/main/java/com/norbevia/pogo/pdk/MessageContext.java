package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * Java objects passed to {@link PogoEngine#service(MessageContext)} implementing this interface
 * provide basic methods relevant during both request and response processing.
 * 
 */
public interface MessageContext {

    /** a handler should set a property into the context for use by successive handlers */
    public void setProperty(String name, Object value);

    /** return an existing property from the context */
    public Object getProperty(String name);

    /** 
     * Return an existing property as String from the context.
     */
    public String getStrProperty(String name);
    
    /** 
     * Return an existing property as int from the context,
     * or defaultValue if it cannot be returned as an int.
     */
    public int getIntProperty(String name, int defaultValue);

    /** gets the time at which the message was received in this MessageContext instance */
    public long getArrivalTime();

    /** sets the time at which the message was received in this MessageContext instance */
    public void setArrivalTime(long time);

    /** return true if the MessageContext has been used to respond to the requestor */
    public boolean hasResponded();

    /** sends this data out to the user 
     * using the current response handler */
    public void respond(String mesg) throws IOException;

    /** add a Handler to be notified just before we actually respond */
    public void addPreRespondHook(Handler h);

    /** sets the fault */
    public void setFault(Fault f);

    /** gets the fault */
    public Fault getFault();
    
    /** return true if a fault is set. */
    public boolean isFaulted();

    /** sets the response name */
    public void setResponseName(String responseName);

    /** gets the response name */
    public String getResponseName();

    /** appends a cookie to the pending cookies to set */
    public void addCookie(Cookie cookie);
    /** get the cookies to set */
    public Iterator<Cookie> getCookiesToSet();

    /** return getCookiesToSet as a List  */
    public List<Cookie> getCookieListToSet();
    
    /** push the handler on the traceback stack */
    public void pushTB(Handler h);

    /** pop the last handler off the traceback stack */
    public Handler popTB();

    /** return a snapshot of the contents of the traceback */
    public List<Handler> getHandlerTraceBackSnapShot();
}
