// Stand-in for the host application server's file-notification MBean, which Jetty does not have.
// JettyHost registers it in the platform MBean server under the name that the drop-in folder
// monitor notifies. It records each notice (added, modified, deleted files) and prints it.
package com.norbevia.stubs.host;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class FileNotification implements FileNotificationMBean
{
    public static final String OBJECT_NAME = "WebSphere:service=com.ibm.ws.kernel.filemonitor.FileNotificationMBean";

    private final List<String> notices = new ArrayList<String>();

    public synchronized void notifyFileChanges(Collection<String> added, Collection<String> modified, Collection<String> deleted)
    {
        String notice = "added=" + added + " modified=" + modified + " deleted=" + deleted;
        notices.add(notice);
        System.out.println("FileNotification: " + notice);
    }

    public synchronized List<String> getNotices()
    {
        return new ArrayList<String>(notices);
    }

    /** Registers a new instance in the platform MBean server unless one is there already. */
    public static void register() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(OBJECT_NAME);
        if (!server.isRegistered(name))
        {
            server.registerMBean(new FileNotification(), name);
        }
    }
}
