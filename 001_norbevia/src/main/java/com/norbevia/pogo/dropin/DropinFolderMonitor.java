package com.norbevia.pogo.dropin;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.osgi.launcher.DirectoryWatcher;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;

import java.util.ArrayList;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * This class is responsible for monitoring a drop-in folder and synchronizing
 * changes as they occur with the rest of poGo. The DirectoryWatcher does the
 * scanning work, and this class communicates the changes to the WebSphere
 * FileNotificationMBean.
 * 
 */
public class DropinFolderMonitor implements PogoTimerOwner
{
    private static final PogoLogger log = PogoLogger.getLogger();

    /**
     * JMX name of the WebSphere file-notification MBean. If it is not registered, changes are
     * dropped without notice.
     */
    private static final String FILE_NOTIFICATION_MBEAN = "WebSphere:service=com.ibm.ws.kernel.filemonitor.FileNotificationMBean";

    /**
     * Milliseconds between scans. Set it before watch(), because the timer is created with this
     * value.
     */
    private long scanTime = 5000;

    private PogoTimer timer;

    private DirectoryWatcher directoryWatcher;
    private MBeanServer server;

    /**
     * Constructs a DropinFolderMonitor using the MBeanServer available from
     * PogoMBeanServer.
     * 
     * @param directory
     *            The directory to monitor for changes.
     */
    public DropinFolderMonitor(String directory)
    {
        // The MBean server is looked up once, here, and reused for every scan.
        this(directory, getMBeanServer());
    }

    /**
     * Constructs a DropinFolderMonitor using the given MBeanServer.
     * 
     * @param directory
     *            The directory to monitor for changes
     * @param server
     *            The MBeanServer to notify of changes
     */
    public DropinFolderMonitor(String directory, MBeanServer server)
    {
        directoryWatcher = new DirectoryWatcher(directory);
        this.server = server;
    }

    /**
     * Sets the time to wait in between scans. By default, the time wait is 5
     * seconds.
     * 
     * @param scanTime
     *            The number of milliseconds to wait between scans
     */
    public void setScanTime(long scanTime)
    {
        this.scanTime = scanTime;
    }

    /**
     * Notifies the FileNotificationMBean if any dropins were added, updated, or
     * removed.
     * 
     * @param filesToAdd
     *            A list of filenames which have been added.
     * @param filesToUpdate
     *            A list of filenames which have been updated.
     * @param filesToRemove
     *            A list of filenames which have been removed (deleted).
     */
    protected void notifyFileChanges(ArrayList<String> filesToAdd, ArrayList<String> filesToUpdate,
            ArrayList<String> filesToRemove)
    {
        // An idle scan makes no JMX lookup or call.
        if (filesToAdd.isEmpty() && filesToUpdate.isEmpty() && filesToRemove.isEmpty())
            return;

        try
        {
            ObjectName servletMBean = ObjectName.getInstance(FILE_NOTIFICATION_MBEAN);
            // When the MBean is absent, nothing is delivered and nothing is retried. synchronize()
            // still records the new file times, so these changes are not reported again.
            if (server.isRegistered(servletMBean))
            {
                dumpFilenames(filesToAdd, filesToUpdate, filesToRemove);
                Object[] params = new Object[]
                { filesToAdd, filesToUpdate, filesToRemove };
                // These must be the parameter types of the MBean operation. JMX matches the
                // operation by this signature, not by the runtime class ArrayList.
                String[] signature = new String[]
                { "java.util.Collection", "java.util.Collection", "java.util.Collection" };
                server.invoke(servletMBean, "notifyFileChanges", params, signature);
            }
        }
        catch (JMException e)
        {
            // Every JMX failure is logged only at debug level, and the scanning continues.
            log.debug("Unable to notify dropin update ", e);
        }
    }

    /**
     * Logs information about the files that were added, updated, and removed.
     */
    private void dumpFilenames(ArrayList<String> filesToAdd, ArrayList<String> filesToUpdate,
            ArrayList<String> filesToRemove)
    {
        log.debug("Adding dropins ", filesToAdd);
        log.debug("Updating dropins ", filesToUpdate);
        log.debug("Removing dropins ", filesToRemove);
    }

    /**
     * Returns the MBeanServer used to relay information about what dropins were
     * added, updated, and removed.
     */
    private static MBeanServer getMBeanServer()
    {
        return PogoMBeanServer.getInstance().getServer();
    }

    /**
     * Constantly watch the given directory in a new poGo Timer thread.
     */
    public void watch()
    {
        // stop() cancels this timer, so stop() may only be called after watch().
        timer = new PogoTimer(this, null, 0, scanTime);
    }

    /**
     * Synchronizes the dropins found in the drop-in directory.
     */
    public void synchronize()
    {
        // Scan, then report, then record times. Recording first would leave the change lists
        // compared against this scan's own times instead of the previous scan's.
        directoryWatcher.scanDirectory();
        synchronizeFiles();
        directoryWatcher.setFileModifiedTimes();
    }

    /**
     * Sends a notification to the MBeanServer about what dropins have been
     * added, updated, and removed.
     * 
     */
    private void synchronizeFiles()
    {
        ArrayList<String> filesToAdd = directoryWatcher.getFileNamesToAdd();
        ArrayList<String> filesToUpdate = directoryWatcher.getFileNamesToUpdate();
        ArrayList<String> filesToRemove = directoryWatcher.getFileNamesToRemove();

        notifyFileChanges(filesToAdd, filesToUpdate, filesToRemove);
    }

    /**
     * Standard handle timeout event method from PogoTimerOwner that is called
     * after the wait time interval has elapsed. DropinFolderMonitor only uses
     * the PogoTimer to wait some amount of time before checking the files in
     * the directory again.
     * 
     * In this case, the timeout event signifies that the DropinFolderMonitor
     * should check the directory and re-synchronize the files in the folder.
     */
    @Override
    public void handleTimeoutEvent(Object parameter) throws Exception
    {
        // Runs on the timer thread every scanTime milliseconds. Any exception is thrown back to
        // PogoTimer.
        synchronize();
    }

    public void stop()
    {
        // Only valid after watch(); before that, timer is null.
        timer.cancel();
    }
}
