/*
 * Reads an XML file of capabilityCookie entries and returns their capability names in an array
 * indexed by each entry's bitIndex. getCapabilities loads the root element, then builds a sorted
 * map from bit index to name and copies it into an array. The root element comes from a document
 * injected for tests if one is set, otherwise from a file located relative to the UNIT_TEST_PATH
 * system property or through CCLConfigurationFactory. Load failures are logged and give null.
 */
package com.norbevia.pogo.util.capability;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.util.DomUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.apache.commons.io.IOUtils;

public class UserCapabilityLoader {
	private static final String UNIT_TEST_PATH = "UNIT_TEST_PATH";
	private static PogoLogger logger = PogoLogger.getLogger();
	/**
	 * Shared by all instances; once set, every later load uses it instead of reading the file.
	 */
	private static Element rootElementForTesting = null;
	private Element rootElement;
	private String path;
	
	
	public void loadFile()
			throws FileNotFoundException, DocumentException {
		rootElement = (rootElementForTesting != null) ? rootElementForTesting : getRootElementFromFile();
	}

	private Element getRootElementFromFile() throws FileNotFoundException,
			DocumentException {
		// path is assigned only here, so when the injected element is used it stays null on a
		// fresh instance.
		path = resolvePath("../configuration/CapabilityRules.xml");
		SAXReader reader = new SAXReader();
		logger.debug("reading capabilities from file ", path);
		FileInputStream in = new FileInputStream(path);
		try {
			Document document = reader.read(in);
			return document.getRootElement();
		} finally {
			// Closes the stream whether parsing succeeds or throws.
			IOUtils.closeQuietly(in);
		}
	}

	public static void setRootElementForTesting(Document document) {
		UserCapabilityLoader.rootElementForTesting = document.getRootElement();
	}

	private String resolvePath(String pathname) {
		if (inUnitTest())
		{
			return testableResolvePath(pathname);
		}
		return CCLConfigurationFactory.getInstance().resolveEffectivePath(pathname);
	}

	private boolean inUnitTest() {
		return getUnitTestPath() != null;
	}

	private String testableResolvePath(String pathname) {
		logger.debug("Resolving path ", pathname, " from ", getUnitTestPath());
		try {
			// With the property set to /work/test, ../configuration/CapabilityRules.xml becomes
			// /work/configuration/CapabilityRules.xml.
			return new File(getUnitTestPath(), pathname).getCanonicalPath();
		}
		catch (IOException e) {
			logger.debug("IOException resolving path");
			return pathname;
		}
	}

	private String getUnitTestPath() {
		return System.getProperty(UNIT_TEST_PATH);
	}
	
	
	Element getRootElementForTest() {
		return rootElement;
	}

	public String[] getCapabilities() {
		
		try {
			// Reloads on every call; only load errors are caught, not errors thrown while reading
			// the entries.
			loadFile();
		} catch (Exception e) {
			logger.error("Unable to read capabilities from ", path);
			
			return null;
		}
		return getCapabilitiesFromFile();
	}

	private String[] getCapabilitiesFromFile() {
		// The TreeMap keeps entries sorted by bit index, and a repeated index keeps the last
		// cookie's name.
		TreeMap<Integer, String> capabilityMap = createCapabilityMapFromElements();
		String[] capabilities = convertMapToArray(capabilityMap);
		return capabilities;
	}

	private TreeMap<Integer, String> createCapabilityMapFromElements() {
		TreeMap<Integer, String> capabilityMap = new TreeMap<Integer, String>();
		List<Element> cookies = getCapabilityCookies();
		for (Element cookie : cookies) {
			addCapabilityToMap(capabilityMap, cookie);
		}
		return capabilityMap;
	}

	private List<Element> getCapabilityCookies() {
		return DomUtils.selectNodesFromElement(this.rootElement, "capabilityCookie");
	}

	private void addCapabilityToMap(TreeMap<Integer, String> capabilityMap,
			Element cookieElement) {
		String capability = cookieElement.element("capability").getTextTrim();
		String bitIndexStr = cookieElement.element("bitIndex").getTextTrim();
		// decode accepts decimal, 0x or # hex and leading-zero octal, so "0x1F" gives 31; other
		// text throws NumberFormatException.
		Integer bitIndex = Integer.decode(bitIndexStr);
		capabilityMap.put(bitIndex, capability);
	}

	private String[] convertMapToArray(TreeMap<Integer, String> capabilityMap) {
		Integer lastKey = capabilityMap.lastKey();
		// Gaps stay null: indices 0 and 3 give length 4 with nulls at 1 and 2; an empty map makes
		// lastKey throw NoSuchElementException.
		String[] capabilities = new String[lastKey + 1];
		for (Map.Entry<Integer, String> entry : capabilityMap.entrySet()) {
			capabilities[entry.getKey().intValue()] = stripNamespace(entry.getValue());
		}
		return capabilities;
	}

	private String stripNamespace(String value) {
		// Keeps the text after the first colon, so "ns:admin" gives "admin"; with no colon indexOf
		// returns -1 and the whole value is kept.
		return value.substring(value.indexOf(":")+1);
	}
	
}
