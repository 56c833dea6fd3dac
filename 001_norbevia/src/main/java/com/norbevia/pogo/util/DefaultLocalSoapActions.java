package com.norbevia.pogo.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Maintains the set of SOAP actions that are treated as local dispatcher
 * default port SOAP actions.
 */
public class DefaultLocalSoapActions 
{

	/**
	 * Shared across the class. Entries are only ever added.
	 */
	private static Set<String> localDispDefaultSoapActionList = new HashSet<String>();

	
	/**
	 * The path is stored as given. contains strips quotes only from its argument, so paths added
	 * with quotes never match.
	 */
	public static void addLocalDispSoapAction(String path)
	{
		localDispDefaultSoapActionList.add(path);	
	}

	/**
	 * 
	 * @param soapAction
	 * @return true if the SOAP action, with leading and trailing double
	 *         quotes removed, is in the set of default SOAP actions.
	 */
	public static boolean contains(String soapAction)
	{
		String slimReference = StringUtils.stripQuotes(soapAction);
		return localDispDefaultSoapActionList.contains(slimReference);
	}
	
}
