/*
 * Holds the settings for one local dump and turns each dump() call into a rollover check followed
 * by a pass of the MBeanDumper, which is given the connection and the chosen outputter. The
 * filename and outputter are kept in step: whichever of the two is set later passes the filename
 * on, and the dumper is always pointed at the current outputter. The time and status of the last
 * attempt are kept for reading over JMX.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import java.io.IOException;
import java.util.Date;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MBeanDump implements MBeanDumpMBean {
    private static final Logger cat = Hierarchy
            .getDefaultHierarchy().getLoggerFor(MBeanDump.class.getName());

    private static final String DEFAULT_OUTPUTTER = "simplexml";

    private String filename;
    private long maxFilesize;
    private long rolloverLimit = 0;
    private String outputterName;
    private MBeanDumper mbeanDumper;
    private MBeanDumpOutputter outputter;
    private Date lastDumpTime;
    private String lastDumpStatus;
    private boolean resetAfterDump = false;

    /**
     * mbeanDumper must exist before setOutputter runs, because setOutputter hands the new
     * outputter to it.
     */
    public MBeanDump() {
        mbeanDumper = new MBeanDumper();
        setOutputter(DEFAULT_OUTPUTTER);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String newFilename) {
        // Only bother if it has changed.
        if (filename == null || !filename.equals(newFilename)) {
            filename = newFilename;
            // This class keeps its own copy of the name so that a later outputter switch can pass
            // it on.
            outputter.setFilename(filename);
        }
    }

    public long getMaxFilesize() {
        return maxFilesize;
    }

    public void setMaxFilesize(long filesize) {
        maxFilesize = filesize;
    }

    public String[] getMBeanNames() {
        return mbeanDumper.getMbeanNames();
    }

    public void setMBeanNames(String[] names) {
        mbeanDumper.setMbeanNames(names);
    }

    public long getRolloverLimit(){
        return rolloverLimit;
    }

    public void setRolloverLimit(long rolloverLimit){
        this.rolloverLimit = rolloverLimit;
    }

    public long getIteration() {
        return mbeanDumper.getIteration();
    }

    public void dump() {
        try {
            // Rollover is checked against the size and count limits before this dump writes
            // anything.
            outputter.checkRollover(maxFilesize, rolloverLimit);
            mbeanDumper.dump(resetAfterDump);
            // Set only on success, so after a failure lastDumpTime still holds the last good dump
            // while lastDumpStatus names the exception type; both are null before the first
            // attempt.
            lastDumpTime = new Date();
            lastDumpStatus = "good";
        }
        catch (JMException e) {
            cat.debug("MBeanDump JMException", e);
            lastDumpStatus = "failed: JMException";
        }
        catch (IOException e) {
            cat.debug("MBeanDump IOException", e);
            lastDumpStatus = "failed: IOException";
        }
    }

    public String getOutputter() {
        return outputterName;
    }

    public void setOutputter(String outputterName) {
        this.outputterName = outputterName;

        // Names match ignoring case, so "Console" or "SIMPLEXML" select the same outputters.
        if (outputterName.equalsIgnoreCase("console")) {
            outputter = new MBeanDumpConsoleOutputter();
        }
        else if (outputterName.equalsIgnoreCase("simplexml")) {
            outputter = new MBeanDumpSimpleXMLOutputter();
        }

        // A freshly built outputter has no filename yet, so the stored one is passed on here.
        if (filename != null) {
            outputter.setFilename(filename);
        }
        mbeanDumper.setOutputter(outputter);
    }

    public void setConnection(MBeanServerConnection connection) {
        mbeanDumper.setConnection(connection);
    }

    public void stop() throws IOException {
        mbeanDumper.terminate();
    }

    public Date getLastDumpTime() {
        return lastDumpTime;
    }

    public String getLastDumpStatus() {
        return lastDumpStatus;
    }

    public boolean getResetAfterDump() {
        return resetAfterDump;
    }

    public void setResetAfterDump(boolean reset) {
        resetAfterDump = reset;
    }

}
