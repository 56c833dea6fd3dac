/*
 * Runs a Jython script server on a background thread and starts or stops it from configuration.
 * initialize and reconfigure compare the configured enabled flag with the current state, then
 * start through tryToStart or stop through stop. A start checks that pysvr.py exists under the
 * path's Lib directory, initializes the Python system state, stores the port and spawns a thread.
 * That thread's run imports pysvr and calls its main with the port. The status field is written by
 * that thread and read by callers on other threads.
 */
package com.norbevia.pogo.jython;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.util.Properties;

import org.python.core.PyException;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * The JythonServer starts and stops the Jython server, which allows
 * Jython clients to connect and perform operations.
 */
public class JythonServer implements Runnable
{
	private static final PogoLogger log = PogoLogger.getLogger();
	
	/**
	 * Shared instance handed out by getInstance.
	 */
	private static final JythonServer instance = new JythonServer();
	
	private static final String JYTHON_SERVER_SCRIPT = "pysvr.py";
	
	/**
	 * IDLE holds until a server thread runs. That thread sets STARTED before the import and
	 * RUNNING once it loads, then ERROR if main returns, STOPPED on an interrupt and FAILED on any
	 * other Python exception.
	 */
	private enum ServerStatus {IDLE, STARTED, RUNNING, FAILED, STOPPED, ERROR}
	
	private JythonEnabled jythonEnabled = new JythonEnabled();
	private JythonPath jythonPath = new JythonPath();
	private JythonPort jythonPort = new JythonPort();
	private Thread thread;
	private int port;
	/**
	 * Volatile because the server thread writes it while isRunning and isIdle read it from other
	 * threads.
	 */
	private volatile ServerStatus status = ServerStatus.IDLE;
	
	public static JythonServer getInstance()
	{
		return instance;
	}
	
	public void initialize()
	{
		log.debug("initializing");
		if (isBeingEnabled())
		{
			tryToStart();
		}
	}
	
	private void tryToStart()
	{
		try
		{
			// Any exception is logged and swallowed, so initialize and reconfigure callers carry
			// on with the server left unstarted.
			start(jythonPath.getValue(), jythonPort.getValue());
		}
		catch (Exception e)
		{
			log.warn("Failed to start Jython server on [", jythonPath.getValue(),
					"], port ", jythonPort.getValue());
			log.warn("Exception: ", e);
		}
	}

	/**
	 * Runs the Jython server, given the path to the Jython files.
	 * 
	 * @param jythonPath The directory where Jython is installed, excluding
	 * the /Lib portion. For example, C:/jython2.2.1.
	 */
	public void start(String jythonPath, String port) throws Exception
	{
		if (isJythonInstalled(jythonPath))
		{
			initializeAndStartJython(jythonPath, port);
		}
		else
		{
			log.warn("Can't start Jython server because [",
							jythonPath, 
							"] does not exist or has no Jython files.");
		}
	}

	private boolean isJythonInstalled(String jythonPath)
	{
		String libPath = getLibPath(jythonPath);
		// For example, the path C:/jython2.2.1 is checked as C:/jython2.2.1/Lib/pysvr.py, and only
		// that file's existence counts as installed.
		File jythonServerScript = new File(libPath, JYTHON_SERVER_SCRIPT);
		return jythonServerScript.exists();
	}
	
	String getLibPath(String jythonPath)
	{
		return jythonPath + "/Lib";
	}
	
	private void initializeAndStartJython(String jythonPath, String port)
	{
		log.info("Starting Jython server from [", jythonPath, "], port ", port);
		initializeJython(jythonPath, port);
		startJythonThread();
	}
	
