/*
 * Pushes a dump configuration to every MBean whose name matches the MBeanDump name and then tells
 * each one to dump. Settings are collected through the setters, written as attributes with
 * setAttributes, and followed by an invoke of the dump operation with no arguments. The connection
 * is the one given to the constructor or, when none was given, the proxy server from
 * PogoMBeanServer, looked up on each use.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class RemoteMBeanDump {
    static final Logger cat =
        Hierarchy.getDefaultHierarchy().getLoggerFor(RemoteMBeanDump.class.getName());

    private static final String DUMP_MBEAN_NAME = MBeanUtils.buildObjectName("type=MBeanDump,*");
    private static final String DUMP_METHOD = "dump";

    private MBeanServerConnection mbeanServerConnection;
    private String filename;
    /**
     * These wrappers stay null until set, and a null is still sent as that attribute's value.
     */
    private Long maxFilesize;
    private String[] mbeanNames;
    private Long rolloverLimit;
    private Boolean resetAfterDump;

    public RemoteMBeanDump() {
        
    }
    
    public RemoteMBeanDump(MBeanServerConnection connection) {
        this.mbeanServerConnection = connection;
    }
    
    public void dump()
    {
        try 
        {
            Set objectNameList = getMbeanServerConnection().queryNames(ObjectName.getInstance(DUMP_MBEAN_NAME),
                    null);
            
            Iterator objnameiter = objectNameList.iterator();
            // One failing MBean ends the loop, so later matches are neither reconfigured nor
            // dumped in this call.
            while(objnameiter.hasNext()) {
                ObjectName objectName = (ObjectName) objnameiter.next();
                reconfigureDumping(objectName);
                // Configuration goes first so that the dump uses this call's file, limits,
                // patterns and reset flag.
                getMbeanServerConnection().invoke(objectName, DUMP_METHOD, null, null);
            }
        } 
        catch (MalformedObjectNameException e) {
            // Raised when the name string is not a valid ObjectName.
            cat.error("catch", e);
        }
        catch (JMException e) {
            cat.error("Exception in RemoteMBeanDump", e);
        }
        catch(IOException e) { 
            cat.error("Exception in RemoteMBeanDump", e);
        }
    }

    private void reconfigureDumping(ObjectName objectName)
    throws JMException, IOException {
        AttributeList attributes = new AttributeList();
        // All five go to the MBean in a single setAttributes call under these attribute names.
        attributes.add(new Attribute("Filename", filename));
        attributes.add(new Attribute("MaxFilesize", maxFilesize));
        attributes.add(new Attribute("MBeanNames", mbeanNames));
        attributes.add(new Attribute("RolloverLimit", rolloverLimit));
        attributes.add(new Attribute("ResetAfterDump", resetAfterDump));
        getMbeanServerConnection().setAttributes(objectName, attributes);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setMaxFilesize(Long maxFilesize) {
        this.maxFilesize = maxFilesize;
    }
    
    /**
     * The primitive overloads box the value, while the Long overloads also accept null.
     */
    public void setMaxFilesize(long maxFilesize) {
        this.maxFilesize = new Long(maxFilesize);
    }
    
    public void setMBeanNames(String[] mbeanNames) {
        this.mbeanNames = mbeanNames;
    }
    
    public void setRolloverLimit(Long limitRollover) {
        this.rolloverLimit = limitRollover;
    }
    
    public void setRolloverLimit(long limitRollover) {
        this.rolloverLimit = new Long(limitRollover);
    }
    
    /**
     * Autoboxes the flag, so once this is called resetAfterDump is never null.
     */
    public void setResetAfterDump(boolean reset) {
        this.resetAfterDump = reset;
    }

    private MBeanServerConnection getMbeanServerConnection() {
        return this.mbeanServerConnection != null 
            ? this.mbeanServerConnection 
            : PogoMBeanServer.getInstance().getProxyMBeanServer();

    }
}
