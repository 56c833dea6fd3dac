// Stand-in for the host application server's file-notification MBean interface (see
// FileNotification): the operation that the drop-in folder monitor invokes, and the notices kept.
package com.norbevia.stubs.host;

import java.util.Collection;
import java.util.List;

public interface FileNotificationMBean
{
    void notifyFileChanges(Collection<String> added, Collection<String> modified, Collection<String> deleted);

    List<String> getNotices();
}
