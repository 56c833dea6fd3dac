/*
 * Carries per-request state through a handler chain: a string-keyed property map, arrival time, a
 * handler trace-back stack, a fault, the response name, cookies and pre-respond hooks. respond
 * replies at most once through the PogoResponder and servlet response stored as properties, and
 * runs the hooks first. createRequestContextCopy builds a child context from the request
 * properties. collectResponse later moves the child's response properties, cleanables, cookies,
 * fault and hooks back into this context.
 */
package com.norbevia.pogo.impl;

import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MCUtils;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.MessageContextValue;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class MessageContextImpl implements MessageContext
{
	private static final PogoLogger cat = PogoLogger.getLogger();

	/**
	 * Values are untyped: getStrProperty and getIntProperty cast to String, so a value of another
	 * type under the requested name raises ClassCastException.
	 */
	private Map<String, Object> props = new HashMap<String, Object>();
	private long arrival_time;
	private ArrayList<Handler> trace_back_stack = new ArrayList<Handler>();
	private Fault aFault;
	private String cn_response;
	private boolean has_responded;
	private ArrayList<Cookie> cookies_to_set;
	private ArrayList<Handler> preRespondHooks;

	public MessageContextImpl()
	{
		MCUtils.setPerformanceIndicator(this);
	}
	
	public void setProperty(String name, Object o)
	{
		props.put(name, o);
	}
	
	public Object getProperty(String name)
	{
		return props.get(name);
	}

	public String getStrProperty(String name)
	{
		return (String)props.get(name);
	}
	
	public int getIntProperty(String name, int defval)
	{
		String s = getStrProperty(name);
		if (s == null) return defval;
		try {
			// Text that is not a number, such as "12a", gives defval, just as a missing property
			// does.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {}
		return defval;
	}
	

	public long getArrivalTime()
	{
		return arrival_time;
	}

	public void setArrivalTime(long t)
	{
		arrival_time = t;
	}

	public boolean hasResponded() { return has_responded; }
	public void respond(String cn) throws IOException
	{
	    // has_responded takes the responder's return value, so a false return lets a later respond
	    // call try again.
	    if (!has_responded) {
		    PogoResponder pr = (PogoResponder)getProperty("pogo.responder");
			HttpServletResponse response = (HttpServletResponse)getProperty("servlet.response");
			setProperty("responseContextName", cn);
			// The name is stored before the hooks run, so the hooks see it through this context.
			setResponseName(cn);
			invokePreRespondHooks();
			try {
				has_responded = pr.respond(response, this, cn);
			} catch (Exception ex) {
				cat.warn("Exception caught while attempting to respond", ex);
				// A responder that throws still counts as having responded, so a later call does
				// not retry.
				has_responded = true;
			}
		} else
		    cat.debug("attempt to respond twice");
	}

	public void addPreRespondHook(Handler h)
	{
		if (preRespondHooks==null) preRespondHooks = new ArrayList<Handler>();
		preRespondHooks.add(h);
	}

	private void invokePreRespondHooks()
	{
		if (preRespondHooks != null)
			for (Handler hook : preRespondHooks) {
				cat.debug("pre-respond hook: ", hook.getName());
				// A PogoException from one hook is logged and the loop goes on. Other exception
				// types propagate out of respond before the responder is called.
				try {
					hook.invoke(this);
				} catch (PogoException x) {
					cat.error("Unexpected PogoException when invoking PreSendHook: " + hook.getName(),x);
				}
			}
	}

	public void setFault(Fault f)
	{
	    aFault = f;
	    // Links the fault back to this context. Null clears the fault.
	    if (aFault != null)
	    	aFault.setMessageContext(this);
	}

	public Fault getFault()
	{
	    return aFault;
	}
	public boolean isFaulted()
	{
		return aFault != null;
	}

	public void setResponseName(String root_name)
	{
		if (cat.isDebugEnabled() && cn_response != null && !cn_response.equals(root_name))
			cat.warn("setResponseName(): response context name was set already.  old value=", cn_response, ", new value=", root_name);
		cn_response = root_name;
	}

	public String getResponseName()
	{
		return cn_response;
	}

	public void addCookie(Cookie cookie)
	{
		if (cookies_to_set == null)
			cookies_to_set = new ArrayList<Cookie>();
		cookies_to_set.add(cookie);
	}

	public Iterator<Cookie> getCookiesToSet()
	{
		if (cookies_to_set == null)
			return java.util.Collections.<Cookie>emptyList().iterator();
		return cookies_to_set.iterator();
	}

	public List<Cookie> getCookieListToSet()
	{
		if (cookies_to_set == null) return Collections.emptyList();
		// Returns the live list, so changes a caller makes alter the cookies this context will
		// set.
		return cookies_to_set;
	}

	public void clearCookies()
	{
		cookies_to_set = null;
	}

	public void pushTB(Handler h)
	{
		trace_back_stack.add(h);
	}
	
	public Handler popTB()
	{
		// Throws IndexOutOfBoundsException on an empty stack, so pushTB and popTB calls must pair
		// up.
		return trace_back_stack.remove(trace_back_stack.size()-1);
	}

	public List<Handler> getHandlerTraceBackSnapShot()
	{
		return new ArrayList<Handler>(trace_back_stack);
	}
	
	public MessageContextImpl createRequestContextCopy()
	{
		MessageContextImpl mcCopy = new MessageContextImpl();
	    mcCopy.setArrivalTime(getArrivalTime());
		Iterator<Map.Entry<String, Object>> itProp = getPropertiesIterator();
		while (itProp.hasNext())
		{
			Map.Entry<String, Object> me = itProp.next();
			Object value = me.getValue();
			String key = me.getKey();
			// Null, String, Boolean and Locale values are shared by reference. A PogoResponder is
			// dropped, a "cleanup" ArrayList becomes a new empty list, and values of unlisted
			// types are only logged and left out.
			if (value == null)
				mcCopy.setProperty(key, null);
			else if (value instanceof String)
				mcCopy.setProperty(key, value);
			else if (value instanceof Boolean)
				mcCopy.setProperty(key, value);
			else if (value instanceof Locale)
				mcCopy.setProperty(key, value);
			else if (value instanceof InternetHeaders)
			{
				// Headers are copied name by name into a new InternetHeaders, so header edits in
				// either context leave the other unchanged.
				InternetHeaders srcHdrs = (InternetHeaders)me.getValue();
				InternetHeaders destHdrs = new InternetHeaders();
				for (Enumeration<?> enumHdrs = srcHdrs.getAllHeaders(); enumHdrs.hasMoreElements(); )
				{
					Header h = (Header)enumHdrs.nextElement();
					destHdrs.addHeader(h.getName(), h.getValue());
				}
				mcCopy.setProperty(key, destHdrs);
			} else if (value instanceof BIBusEnvelope) {
				BIBusEnvelope srcEnv = (BIBusEnvelope)value;
				try {
					// If cloning fails, the envelope is logged and left out of the copy.
					mcCopy.setProperty(key, srcEnv.clone());
				} catch (CloneNotSupportedException e) {
					cat.error("failed to create copy: ", e);
				}	
			} else if (value instanceof PogoResponder)
				; // skip
			else if (value instanceof ArrayList && "cleanup".equals(key))
				mcCopy.setProperty(key, new ArrayList<Object>());
			else if (value instanceof MIMEPartParser)
			{
				// The parser is moved, not shared. Its entry is removed from this context through
				// the iterator, which avoids a ConcurrentModificationException while the loop
				// continues.
				cat.debug("createCopy(): moving MIMEPartParser from original mc to copy: ", key);
				mcCopy.setProperty(key, value);
				// This is a request-specific property, don't want someone reading
				// its contents twice..
				itProp.remove();
			} else if (value instanceof MessageContextValue)
				mcCopy.setProperty(key, value);
			else
				cat.debug("createCopy(): skipping unknown property: ", key, ", ", value.getClass().getName());
		}
		return mcCopy;
	}
	
	protected Iterator<Map.Entry<String, Object>> getPropertiesIterator()
	{
		return props.entrySet().iterator();
	}	
	
	/**
	 * Suffixes added to the response name. For the name "rsp" the copied keys are rsp.status_code,
	 * rsp.envelope, rsp.headers, rsp.boundary and rsp.attachments.
	 */
	private static String responseProperties[] =
	{
	    ".status_code",
	    ".envelope",
	    ".headers",
	    ".boundary",
	    ".attachments"
	};
	public void collectResponse(MessageContextImpl mcSrc)
	{
		String respName = mcSrc.getResponseName();
		setResponseName(respName);
		// copy the response contents
		for (int i=0; i < responseProperties.length; ++i)
		{
			String propName = respName + responseProperties[i];
			// Each key is written even when the source lacks it, so a missing source value
			// replaces any value here with null.
			setProperty(propName, mcSrc.getProperty(propName));
		}
		
		// take over the source context's cleanables
		List<Cleanable> srcCleanables = mcSrc.getCleanables();
		// Cleanables are moved: they are appended here and the source list is cleared, so only
		// this context holds them afterwards.
		if (srcCleanables != null && srcCleanables.size() > 0)
		{
			List<Cleanable> destCleanables = getCleanables();
			if (destCleanables == null)
			{
				destCleanables = new ArrayList<Cleanable>();
				setProperty("cleanup", destCleanables);
			}
			destCleanables.addAll(srcCleanables);
			srcCleanables.clear();
		}
	    
	    // move all the cookies over
	    for (Iterator<Cookie> it = mcSrc.getCookiesToSet(); it.hasNext();)
	    {
	        addCookie(it.next());
	    }
	    
	    // Takes the source fault even when it is null, and setFault links that fault back to this
	    // context.
	    setFault(mcSrc.getFault());
	    
		// take over the source context's pre-respond hooks
	    if (mcSrc.preRespondHooks != null && mcSrc.preRespondHooks.size() > 0)
	    {
	    	if (preRespondHooks == null)
	    		preRespondHooks = new ArrayList<Handler>();
	    	// Hooks are appended after any already registered here, then cleared from the source
	    	// so it no longer holds them.
	    	preRespondHooks.addAll(mcSrc.preRespondHooks);
	    	mcSrc.preRespondHooks.clear();
	    }
	}	
	
	private List<Cleanable> getCleanables()
	{
		return MCUtils.getCleanables(this);
	}
	
}
