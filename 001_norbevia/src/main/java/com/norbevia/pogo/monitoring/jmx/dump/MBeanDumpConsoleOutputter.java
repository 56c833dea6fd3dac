package com.norbevia.pogo.monitoring.jmx.dump;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.management.Attribute;
import javax.management.ObjectName;

//this outputter writes the dump to the console instead of to a file
public class MBeanDumpConsoleOutputter extends MBeanDumpOutputter {

    /**
     * Output goes straight to System.out, so any writer passed in is ignored.
     */
    public void setWriter(BufferedWriter writer) {
        // No writer to set.
    }

    public void start() throws IOException {
        // No initialisation.
    }

    public void terminate() throws IOException {
        // No termination.
    }

    public void putMBean(ObjectName objectName) {
        System.out.println(objectName);
    }

    /**
     * Each attribute is indented four spaces under its MBean, e.g. "    Count=3".
     */
    public void putAttribute(Attribute attribute) {
        System.out.print("    ");
        System.out.print(attribute.getName());
        System.out.print("=");
        System.out.println(attribute.getValue());
    }

    public void beginDump() {
    }

    public void endDump() {
    }
}
