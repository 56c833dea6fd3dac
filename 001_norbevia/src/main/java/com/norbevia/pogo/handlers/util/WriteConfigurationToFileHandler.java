/*
 * Dumps the current dispatcher configuration to a properties file each time the handler is
 * configured or reconfigured, plus a second file holding only the global parameters. contextualize
 * reads the property names used for the server list and the secure flag, an optional required
 * service and a comma-separated service blacklist. configure then copies every parameter and
 * appends a server list built from the dispatcher list elements that pass those filters. It writes
 * both files through a temporary file and an atomic rename, and message handling does nothing.
 */
package com.norbevia.pogo.handlers.util;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.config.DispatcherListService;
import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class WriteConfigurationToFileHandler extends BasicHandler {

	private static PogoLogger log = PogoLogger.getLogger();

	private String path;

	private String globalPropPath;
	private String serverListName;
	private String isSecureName;
	private String serviceName;

	/**
	 * Case-insensitive, so blacklist entries match service names regardless of case.
	 */
	private TreeSet<String> blacklist = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	static String[] globalParameters = {"contentManager"};
	/**
	 * Parameter names that are also copied into the global properties file.
	 */
	static ArrayList<String> globalPropList	= new ArrayList<>(Arrays.asList(globalParameters));

	static String DISP_PROP_PATH = "../configuration/dispatcher.properties";
	static String DISP_GLOBAL_PROP_PATH = "../configuration/dispatcher_global.properties";

	public WriteConfigurationToFileHandler() {
		// The default target is the resolved dispatcher.properties; the global file path is
		// resolved from its fixed relative path whichever constructor is used.
		this(resolvePath(DISP_PROP_PATH));
	}

	public WriteConfigurationToFileHandler(String path) {
		super(log.getNativeLogger());
		this.path = path;
		this.globalPropPath = resolvePath(DISP_GLOBAL_PROP_PATH);
	}

	private static String resolvePath(String relPath) {
		return CCLConfigurationUtils.resolveEffectivePath(relPath);
	}

	@Override
	public void contextualize(Element config) throws PogoException {
		super.contextualize(config);
		// Both serverList and isSecure must be set for configure to succeed, because addServerList
		// uses them as Properties keys and Properties rejects null keys.
		this.serverListName = getOptionalAttribute("serverList");
		this.isSecureName = getOptionalAttribute("isSecure");
		this.serviceName = getOptionalAttribute("serviceName");
        String blacklistString = getOptionalAttribute("serviceBlacklist");
        // A missing attribute leaves the blacklist empty, which lets every element through.
        setBlacklist(blacklistString);
	}

	@Override
	public void invokeImpl(MessageContext mc) throws PogoException {// no
																		// op
	}

	@Override
	public void configure(Configuration configuration) {
		Properties properties = new Properties();
		Properties globalProperties = new Properties();
		ICCLConfiguration icclConfiguration = configuration.getICCLConfiguration();
		try {
			// Iterates over a HashSet copy of the names, so duplicates collapse and the order is
			// not kept.
			Collection<String> parameterNames = clone(icclConfiguration.getParameterNames());
			for (String name : parameterNames) {
				// Properties.setProperty rejects a null value with a NullPointerException, which
				// the CCLConfigurationException catch below does not handle.
				properties.setProperty(name, configuration.getValue(name));
				if (globalPropList != null && globalPropList.contains(name)) {
					globalProperties.setProperty(name, configuration.getValue(name));
				}
			}

			// The server list is added after all parameters, so it replaces any parameter whose
			// key equals the serverList or isSecure name.
			addServerList(properties, configuration);

			// Each file is written independently: a failure on the first is logged inside
			// writeConfigurationToFile and does not stop the second.
			writeConfigurationToFile(properties, path);
			writeConfigurationToFile(globalProperties, globalPropPath);
		} catch (CCLConfigurationException e1) {
			log.debug("Unable to output complete configuration", e1);
		}
	}

	private Collection<String> clone(Collection<String> parameterNames) {
	    return new HashSet<>(parameterNames);
    }

    /**
	 * Updates configuration file in single attempt.
	 */
	static void writeConfigurationToFile(Properties properties, String fileName) {
		// Writes fileName.tmp beside the target, then renames it over the target with ATOMIC_MOVE,
		// so readers see either the old file or the complete new one. If the file system cannot
		// move atomically, Files.move throws, the error is only logged, and the .tmp file stays
		// behind.
		final File tmpFile = new File(fileName+".tmp");
		final File optFile = new File(fileName);
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmpFile);
			properties.store(out, "");
			// The stream is closed and nulled before the move, so the data is on disk first and
			// the finally block has nothing left to close.
			IOUtils.closeQuietly(out);
			out = null;
			log.debug("Wrote configuration to: ", tmpFile);
			Files.move(tmpFile.toPath(), optFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
			log.debug("replaced configuration file: ", fileName);
		} 
		catch (Exception fio) {
			log.error("Exception when updating configuration file '"+fileName+"' - ",fio);
			return;
		}
		finally {
			IOUtils.closeQuietly(out);
		}
	}

	private void addServerList(Properties properties, Configuration configuration) {
		StringJoiner joiner = new StringJoiner(",");
		boolean isSecure = false;

		DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
		for (DispatcherListElement dle : dispatcherList.getDispatcherListElements()) {
			if (hasService(dle) && notInBlacklist(dle)) {
				String hostPort = (dle.isSslEnabled() ? "https" : "http") + "://" + dle.getName().split("/")[0] + ";"
						+ encode(dle.getServerGroup()) + ";" + dle.getCapacityAsDouble();
				joiner.add(hostPort);

				// isSecure becomes true if any listed element uses SSL; with no matching elements
				// the list is empty and isSecure is false.
				isSecure |= dle.isSslEnabled();
			}
		}

		properties.put(this.serverListName, joiner.toString());
		properties.put(this.isSecureName, Boolean.toString(isSecure));
		
		log.info("addServerList() - update with "+this.serverListName+"="+joiner.toString()+"\n");
	}

	private String encode(String grpname) {
		// Base64 output contains no commas or semicolons, so a group name cannot break the entry
		// separators. The bytes use the platform default charset, and a null group name throws.
		return Base64.getEncoder().encodeToString(grpname.getBytes());
	}

	/**
	 * An element passes when no service name is configured, or when any of its services has
	 * exactly that name; unlike the blacklist, this match is case-sensitive.
	 */
	private boolean hasService(DispatcherListElement dle) {

		// Match if no specific service is required.
		if (StringUtils.isEmpty(this.serviceName))
			return true;

		// Otherwise match if the service name matches.
		Iterator<DispatcherListService> itSrvc = dle.iterator();
		while (itSrvc.hasNext()) {
			DispatcherListService srvc = itSrvc.next();

			String thisServiceName = srvc.getName();

			if (thisServiceName.equals(this.serviceName))
				return true;
		}

		return false;
	}
	
    /**
     * An element is excluded if any of its services appears in the blacklist; an empty blacklist
     * accepts every element.
     */
    private boolean notInBlacklist(DispatcherListElement dle) {

        if (blacklist.size() == 0)
            return true; // Match if no blacklist.

        Iterator<DispatcherListService> itSrvc = dle.iterator();
        while (itSrvc.hasNext()) {
            DispatcherListService srvc = itSrvc.next();
            String thisServiceName = srvc.getName();
            if (blacklist.contains(thisServiceName))
                return false;
        }
        return true;
    }
    

	@Override
	public void reconfigure(Configuration configuration) {
		// method redirection; if needed, redefine the method independently
		// from configure()
		configure(configuration);
	}

	void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
    
    /**
     * Adds to the existing entries instead of replacing them, so repeated calls accumulate.
     * Entries are split on commas without trimming, so "a, b" stores " b", which will not match a
     * service named "b".
     */
    void setBlacklist(String blacklistString) {
        if (blacklistString != null) {
            blacklist.addAll(Arrays.asList(blacklistString.split(",")));
        }
	}
    
    
	/**
	 * Builds one JMXDispatcher for a given dispatcher list element.
	 */
	public static class JMXDispatcherFactory
	{
		public JMXDispatcher createJmxDispatcher(DispatcherListElement dle)
		{
			return new JMXDispatcher(dle);
		}
	}
}
