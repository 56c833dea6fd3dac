/*
 * Manages one report server process: it either starts a local process (when the port given is 0)
 * or adopts a server already listening at a host and port. The constructor records the settings,
 * starts or adopts the process, may post its configuration and a warmup request, and then builds
 * four connection pools: non-affine, affine, cancel and get. Each pool is linked back to this
 * object and to a connection creator for the process ID. Non-affine hand-outs and most queue
 * hand-offs count toward a usage limit that can mark the process expired. Control messages such as
 * config, stop and noop go over one-off standalone connections instead of the pools.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.http.ConnectionCreator;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.reportservice.util.PingCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public 
class ProcessFacade

implements Comparable<ProcessFacade>
{
	/**
	 * Sentinel process ID for an adopted server, and startedExternally compares against it. A
	 * process started here must never report this value, or it would be treated as external.
	 */
	private static int ExternalProcessID = -2;

	private static final Logger category = Hierarchy.getDefaultHierarchy ().getLoggerFor(ProcessFacade.class.getName());

	/**
	 * Default noop socket timeout in milliseconds, used when the property is absent or is not an
	 * integer.
	 */
	private static int NOOP_TIMEOUT = 60000;

	private RSComponentFactory componentfactory;
	private ReportServerConnectionPool nonAffinePool;
	private ReportServerConnectionPool affinePool;
	private ReportServerConnectionPool cancelPool;
	private ReportServerConnectionPool getPool;
	/**
	 * Stays null for an adopted server, so kill does nothing and exitValue returns -1 in that
	 * case.
	 */
	private ReportServerProcess aReportServerProcess;
	private int maxNonAffineConnections;
	private int maxAffineConnections;
	private int maxGetConnections;
	private Element cclConfiguration;
	private Element warpConfiguration;

	private String reportServerHost;
	/**
	 * Replaced by the constructor. A value of 0 then means start a local process and take its
	 * port, and any other value means connect to a server already on that port.
	 */
	private int reportServerPort=-1; 
	private boolean useSSL;
	protected String processName;
	protected int processID;
	private ReportServerQueueCallback reportServerQueueCallback;
	/**
	 * Zero means not expired; otherwise it holds the millisecond time at which setExpired(true)
	 * first ran. Reads and writes go through synchronized methods.
	 */
	private long expiryTime = 0;
	/**
	 * Counts consecutive idle marks. It is reset to 0 whenever a pool hands out a connection.
	 */
	private int markedAsIdle = 0;
	private int requestCount = 0;
	/**
	 * Values below 1 turn off usage-based expiry in incrementAndCheckRequestCount.
	 */
	private int requestCountLimit = -1;
	protected ProcessManager manager;
	private boolean isForcedIdle = false;
	/**
	 * Read once when the class loads. parseBoolean gives true only for "true" in any case and
	 * gives false when the variable is unset. When true, shouldConfigureProcess is false, so no
	 * config or warmup posts are sent.
	 */
	protected static boolean ignoreAffinity = Boolean.parseBoolean(System.getenv("KUBERNETES_MODE"));
	/**
	 * Fixed SOAP envelope posted by warmUp. Subclasses can supply another one through
	 * getWarmupRequest.
	 */
	private static final String strWarmupRequest = "<SOAP-ENV:Envelope xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"> <SOAP-ENV:Header>  <bus:biBusHeader xsi:type=\"bus:biBusHeader\">   <CAM xsi:type=\"bus:CAM\">    <CAMPassport xsi:type=\"bus:CAMPassport\">     <id xsi:type=\"xsd:string\" xml:space=\"preserve\">01:4</id>    </CAMPassport>   </CAM>   <tracking xsi:type=\"bus:tracking\">    <bus:conversationContext xsi:type=\"bus:conversationContext\">     <id xsi:type=\"xsd:string\">lq</id>    </bus:conversationContext>   </tracking>  </bus:biBusHeader> </SOAP-ENV:Header> <SOAP-ENV:Body>  <ns1:private xmlns:ns1=\"http://developer.norbevia.com/schemas/reportService/1\">   <command xsi:type=\"xsd:string\">rsvpWarmup</command>  </ns1:private> </SOAP-ENV:Body></SOAP-ENV:Envelope>";
	
	public ProcessFacade(RSComponentFactory componentfactory,
			     String [] args,
			     Element config,
			     String host,
			     int port,
			     boolean ssl,
			     int pid,
			     ReportServerQueueCallback callback,                             
			     int maxAffineConnectionCount,
			     int maxNonAffineConnectionCount,
			     Element cclconfig,
                 ProcessManager theManager)
	throws Exception 
    {
		// Delegates with a get-pool size of 0.
		this(componentfactory, args, config, host,
		     port,
		     ssl, pid, callback,
		     maxAffineConnectionCount,
		     maxNonAffineConnectionCount,
		     0,
		     cclconfig,
		     theManager);
    }

	public ProcessFacade(RSComponentFactory componentfactory,
			     String [] args,
			     Element config,
			     String host,
			     int port,
			     boolean ssl,
			     int pid,
			     ReportServerQueueCallback callback,                             
			     int maxAffineConnectionCount,
			     int maxNonAffineConnectionCount,
			     int maxGetConnectionCount,
			     Element cclconfig,
                 ProcessManager theManager)

	throws Exception
	{
		// These fields must be set before createServerProcess, which reads the host, port and
		// factory and may overwrite the port, process ID and name.
		this.componentfactory=componentfactory;
		this.processID = pid;
		this.useSSL = ssl;
		this.reportServerQueueCallback = callback;
		this.cclConfiguration = cclconfig;
		this.warpConfiguration = config;
        this.manager = theManager;
		this.maxNonAffineConnections = maxNonAffineConnectionCount;
		this.maxAffineConnections = maxAffineConnectionCount;
		this.maxGetConnections = maxGetConnectionCount;
		this.reportServerHost = host;
		this.reportServerPort = port;
		createServerProcess(args, theManager);

                // A local process is always configured here. An adopted one is configured only
                // when the manager asks for warmup, and bProcessConfigured prevents a second
                // config in that case. Example: an adopted server with warmup gets one /config,
                // then one /warp.
                if ( shouldConfigureProcess() )
                {
                    boolean bProcessConfigured = false;

                    if ( !startedExternally() )
                    {
                        configureProcess();
                        bProcessConfigured = true;
                    }

                    if ( theManager != null )
                    {
                        if ( theManager.needsWarmup() )
                        {
                            if (!bProcessConfigured)
                            {
                                configureProcess();
                            }
					
                            // The boolean result is ignored, so a failed warmup is only logged at
                            // debug level and construction continues.
                            warmUp();

                            if (category.isDebugEnabled() )
                            {
                                category.debug(this.toString()
                                               + " A warmup request was sent to "
                                               + theManager.getProcessName()
                                               + " with pid: " + this.processID);
                            }
                        }
                    }
                }
		// The pools are built last because the factory gets reportServerPort and
		// setupConnectionPool copies processID. For a local start, both of these are known only
		// after createServerProcess.
		nonAffinePool = createNonAffinePool();
		affinePool = createAffinePool();
		cancelPool = createCancelPool();
		getPool = createGetPool();
	}

	private static boolean shouldConfigureProcess(){
		return !ignoreAffinity;
	}
	
	protected ReportServerConnectionPool createNonAffinePool()
	{
		// The non-affine pool is the only one created with the affine-only flag false.
		ReportServerConnectionPool pool=componentfactory.newReportServerConnectionPool(reportServerHost,reportServerPort,useSSL,maxNonAffineConnections, false);
		setupConnectionPool(pool, false);
		return pool;
	}
	
	protected void resizeNonAffinePool(int maxConnections)
	{
		// The resize is skipped when the pool's current size already equals the target.
		if (getNonAffinePoolSize() != maxConnections)
		{
			if (category.isDebugEnabled())
			{
				category.debug( this.toString() + " NonAffine Pool being resized to: " + maxConnections );
			}
			nonAffinePool.resizeConnectionPool(maxConnections);
		}
	}

	protected ReportServerConnectionPool createAffinePool()
	{
		ReportServerConnectionPool pool=componentfactory.newReportServerConnectionPool(reportServerHost,reportServerPort,useSSL,maxAffineConnections, true);
		setupConnectionPool(pool, true);
		return pool;
	}
	
	protected void resizeAffinePool(int maxConnections)
	{
		if (affinePool.getCurrentSize() != maxConnections)
		{
			if (category.isDebugEnabled())
			{
				category.debug( this.toString() + " Affine Pool being resized to: " + maxConnections );
			}
			affinePool.resizeConnectionPool(maxConnections);
		}
	}

      protected ReportServerConnectionPool createCancelPool()
      {
            // Sized to the sum of the affine and non-affine maxima at creation time, e.g. 2 affine
            // and 4 non-affine give 6. Later resizes of those pools do not change this figure.
            ReportServerConnectionPool pool=componentfactory.newReportServerConnectionPool(
                  reportServerHost,reportServerPort,useSSL,maxNonAffineConnections + maxAffineConnections, true);
            setupConnectionPool(pool, true);
            return pool;
      }

       protected ReportServerConnectionPool createGetPool()
      {
            ReportServerConnectionPool pool=componentfactory.newReportServerConnectionPool(
                  reportServerHost,reportServerPort,useSSL,maxGetConnections, true);
            // The only pool set up with getMethod true, so its connections come from the GET
            // connection creator.
            setupConnectionPool(pool, true, true);
            return pool;
      }
	
	protected void resizeCancelPool(int maxConnections)
	{
		if (cancelPool.getCurrentSize() != maxConnections)
		{
			if (category.isDebugEnabled())
			{
				category.debug( this.toString() + " Cancel Pool being resized to: " + maxConnections );
			}
			cancelPool.resizeConnectionPool(maxConnections);
		}
	}

	protected RSComponentFactory getComponentfactory()
	{
		return this.componentfactory;
	}

	protected ReportServerConnectionPool getAffinePool()
	{
		return this.affinePool;
	}

	protected ReportServerConnectionPool getNoneAffinePool()
	{
		return this.nonAffinePool;
	}

	protected ReportServerConnectionPool getGetPool()
	{
		return this.getPool;
	}

	public String getReportServerHost()
	{
		return this.reportServerHost;
	}
	
	public int getReportServerPort()
	{
		return this.reportServerPort;
	}
	
	protected boolean getIsSSL()
	{
		return this.useSSL;
	}
	
	protected int getMaxNonAffineConnections()
	{
		return this.maxNonAffineConnections;
	}

	protected int getMaxAffineConnections()
	{
		return this.maxAffineConnections;
	}

     protected int getMaxGetConnections()
    {
           return this.maxGetConnections;
    }

	protected void createServerProcess(String [] args, ProcessManager theManager)
	throws Exception
	{
		// A port of 0 selects a local start; any other port is treated as an already running
		// server.
		if (reportServerPort == 0)
		{
			createProcess( args, theManager);
			// The process is started before its port, PID and name are read, since those values
			// come from the running process.
			aReportServerProcess.start();
			this.reportServerPort = aReportServerProcess.getReportServerPort();
			this.processID = aReportServerProcess.getProcessID();
			this.processName = aReportServerProcess.getProcessName();
			if( category.isInfoEnabled()  )
            {
                category.info( this.toString() + " started");
            }
		}
		else
		{
			// The adopted path gives the shared unknown name and the sentinel ID.
			this.processName = ReportServerProcess.unknownProcessName;
			this.processID = ExternalProcessID;
			category.info(this.toString() +
				      " using remote starter at "
				      + reportServerHost + ":" + Integer.toString(reportServerPort));
		}
	}
	protected void createProcess(String[] args, ProcessManager theManager)
	{
		// Dereferences theManager, so a local start needs a non-null manager. The adopted path
		// never calls this.
		aReportServerProcess = componentfactory.newReportServerProcess(args, theManager.getWorkingDirectory(), theManager.getRuntimeEnvironment());
	}

	protected void setServerProcess(ReportServerProcess process)
	{
		this.aReportServerProcess=process;
	}

	protected ReportServerProcess getServerProcess()
	{
		return this.aReportServerProcess;
	}

	protected void setServerPort(int port)
	{
		this.reportServerPort = port;
	}

	public void setupConnectionPool(ReportServerConnectionPool aPool, boolean affineOnly)
	{
		setupConnectionPool(aPool, affineOnly, false);
	}
	/**
	 * Every pool gets the same setup: non-blocking, dispose on failure, a back reference to this
	 * facade and a creator tied to the current processID.
	 */
	public void setupConnectionPool(ReportServerConnectionPool aPool, boolean affineOnly, boolean getMethod)
	{
		aPool.setNonBlocking(true);
		aPool.setReportServerProcessID(processID);  
		aPool.setDisposeUponFailure(true);
		aPool.setProcessFacade(this);
		aPool.setConnectionFactory(createConnectionCreator(affineOnly, getMethod)); 
	}

	private ConnectionCreator createConnectionCreator(boolean affineOnly, boolean getMethod)
	{
		return getMethod ?
		componentfactory.newReportServerGETConnectionCreator(affineOnly, processID, this)
		:componentfactory.newReportServerConnectionCreator(affineOnly, processID,this);
	}

	/**
	 * Reposts the configuration only when configuration is allowed, for example after
	 * setCclConfiguration supplies new runtime settings.
	 */
	void reconfigureProcess() throws IOException
	{
		if ( shouldConfigureProcess())
		{
			configureProcess();
		}
	}
	
	/**
	 * Makes two posts in order: the base envelope to /config, then the ccl element to
	 * /cclconfiguration if one is set. A non-200 reply to the first throws before the second is
	 * sent.
	 */
	protected void configureProcess() throws IOException 
	{
		SOAPEnvelope aBusEnvelope = new BIBusEnvelope();  
		// createCopy matters because dom4j refuses to add an element that already has a parent.
		// Without the copy, a second configureProcess would fail on the stored element.
		addWarpConfiguration(aBusEnvelope);
		sendXML(aBusEnvelope.getEnvelope(),"/config",reportServerPort,-1); 
		if (category.isDebugEnabled())
		{
			category.debug("Process " + processID
				       + " configured with following base config: "
				       + aBusEnvelope.getEnvelope().asXML());
		}
		if (cclConfiguration != null) 
		{
			if (category.isDebugEnabled())
			{
				category.debug("Process " + processID 
					       + " configured with cclConfiguration: "
					       + cclConfiguration.asXML());
			}
			sendXML(cclConfiguration, "/cclconfiguration",reportServerPort,-1);
		}
		else 
		{
			// A missing runtime configuration is only logged; the process keeps running with the
			// base configuration.
			category.error("Runtime configuration not yet retrieved from Content Manager.  Starting "
				       + getProcessName() 
				       + " without runtime configuration");
		}
	}

	protected
	String getWarmupRequest()
	{
		return strWarmupRequest;
	}

	protected
	String getWarmupPath()
	{
		return "/warp";
	}

	protected
	boolean warmUp()
	{
		try
		{
			// The text is parsed on every call, and any parse or send failure is caught below,
			// giving false.
			Document requestDoc = DocumentHelper.parseText(getWarmupRequest());

			Element eRequest = requestDoc.getRootElement();
			// Only the warmup passes true, so it is the only request that can carry the tracking
			// header. Its status code is ignored.
			sendXMLIgnoreReturnCode(eRequest, getWarmupPath(), reportServerPort, -1, true);
			return true;
		}
		catch (Exception ex)
		{
			category.debug("Error while attempting to send " + getWarmupPath(), ex);
		}
		return false;

	}

	private void addWarpConfiguration(SOAPEnvelope envelope)
	{
		if (warpConfiguration != null)
		{
			envelope.getBody().add(warpConfiguration.createCopy());
		}
	}

	void sendXML(Element xmlElement, String path, int port, int timeOut)
	throws IOException
	{
		int returnCode = sendXMLIgnoreReturnCode(xmlElement, path, port, timeOut, false);
		
		// Any status other than 200 throws; for example, a 500 reply becomes an IOException.
		if (returnCode != 200)
		{
			throw new IOException("Report Server failed to receive a request");
		} 
	}

	private int sendXMLIgnoreReturnCode(Element xmlElement, String path, int port, int timeOut, boolean initZipi)
	throws IOException
	{
		// The connection is released in the finally block even when sendRequest or the read
		// throws.
		ServerConnection connection = prepareServerConnection(xmlElement, port, timeOut);
		try
		{
		
		initZipi(connection, initZipi);
		int returnCode = connection.sendRequest(path);  
		InputStream isResponse = connection.getInputStream();
		// The response is read to end of stream and discarded; read returns -1 at the end, which
		// stops the loop.
		if (isResponse != null) 
		{     // can be null in error case
			byte [] buffer = new byte[8192];  
			int iread = -1;
			do
			{
				iread=isResponse.read(buffer);  
			}while (iread >=0);
		}
		
		return returnCode;
		}
		finally
		{
			connection.release();
		}
	}

	private void initZipi(ServerConnection connection,boolean initZipi)
	{
		if(initZipi)
        {
            if  (PerformanceIndicator.getListener().isEnabled())
            {
		        connection.addRequestHeader("zipi.id", "warmup");
            }
        }
	}
	
	protected ServerConnection prepareServerConnection(Element xmlElement, int port, int timeOut)
	{
		ServerConnection connection=createServerConnection(port);
		// When the manager reports light threads, the connection starts with a one-byte prologue
		// holding the value 1.
		if (getLightThreads() > 0)
		{
			byte[] prolog=new byte[1]; 
			prolog[0]=(byte)1;
			connection.setConnectionPrologue(prolog);
		}
		connection.setRequestBodySource(new MyMsgSource(xmlElement));  
		// A timeout of zero or less means 60000 ms; sendXML callers pass -1 and so get that
		// default.
		connection.setSocketTimeout(timeOut > 0 ? timeOut : 60000);
		return connection;
	}	

	protected ServerConnection createServerConnection(int port)
	{
		// A new standalone connection is made for each control message and is not taken from any
		// pool.
		return new StandaloneServerConnection(reportServerHost, port, useSSL);
	}

	protected ReportServerConnection getAffineConnection(RequestAffinity requestAffinity)
	throws IllegalStateException
	{
		// When no affine connection is free, the request falls through to getNonAffineConnection.
		// That call may return null and counts toward the usage limit.
		ReportServerConnection aConnection = (ReportServerConnection) affinePool.getConnection();
		if (aConnection == null) 
		{   
		    // All connections are in use, try the non-affine pool
		    category.debug("All connections are in use in the affine pool.  Trying non-affine pool"); 
		    return getNonAffineConnection();
		}
		else
		{
            // Just to insure that during request handoff from Queue, this value
            // is correctly set to 0 (not markedAsIdle).
	 		setMarkedAsIdle(false);

			aConnection.setNonAffine(false); 

		}
		return aConnection;
	}

          ReportServerConnection getCancelConnection() throws IllegalStateException
      {
              // Returns null when the pool has no free connection. There is no expiry check, so an
              // expired process still serves cancels.
              ReportServerConnection aConnection = (ReportServerConnection) cancelPool.getConnection();

              if (aConnection == null) 
              {   
                    return null; // caller must handle null
              } 
              else 
              { 
                    setMarkedAsIdle(false);
                    aConnection.setNonAffine(false); 
                    aConnection.setCancelOnly(true);
              }
              return aConnection;
      }


     ReportServerConnection getGetConnection() throws IllegalStateException
      {
	     // Works like the cancel path without the cancel-only flag. It does not touch the request
	     // count.
	     ReportServerConnection aConnection = (ReportServerConnection) getPool.getConnection();

	     if (aConnection == null) 
	     {   
		     return null; // caller must handle null
	     } 
	     else 
	     { 
		     setMarkedAsIdle(false);
		     aConnection.setNonAffine(false); 
	     }
	     return aConnection;
      }

	protected ReportServerConnection getNonAffineConnection()
	throws IllegalStateException
	{
		// An expired process gives out no non-affine connections, while the affine, cancel and get
		// pools stay usable.
		if (isExpired())
		{
			category.debug("Cannot get a connection from an expired process"); 
			return null;
		}

		ReportServerConnection aConnection = (ReportServerConnection)nonAffinePool.getConnection();
		if (aConnection == null) {   // all connections in use  
		    category.debug("All connections are in use in the non-affine pool"); 
		    
		    return null;
		}
		else {
            // Just to insure that during request handoff from Queue, this value
            // is correctly set to 0 (not markedAsIdle).
		    setMarkedAsIdle(false);

		    // Counting here may expire the process, but the connection already taken is still
		    // returned.
		    incrementAndCheckRequestCount();
		    aConnection.setNonAffine(true); 
		}
		return aConnection;
	}

	public String getProcessName()
	{
		return processName;
	}

	int getProcessID()
	{
		return processID;
	}

	boolean startedExternally()
	{
		return processID == ExternalProcessID;
	}

	public void assignConnections()
	{
		if (isCallbackQueueEmpty())
		{
			return;
		}
		// Makes up to maxNonAffineConnections attempts. A null connection is still passed to
		// wakeNextRequest, and the loop goes on. Example with max 3: the first connection is taken
		// by a request, the second is not, so it is released and the loop ends.
		for (int i = maxNonAffineConnections; i > 0; i--)
		{
			ReportServerConnection aConnection = getNonAffineConnection();  
			RequestAffinity affinity = reportServerQueueCallback.wakeNextRequest(aConnection, getProcessID());
            // if a connection was obtained but no request took it,
            // release it and stop.
			if (aConnection != null && affinity == null)
			{
                aConnection.release();
				return;
			}
		}
	}
	private boolean isCallbackQueueEmpty() 
	{
		// A missing callback is treated as an empty queue.
		return (reportServerQueueCallback == null 
			|| reportServerQueueCallback.getQueueSize() == 0);
	}
	
	protected void sendStop()
	{
		if ( category.isInfoEnabled() )
		{
			category.info("Shutting down " + toString());
		}

		// For an adopted server this returns before disposePools, so its pools are left open here.
		if (startedExternally())
		{
			category.debug("process was manually started, so we don't send stop.");
			return;
		}

		try
		{
			BIBusEnvelope envelope = new BIBusEnvelope();
			category.info("sending /stop");  
			sendXML(envelope.getEnvelope(), "/stop",reportServerPort,-1); 
			category.info("/stop sent");
			ReportServerProcess.logReportServerStatus(getClass().getName(), false, "BIBus.sendStopRequst", new Object[] {getProcessName(), String.valueOf(getProcessID())});
		}
		catch (Exception ex) 
		{
			category.info("Error while attempting to sending /stop", ex);
		}
		// Runs whether or not the /stop post succeeded.
		disposePools();
	}
	
	protected void disposePools()
	{
		nonAffinePool.dispose();
		affinePool.dispose();
		cancelPool.dispose();
		getPool.dispose();
	}

	void checkPoolsForIdleConnetions()
	{
		// Each pool is null-checked before terminateIdle is called.
		if (nonAffinePool != null)
		{
			nonAffinePool.terminateIdle();
		}
		if (affinePool != null)
		{
			affinePool.terminateIdle();

		}
		
		if (cancelPool != null)
		{
			cancelPool.terminateIdle();
		}
		if (getPool != null)
		{
			getPool.terminateIdle();
		}
		
	}
	
	void kill()
	{
		if (aReportServerProcess != null)
		{
			if (category.isInfoEnabled())
			{
				category.info(this.toString() + " forcibly killed");
			}
			aReportServerProcess.stop();
		}
	}
	int exitValue()
	throws IllegalThreadStateException
	{
		// An adopted server has no process object, so -1 is returned without asking the process.
		if (aReportServerProcess == null)
		{
			return -1;
		}
		return aReportServerProcess.exitValue();
	}
	
	public boolean isIdle()
	{
	    if (category.isDebugEnabled())
	    {
	        category.debug( "testing isIdle, process " + getProcessID() );
	    }

		// A forced idle flag overrides the pools; otherwise all four pools must report idle.
		if ( isForcedIdle ) {
			category.debug("isIdle: forced idle.");
			return true;
		}
			
		if (!nonAffinePool.isIdle()) {
		
			category.debug( "isIdle: nonAffinePool is not idle.");
			return false;
	}
		
	if (!affinePool.isIdle()) {
		category.debug( "isIdle: affinePool is not idle.");
		return false;
	}
	
    if (!cancelPool.isIdle()) {
        category.debug( "isIdle: cancelPool is not idle.");
        return false;
    }
	
	if ( !getPool.isIdle() ) {
		category.debug( "isIdle: getPool is not idle.");
		return false;
	}

	category.debug("isIdle returns true");

	return true;
}
	
	void setCclConfiguration(Element config)
	{
		this.cclConfiguration = config;
	}
	
	public boolean isExpired()
	{
		return getExpiryTime() > 0 ;
	}
	
	protected synchronized void setExpired(boolean expired)
	{
		// Returns early when the state is unchanged, so a second setExpired(true) keeps the first
		// timestamp.
		if (isExpired() == expired) return; // no change necessary  

		expiryTime = expired ? System.currentTimeMillis() : 0; 
		if (category.isDebugEnabled())
		{
			category.debug( this.toString() + (isExpired() ? " has expired" : " is no longer expired" ));
		}
	}
	
	public synchronized long getExpiryTime() {
		return expiryTime;
	}
	
	public String toString()
	{
		return "Process " + getProcessName() + "(PID: " + getProcessID() +  ")";
	}

	public int isMarkedAsIdle()
	{
		return markedAsIdle;
	}
	
	/**
	 * Returns the new count: true steps it 0, 1, 2, and false resets it to 0.
	 */
	public int setMarkedAsIdle(boolean markedAsIdle)
	{
		if ( markedAsIdle )
		{
			this.markedAsIdle++;
		}
		else
		{
			this.markedAsIdle = 0;
		}           
		
		return this.markedAsIdle;
	}
	
	
	/**
	 * Orders non-expired processes before expired ones, and among non-expired ones orders by
	 * smaller non-affine pool size. Example: A expired, B size 3 and C size 1 sort as C, B, A.
	 */
	public int compareTo(ProcessFacade otherObject)
	{
		if ( isExpired() && otherObject.isExpired() )
		{
			return 0;
		}
		if ( isExpired() )
		{
			return 1;
		}
		if ( otherObject.isExpired() )
		{
			return -1;
		}
		
		int currentSize = getNonAffinePoolSize();                 
		int otherObjectCurrentSize = otherObject.getNonAffinePoolSize();  
		
		if( currentSize < otherObjectCurrentSize )
		{
			 return -1;
		} 

		if ( currentSize == otherObjectCurrentSize )
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	protected int getNonAffinePoolSize()
	{
		return nonAffinePool.getCurrentSize();
	}

	boolean pastWatermark()
	{
		int currentUsage = getNonAffinePoolSize();  
		// True once doubled usage reaches the maximum. With a maximum of 5, a size of 3 gives 6 ≥
		// 5 (true) and a size of 2 gives 4 (false). A maximum of 0 always gives true.
		if ( currentUsage*2 >= maxNonAffineConnections )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Supplies a request body by writing the element as tab-indented XML with newlines. rewind
	 * returns true, so the body can be written again from the same element.
	 */
	private static class MyMsgSource implements MsgBodyGenerator
	{
		Element xmlElement;
		
		MyMsgSource(Element xmlElement)
		{
			this.xmlElement = xmlElement;
		}

		public void writeBody(OutputStream outStream)
		throws IOException
		{
			XMLWriter xmlWriter = new XMLWriter(outStream, new OutputFormat("\t", true));
			xmlWriter.write(xmlElement);
			xmlWriter.flush();
		}
		
		public boolean rewind()
		{
			return true;
		}
	}

	public void setRequestCountLimit(int limit)
	{
		this.requestCountLimit = limit;
	}
	
	
	protected synchronized void incrementAndCheckRequestCount()
	{
		// A disabled limit or an already expired process returns without counting. Example with
		// limit 3: calls one and two only log, and call three reaches 3 and expires the process.
		if (requestCountLimit < 1 || isExpired())
		{
			return;
		}
		if (++requestCount >= requestCountLimit)
		{
			if( category.isInfoEnabled()  )
            {
                category.info( this.toString() + " being expired because it has reached its usage count");
            }
			setExpired(true);
		}
		else if( category.isDebugEnabled()  )
        {
            category.debug( this.toString() + " not being expired because the usage count is at: " + requestCount);
        }
	}

	boolean handoffConnection(ReportServerConnection aConnection)
	{
		// An expired process declines the hand-off without offering the connection to the queue.
		if(this.isExpired())
		{
			return false;
		}
		RequestAffinity requestAffinity = reportServerQueueCallback.wakeNextRequest(aConnection, processID);
		if (requestAffinity != null)
		{
			// ABSOLUTE, GET and HIGH hand-offs do not count toward the usage limit; every other
			// affinity does.
			if (requestAffinity != RequestAffinity.ABSOLUTE &&
					requestAffinity != RequestAffinity.GET &&
					requestAffinity != RequestAffinity.HIGH)
			{
				incrementAndCheckRequestCount();
			}

			// Catches expiry, including expiry just caused by the count above, and asks the
			// manager for a replacement process.
			if (isExpired())
				manager.createAnotherProcess();
		}
		return requestAffinity != null;
	}
	
	int getOutstandingRequestCount()
	{
		// Sums the current sizes of all four pools.
		return getNonAffinePoolSize() + 
		       affinePool.getCurrentSize() + 
		       cancelPool.getCurrentSize() +
		       getPool.getCurrentSize();
	}
	
	public int getRequestCapacity()
	{  
		// only the non-affine pool is counted
		return getNonAffinePoolSize(); 
	}
	
	public void setForcedIdle( boolean isForcedIdle )
	{
		if ( this.isForcedIdle == isForcedIdle )
		{
			return;
		}
		this.isForcedIdle = isForcedIdle;
		if (category.isDebugEnabled())
		{
			category.debug(this.toString() + " forced " + (isForcedIdle ? "idle" : "not idle"));
		}
	}
	
	// Read the server noop_timeout from the Properties file		      
	private int getNoopTimeout(){
		int noopTimeout;
		try {
			// The default is passed as text, so a missing property yields 60000. A non-numeric
			// value falls back to the same constant.
			noopTimeout = Integer.parseInt(PropertyInserter.getProperty("dispatcher.noop_timeout", "" + NOOP_TIMEOUT));
		} catch (NumberFormatException ex) {
			noopTimeout = NOOP_TIMEOUT;
		}
		return noopTimeout;
	}
	
	void dumpUsage(PrintWriter pw)
	throws IOException
	{
		pw.print("Process ");
		pw.print(getProcessID());
		if (isExpired())
		{
			pw.println("(Expiring)");
		}
		else
		{
			pw.println();
		}
		pw.println();
		pw.print("Affine pool of size: ");
		pw.println(maxAffineConnections);
		affinePool.dumpUsage(pw);
		pw.println();
		pw.print("Non Affine pool of size: ");
		pw.println(maxNonAffineConnections);
		nonAffinePool.dumpUsage(pw);
             pw.println();
             pw.print("Get pool of size: ");
             pw.println(maxGetConnections);
             getPool.dumpUsage(pw);
		pw.println();
	}
	
	void terminateDelinquents(ProcessList processList, int timeLimitSeconds)
	{
		// Only the affine and non-affine pools are checked; the cancel and get pools are not.
		affinePool.terminateDelinquents(processList, timeLimitSeconds);
		nonAffinePool.terminateDelinquents(processList, timeLimitSeconds);
	}

	public boolean isAlive() 
	{
		// True whenever the /noop exchange completes without an exception, whatever the status
		// code.
		return sendNoop();
	}

	boolean sendNoop()
	{
		try
		{
			BIBusEnvelope envelope = new BIBusEnvelope(); 
			sendXMLIgnoreReturnCode(envelope.getEnvelope(), "/noop", reportServerPort, getNoopTimeout(), false);
			return true;
		}
		catch (Exception ex) 
		{
			category.debug("Error while attempting to sending /noop", ex);
			return false;
		}
	}

    boolean ping()
    {
        // An adopted server has no local PID to check, so it is always reported as reachable.
        if( startedExternally() )
        {        
            return true;
        }
        
        PingCommand pingCommand = PingCommand.createPingCommand();
                    
        return pingCommand.pingProcess(this.processID);
    }

    public int getLightThreads()
    {
            // Without a manager there are no light threads, so prepareServerConnection adds no
            // prologue.
            return manager == null ? 0 : manager.getLightThreads();
    }

}