	private void initializeJython(String jythonPath, String port)
	{
		// The system state must be set up here, before run creates its PythonInterpreter on the
		// new thread.
		PySystemState.initialize(System.getProperties(),
				getPythonProperties(jythonPath), 
				new String[]{});
		// A non-numeric port makes Integer.valueOf throw NumberFormatException out of start after
		// the state is initialized, but before any thread exists.
		setPort(Integer.valueOf(port));
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	private void startJythonThread()
	{
		thread = new Thread(this, "Jython Server");
		thread.start();
	}
	
	private Properties getPythonProperties(String jythonPath)
	{
		Properties pyProps = new Properties();
		pyProps.setProperty("python.home", jythonPath);
		pyProps.setProperty("python.security.respectJavaAccessibility", "0");
		return pyProps;
	}
	
	public void run()
	{
		try
		{
			runPythonInterpreter(new PythonInterpreter());
		}
		catch (PyException e)
		{
			handleException(e);
		}
		finally
		{
			log.info("Jython server exiting");
		}
	}
	
	private void runPythonInterpreter(PythonInterpreter pi)
	{
		log.info("Starting Jython server on port ", port);
		setStatus(ServerStatus.STARTED);
		// RUNNING is set only after the import succeeds, so isRunning stays false while the module
		// loads or when loading fails.
		pi.exec("import pysvr");
		setStatus(ServerStatus.RUNNING);
		// This call blocks for the server's lifetime, so returning normally is treated as an
		// error.
		pi.exec("pysvr.main("+port+")");
		log.info("Jython server stopped unexpectedly (without throwing any exception)");
		setStatus(ServerStatus.ERROR);
	}
	
	private void handleException(PyException e)
	{
		log.info("Caught Python Exception: ", e.getMessage());
		String traceBack = e.toString();
		// An interrupt from stop surfaces as a Python exception whose text names
		// ClosedByInterruptException. Only that case counts as a graceful stop.
		if (traceBack != null && 
			traceBack.indexOf("ClosedByInterruptException") >= 0)
		{
			log.info("Jython server was stopped gracefully");
			setStatus(ServerStatus.STOPPED);
		}
		else
		{
			log.error("Failed to start Jython server");
			log.error(traceBack);
			setStatus(ServerStatus.FAILED);
		}
	}
	
	private void setStatus(ServerStatus status)
	{
		log.debug("Status changing from ", this.status, " to ", status);
		this.status = status;
	}
	
	public boolean isRunning()
	{
		logStatus();
		return status == ServerStatus.RUNNING;
	}

	private void logStatus()
	{
		log.debug("Status is ", status);
	}
	
	public boolean isIdle()
	{
		logStatus();
		return status == ServerStatus.IDLE;
	}
	
	/**
	 * Only the thread is interrupted; the status changes later, when the server thread handles the
	 * resulting exception.
	 */
	public void stop()
	{
		if (thread != null)
		{
			thread.interrupt();
			thread = null;
		}
	}
	
	public void reconfigure(Configuration configuration)
	{
		log.debug("reconfiguring");
		// The configuration is updated first so that isBeingEnabled and isBeingDisabled compare
		// against the new values.
		updateConfiguration(configuration);
		if (isBeingEnabled())
		{
			tryToStart();
		}
		else if (isBeingDisabled())
		{
			stop();
		}
	}
	
	private void updateConfiguration(Configuration configuration)
	{
		jythonEnabled.updateConfiguration(configuration);
		jythonPath.updateConfiguration(configuration);
		jythonPort.updateConfiguration(configuration);
	}
	
	private boolean isBeingEnabled()
	{
		return isConfiguredStateChangingTo(true);
	}
	
	private boolean isBeingDisabled()
	{
		return isConfiguredStateChangingTo(false);
	}
	
	private boolean isConfiguredStateChangingTo(boolean enabled)
	{
		boolean configuredState = jythonEnabled.isEnabled();
		// A server thread that is still starting counts as running, so the start that configure
		// made is not followed by a second one from initialize.
		boolean currentState = isRunning() || (thread != null && thread.isAlive());
		// Examples: enabled with status FAILED gives isBeingEnabled true, so each reconfigure
		// retries the start. Disabled while the server thread starts gives isBeingDisabled true,
		// so it is stopped.
		return configuredState == enabled && configuredState != currentState;
	}
}
