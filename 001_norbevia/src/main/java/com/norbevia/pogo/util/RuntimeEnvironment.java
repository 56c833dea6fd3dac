/*
 * Builds the environment for a child process and starts the process with Runtime.exec. The
 * variables are the JVM's system environment, merged with "env-var" entries from an optional XML
 * element. Each value is then passed through an optional regex replacement. The replacement string
 * must be set before getEnvironment is called, because getEnvironment parses it into expr and
 * substitute on every call and uses them on every variable. An empty variable list is returned as
 * null, which makes Runtime.exec inherit the parent environment.
 */
package com.norbevia.pogo.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Element;

/**
 * Implements environment replacement.<br/>
 * 
 * An environment replacement string has the form:
 * <pre>
 * [<i>replacement-string</i>]%[<i>substitution-string</i>]
 * </pre>
 * 
 * where replacement-string is a Java Regular Expression and substitution-string is the value to substitute for occurrences of the
 * replacement-string in each environment variable value.
 */
public class RuntimeEnvironment {

    private static final PogoLogger log = PogoLogger.getLogger();
    
    /**
     * Fallback pair used when the replacement string does not split into exactly two parts.
     */
    private static final String[] NO_REPLACEMENT = { "", "" };
    private static final String SEPARATOR = "%";
    /**
     * Raw "<regex>%<substitute>" string; null means values are passed through unchanged.
     */
    private String environmentReplacement;
    private String expr;
    private String substitute;
    /**
     * A copy of the element taken at construction, so later edits to the caller's element do not
     * change the variables added here.
     */
    private final Element targetConfig;

    public RuntimeEnvironment() {
        this(null);
    }
    
    public RuntimeEnvironment(Element targetConfig) {
        this.targetConfig = (targetConfig != null) ? targetConfig.createCopy() : null;
    }

    public Process startProcess(
            String[] commandLineArguments,
            String[] environment,
            String workingDirectory) throws IOException {
		// A null working directory becomes a null File, and Runtime.exec then uses the JVM's
		// current directory.
		File dir = (workingDirectory != null) ? new File(workingDirectory) : null;
        return startProcess(commandLineArguments, environment, dir);
    }
        
    /**
     * Protected so a subclass can replace the actual launch while keeping the argument handling
     * above.
     */
    protected Process startProcess(
            String[] commandLineArguments,
            String[] environment,
            File dir) throws IOException {
		return Runtime.getRuntime().exec(commandLineArguments, environment, dir);
	}

	public void setEnvironmentReplacement(String environmentReplacement) {
		this.environmentReplacement = environmentReplacement;
	}

	public boolean hasNoEnvironmentReplacement() {
		return (environmentReplacement == null);
	}

	/**
     * Constructs the environment parameter for the Runtime.exec method from the system environment variables - optionally using an environment
     * replacement string.
     * 
     * @return an array of Strings, each of which has environment variable settings in the format
     *         <i>variable-name</i>=<i>variable-value</i>.
     */
	public String[] getEnvironment() {
		List<String> envList = new ArrayList<String>();
		// Must run before the list is filled, because maybeReplace reads expr and substitute set
		// here.
		prepareEnvironment();
		addEnvironmentToList(envList);
		return envList.isEmpty() ? null : toArray(envList);
	}

	private void prepareEnvironment() {
		if (hasNoEnvironmentReplacement()) {
			return;
		}
		String[] split = splitIntoExpressionAndSubstitute(environmentReplacement);
		expr = split[0];
		substitute = split[1];
	}

	private String[] splitIntoExpressionAndSubstitute(String environmentReplacement) {
		// The separator is used as a regex and trailing empty parts are dropped. So
		// "/opt/a%/opt/b" yields two parts, while "abc%" yields one and "a%b%c" yields three, and
		// both of those are rejected.
		String[] split = environmentReplacement.split(SEPARATOR);
		if (isValid(split)) {
			return split;
		}
        log.warn("Ignoring environment replacement string: ", environmentReplacement);
		return NO_REPLACEMENT;
	}

	private boolean isValid(String[] split) {
		return (split != null) && (split.length == 2);
	}

	private void addEnvironmentToList(List<String> envList) {
		Map<String, String> environmentVariables = getEnvironmentVariables();
		for (Entry<String, String> environmentVariable : environmentVariables.entrySet()) {
			addToList(envList, environmentVariable);
		}
	}

    protected Map<String,String> getEnvironmentVariables() {
        Map<String,String> varsMap = new HashMap<String,String>();
        // System variables go in first, so a target entry with the same name overrides them or
        // prepends to them.
        varsMap.putAll(System.getenv());
        addTargetEnvironmentVariables(varsMap);
        return varsMap;
    }

    private void addTargetEnvironmentVariables(Map<String,String> varsMap) {
        if (targetConfig != null) {
            // Only direct "env-var" children of the copied element are read.
            for (Iterator<?> it = targetConfig.elements("env-var").iterator(); it.hasNext(); ) {
                Element envVar = (Element)it.next();
                addTargetEnvirontmentVariable(envVar, varsMap);
            }
        }
    }

    private String getChildElementText(Element element, String name) {
        Element child = element.element(name);
        // Missing children and whitespace-only text both give null, so callers treat them the same
        // way.
        String text = (child != null) ? child.getTextTrim() : null;
        if (child != null && text.length() != 0) {
            return text;
        }
        return null;
    }

    private void addTargetEnvirontmentVariable(Element envVar, Map<String,String> varsMap) {
        String name = getChildElementText(envVar, "env-name");
        String value = getChildElementText(envVar, "env-value");
        // An entry is skipped unless it has both a name and a value.
        if (name == null || value == null) {
            return;
        }
        String envValue = varsMap.get(name);
        // The new value is prepended only when the existing value is non-blank and the mode is
        // "prepend"; any other case replaces the variable. Example: PATH "/usr/bin", value
        // "/opt/t/bin" and separator ":" give "/opt/t/bin:/usr/bin".
        if (envValue != null && envValue.trim().length() > 0) {
            String mode = getChildElementText(envVar, "env-mode");
            if ("prepend".equals(mode)) {
                String separator = getChildElementText(envVar, "env-separator");
                String oldValue = envValue.trim();
                if (separator != null) {
                    value = value + separator + oldValue;
                } else {
                    value = value + oldValue;
                }
            }
        }
        varsMap.put(name, value);
    }

	private void addToList(List<String> envList, Entry<String, String> environmentVariable) {
		String name = environmentVariable.getKey();
		String value = environmentVariable.getValue();
		// Replacement applies to every variable, including those added from the target element.
		String newValue = maybeReplace(value);
        if (log.isDebugEnabled()) {
            logEnvironment(name, value, newValue);
        }
		envList.add(name + "=" + newValue);
	}

	private String maybeReplace(String value) {
		// replaceAll treats expr as a regex and substitute as a replacement pattern, in which "$"
		// and "\" have special meaning.
		return hasNoEnvironmentReplacement() ? value : value.replaceAll(expr, substitute);
	}

    private void logEnvironment(String name, String value, String newValue) {
        if (value.equals(newValue)) {
            log.debug(name, "=", value);
		} else {
            log.debug(name, " changed from [", value, "] to [", newValue, "]");
		}
	}

	private String[] toArray(List<String> envList) {
		String[] environment = new String[envList.size()];
		envList.toArray(environment);
		return environment;
	}
	
	/**
	 * Returns the raw string as set, before any splitting.
	 */
	public String getEnvironmentReplacementForTesting() {
		return environmentReplacement;
	}
}
