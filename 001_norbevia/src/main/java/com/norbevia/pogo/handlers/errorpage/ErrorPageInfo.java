/*
 * Carries the data needed to render one error page. That data is a message tag and locale fixed at
 * construction, plus optional details, a root cause, a base href and an admin contact, all set
 * afterwards.
 */
package com.norbevia.pogo.handlers.errorpage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ErrorPageInfo
{
	private String msg_tag;
	private Locale locale;
	private Exception root_cause;
	/**
	 * Created lazily by addDetail and kept in insertion order, which is the order the page joins
	 * them in.
	 */
	private List<String> details;
// request specific info
	private String basehref = "";
	private String contactAdmin;
	
	public ErrorPageInfo( String msg_tag, Locale locale )
	{
		this.msg_tag = msg_tag;
		this.locale = locale;
	}
	
	public void addDetail(String s)
	{
		if( details == null )
			details = new ArrayList<String>();
		
		details.add(s);
	}
	
	public Iterator<String> getDetails()
	{
		// Returns an empty iterator when no detail was added, so callers can iterate without a
		// null check.
		if( details == null )
			return Collections.<String>emptyList().iterator();
	
		return details.iterator();
	}
	
	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}
	
	public Locale getLocale()
	{
		return locale;
	}
	
	public String getMsgTag()
	{
		return msg_tag;
	}
	
	public Exception getRootCause()
	{
		return root_cause;
	}

	public void setRootCause( Exception root_cause )
	{
		this.root_cause = root_cause;
	}
	
	public String getBasehref()
	{
		return basehref;
	}
	
	public void setBasehref( String basehref )
	{
		this.basehref = basehref;
	}
	
	public String getContactAdmin()
	{
		return contactAdmin;
	}
	
	public void setContactAdmin( String contactAdmin )
	{
		this.contactAdmin = contactAdmin;
	}
}
