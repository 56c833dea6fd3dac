package com.norbevia.pogo.logging;

import com.norbevia.pogo.util.Version;

import java.util.HashMap;

public class LoggingRealmFactory
{
	/**
	 * A static HashMap shared by all callers, accessed under the class lock.
	 */
	static HashMap <String, LoggingRealm> realms = new HashMap();

	public static synchronized void createInstance(String realmName, String componentName, int buildNum)
	{
		// The first creation wins. Later calls with a different component name or build number are
		// ignored.
		if(instanceExists(realmName))
			return;
		
		addToRealms(realmName, componentName, buildNum);
	}

	private static void addToRealms(String realmName, String componentName, int buildNum)
	{
		realms.put(realmName, new LoggingRealm(componentName, buildNum));			
	}

	private static boolean instanceExists(String realmName)
	{		
		return realms.containsKey(realmName);
	}

	/**
	 * create default instance if not existent 
	 * @param realmName
	 * @return
	 */
	public static synchronized LoggingRealm getInstance(String realmName)
	{
		if(!instanceExists(realmName))
			createInstance(realmName, realmName, Version.getVersion());

		return realms.get(realmName);
	}

	/**
	 * creates a realm with an empty component name and build number 0 for unit tests
	 * @param realmName
	 */
	static synchronized void createUnitTestInstance(String realmName)
	{
		if(!instanceExists(realmName))
			addToRealms(realmName, "", 0);			
	}
}
