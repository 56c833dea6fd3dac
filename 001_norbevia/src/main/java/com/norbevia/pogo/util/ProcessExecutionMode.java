/*
 * Works out the executable name, working directory and environment replacement string for a child
 * process from a map of init parameters, and hands them to a ProcessManager through the two
 * prepare methods. Most lookups depend on an execution mode. The mode is read from the
 * configuration value whose key is named by the "startup_config_parameter" init parameter, and
 * falls back to "startup_config_default" when that value is empty. The mode then prefixes map keys
 * such as "<mode>_path", "<mode>_exe" and "<mode>_environment_replacement". The mode is not
 * cached, so each derived lookup reads the configuration again.
 */
package com.norbevia.pogo.util;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.reportservice.ProcessManager;

import java.util.Map;

/**
 * Available runtime mode configurations.
 */
public class ProcessExecutionMode {
	
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final String DEFAULT_WORKING_DIR = "../bin";
	/**
	 * Init parameters keyed by plain name or by a "<mode>_" prefix; this class only reads from it.
	 */
	private final Map<String, String> initParamMap;
    private ICCLConfiguration cclConfiguration;

	public ProcessExecutionMode(Map<String, String> initParamMap, ICCLConfiguration cclConfiguration) {
		this.initParamMap = initParamMap;
        this.cclConfiguration = cclConfiguration;
	}
	
    /**
     * Uses a configuration object built by the factory, so a caller only needs the parameter map.
     */
    public ProcessExecutionMode(Map<String, String> initParamsMap) {
        this(initParamsMap, createCCLConfiguration());
    }

    private static ICCLConfiguration createCCLConfiguration() {
        return CCLConfigurationFactory.createConfiguration();
    }

	/**
	 * An explicit "exe_name" wins; otherwise the name comes from the mode, e.g. mode "debug" with
	 * "debug_path" "/opt/x/" and "debug_exe" "run" gives "/opt/x/run".
	 */
	public String getProcessName() {
		String processName = getInitParameter("exe_name");
		if (StringUtils.isEmpty(processName)) {
			processName = getProcessNameBasedOnExecutionMode();
		}
        log.debug("Process name: ", processName);
		return processName;
	}
	
    public void prepareWorkingDir(ProcessManager aProcessManager) {
        String workingDir = getWorkingDir();
        // The raw directory from the map or the default is turned into an effective path by the
        // configuration object before the manager sees it.
        String effectiveWorkingDir = cclConfiguration.resolveEffectivePath(workingDir);
        log.debug("Effective working dir: ", effectiveWorkingDir);
        aProcessManager.setWorkingDirectory(effectiveWorkingDir);
	}
	
	public void prepareEnvironment(ProcessManager aProcessManager) {
		String environmentReplacement = getEnvironmentReplacement();
		// A null string means no "<mode>_environment_replacement" entry exists, and the manager
		// keeps whatever replacement it already has.
		if (environmentReplacement != null) {
			aProcessManager.setEnvironmentReplacement(environmentReplacement);
		}
	}

    private String getExecutionMode() {
        String startupConfigParameter = getInitParameter("startup_config_parameter");
        // Gives null when "startup_config_parameter" is empty or the configuration read fails, so
        // the default mode is used in both cases.
        String executionMode = getConfigValue(startupConfigParameter);
        if (StringUtils.isEmpty(executionMode)) {
            executionMode = getInitParameter("startup_config_default");
        }
        log.debug("Using ", startupConfigParameter, "=", executionMode);
        return executionMode;
    }
	
    private String getProcessNameBasedOnExecutionMode() {
    	String executionMode = getExecutionMode();
    	String path = getInitParameter(executionMode + "_path");
    	String exe = getInitParameter(executionMode + "_exe");
    	// The path is joined to the exe name with no separator inserted, so a configured path must
    	// end with its own separator.
    	return (path != null ? path : "") + exe;
    }
	
	private String getWorkingDir() {
        String workingDir = getInitParameter("working_dir");
        if (StringUtils.isEmpty(workingDir)) {
            workingDir = getWorkingDirBasedOnExecutionMode();
        }
        log.debug("Working dir: ", workingDir);
        return workingDir;
	}
	
    private String getWorkingDirBasedOnExecutionMode() {
    	String executionMode = getExecutionMode();
        // The same "<mode>_path" key that prefixes the executable name also serves as the working
        // directory. When it is empty, "../bin" is used.
        String workingDir = getInitParameter(executionMode + "_path");
        if (StringUtils.isEmpty(workingDir)) {
        	workingDir = DEFAULT_WORKING_DIR;
        }
        return workingDir;
    }
    
    private String getEnvironmentReplacement() {
    	String executionMode = getExecutionMode();
        return getInitParameter(executionMode + "_environment_replacement");
    }

	private String getInitParameter(String name) {
		String value = initParamMap.get(name);
        log.debug("Init Parameter: ", name, "=", value);
        return value;
	}
	
    private String getConfigValue(String configName) {
        try {
            return StringUtils.isNotEmpty(configName) ? cclConfiguration.getValue(configName, false) : null;
        } catch (Throwable e) {
            log.warn("Error reading CCL Config value: " + configName, e);
            return null;
        }
    }

    /**
     * Replaces the configuration used by all later mode and path lookups; this is why the field is
     * not final.
     */
    public void setCclConfiguration(ICCLConfiguration cclConfiguration) {
        this.cclConfiguration = cclConfiguration;
    }

}
