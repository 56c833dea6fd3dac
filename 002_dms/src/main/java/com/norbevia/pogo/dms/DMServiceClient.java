/*
 * Runs a data-movement request against a SOAP dispatcher, either as a stored task found by search
 * path or as a specification read from an XML file, directly or through a monitor service. Each
 * instance is a Runnable: run calls runTests, which repeats runTest, which calls connectToService
 * to build fresh data-movement, monitor and content-manager stubs and then either
 * invokeMonitorService or runSpecification. Those submit the request and poll with wait until the
 * reply status is complete or conversationComplete. They then save attachments, run output and
 * fault details to files named by makeOutPath. Per-run state lives in a DMSClientRunContext stored
 * in runContexts under the threadId, so the getters only work after a run has registered one. main
 * builds one client per thread from fixed settings plus a few system properties and starts each on
 * its own thread.
 */
package com.norbevia.pogo.dms;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMException;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_Port;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.DataMovementServiceSpecification;
import com.norbevia.developer.schemas.bibus._3.DataMovementServiceStub;
import com.norbevia.developer.schemas.bibus._3.DataMovementService_Port;
import com.norbevia.developer.schemas.bibus._3.DataMovementService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.EnvironmentVar;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem;
import com.norbevia.developer.schemas.bibus._3.Message;
import com.norbevia.developer.schemas.bibus._3.MonitorOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.MonitorOptionEnum;
import com.norbevia.developer.schemas.bibus._3.MonitorServiceStub;
import com.norbevia.developer.schemas.bibus._3.MonitorService_Port;
import com.norbevia.developer.schemas.bibus._3.MonitorService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.RoutingInfo;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.activation.DataSource;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.MimeHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*****************************************************************************
 * This example can be used to invoke an IBM Norbevia Data Integration Service. The service may be invoked directly or through the
 * Monitor Service.
 *
 * The client may be run multiple times. Instances are differentiated by the threadId, which is included in any output files generated.
 * The client may rerun the same task by task path. Alternatively the program may create a specification from an XML source file
 * and use this for the run.
 *
 * Running via the Monitor Service is enabled by setting useMonitorService to true.
 *
 * The client can setup and start a single or multiple threads to run the same or similar requests to DMService.
 *
 ******************************************************************************/

public class DMServiceClient implements Runnable
{


	// Private data
	private String serviceHostName = "localhost";
	/**
	 * Together with serviceHostName above, these connection and sign-on defaults stay in place
	 * whenever the matching constructor argument is null.
	 */
	private String servicePortNumber = "9300";
	private String camNamespace = "NTLM_LOC";
	private String camUsername = "c8";
	private String camPassword = "<password>";
	/**
	 * init always overwrites outPath and inPath from system properties or its own defaults, so
	 * these initial values never reach makeOutPath or makeSpecification.
	 */
	private String outPath = "C:/";
	private String inPath = "C:/";
	/**
	 * dmsLog chooses the log sink: the exact text "stdout" means the console, and any other value
	 * is a file-name root passed to makeOutPath, so each client appends to its own .log file.
	 */
	private String logFilePrefix = "";
	private String dmsLog = "stdout";

	/**
	 * specPath is a bare file name that makeSpecification resolves against inPath with an .xml
	 * extension; taskPath is a bare task name that makeTaskPath wraps in a search path. The
	 * constructor copies both even when null.
	 */
	private String specPath = "dmsSpec_02";
	private String taskPath = "Top";

    /**
     * useRun selects run by task path over runSpecification; runAsynch sets a nonzero primary wait
     * threshold and enables the release step after polling; cancel stops polling with a cancel
     * call once more than eight waits have gone by.
     */
    boolean useSSL = false;
    boolean useRun = false;
    boolean runAsynch = false;
    /**
     * prepareOptions accepts exactly MIME, MIMECompressed or base64 here; null adds no encoding
     * option, and any other text is reported and adds none.
     */
    String attachmentEncoding = null;
    boolean cancel = false;
    /**
     * alwaysPrimary adds the option asking for the primary request in each reply, which the wait
     * loops read back before every wait; setThresholds adds the primary and secondary
     * wait-threshold options.
     */
    boolean alwaysPrimary = true;
    boolean setThresholds = true;
    /**
     * background 1 adds the monitor background option and, on the monitor path, returns straight
     * after the run call; background 2 calls monitorService.background inside the polling loop and
     * returns.
     */
    int background = 0; // 0- not background  1 - before submitting run -2-after run

    boolean useMonitorService = false;

	/**
	 * threadId keys runContexts and is part of every output and log file name; numIterations is
	 * how many times run repeats runTest.
	 */
	private int numIterations;
	private int threadId;

	/**
	 * PRIMARY_THRESHOLD is sent only for asynchronous runs, because prepareOptions sends 0 as the
	 * primary threshold when runAsynch is false; SECONDARY_THRESHOLD is sent in both modes.
	 */
	private static final int PRIMARY_THRESHOLD = 1;
	private static final int SECONDARY_THRESHOLD = 1;

	public boolean getUseMonitorService()
	{
		return useMonitorService;
	}

	/*****************************************************************************
	 * Holds the state of the current run of one thread, keyed by Integer(threadId)
	 ******************************************************************************/

	private class DMSClientRunContext
	{
		/**
		 * primaryRequest is the newest handle from the service, passed to wait, cancel, release
		 * and background; status is the last reply status, which ends polling; runOutput is the
		 * text taken from the latest reply details or fault message.
		 */
		AsynchRequest primaryRequest = null;
		AsynchReplyStatusEnum status;
		String runOutput;
	}

	/**
	 * Each client instance has its own map, keyed by Integer(threadId), so clients running on
	 * different threads do not share run state.
	 */
	private HashMap runContexts = new HashMap();

	public static String C8_HTTP_URL = "http://localhost:9300/p2pd/servlet/dispatch";

	public static String C8_HTTPS_URL = "https://localhost:9300/p2pd/servlet/dispatch";

	/**
	 * These stubs belong to each client. Every connectToService call replaces them, and the last
	 * connection this client made is what servicePort, monitorService and cmService refer to.
	 */
	private DataMovementService_ServiceLocator serviceLocator = null;
	private DataMovementService_Port servicePort = null;
	private ContentManagerService_ServiceLocator cmServiceLocator = null;
	private ContentManagerService_Port cmService = null;
	private MonitorService_ServiceLocator monitorServiceLocator = null;
	private MonitorService_Port monitorService = null;

	private DMServiceLogon dmLogon = null;
	/*----------------------------------------------------------------------
	Constructor
	------------------------------------------------------------------------*/

	public DMServiceClient(
		String serviceHostName,
		String servicePortNumber,
		String camNamespace,
		String camUsername,
		String camPassword,
		String specPath,
		String taskPath,
		boolean useRun)
	{
	    
	    // Delegates with threadId 1, one iteration, no SSL, no monitor service, asynchronous mode,
	    // background 0, alwaysPrimary true and no cancel.
	    this(serviceHostName, servicePortNumber, 
				camNamespace,
				camUsername,
				camPassword, specPath,
				taskPath, 
				1, 
				1,
		        false, false,  
		        useRun, true, 0, true, false);
	}

	/**
	 * Null host, port and sign-on arguments keep the field defaults, while every other argument is
	 * copied as given.
	 */
	public DMServiceClient(
		String serviceHostName,
		String servicePortNumber,
		String camNamespace,
		String camUsername,
		String camPassword,
		String specPath,
		String taskPath,
		int threadId,
		int numIterations,
        boolean useSSL,
        boolean useMonitorService,
		boolean useRun, boolean runAsynch, 
		int background, boolean alwaysPrimary,
		boolean cancel)
	{


		if (serviceHostName != null)
			this.serviceHostName = serviceHostName;
		if (servicePortNumber != null)
			this.servicePortNumber = servicePortNumber;
		if (camNamespace != null)
			this.camNamespace = camNamespace;
		if (camUsername != null)
			this.camUsername = camUsername;
		if (camPassword != null)
			this.camPassword = camPassword;

		// A null specPath or taskPath is stored as null and shows up as the text null in file
		// names built for the active mode.
		this.specPath = specPath;
		this.taskPath = taskPath;

		this.threadId = threadId;
		this.numIterations = numIterations;
        this.useSSL = useSSL;
        this.useMonitorService = useMonitorService;
		this.useRun = useRun;
		this.runAsynch = runAsynch;
		this.background = background;
		this.alwaysPrimary=alwaysPrimary;
		this.cancel = cancel;

        // init runs after all assignments because its banner prints the final mode flags, and the
        // logging properties it reads are used by every later print and println.
        init();

	}
	/*----------------------------------------------------------------------
	Initialize and configure the client
	------------------------------------------------------------------------*/
	
