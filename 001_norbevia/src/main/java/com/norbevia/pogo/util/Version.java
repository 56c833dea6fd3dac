/*
 * Loads a version string lazily from a classpath properties resource and derives an integer
 * version and a "currentVersion" prefix from it. All of this state is static and shared.
 * getVersion and isCurrent load it when versionStr is null, but getVersionStr does not.
 */
package com.norbevia.pogo.util;

import java.io.InputStream;
import java.util.Properties;

public class Version {
	
	private static String versionStr;
	private static int version;
	private static String currentVersion;
	
	private static void loadVersion() {
		Properties props = new Properties();

        try {
			InputStream in = Class.forName("com.norbevia.pogo.util.Version").getResourceAsStream("/com/norbevia/pogo/Version.properties");
			props.load(in);
			in.close();
			versionStr = props.getProperty("Version");
		} catch (Exception e) {
			// Any failure while loading falls back to "0".
			versionStr = defaultVersion();
		}
		
		parseVersion();
	}
	
	private static void parseVersion() {
		try {
			String major = versionStr;
            currentVersion = versionStr;
			int period_1 = versionStr.indexOf('.');
			int period_2 = versionStr.indexOf('.', period_1+1);
			int period_3 = versionStr.indexOf('.', period_2+1);
			
			if (period_3 != -1) {
				major = versionStr.substring(period_2 + 1, period_3);
            	currentVersion = versionStr.substring(0, period_3);
            }

		version = Integer.parseInt(major);
		} catch (NumberFormatException e) {
			version = 0;
		}
	}
	
	private static String defaultVersion(){
		return "0";
	}
	
	public static int getVersion(){
		if(versionStr == null)
			loadVersion();
		return version;
	}
	
	public static String getVersionStr(){
		return versionStr;
	}

	public static void setVersionStr(String string) {
		versionStr = string ;
		parseVersion();
	}
    
    public static boolean isCurrent(String edition) {
		
		if (StringUtils.isEmpty(edition)) {
			return false;
		}

        // An edition that does not start with a digit counts as current.
        if (!edition.matches("^[0-9].*")) {
	    return true;    
        }
		if (versionStr == null)
			loadVersion();
		// a current version that does not start with a digit matches any edition
		if (!currentVersion.matches("^[0-9].*")) {
			return true;
		}

		return edition.startsWith(currentVersion);
	}
}
