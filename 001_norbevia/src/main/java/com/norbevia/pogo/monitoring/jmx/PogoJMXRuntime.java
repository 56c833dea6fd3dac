/*
 * Reports uptime as milliseconds elapsed since the servlet's recorded start time.
 */
package com.norbevia.pogo.monitoring.jmx;

import com.norbevia.pogo.transport.PogoServlet;

public class PogoJMXRuntime implements PogoJMXRuntimeMBean {

    public long getUptime() {
        return System.currentTimeMillis() - PogoServlet.starttime.getTime();
    }

}