	public void init()
	{
		String thisMethod = "DMServiceClient.init";
		/**
		 * The directory for output and log files
		 * */
		outPath = getDMSClientProperty("DMSCLIENT_OUTPATH", "c:/DMSSpecs/logs/");

		/**
		 * The directory holding the XML specification files
		 * */
		inPath = getDMSClientProperty("DMSCLIENT_INPATH", "c:/DMSSpecs/");
		
		// An unset or empty DMSCLIENT_LOGS keeps console logging; any other value becomes the log
		// file root.
		dmsLog =  getDMSClientProperty("DMSCLIENT_LOGS", "stdout");
		
		// The prefix begins every file name that makeOutPath builds, so clients run with different
		// prefixes write separate files in the same directory.
		logFilePrefix = getDMSClientProperty("DMSCLIENT_LOG_PREFIX", "DMSClient");

				// The banner goes to System.out directly, whatever dmsLog says, so it never
				// reaches the log file.
				System.out.print("\nDMSClient executing :\n" 
					+ " against service on host "
					+ serviceHostName
					+ " port "
					+ servicePortNumber
					+ "\n"
						+ (useRun ? (" run task " + taskPath) : (" runSpecification " + specPath))
						+ (runAsynch ? " asynchronously " : " synchronously ")
					+ "\n on thread "
					+ threadId
					+ (numIterations > 1 ? (numIterations + " times ") : " once ")
					+ "\n"
					+ (useSSL? " using SSL " : " not using SSL ")
					+ "\n"
					+ (useMonitorService ? " via Monitor Service " : " directly via DMS ")
					+ "\n background "
					+ background
					+ "\n"
					+ (this.alwaysPrimary ? " " : " not ") + "including Primary Request in response "
					+ "\n" 
					);

	}

	/**
	 * @param fileNameRoot
	 * @param extent
	 * @return
	 */
	public String makeOutPath(String fileNameRoot, String extent)
	{
		// outPath is joined without a separator, so it must end with one. Example: outPath
		// c:/DMSSpecs/logs/, prefix DMSClient, root dmsSDKRunData, host localhost, port 9300,
		// useRun with task Top, thread 0 and extent xml give
		// c:/DMSSpecs/logs/DMSClient_dmsSDKRunData_localhost_9300_Top_0.xml.
		return    outPath
			+ logFilePrefix 
			+ "_"
		+ fileNameRoot
			+ "_"
			+ serviceHostName
			+ "_"
			+ servicePortNumber
			+ "_"
			+ (useRun ? taskPath : specPath)
			+ "_"
			+ threadId 
			+  "."
			+ extent
			;
	}
	/**
	 * @param taskName
	 * @return
	 */
	public static String makeTaskPath(String taskName)
	{
		// The name goes into the path as is and must not contain a double quote. Example: Top
		// gives /content/folder[@name="DataMovementTasks"]/dataMovementTask[@name="Top"].
		return    "/content/folder[@name=\"DataMovementTasks\"]/dataMovementTask[@name=\"" 
			+ taskName + "\"]";
	}

	/**
	 * @param propertyName
	 * @param defaultValue
	 */
	public static String getDMSClientProperty(String propertyName, String defaultValue)
	{
		// Reads JVM system properties, such as those set with -D, not environment variables; an
		// empty value counts as unset and yields the default.
		String propertyValue =  System.getProperty(propertyName);
		if (propertyValue == null || propertyValue.length() == 0)
		{
			return defaultValue;
		}
		return propertyValue;
	}

	/*----------------------------------------------------------------------
	Get Methods
	------------------------------------------------------------------------*/
	public AsynchReplyStatusEnum geStatus()
	{
		// Reads the context that the last runSpecification or invokeMonitorService stored for this
		// threadId; before either has run there is no context to read.
		DMSClientRunContext runContext = (DMSClientRunContext) runContexts.get(new Integer(threadId));
		return runContext.status;
	}
	public String getRunOutput()
	{
		DMSClientRunContext runContext = (DMSClientRunContext) runContexts.get(new Integer(threadId));
		return runContext.runOutput;
	}

	// Get a results from the run returned as XML data in additional Asynch details
	/*----------------------------------------------------------------------
	Get the single value at the end of an xpath
	------------------------------------------------------------------------*/
	public String getRunOutputSingleNodeText(String xpath)
	{
		String text = null;
		try
		{
			DMSClientRunContext runContext = (DMSClientRunContext) runContexts.get(new Integer(threadId));
			// runOutput is reply-detail text joined with newline and tab, so it parses only when
			// it forms a single XML document. A parse failure, a missing context or no matching
			// node leaves text null, which is logged and returned rather than thrown.
			Document doc = DocumentHelper.parseText(runContext.runOutput);
			org.dom4j.Node node = doc.getRootElement().selectSingleNode(xpath);
			text = node.getText();
		}
		catch (Exception e)
		{
		}
		println("\n\r" + xpath + " : " + text);
		return text;
	}

	/*----------------------------------------------------------------------
	Log
	------------------------------------------------------------------------*/
	/**
	 * @param servicePort
	 * @param asynchReply
	 */
	public void log(DataMovementService_Port servicePort, AsynchReply asynchReply)
	{
		// Logs the biBusHeader the data-movement stub received with its last response; the
		// asynchReply argument is not read.
		logBiBusHeader((BiBusHeader)((DataMovementServiceStub)servicePort).getHeaderObject("", "biBusHeader"), threadId );
	}
	/**
	 * @param msg
	 * @param asynchRequest
	 */
	public void logAsynchRequest(String msg, AsynchRequest asynchRequest)
	{
		// Builds one multi-line message and prints it once, so name, options, parameters,
		// specification, object path and state data stay together even when several threads log.
		// Only int and boolean options are listed; options of other types are left out.
		String out = msg;

		if (asynchRequest == null)
			msg += " null";
		else
		{
			msg = msg + "\n\tName: " + asynchRequest.getName();

			Option [] options = asynchRequest.getOptions();
			if (options == null)
				msg += "\n\tOptions: null";
			else
				for(int i = 0; i < options.length; i++)
				{
					if( options[i] instanceof AsynchOptionInt)
						msg = msg + "\n\tOption[" + i + "] " + ((AsynchOptionInt)options[i]).getName() + " = " + ((AsynchOptionInt)options[i]).getValue();
					else if( options[i] instanceof AsynchOptionBoolean)
						msg = msg + "\n\tOption[" + i + "] " + ((AsynchOptionBoolean)options[i]).getName() + " = " + ((AsynchOptionBoolean)options[i]).isValue();

				} // end-for loop
			ParameterValue [] parameterValues = asynchRequest.getParameters();
			if (parameterValues == null)
				msg += "\n\tParameterValues: null";
			else
				for(int i = 0; i < parameterValues.length; i++)
					msg = msg + "\n\tParameterValue " + i 
						+ " " + parameterValues[i].toString() 
						+ " " + parameterValues[i].getClass().getName()
						+ " " + parameterValues[i].getValue();

			msg += "\n\tSpec: " + asynchRequest.getSpecification();
			AsynchSpecification [] specifications = asynchRequest.getSpecification();
			if (specifications != null)
				for(int i = 0; i < specifications.length; i++)
					msg += "Spec " + i + " " + specifications[i].getValue().getValue().getValue();


			SearchPathSingleObject  objectPath = asynchRequest.getObjectPath();
			msg = msg + "\n\tPath: " + (objectPath == null ? "null" : objectPath.getValue());

			XmlEncodedXML stateData = asynchRequest.getStateData();
			msg = msg + "\n\tStateData: " + (stateData == null ? "null" : stateData.toString());
		}

		println(msg);
	}
	/**
	 * @param msg
	 * @param secondaryRequests
	 */
	public void logSecondaryRequests(String msg, AsynchSecondaryRequest [] secondaryRequests)
	{
		// Logs the count and the name of each secondary request the service offered; a null array
		// is logged as null.
		String out = msg;

		if (secondaryRequests == null)
			msg += " null";
		else
		{
			int len = secondaryRequests.length;
			msg = msg + "\n\tNumber of secondary requests availabe : " + len;
			for(int idx = 0; idx < len; idx++)
				msg = msg + "\n\tsecondaryRequest[" + idx + "] " + secondaryRequests[idx].getName();
		}
		println(msg);

	}

