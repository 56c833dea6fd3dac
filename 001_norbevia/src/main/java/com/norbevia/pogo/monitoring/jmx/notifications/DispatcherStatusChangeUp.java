/*
 * Notice that a dispatcher came up; it overrides isUp to return true and puts the dispatcher name
 * in its toString text.
 */
package com.norbevia.pogo.monitoring.jmx.notifications;

public class DispatcherStatusChangeUp extends DispatcherStatusChange {

    public DispatcherStatusChangeUp(String dispatcherName) {
        super(dispatcherName);
    }

    public String toString() {
        return " Dispatcher change up " + super.getDispatcherName();
    }

    public boolean isUp() {
        return true;
    }

}
