/*
 * Checks that the dispatcher can start from a given install directory by launching it as a child
 * process and watching its console output for a ready message. The entry point parses an optional
 * "-v" flag and the directory, prints the version, then starts the dispatcher through a shared
 * launcher. The launcher records every child in a shared list, reads its standard output line by
 * line, and arms a daemon timer that ends the whole JVM if the expected text is too slow to
 * appear. Every outcome ends in the single exit routine, which prints a message, destroys all
 * recorded children and calls System.exit.
 */
package com.norbevia.pogo.handlers.regression;

import com.norbevia.pogo.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This class makes sure the dispatcher will actually start with the current configuration.
 */
public class SmokeTest {

	/**
	 * Every child launched so far; cleanup destroys each one, so a process must be added here
	 * before anything can time out.
	 */
	private List externalProcesses = new ArrayList();
	private boolean verbose = false;
	private static final long MINUTE_IN_MILLIS = 60000;
	/**
	 * Two minutes, 120000 ms, for the dispatcher's ready line.
	 */
	private static final long DISPATCHER_TIMEOUT_IN_MILLIS = 2 * MINUTE_IN_MILLIS;
	/**
	 * Twenty minutes, 1200000 ms, for the Ant build to report success.
	 */
	private static final long ANT_TIMEOUT_IN_MILLIS = 20 * MINUTE_IN_MILLIS;
 	private static String NO_ARGUMENTS_MSG = "No command line arguments, smoke test cannot proceed. Usage: [-v] <install directory>.";
	private static String DISPATCHER_START_PASSED_MSG = "The Dispatcher started successfully.";
	private static String DISPATCHER_START_FAILED_MSG = "The Dispatcher failed to start. Remaining tests were not run.";
	private static String DISPATCHER_START_TIMEOUT_MSG = "Timeout while waiting for the Dispatcher to start. Remaining tests were not run.";
	private static String DISPATCHER_EXPECTED_OUTPUT = "The dispatcher is ready to process requests";
	private static String ANT_JMETER_PASSED_MSG = "Ant-JMeter test passed.";
	private static String ANT_JMETER_FAILED_MSG = "Ant-JMeter test failed.";
	private static String ANT_JMETER_TIMEOUT_MSG = "Ant-JMeter test timed out.";
	private static String SMOKE_TEST_PASSED_MSG = "Smoke test passed.";
	private static String ANT_EXPECTED_OUTPUT = "BUILD SUCCESSFUL";
	private static int EXIT_CODE_FAILURE = -1;
	private static int EXIT_CODE_SUCCESS = 0;
	private static String ANT_SCRIPT_FILENAME = "ant-jmeter";
	private static String JMETER_RESULTS_FILENAME = "JMeterResults";

	/**
	 * Passed args hold an optional "-v" flag followed by the install directory.
	 * The tests are run. If a test fails the exit(int, String) method is called, which
	 * cleans up and kills the application.
	 * @param args
	 */
	public static void main(String[] args) {
		SmokeTest priv = new SmokeTest();
        priv.runTests(args);
	}
	
	private void runTests(String[] args){
		if (args.length == 0) {
			exit(EXIT_CODE_FAILURE, NO_ARGUMENTS_MSG);
		}
		
		// Only the first argument is checked for the flag. For example, ["-v", "/opt/x"] gives
		// verbose with baseDir "/opt/x", ["/opt/x"] gives baseDir "/opt/x" without verbose, and
		// ["-v"] alone fails. Any further arguments are ignored.
		verbose = args[0].equals("-v");
		if (verbose && args.length < 2) {
			exit(EXIT_CODE_FAILURE, NO_ARGUMENTS_MSG);
		}
		String baseDir = verbose ? args[1] : args[0];
		
		outputVersion();
		
		// A false result covers both a failed launch and output that ended without the ready line;
		// a timeout never gets here because the timer exits the JVM itself.
		if (startDispatcher(baseDir) == false) {
			exit(EXIT_CODE_FAILURE, DISPATCHER_START_FAILED_MSG);
		}
		System.out.println(DISPATCHER_START_PASSED_MSG);
		
		// A successful run still goes through exit, so cleanup destroys the dispatcher that was
		// just started.
		exit(EXIT_CODE_SUCCESS, SMOKE_TEST_PASSED_MSG);
	}
	
    private void outputVersion() {
        Version.getVersion();

        System.out.println("Starting Dispatcher acceptance test for version " + Version.getVersionStr());
    }
    
    /*
     * All the Tomcat options as hard-coded literals. This would change if the version 
     * of Tomcat were to change.
     */
	 private boolean startDispatcher(String installDir) {
		String catalinaHome = installDir + "/tomcat4.1.27";
		String javaHome = System.getProperty("java.home");
		String catalinaTemp = installDir + "/temp";
		
		String javaEndorsedDirs = catalinaHome + "/common/endorsed" + File.pathSeparator + javaHome + "/lib/endorsed";
		String classpath = javaHome + "/lib/tools.jar" + File.pathSeparator + catalinaHome + "/bin/bootstrap.jar";
		
		// One argument each, so paths with spaces stay whole.
		String[] command = { javaHome + "/bin/java",
			"-Djava.endorsed.dirs=" + javaEndorsedDirs,
			"-classpath", classpath,
			"-Dcatalina.base=" + catalinaHome,
			"-Dcatalina.home=" + catalinaHome,
			"-Djava.io.tmpdir=" + catalinaTemp,
			"-Dcaf.disable=true",
			"org.apache.catalina.startup.Bootstrap", "-config", "conf/serverSmokeTest.xml", "start" };
		// Runs with installDir/bin as the working directory and stops as soon as the ready line is
		// seen, leaving the process running until cleanup.
		return startExternalProcess(command, installDir + "/bin", DISPATCHER_EXPECTED_OUTPUT, DISPATCHER_TIMEOUT_IN_MILLIS, DISPATCHER_START_TIMEOUT_MSG);
	}
	