	private void logSystemProperties(String msg)
	{
		String out = msg;

		msg += "\nJava System Properties ";
		// Create an enumeration of all the system properties
		Enumeration e = null;
		// A security manager may refuse access to the property list; the enumeration then stays
		// null and the message says the properties are not accessible.
		try
		{
			e = System.getProperties().propertyNames();
		}
		catch (SecurityException se)
		{
			// ignore
		}
		String myIndent = "           ";
		if (e != null)
		{
			// Write out each property name and value
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				msg += "\n" + myIndent + key + "=" + System.getProperty(key);
			}
		}
		else
		{
			msg += "\nSystem properties are not accessible";
		}
		println(msg);
	}

	// Used to return additional problem data, especially for the direct DMS interface
	/*----------------------------------------------------------------------
	Log the stack trace
	------------------------------------------------------------------------*/
	/**
	 * @param e
	 */
	public void logStackTrace(Exception e)
	{
		try
		{
			// Every call overwrites the same per-thread stack-trace file, so only the latest trace
			// is kept; if the file cannot be opened, the exception is reported on stderr.
			File f = new File(makeOutPath("dmsSDK_StackTrace", "log"));
			println("Writing Stack Trace to " + f.getAbsolutePath());
			PrintStream ps = new PrintStream(new FileOutputStream(f));
			e.printStackTrace(ps);
			ps.close();
		}
		catch (IOException ex)
		{
			System.err.println("Cannot write details to file" + e);
		}
	}
	/**
	 * @param msg
	 * @param asynchDetails
	 */
	public void retrieveRunOutput(String msg, AsynchDetail[] asynchDetails)
	{
		String fileOut = "";


		// runOutput is cleared first so text from an earlier reply does not carry over; the
		// context must already exist, so this runs only after a run has registered one.
		DMSClientRunContext runContext = (DMSClientRunContext) runContexts.get(new Integer(threadId));
		runContext.runOutput = "";

		if (asynchDetails == null)
		{
			msg += "\nAsynchDetails null";
			println(msg);
			return;
		}


		// Only details of the same class as the first are cast to the unstructured-data type and
		// read; details of any other class are named in the message and skipped.
		for (int i = 0; i < asynchDetails.length; i++)
		{
			String asynchDetailClassName = asynchDetails[i].getClass().getName();
			msg += "\n\tAsynchDetail[" + i + "] class name " + asynchDetailClassName;

			if (!asynchDetails[0].getClass().getName().equals(asynchDetailClassName))
			{
				continue;
			}
			AsynchDetailUnstructuredData unstructuredData = (AsynchDetailUnstructuredData) asynchDetails[i];

			XmlEncodedXML xml = unstructuredData.getData();
			msg += "\n\t" + xml.getValue();
			// runOutput separates pieces with a newline and tab, while the file copy in fileOut
			// joins them with nothing in between.
			runContext.runOutput += xml.getValue() + "\n\t";

				fileOut += xml.getValue();

		}

		try
		{
			// The file is rewritten on every call, so after release its content replaces what the
			// first reply wrote.
			File f = new File(makeOutPath("dmsSDKRunData","xml"));
			println("Writing details to " + f.getAbsolutePath());
			FileWriter dmsRunDataFileWriter = new FileWriter(f);
			dmsRunDataFileWriter.write(fileOut);
			dmsRunDataFileWriter.close();
		}
		catch (IOException e)
		{
			System.err.println("Cannot write details to file" + e);
		}
	}

	/**
	 * Extract information from the header
	 * @param biBusHeader
	 * @param threadId
	 */
	public void logBiBusHeader(BiBusHeader biBusHeader, int threadId)
	{
		// threadId is a parameter so callers can tag the output; connectToService passes 999 to
		// mark headers seen at connection time.
		String msg = "\nThread " + threadId + " BiBusHeader ";

		if (biBusHeader == null)
		{
			msg += "\nNull biBusHeader";
            println(msg);
            return;
		}
		Tracking tracking = biBusHeader.getTracking();
		ConversationContext conversationContext = tracking.getConversationContext();
		if (conversationContext != null)
		{
			String conversationContextId = conversationContext.getId();
			msg += "\n\tReply BIBusHdr conversationContext ID " + conversationContext.getId();
			msg += "\n\tReply BIBusHdr conversationContext processID " + conversationContext.getProcessID();
			msg += "\n\tReply BIBusHdr conversationContext affinity strength " + conversationContext.getAffinityStrength();
			msg += "\n\tReply BIBusHdr conversationContext status " + conversationContext.getStatus();
		}
		int conversationContextProcessID = 0;
		CAM cam = biBusHeader.getCAM();
		if (cam != null)
		{
			// Passport and exception parts are optional; a null part is written as null rather
			// than left out, so the log shows which parts came back.
			CAMPassport camPassport = cam.getCAMPassport();
			if (camPassport != null)
			{
				msg += "\n\tReply BIBusHdr CAM Passport Id " + camPassport.getId();
			}
			else
			{
				msg += "\n\tReply BIBusHdr CAM Passport " + camPassport;
			}
			CAMException camException = cam.getException();
			msg += "\n\tReply BIBusHdr CAM Exception " + camException;
			if (camException != null)
			{
				Message[] messages = camException.getMessages();
				msg += "\n\tReply BIBusHdr CAM Exception Messages " + messages;
				if (messages != null)
				{
					for (int i = 0; i < messages.length; i++)
						msg += "\nReply BIBusHdr CAM Exception Message " + messages[i].getMessageString();
				}
				String errorCodeString = camException.getErrorCodeString();
				msg += "\nReply BIBusHdr CAM Exception error code " + errorCodeString;
			}
		}

		// Session environment variables are listed by name and value; a missing session or
		// variable array is noted instead.
		HdrSession hdrSession = biBusHeader.getHdrSession();
		if (hdrSession != null)
		{
			msg += "\n\tHeader Session";
			EnvironmentVar[] envVars = hdrSession.getEnvironmentVars();
			if (envVars == null)
			{
				msg += "\n\tEnvironment Variables null";
			}
			else
				for (int i = 0; i < envVars.length; i++)
				{
					msg += "\n\tEnvironment Variable " + envVars[i].getName() + " " + envVars[i].getValue();
				}
		}
		else
		{
			msg += "\n\tHeader Session null ";
		}
		println(msg);
	}




	/*----------------------------------------------------------------------
	Connect to the data movement service.  return the stub to use for all future communication
	------------------------------------------------------------------------*/
	/**
	 * @return
	 */
	public DataMovementService_Port connectToService()
	{

		try
		{
			URL serverURL = new URL((useSSL?("https://"):("http://")) + serviceHostName + ":" + servicePortNumber + "/p2pd/servlet/dispatch");

            // Each call builds new locators and stubs, replacing those from the previous
            // connection, which is why runTest connects on every iteration.
            cmServiceLocator = new ContentManagerService_ServiceLocator();
            cmService = cmServiceLocator
                    .getcontentManagerService(serverURL);

			serviceLocator = new DataMovementService_ServiceLocator();
			servicePort = serviceLocator
				.getdataMovementService(serverURL);
			monitorServiceLocator = new MonitorService_ServiceLocator();
			monitorService = monitorServiceLocator
				.getmonitorService(serverURL);

			if (camNamespace != null && camUsername != null && camPassword != null)
			{
			}
			// If the data movement stub has no biBusHeader,
			// reuse the one from the Content Manager stub
			BiBusHeader bibus = null;
			bibus = (BiBusHeader) ((DataMovementServiceStub)servicePort).getHeaderObject("", "biBusHeader");

			// A header taken from the content-manager stub is set on both the data-movement and
			// monitor stubs, so later calls on both carry it; when the data-movement stub already
			// has one, it is only logged.
			if ( bibus == null)
			{
				// Get the biBusHeader from CMService and set to the service etc.
				BiBusHeader CMbibus = null; // biBusHeader
				CMbibus = (BiBusHeader) ((ContentManagerServiceStub)cmService).getHeaderObject("", "biBusHeader");
				if (CMbibus != null)
				{
				    ((DataMovementServiceStub)servicePort).setHeader("", "biBusHeader", CMbibus);
		            ((MonitorServiceStub)monitorService).setHeader("", "biBusHeader", CMbibus);
				}
			}
			else
			{
			    logBiBusHeader(bibus, 999);
			}
		}
		catch (MalformedURLException ex)
		{
			println("Malformed URL exception:");
			println(ex.getMessage());
			println("Stack trace:");
			ex.printStackTrace();
		}
		catch (ServiceException ex)
		{
			println("Remote service exception:");
			println(ex.getMessage());
			println("Stack trace:");
			ex.printStackTrace();
		} 
		catch (Exception e)
		{
			println("Unexpected exception:");
			println(e);
			println("Stack trace:");
			e.printStackTrace();
		}

		// Each failure above is only printed, so the returned stub may be null or one left from an
		// earlier call.
		return servicePort;
	}
	/*
	 * Look for a results from the run returned from IBMNorbevia 8
	 */
	/**
	 * @param asynchReply
	 * @return
	 */
	public String getDetails(AsynchReply asynchReply)
	{

		String report = null;
		// Returns the string form of the first detail only, or null when the reply has none; later
		// details are ignored.
		AsynchDetail[] details = asynchReply.getDetails();

		if (details == null || details.length == 0)
		{
			return report;
		}

		AsynchDetail detail = details[0];

		report = detail.toString();

		return report;
	}
	/*----------------------------------------------------------------------
	Create the specification text from an XML file on the file system
	------------------------------------------------------------------------*/
	/**
	 * @return
	 */
	public String makeSpecification()
	{


		String pkg = null;
		FileReader specRdr;

		try
		{

			// Reads inPath + specPath + .xml one character at a time with the platform default
			// charset. Example: c:/DMSSpecs/ and dmSpec_02 give c:/DMSSpecs/dmSpec_02.xml. A read
			// failure is logged and null is returned, which runSpecification takes as nothing to
			// submit.
			specRdr = new FileReader(inPath + specPath + ".xml");

			StringBuffer specBuffer = new StringBuffer();
			int replyInt;
			while ((replyInt = specRdr.read()) != -1)
				specBuffer.append((char) replyInt);
			specRdr.close();

			pkg = specBuffer.toString();
		}
		catch (IOException e)
		{
			//
			//  Report the IO exception.
			//  XML spec file is either not found or empty  
			//
			println("Cannot read specification file " + inPath + specPath + ".xml : " + e.getMessage());
		}
		

		return pkg;
	}


	/*----------------------------------------------------------------------
	Prepare some prompt values for submission with the request
	------------------------------------------------------------------------*/
	/**
	 * @param parameterValues
	 * @return
	 */
	private ParameterValue[] addHierarchicalParameterValues(ParameterValue[] parameterValues)
	{
		// The incoming array is discarded. The result holds one parameter named Geographical whose
		// single hierarchical value Poland has one sub-node, Warsaw.
		parameterValues = new ParameterValue[1];
		ParameterValue parameterValue =  new ParameterValue();
		parameterValue.setName("Geographical");
		
		HierarchicalParmValueItem parmValue = new HierarchicalParmValueItem();
		SimpleParmValueItem dpv = new SimpleParmValueItem();
		dpv.setDisplay("Poland");
		dpv.setUse("Poland");
		parmValue.setValue(dpv);
		
		HierarchicalParmValueItem[] subNodes = new HierarchicalParmValueItem[1];
		parmValue.setSubNodes(subNodes);
		subNodes[0] = new HierarchicalParmValueItem();
		dpv = new SimpleParmValueItem();
		dpv.setDisplay("Warsaw");
		dpv.setUse("Warsaw");
		subNodes[0].setValue(dpv);
		
		
		
		ParmValueItem[] values = new ParmValueItem[1];
		values[0] = parmValue;
		
		parameterValue.setValue(values);

		parameterValues[0] = parameterValue;
		return parameterValues;
	}
	/**
	 * @param parameterValues
	 * @return
	 */
	private ParameterValue[] addUnboundedEndRangeParameterValues(ParameterValue[] parameterValues)
	{
		// Like the other add helpers, this ignores its argument and returns a new one-element
		// array; here it holds a CountryCode range open at the end and starting at use value AA,
		// labelled RangeStart.
		parameterValues = new ParameterValue[1];
		ParameterValue parameterValue =  new ParameterValue();
		parameterValue.setName("CountryCode");
		
		UnboundedEndRangeParmValueItem uerPVI = new UnboundedEndRangeParmValueItem();
		SimpleParmValueItem startPVI = new SimpleParmValueItem();
		startPVI.setDisplay("RangeStart");
		startPVI.setUse("AA");
		uerPVI.setStart(startPVI);
		
		ParmValueItem[] values = new ParmValueItem[1];
		values[0] = uerPVI;
		
		parameterValue.setValue(values);

		parameterValues[0] = parameterValue;
		return parameterValues;
	}
	/**
	 * @param parameterValues
	 * @return
	 */
	private ParameterValue[] addUnboundedStartRangeParameterValues(ParameterValue[] parameterValues)
	{
		// Returns a CountryCode range open at the start and ending at use value ZZ, labelled
		// RangeEnd.
		parameterValues = new ParameterValue[1];
		ParameterValue parameterValue =  new ParameterValue();
		parameterValue.setName("CountryCode");
		
		UnboundedStartRangeParmValueItem usrPVI = new UnboundedStartRangeParmValueItem();
		SimpleParmValueItem endPVI = new SimpleParmValueItem();
		endPVI.setDisplay("RangeEnd");
		endPVI.setUse("ZZ");
		usrPVI.setEnd(endPVI);
		
		ParmValueItem[] values = new ParmValueItem[1];
		values[0] = usrPVI;
		
		parameterValue.setValue(values);

		parameterValues[0] = parameterValue;
		return parameterValues;
	}
	/**
	 * @param parameterValues
	 * @return
	 */
	private ParameterValue[] addBoundRangeParameterValues(ParameterValue[] parameterValues)
	{
		// Returns a closed CountryCode range from use value AA to ZZ, with display labels
		// RangeStart and RangeEnd.
		parameterValues = new ParameterValue[1];
		ParameterValue parameterValue =  new ParameterValue();
		parameterValue.setName("CountryCode");
		
		BoundRangeParmValueItem briPVI = new BoundRangeParmValueItem();
		SimpleParmValueItem startPVI = new SimpleParmValueItem();
		startPVI.setDisplay("RangeStart");
		startPVI.setUse("AA");
		briPVI.setStart(startPVI);
		SimpleParmValueItem endPVI = new SimpleParmValueItem();
		endPVI.setDisplay("RangeEnd");
		endPVI.setUse("ZZ");
		briPVI.setEnd(endPVI);
		
		ParmValueItem[] values = new ParmValueItem[1];
		values[0] = briPVI;
		
		parameterValue.setValue(values);

		parameterValues[0] = parameterValue;
		return parameterValues;
	}
	// Set the ParmameterValue for an input value
	/**
	 * @param parameterValues
	 * @return
	 */
	private ParameterValue[] addSimpleParameterValues(ParameterValue[] parameterValues)
	{
		// Returns two parameters: DiallingCode with use value 48, and TRACE_VALUES with use value
		// PROGRESS,USER,VARIABLE. The argument is replaced, not extended.
		parameterValues = new ParameterValue [2];

		ParameterValue diallingCodeParameter= new ParameterValue();
		diallingCodeParameter.setName("DiallingCode");
		SimpleParmValueItem diallingCodeSPV = new SimpleParmValueItem();
		diallingCodeSPV.setDisplay("Poland");
		diallingCodeSPV.setUse("48");
		ParmValueItem[] diallingCodeValue = new ParmValueItem[1];
		diallingCodeValue[0] = diallingCodeSPV;
		diallingCodeParameter.setValue(diallingCodeValue);

		ParameterValue traceParameter= new ParameterValue();
		traceParameter.setName("TRACE_VALUES");
		SimpleParmValueItem traceSPV = new SimpleParmValueItem();
		traceSPV.setDisplay("Whatever");
		traceSPV.setUse("PROGRESS,USER,VARIABLE");
		ParmValueItem[] traceValue = new ParmValueItem[1];
		traceValue[0] = traceSPV;
		traceParameter.setValue(traceValue);

		parameterValues[0] = diallingCodeParameter;
		parameterValues[1] = traceParameter;
		return parameterValues;
	}

	/*----------------------------------------------------------------------
	Prepare options for submission with the request
	------------------------------------------------------------------------*/
    /**
     * @return
     */
    public Option[] prepareOptions()
    {
        String thisMethod = "DMServiceClient.prepareOptions : ";
        
        // numOptions counts each option as it is configured and sizes the array allocated below,
        // which has no empty or spare slots when the fill steps match the counting steps.
        int numOptions = 0;
        
        AsynchOptionInt primaryThreshold = new AsynchOptionInt();

        AsynchOptionInt secondaryThreshold = new AsynchOptionInt();
        AsynchOptionEncoding asynchOptionEncoding = new AsynchOptionEncoding();
        
        MonitorOptionBoolean monitorOptionBackground = null;
        // Only background 1 adds an option; background 2 is acted on later by the polling loops,
        // not sent as an option.
        if (background == 1)
        {
            monitorOptionBackground = new MonitorOptionBoolean();
            monitorOptionBackground.setName(MonitorOptionEnum.background);
            monitorOptionBackground.setValue(true);
            numOptions++;
        }
        
        boolean validAttachmentEncoding = false;
        if (attachmentEncoding != null)
        {
            validAttachmentEncoding = true;
            // Matching is exact and case-sensitive; an unknown value is reported and not counted.
            if ("MIME".equals(attachmentEncoding))
            {
                asynchOptionEncoding.setName(AsynchOptionEnum.attachmentEncoding);
                asynchOptionEncoding.setValue(EncodingEnum.MIME);
            }
            else if ("MIMECompressed".equals(attachmentEncoding))
            {
                asynchOptionEncoding.setName(AsynchOptionEnum.attachmentEncoding);
                asynchOptionEncoding.setValue(EncodingEnum.MIMECompressed);
            }
            else if ("base64".equals(attachmentEncoding))
            {
                asynchOptionEncoding.setName(AsynchOptionEnum.attachmentEncoding);
                asynchOptionEncoding.setValue(EncodingEnum.base64);
            }
            else
            {
                validAttachmentEncoding = false;
                println(thisMethod + "Invalid attachmentEncoding option value " + attachmentEncoding);
            }
            if (validAttachmentEncoding)
                numOptions++;
        }

        if (setThresholds)
        {
            primaryThreshold.setName(AsynchOptionEnum.primaryWaitThreshold);
            // With runAsynch false the primary threshold is 0; with runAsynch true it is
            // PRIMARY_THRESHOLD, 1.
            primaryThreshold.setValue(runAsynch ? PRIMARY_THRESHOLD : 0);
            numOptions++;
            
            secondaryThreshold.setName(AsynchOptionEnum.secondaryWaitThreshold);
            secondaryThreshold.setValue(SECONDARY_THRESHOLD);
            numOptions++;
        }
        
        AsynchOptionBoolean alwaysIncludePrimaryRequest =  new AsynchOptionBoolean();
        if (alwaysPrimary)
        {
            alwaysIncludePrimaryRequest.setName(AsynchOptionEnum.alwaysIncludePrimaryRequest);
            alwaysIncludePrimaryRequest.setValue(true);
            numOptions++;
        }

        int lastUsedOption = -1;
        /*
         * Allocate the array of allowed options 
         */
        Option[] options = new Option[numOptions];

        // Fill order is primary threshold, secondary threshold, encoding,
        // alwaysIncludePrimaryRequest, background. Example: main's settings (thresholds on,
        // alwaysPrimary false, background 0, no encoding) give two options, primary and then
        // secondary threshold.
        if (setThresholds)
        {
            lastUsedOption++; options[lastUsedOption] = primaryThreshold;
            lastUsedOption++; options[lastUsedOption] = secondaryThreshold;
            if (validAttachmentEncoding)
            {
                lastUsedOption++; options[lastUsedOption] = asynchOptionEncoding;                
            }
        }
        if (alwaysPrimary)
        {
            lastUsedOption++; options[lastUsedOption] = alwaysIncludePrimaryRequest;
        }
        if (background == 1)
        {
            lastUsedOption++; options[lastUsedOption] = monitorOptionBackground;
        }

        return options;
    }



	/**
	 * @return
	 */
	public ParameterValue[] prepareParameters()
	{
		// Starts from an empty array, but addSimpleParameterValues replaces it, so every request
		// carries the two simple parameters.
		ParameterValue[] parameterValues = new ParameterValue[0];
		parameterValues = addSimpleParameterValues(parameterValues);
		return parameterValues;
	}

	/*----------------------------------------------------------------------
	Invoke a dms run or runSpecification on the supplied service, for the supplied specification
	------------------------------------------------------------------------*/
	/**
	 * @param servicePort
	 * @param specification
	 */
	public void runSpecification(DataMovementService_Port servicePort, String specification)
	{
        String thisMethod = "Thead " + threadId + " DMServiceClient.runSpecification : ";
		String msg = "";

		// A fresh context replaces any earlier one for this threadId, so the getters reflect only
		// the latest run of this instance.
		DMSClientRunContext runContext = new DMSClientRunContext();
		runContexts.put(new Integer(threadId), runContext);

		runContext.primaryRequest = null;
		runContext.runOutput = null;

		AsynchReply asynchReply = null;

		try
		{
			// Without a specification text there is nothing to submit unless a stored task is run.
			// This happens when makeSpecification could not read the file, which it has reported.
			if ( !useRun && specification == null)
			{
				return;
			}

			DataMovementServiceSpecification dmSpec = new DataMovementServiceSpecification();

			// For a stored-task run dmSpec stays empty and is not sent.
			if (!useRun)
			{
				Specification spec = new Specification(specification);
				dmSpec.setValue(spec);
			}

			Option[] options = prepareOptions();
			ParameterValue[] parameterValues = prepareParameters();
			String routingServerGroup = null;
			
			// When a server group is named, it goes into the stub's own biBusHeader so the next
			// call is routed by it.
			if(routingServerGroup != null)
			{
				BiBusHeader  biBusHeader = (BiBusHeader) ((DataMovementServiceStub) servicePort).getHeaderObject("", "biBusHeader");
				RoutingInfo routingInfo = new RoutingInfo();
				routingInfo.setRoutingServerGroup(routingServerGroup);
				biBusHeader.setRouting(routingInfo);
			}


			if (useRun)
			{
				

				// taskPath holds a bare task name; makeTaskPath turns it into the search path the
				// run call needs.
				SearchPathSingleObject path = new SearchPathSingleObject(DMServiceClient.makeTaskPath(taskPath));

				asynchReply = servicePort.run(path, parameterValues, options);

			}
			else
			{

				asynchReply = servicePort.runSpecification(dmSpec, parameterValues, options);
			}
			
			println("\n******************** After runSpecification ************************");
			// Logs the header the stub received with this reply, before the reply's own null
			// check.
			log(servicePort, asynchReply);

			// Get a results from the run returned as XML data in additional Asynch details
			retrieveRunOutput("Asynch Details ", asynchReply.getDetails());

			if (asynchReply == null)
			{
				System.err.println("Data Manager Service null asynch reply from runSpecification");
				return;
			}

			runContext.primaryRequest = asynchReply.getPrimaryRequest();

			runContext.status = asynchReply.getStatus();

			msg = "\n" + thisMethod + "Following " 
					+ (useRun?"run":"runSpecification")
					+ ", status = " + runContext.status.toString();

			println(msg);
			int numWaits = 0;
			boolean cancelled = false;
			
			AsynchReplyStatusEnum previousWaitStatus = null;
			// Polls until the status is complete or conversationComplete; a null status also ends
			// the loop. The handle sent with each wait is re-read from the latest reply, since the
			// service may return a new one every time.
			while (runContext.status != null
				&& (runContext.status != AsynchReplyStatusEnum.complete)
				&& (runContext.status != AsynchReplyStatusEnum.conversationComplete))
			{
				runContext.primaryRequest = asynchReply.getPrimaryRequest();

				// The same parameters and options go with every wait, so the wait thresholds set
				// in prepareOptions hold for each poll.
				asynchReply = servicePort.wait(runContext.primaryRequest,parameterValues, options);
				if (runContext.primaryRequest == null)
					println("After WAIT : Primary Request null");

				// Release control of the thread here.
				Thread.yield();

				if (asynchReply == null)
				{
					break; // not expected on asynch call.
				}

				runContext.status = asynchReply.getStatus();
				// A repeated status prints one dot, so a long poll stays on one line; a change
				// prints the new status on its own line.
				if (runContext.status.equals(previousWaitStatus))
					print(".");
				else
				{
					print("\n");
					println("\n" + thisMethod + "status = " + runContext.status.toString());
				}
				previousWaitStatus = runContext.status;  
				/// cancel the run mid flight.
				if (cancel && ++numWaits > 8)
				{
					// Reached on the ninth wait, because numWaits is pre-incremented and must
					// exceed 8. The current options are set on the primary request before cancel
					// is sent, and the loop ends right after.
					cancelled = true;
					if (runContext.primaryRequest == null)
					{
						println("Primary Request null");
					}
					else
						runContext.primaryRequest.setOptions(options); 
					println("\n******************** Before cancel ************************");
					servicePort.cancel(runContext.primaryRequest);
					println("\n******************** After cancel ************************");
					break;
				}

				// background 2 acts after the first wait: the data-movement stub's header is
				// copied onto the monitor stub so the call carries it, then the method returns
				// without saving attachments or releasing.
				if (background == 2)
				{
				    println("\n******************** After switch / monitorService.background ************************");
				    // Requires a monitor service to get the secondary requests
				    BiBusHeader  biBusHeader = (BiBusHeader)((DataMovementServiceStub) servicePort).getHeaderObject("", "biBusHeader");
				    ((Stub) monitorService).setHeader("", "biBusHeader", biBusHeader);
				    AsynchReply reply = monitorService.background(runContext.primaryRequest);
				    logSecondaryRequests("AsynchReply Sec Req from monitor.background", reply.getSecondaryRequests());
				    runContext.status = reply.getStatus();
				    println("status = " + reply.getStatus().getValue());
				    return;
				}

			}
			
            // Attachments come from the data-movement stub's last response.
            saveAttachments();

            // Synchronous runs end here, with no release and no log-text extraction.
            if (!runAsynch)
                return;
            
            // After a cancel, release is expected to fail; its failure is caught and logged here
            // so the steps below still run.
            if (cancelled)
            {
                println("\n******************** After cancel, release should BARF ************************");
                try
                {
                    servicePort.release(runContext.primaryRequest);
                    println("\n******************** release did NOT BARF ************************");
                }

                catch (RemoteException ex)
                {
                    logBiBusHeader((BiBusHeader)((DataMovementServiceStub) servicePort).getHeaderObject("", "biBusHeader"), threadId);
                    println("Norbevia 8 threw an RMI exception:");
                    println(ex.getMessage());
                    println("Stack trace:");
                    ex.printStackTrace();
                }
                catch (Exception e) 
                {
                    println("Unexpected exception:");
                    println(e);
                    println("Stack trace:");
                    e.printStackTrace();
                }
            }
            else
            {
                // callRelease picks the monitor or data-movement stub. The header logged next is
                // the one from release, but the details read afterwards still come from the last
                // wait reply, since release's result is not kept.
                callRelease();
                println("\n******************** After release ************************");
                log(servicePort, asynchReply);
                // Get a results from the run returned as XML data in additional Asynch details
                retrieveRunOutput("Asynch Details ", asynchReply.getDetails());
                if (runContext.primaryRequest == null)
                {
                    println("After RELEASE : Primary Request null");
                }
            }
			
			// Pulls the log text from the run output; it is null when the output does not parse or
			// the node is absent.
			String xpath = "/node/nodeDetails/logFileText" ;
			String logFileText = getRunOutputSingleNodeText(xpath);
			println("\nLOGTEXT\n" + logFileText);

		}

		catch (org.apache.axis.AxisFault axisFault)
		{
			// AxisFault is caught ahead of RemoteException because it extends it. In asynchronous
			// mode the status is first recovered from the response header, since a fault brings no
			// AsynchReply.
			println("AXIS FAULT"); 
            if (runAsynch)
            {
                getAsyncStatusFromHeader();
            }
			saveAxisFault(axisFault);
			saveAxisFaultHeaders (axisFault, runContext);
			println("Norbevia 8 AxisFault:");
			println("FaultString : "+ axisFault.getFaultString());
			println("FaultCode : "+ axisFault.getFaultCode());
			
			// Each detail element is walked; when it is an exception element with message and
			// messageString children, that text becomes runOutput and is written to the fault
			// file. Every detail overwrites both the same file and the previous runOutput.
			org.w3c.dom.Element [] faultDetails = axisFault.getFaultDetails();
			for (int i=0; faultDetails != null && i<faultDetails.length; i++)
			{
				println("Detail class is : "+ faultDetails[i].getClass());
				try {
				    Node node = faultDetails[i];
				    
				    listChildNodes("", node);
				    runContext.runOutput =  getFaultMessageString(node);

				    if (runContext.runOutput == null)
				        println("FAULT RUNOUTPUT null");
				    else
				    {
				        XmlEncodedXML xml = new XmlEncodedXML(runContext.runOutput);
				            
				        println("FAULT RUNOUTPUT " + '\n' + '\r' + (xml == null ? "null" : xml.toString()));

				        File faultFile = new File(makeOutPath("dmsSDKRunData_AxisFault", "xml"));
				        println("Writing details to " + faultFile.getAbsolutePath());
				        try
				        {
				            FileWriter dmsRunDataFileWriter = new FileWriter(faultFile);
				            dmsRunDataFileWriter.write(xml.toString());
				            dmsRunDataFileWriter.close();
				        }
				        catch (IOException e)
				        {
				            println("IOException writing Axis Fault : " + e.getMessage());
				        }
				    }
				} catch (Exception e) {
		        	println("Unexpected exception:");
		        	println(e);
		        	println("Stack trace:");
		            e.printStackTrace();
		        } 
				
				}

		}
		catch (RemoteException ex)
		{
			// The header logged is from the data-movement stub, which carried the failing call.
			logBiBusHeader((BiBusHeader)((DataMovementServiceStub) servicePort).getHeaderObject("", "biBusHeader"), threadId);
			println("Norbevia 8 threw an RemoteException:");
			println(ex.getMessage());
			println(ex.getClass());
			if (ex.getCause() != null)
				println(ex.getCause().getMessage());
			println("Stack trace:");
			// The trace goes to the per-thread stack-trace file via logStackTrace, while the other
			// handlers print theirs to the console.
			logStackTrace(ex);
		}
		catch (Exception e)
		{
			println("Unexpected exception:");
			println(e);
			println("Stack trace:");
			e.printStackTrace();
		}
	}
	
	
	public void callRelease() throws Exception
	{
		println ("Calling release");
		// Uses the primary request stored by the current run, so a context must already exist for
		// this threadId; the monitor stub is used when useMonitorService is set.
		AsynchRequest primaryRequest = 
            ((DMSClientRunContext)this.runContexts.get(new Integer(this.threadId))).primaryRequest;
		if (this.useMonitorService)
			monitorService.release(primaryRequest);
		else
			servicePort.release(primaryRequest);
	}
	/**
	 * @param parentPath
	 * @param node
	 */
	public void listChildNodes(String parentPath, Node node)
	{
	    // Prints the slash-joined local name of every node, depth first. Text nodes have a null
	    // local name and appear as null segments, e.g. /exception/message/null.
	    String myPath = parentPath + "/" + node.getLocalName();
	    println("Name : " + myPath);

	    NodeList nl=node.getChildNodes();
	    for (int j = 0; j < nl.getLength(); j++) {
	        listChildNodes(myPath, nl.item(j));
	    }
		
	}

	/**
	 * @param node
	 * @return the text of exception/message/messageString, or null
	 */
	public String getFaultMessageString(Node node)
	{
	    String messageString = null;

	    // Only an element whose local name is exception is searched; any other node gives null.
	    if (        !node.getLocalName().equals("exception") 
	            )
	            return messageString;

	    Node messageNode = null;
	    NodeList nl = node.getChildNodes();
	    // When several children match, the last one wins, because the loop keeps overwriting
	    // messageNode; text nodes are skipped through the null local-name check.
	    for (int j = 0; j < nl.getLength(); j++)
	    {
	        nl.item(j).getNodeType();
	        if (nl.item(j).getLocalName() != null
                    && nl.item(j).getLocalName().equals("message"))
	            messageNode = nl.item(j);
	    }

	    if (messageNode == null)
	        return messageString;
	    Node messageStringNode = null;
	    nl = messageNode.getChildNodes();
        for (int j = 0; j < nl.getLength(); j++)
        {
            if (nl.item(j).getLocalName() != null 
                    && nl.item(j).getLocalName().equals("messageString"))
                messageStringNode = nl.item(j);
        }
        
        if (messageStringNode == null)
            return messageString;
        
        // Only a first child that is a text node is read; a first child of another type, such as
        // CDATA, gives null.
        if (messageStringNode.getFirstChild().getNodeType() == Node.TEXT_NODE)
        {
            messageString = messageStringNode.getFirstChild().getNodeValue();
        }

        return messageString;
	}

	/**
	 * @param servicePort
	 * @param primaryRequest
	 * @param parameterValues
	 * @param options
	 * @return
	 */
	public AsynchReply doWait(DataMovementService_Port servicePort,
		AsynchRequest primaryRequest,
		ParameterValue[] parameterValues, Option[] options)
	{
		// Performs one wait and returns its reply, or null when the call fails, after logging the
		// failure; callers must check for null.
		AsynchReply asynchReply = null;
		try
		{

			asynchReply = servicePort.wait(primaryRequest, parameterValues, options);

			Thread.yield();

		}

		catch (RemoteException ex)
		{
			logBiBusHeader((BiBusHeader)((DataMovementServiceStub) servicePort).getHeaderObject("", "biBusHeader"), threadId);
			println("Norbevia 8 threw an RemoteException:");
			println(ex.getMessage());
			println(ex.getClass());
			if (ex.getCause() != null)
				println(ex.getCause().getMessage());
			println("Stack trace:");
			ex.printStackTrace();
		}
		catch (Exception e)
		{
			println("Unexpected exception:");
			println(e);
			println("Stack trace:");
			e.printStackTrace();
		}
		return asynchReply;
	}


	/*----------------------------------------------------------------------
	Call from multitest program run method
	------------------------------------------------------------------------*/
    /*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Thread entry point; all iterations run on this thread, one after another.
		runTests(numIterations);
	}
	/**
	 * @param numIterations
	 */
	public void runTests(int numIterations)
	{
		// A failed iteration does not stop the loop, because runTest catches the exceptions a run
		// throws.
		for (int i = 0; i < numIterations; i++)
		{
			runTest();
			println("Thread " + threadId + " ******* Completed Test iteration " + i + " *******");
		}
	}

	/*----------------------------------------------------------------------
	get protocol request from a log
	------------------------------------------------------------------------*/
	public static void testLog()
	{
		try
		{
			FileReader dpLog;
			// Reads a fixed log path one character at a time and echoes it to the console; a
			// missing file is reported, not thrown.
			dpLog = new FileReader("c:\\DSN_JOB_OUTPUT_42898.log");

			StringBuffer replyBuffer = new StringBuffer();
			int replyInt;
			while ((replyInt = dpLog.read()) != -1)
				replyBuffer.append((char) replyInt);
			dpLog.close();

			String runLog = replyBuffer.toString();

			System.out.println("testLog " + runLog);

		}
		catch (IOException e)
		{
			System.out.println("Unexpected exception:");
			System.out.println(e);
			System.out.println("Stack trace:");
			e.printStackTrace();
		}

	}
	

	/*----------------------------------------------------------------------
	 * Invoke a Data Management service run for the task via the Monitor Service.
	 ------------------------------------------------------------------------*/
	public void invokeMonitorService()
	{
		// Registers a fresh context as runSpecification does, so the getters and retrieveRunOutput
		// have one to use.
		DMSClientRunContext runContext = new DMSClientRunContext();
		runContexts.put(new Integer(threadId), runContext);
		runContext.runOutput = null;
		runContext.primaryRequest = null;

		AsynchReply asynchReply = null;
		// The monitor path always runs the stored task by search path; useRun and specPath are not
		// consulted.
		SearchPathSingleObject path = new SearchPathSingleObject(makeTaskPath(taskPath));

        Option[] options = prepareOptions();
        ParameterValue[] parameterValues = prepareParameters();

		try
		{

			if (dmLogon != null)
			{
				println(dmLogon.logonInfo(cmService));
			}
			
			asynchReply =
				monitorService.run(path, parameterValues, options);

			runContext.status = asynchReply.getStatus();
			runContext.primaryRequest = asynchReply.getPrimaryRequest();
			
			AsynchReplyStatusEnum previousWaitStatus = null;
			
            // With background 1 the run was submitted with the background option, so nothing is
            // waited on or saved.
            if (background == 1)
                return;

			while (runContext.status != null
				&& (runContext.status != AsynchReplyStatusEnum.complete)
				&& (runContext.status != AsynchReplyStatusEnum.conversationComplete))
			{
			    
			    // background 2 asks the monitor to background the request on the first pass,
			    // before any wait.
			    if (background == 2)
			    {
			        println("\n******************** After monitorService.background ************************");
			        AsynchReply reply = monitorService.background(runContext.primaryRequest);
			        logSecondaryRequests("AsynchReply Sec Req from monitor.background", reply.getSecondaryRequests());
			        runContext.status = reply.getStatus();
			        println("status = " + reply.getStatus().getValue());
			        return;
			    }


			    // Each wait sends the latest primary request, because the service can return a
			    // new one with every reply.
			    runContext.primaryRequest = asynchReply.getPrimaryRequest();
			    asynchReply = monitorService.wait(runContext.primaryRequest, parameterValues, options);
				if (asynchReply == null)
				{
					break; // not expected.
				}
				runContext.status = asynchReply.getStatus();
				if (runContext.status.equals(previousWaitStatus))
					System.out.print(".");
				else
				{
					System.out.print("\n");
					println("\nstatus = " + runContext.status.toString());
				}
				previousWaitStatus = runContext.status;

			}
			
			// Attachments are read from the data-movement stub. asynchReply is now the last wait
			// reply, or the run reply when the first status was already final.
			saveAttachments();

			// Get a results from the run returned as XML data in additional Asynch details
			retrieveRunOutput("Asynch Details ", asynchReply.getDetails());
		}

		catch (org.apache.axis.AxisFault axisFault)
		{
			// Unlike runSpecification, fault details are not parsed here; only the fault dump and
			// the fault headers are saved.
			println("AXIS FAULT");
            if (runAsynch)
            {
                getAsyncStatusFromHeader();
            }
			saveAxisFault(axisFault);
			saveAxisFaultHeaders (axisFault, runContext);
			println("Norbevia 8 AxisFault:");
			println("FaultString : "+ axisFault.getFaultString());
		}
		catch (RemoteException ex)
		{
			// The header logged is from the monitor stub, which carried this call.
			logBiBusHeader((BiBusHeader)((MonitorServiceStub )monitorService).getHeaderObject("", "biBusHeader"), threadId);
			println("Norbevia 8 threw a RemoteException:");
			println(ex.getMessage());
			println(ex.getClass());
			if (ex.getCause() != null)
				println(ex.getCause().getMessage());
			println("Stack trace:");
			logStackTrace(ex);
		}
		catch (Exception e)
		{
			println("Unexpected exception:");
			println(e);
			println("Stack trace:");
			e.printStackTrace();
		}
	}

	/**
	 * A Single run 
	 */
	public void runTest()
	{
		try
		{
			DataMovementService_Port dms = connectToService();

			// The monitor path still connects first, because connectToService creates the
			// monitor and Content Manager stubs it uses.
			if (useMonitorService)
			{
                invokeMonitorService();
				return;
			}
			
			// Only a specification run reads the XML file; a stored-task run passes null and
			// runSpecification ignores it.
			String spec = null;
			if ( !useRun)
			    spec = makeSpecification();

			runSpecification(dms, spec);
		}
		catch (Exception e)
		{
			println("Unexpected exception:");
			println(e);
			println("Stack trace:");
			e.printStackTrace();
		}
	}
	
    // Log the headers 
    private void saveAxisFaultHeaders(AxisFault axisFault, DMSClientRunContext runContext)
    {
        // Headers are numbered from 1 into separate files, e.g. the second uses the root
        // dmsSDK_AxisFault_Header_2; a write failure skips that header only.
        List headers = axisFault.getHeaders();
        int i = 0;
        if (headers != null)
        {
            for (Iterator iter = headers.iterator(); iter.hasNext();)
            {
                SOAPHeaderElement header = (SOAPHeaderElement) iter.next();

                i++;
                File f = new File(makeOutPath("dmsSDK_AxisFault_Header_"+i, "xml"));
                println("Writing Axis Fault Header " + i + " to " + f.getAbsolutePath());
                try
                {
                    FileWriter fw = new FileWriter(f);
                    fw.write(header.toString()); 
                    fw.close();
                }
                catch (IOException e)
                {
                    println("Exception writing Axis Fault Header " + e.getMessage());
                }
            }
        }
    } 
	
	
    private void getAsyncStatusFromHeader()
    {
        String thisMethod = "DMSClient.getAsyncStatusFromHeader : ";

        String statusText = null;
        try
        {
            // The status comes from the conversation context in the data-movement stub's last
            // header. Any failure, including a missing header part or an unrecognized status text,
            // is logged and leaves the stored status unchanged.
            BiBusHeader  biBusHeader = (BiBusHeader)((DataMovementServiceStub) servicePort).getHeaderObject("", "biBusHeader");
            logBiBusHeader(biBusHeader, threadId);
            statusText = biBusHeader.getTracking().getConversationContext().getStatus();
            DMSClientRunContext runContext = (DMSClientRunContext) runContexts.get(new Integer( threadId));
            runContext.status =  AsynchReplyStatusEnum.fromString(statusText);
        }
        catch (IllegalStateException ise)
        {
              
            println(thisMethod + "Illegal value for AsynchReplyStatus string " + statusText);
            println(thisMethod + ise.getMessage()); 
        }
        catch (Exception e)
        {
            println(e.toString()); 
            println(thisMethod + e.getMessage()); 
        }
    }
	

	private void saveAttachments()
	{
		String thisMethod = "DMServiceClient.saveAttachments : ";

		// Each attachment is read as gzip data and decoded byte by byte into chars, so each byte
		// becomes one character with no charset decoding.
		Object[] attachments =
			((DataMovementServiceStub)servicePort).getAttachments();

		println(thisMethod + " number of attachments " + attachments.length);

		for (int i = 0; i < attachments.length; i++)
		{
			println(thisMethod + "ATTACHMENT " + attachments[i].getClass());

			AttachmentPart ap = (AttachmentPart)attachments[i];

			try
			{
				println(thisMethod + "ATTACHMENT content class " + ap.getContent().getClass());

				for(Iterator iter = ap.getAllMimeHeaders(); iter.hasNext();)
				{
					MimeHeader header = (MimeHeader)iter.next();
					println(thisMethod + "ATTACHMENT header " + header.getName() + " " + header.getValue());
				}
				println(thisMethod + "ATTACHMENT size " + ap.getSize());

				DataSource ds = 
					ap. getActivationDataHandler().getDataSource();
				println(thisMethod + "ATTACHMENT DataSource " + ds.getName());

				GZIPInputStream gzipStream = new GZIPInputStream(ds.getInputStream());

			    StringBuffer content = new StringBuffer();
			    int c;
			    while ((c = gzipStream.read()) != -1)
			    {
			        content.append((char)c);
			    }
			    gzipStream.close();
				// Every attachment writes to the same file name, so with several attachments only
				// the last one remains.
				File f = new File(makeOutPath("dmsSDKRunData_ATTACHMENT","xml"));
				println("Writing details to " + f.getAbsolutePath());
				try
				{
					FileWriter fw = new FileWriter(f);
					fw.write(content.toString());
					fw.close();
				}
				catch (IOException e)
				{
					println("IOException writing Attachment File : " + e.getMessage());
				}

			}
			catch (java.lang.Exception se)
			{
				// A failure on one attachment, such as data that is not gzip, is logged and the
				// loop moves on to the next.
				println(thisMethod + se);
			}
		} // end main attachment for loop
	} 

	/**
	 * @param axisFault
	 */
	private void saveAxisFault(AxisFault axisFault)
	{
		// Writes the fault's dump text to one per-thread log file, overwritten on each fault.
		File f = new File(makeOutPath("dmsSDKRunData_AxisFault","log"));
		println("Writing details to " + f.getAbsolutePath());
		try
		{
			FileWriter dmsRunDataFileWriter = new FileWriter(f);
			dmsRunDataFileWriter.write(axisFault.dumpToString());
			dmsRunDataFileWriter.close();
		}
		catch (IOException e)
		{
			println("IOException writing Axis Fault : " + e.getMessage());
		}
	} 

	/**
	 * @param axisE
	 * @return
	 */
	private String extractAxisFaultDetails(AxisFault axisE)
	{
		Element[] elements;

		// Collects reason, detail elements and headers into one string; when details or headers
		// are absent, only their labels remain.
		StringBuffer messageBuffer = new StringBuffer();
		messageBuffer.append("AxisFault reason: ");
		messageBuffer.append(axisE.getFaultReason());
		messageBuffer.append("\nAxisFault details: ");
		elements = axisE.getFaultDetails();
		if (elements != null)
		{
			for (int i = 0; i < elements.length; i++)
			{
				messageBuffer.append(elements[i]);
			}
		}
		messageBuffer.append("\nAxisFault headers: ");
		List headers = axisE.getHeaders();
		if (headers != null)
		{
			for (Iterator iter = headers.iterator(); iter.hasNext();)
			{
				SOAPHeaderElement header = (SOAPHeaderElement) iter.next();
				messageBuffer.append(header.toString());

			}
		}
		return messageBuffer.toString();
	} 

	private void logSystemProperties()
	{

		// Prints each property on its own line through println, unlike the overload that builds
		// one message; main calls this for the first client only.
		println("Java System Properties ");

		// Create an enumeration of all the system properties
		Enumeration e = null;
		try
		{
			e = System.getProperties().propertyNames();
		}
		catch (SecurityException se)
		{
			// ignore
		}
		String myIndent = "           ";
		if (e != null)
		{
			// Write out each property name and value
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();

				println(myIndent + key + "=" + System.getProperty(key));
			}
		}
		else
		{
			println("System properties are not accessible<p>");
		}
	} // end log systems properties

	/**
	 * @param text
	 */
	private void print(String text)
	{
	    // Each call opens the log file in append mode and closes it again, so output from print
	    // and println lands in call order; a write failure is shown on the console.
	    if (this.dmsLog.equals("stdout"))
	    {
	        System.out.print(text);
	    }
	    else
	    {
    		// makeOutPath puts threadId in the name, so clients with different threadIds append to
    		// different log files.
    		File f = new File(makeOutPath(this.dmsLog,"log"));
    		try
    		{
    			FileWriter fw = new FileWriter(f, true);
    			fw.write(text);
    			fw.close();
    		}
    		catch (Exception e)
    		{
    			System.out.print(e);
    		} 
    	}
	}

	/**
	 * @param text
	 */
	private void println(String text)
	{
	    // Same sink choice as print; the file branch adds the platform line separator.
	    if (this.dmsLog.equals("stdout"))
	    {
	        System.out.println(text);
	    }
	    else
	    {
    		File f = new File(makeOutPath(this.dmsLog,"log"));
    		try
    		{
    			FileWriter fw = new FileWriter(f, true);
    			// The file branch ends the text with a line terminator, like the stdout branch.
    			fw.write(text + System.getProperty("line.separator"));
    			fw.close();
    		}
    		catch (Exception e)
    		{
    			System.out.println(e);
    		} 
    	}
	}
	/**
	 * The console gets only the exception's message, while the file gets toString, which adds the
	 * class name.
	 */
	private void println(java.lang.Exception e)
	{
        if (this.dmsLog.equals("stdout"))
        {
            System.out.println(e.getMessage());
        }
        else
        {
    		File f = new File(makeOutPath(this.dmsLog,"log"));
    		try
    		{
    			FileWriter fw = new FileWriter(f, true);
    			fw.write(e.toString() + System.getProperty("line.separator"));
    			fw.close();
    		}
    		catch (Exception ex)
    		{
    			System.out.println(ex);
    		} 
    	}
	}
	/**
	 * Prints the class name to the same sink as the other println overloads.
	 */
	private void println(Class c)
	{
        if (this.dmsLog.equals("stdout"))
        {
            System.out.println(c);
        }
        else
        {
    		File f = new File(makeOutPath(this.dmsLog,"log"));
    		try
    		{
    			FileWriter fw = new FileWriter(f, true);
    			fw.write(c.toString() + System.getProperty("line.separator"));
    			fw.close();
    		}
    		catch (Exception ex)
    		{
    			System.out.println(ex);
    		} 
    	}
	}
	
	/*----------------------------------------------------------------------
	Main thread
	------------------------------------------------------------------------*/
	/**
	 * @param args
	 */
	public static void main(String[] args)
	{




		// Connection values are fixed here; only the spec name and the output directory can come
		// from system properties.
		String serviceHostName = "localhost";
		String servicePortNumber = "9300";
		String camNamespace = "NTLM_LOC";
		String camUsername = "c8";
		String camPassword = "<password>";
		
		// An unset or empty DMSCLIENT_SPEC gives dmSpec_02.
		String specPath = System.getProperty("DMSCLIENT_SPEC");
		if (specPath == null || specPath.length() == 0)
			specPath = "dmSpec_02"; 

		System.out.println("Spec " + specPath);
		
		// Setting the property here lets each client's init read it, because init reads outPath
		// from system properties.
		String outPath = System.getProperty("DMSCLIENT_OUTPATH");
		if (outPath == null || outPath.length() == 0)
			System.setProperty("DMSCLIENT_OUTPATH", "C:/DMSSPecs/logs/"); 
		 

		String taskPath = "Top";
	
		int numIterations = 1;
		int numThreads = 1;
		
		boolean useMonitorService = false;
		boolean useSSL = false;
		// These settings run the stored task Top asynchronously, once, on one thread, directly
		// against the data-movement service.
		boolean useRun = true;
        boolean runAsynch = true;
        boolean alwaysPrimary = false;
        boolean cancel = false;
        int background = 0;
	
		// Clients get threadIds 0 to numThreads - 1, so their run contexts and output file names
		// do not collide.
		for (int i = 0; i < numThreads; i++)
		{ 
			DMServiceClient dmClient = 
				new DMServiceClient(
					serviceHostName, servicePortNumber, 
					camNamespace, camUsername, camPassword, 
					specPath,
					taskPath,
					i, numIterations, 
                    useSSL, useMonitorService,
					useRun, runAsynch, 
					background, alwaysPrimary,
					cancel);

			if (i == 0)
			{ 
				dmClient.logSystemProperties();
			}

			// main returns after starting the threads; the JVM keeps running until they finish,
			// since they are not daemon threads.
			new Thread(dmClient).start();

		}
	
	} // end main

}
