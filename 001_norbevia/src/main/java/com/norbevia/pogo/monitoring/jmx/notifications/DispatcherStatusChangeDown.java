/*
 * Notice that a dispatcher went down; it keeps the base isUp of false and puts the dispatcher name
 * in its text.
 */
package com.norbevia.pogo.monitoring.jmx.notifications;

public class DispatcherStatusChangeDown extends DispatcherStatusChange {

    public DispatcherStatusChangeDown(String dispatcherName) {
        super(dispatcherName);
    }

    public String toString() {
        return " Dispatcher change down " + super.getDispatcherName();
    }

}
