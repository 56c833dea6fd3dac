package com.norbevia.pogo.dropin;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.Element;

/**
 * A DropinFolderMonitorHandler listens for services dropped into a directory
 * within the poGo installation. The check for new services is triggered using
 * a PogoTimer. This same timer is used to check for updated and deleted
 * services within the drop-in directory.
 * 
 * The monitor notifies the WebSphere dropin listener (the mbean
 * com.ibm.ws.kernel.filemonitor.FileNotificationMBean) of changed services.
 * 
 */
public class DropinFolderMonitorHandler extends BasicHandler
{

    private static final PogoLogger log = PogoLogger.getLogger();

    private static final String DIRECTORY_ATTRIBUTE = "directory";
    protected String directory;
    private DropinFolderMonitor dropinFolderMonitor;

    private long scanTime = 5000;

    public DropinFolderMonitorHandler()
    {
        super(log.getNativeLogger());
    }

    /**
     * Does nothing
     * 
     * @throws PogoException
     */
    @Override
    public void invokeImpl(MessageContext mc) throws PogoException
    {
        // Intentionally blank
    }

    @Override
    public void contextualize(Element config) throws PogoException
    {
        super.contextualize(config);
        // The directory comes from the required configuration attribute. scanTime keeps its value
        // of 5000 ms unless the configuration supplies a valid long.
        directory = getAttribute(log, DIRECTORY_ATTRIBUTE);
        // For example, scanTime="2000" gives 2000 ms, while scanTime="abc" is logged at debug
        // level and leaves 5000.
        scanTime = getLongAttribute("scanTime", scanTime);
    }

    private long getLongAttribute(String attrName, long defaultValue)
    {
        String attribute = getOptionalAttribute(attrName);
        if (attribute == null)
        {
            return defaultValue;
        }
        try
        {
            // Any long is accepted, including zero or negative values; no range check is made
            // here.
            return Long.parseLong(attribute);
        }
        catch (NumberFormatException e)
        {
            log.debug("Invalid format for attribute ", attrName, ": ", attribute);
            return defaultValue;
        }
    }

    /**
     * Start the monitoring of the given directory for changes.
     */
    @Override
    public void start()
    {
        // A new monitor is created on every start(). The scan time is passed before watch()
        // because watch() starts the timer with it.
        dropinFolderMonitor = createDropinFolderMonitor(directory);
        dropinFolderMonitor.setScanTime(this.scanTime);
        dropinFolderMonitor.watch();
    }

    /**
     * Create the DropinFolderMonitor from the given directory.
     */
    protected DropinFolderMonitor createDropinFolderMonitor(String directory)
    {
        // Overridable so a subclass can build the monitor differently, for example with another
        // MBeanServer.
        return new DropinFolderMonitor(directory);
    }

    @Override
    public void stop()
    {
        // Only valid after start(); before that, dropinFolderMonitor is null.
        dropinFolderMonitor.stop();
    }

    /**
     * Returns the directory that this monitor is watching for changes.
     */
    String getDirectory()
    {
        return this.directory;
    }

    /**
     * Returns the scan time waited in between intervals of scanning the
     * directory for changes.
     */
    long getScanTime()
    {
        return this.scanTime;
    }
}