	private boolean startAnt(String installDir) {
		String antHome = System.getProperty("ant.home");
		String jmeterHome = System.getProperty("jmeter.home");
		String antScriptDir = System.getProperty("ant.script.dir");
		String platform = System.getProperty("platform");
		// On win32 the Ant script is run through "cmd /c"; on other platforms the command starts
		// directly with the script path.
		String[] shell = platform.equals("win32") ? new String[] { "cmd", "/c" } : new String[0];
		
		String antScript = antScriptDir + "/" + ANT_SCRIPT_FILENAME + ".xml";
		
		List<String> command = new ArrayList<String>(Arrays.asList(shell));
		command.addAll(Arrays.asList(antHome + "/bin/ant", "-buildfile", antScript, "-DJMETER_HOME=" + jmeterHome));
		
		// Ant's output must contain "BUILD SUCCESSFUL" before the JMeter results are even looked
		// at.
		if (startExternalProcess(command.toArray(new String[command.size()]), antHome + "/bin", ANT_EXPECTED_OUTPUT, ANT_TIMEOUT_IN_MILLIS, ANT_JMETER_TIMEOUT_MSG) == false) {
			return false;
		}
		
		String jmeterResultsFilename = antScriptDir + "/" + JMETER_RESULTS_FILENAME + ".jtl";
		try {
	        File jmeterResultsFile = new File(jmeterResultsFilename);
	        SAXReader reader = new SAXReader();
	        // do not resolve external entities while reading the results file
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        Document document = reader.read(jmeterResultsFile);
	        Element root = document.getRootElement();
	        Iterator elemIt = root.elementIterator();
	        while (elemIt.hasNext()) {
	        	Element element = (Element)elemIt.next();
	        	// Only direct children of the root named httpSample are checked; other elements
	        	// are skipped.
	        	if (element.getName().equals("httpSample")) {
	        		Element assertionResult = element.element("assertionResult");
	        		// If a sample has no assertionResult or failure child, dom4j returns null
	        		// here, and the resulting exception lands in the catch below, which treats the
	        		// run as failed.
	        		Element failure = assertionResult.element("failure");
	        		// The text must equal "true" exactly; the first such sample ends the check
	        		// with false.
	        		if (failure.getText().equals("true")) {
	        			// just print out the element details, nothing else is needed here
						System.out.println("At least one JMeter test has failed.");
						System.out.println(element.asXML());
						System.out.println("See [" + jmeterResultsFilename + "] for details.");
						return false;
	        		}
	        	}
	        }
		} catch (Exception e) {
			// if parsing the JMeter results file blows up, we can assume something else went wrong
			System.out.println("Error while reading JMeter Results file: " + jmeterResultsFilename);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
		
	
	private boolean startExternalProcess(String[] command, String dir, String expectedOutput, long timeoutInMillis, String timeoutMessage) {
		// The joined string is only for display; the arguments are passed to exec as separate
		// array entries.
		System.out.println("Running: " + String.join(" ", command));
		Process process;
		try {
			File workingDir = dir != null ? new File(dir) : null;
			// A null environment makes the child inherit this JVM's environment.
			process = Runtime.getRuntime().exec(command, null, workingDir);			
            externalProcesses.add(process);
		} catch (IOException e) {
			if (verbose) {
				e.printStackTrace();
			}
			return false;
		}
		// The timer is armed only after a successful launch, so a failed exec never starts one.
		Timer startupTimer = createStartupTimer(timeoutInMillis, timeoutMessage);
		try {
			BufferedReader aReader = null;
			StringBuffer fullProcessOutput = new StringBuffer();
			try {
				aReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				// Only standard output is read; the expected text must appear there, not on the
				// error stream.
				String line = aReader.readLine();		
				while (line != null) {
					if (verbose) {
						// Just print out the line
						System.out.println(line);
					}
					// save the output just in case
					fullProcessOutput.append(line).append("\n");
					// This is a substring match, so the expected text may sit anywhere within a
					// longer line.
					if (line.indexOf(expectedOutput) >= 0) {
						return true;
					}
					line = aReader.readLine();		
				}
			} catch (IOException e) {
				if (verbose) {
					e.printStackTrace();
				} else {
					System.out.println(fullProcessOutput);
				}
				return false;
			} finally {
				if (aReader != null) { 
					try {
						aReader.close();
					} catch (IOException ioe) {
						// ignore
					}
				}		
			}
			// Reached when the child closes its output without ever printing the expected text.
			return false;
		} finally {
			// stop the timeout timer
			startupTimer.cancel();		
		}
	}

	private Timer createStartupTimer(long timeoutInMillis, final String timeoutMessage) {
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask(){

			public void run() {
				// Runs on the timer thread and ends the JVM even while the main thread is still
				// blocked in readLine.
				SmokeTest.this.exit(EXIT_CODE_FAILURE, timeoutMessage);
			}
			
		}, timeoutInMillis);
		return timer;
	}
	
	/**
	 * Callers rely on this never returning. After an empty argument array, for instance, runTests
	 * would otherwise go on to read args[0].
	 */
	private void exit(int exitCode, String exitMessage) {
		System.out.println(exitMessage);
		cleanup();
		System.exit(exitCode);	
			
	}
	
	private void cleanup() {
        Iterator it = externalProcesses.iterator();
        while(it.hasNext()) {
	        Process process = (Process)it.next();
	        // Processes that have already exited are destroyed too; this runs once, just before
	        // System.exit.
	        process.destroy();
        }
	}
}
