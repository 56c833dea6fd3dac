/*
 * Holds the settings for a periodic MBean dump (output file, MBean name patterns, interval, limits
 * and a reset flag), starts from built-in defaults, and overlays them from an XML file. read opens
 * the file and hands the stream to parseConfig, which walks the dom4j tree and passes each
 * recognised element through a setter, using the current value as the fallback. Once parsing is
 * done, read resolves the output path and requires its parent directory to exist. equals and
 * hashCode cover all seven settings and compare the MBean patterns by array content.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This is a util class for reading and parsing the configuration file for the MBean dump.
 *
 */
public class MBeanDumpConfig {
    static final Logger cat = Hierarchy
    .getDefaultHierarchy().getLoggerFor(MBeanDumpConfig.class.getName());


    private String filename = "../logs/metricdump.xml";
    private String[] mbeans = new String[]{MBeanUtils.buildObjectName("type=Metrics,*")};
    /**
     * 1000 * 60 * 5 = 300000 milliseconds, which is five minutes.
     */
    private long interval = 1000 * 60 * 5;
    private long limitCount = -1;
    /**
     * 1000 * 1000 * 10 = 10,000,000.
     */
    private long limitSize = 1000 * 1000 * 10; // 10MB
    private long limitRollover = 0;
    private boolean resetAfterDump = false;

    /** parse the supplied config file, and add/overwrite new properties */
    public void read(String configfilename) throws FileNotFoundException, DocumentException{
        File file = new File(configfilename);
        // A missing config file raises FileNotFoundException here, before any setting is changed.
        FileInputStream inputStream = new FileInputStream(file);
        try {
            parseConfig(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                cat.debug("Unable to close MBeanDump config file", e);
            }
        }
        // by this stage all settings will be parsed

        // if the filename's parent directory is invalid, then won't be able to
        // write dumps to it, so don't even try.
        checkValidMetricLogFile(CCLConfigurationFactory.getInstance().resolveEffectivePath(getFilename()));

    }

    /**
     * Elements that are absent keep the values already held, so repeated calls stack: a later file
     * overrides only what it names.
     */
    void parseConfig(InputStream config) throws DocumentException {
        SAXReader reader=new SAXReader();
        // do not resolve external entities or DTDs from the config file
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e) {
            cat.debug("Unable to disable external entities for MBeanDump config parser", e);
        }
        Document document=reader.read(config);
        Element rootElement=document.getRootElement();

        Element filenamenode = rootElement.element("filename");
        if (filenamenode!=null) {
            setFilename(filenamenode.getTextTrim());
        }

        // This call changes the mbeans field as a side effect; it does not return the list.
        getMbeans(rootElement);

        Element intervalElement = rootElement.element("interval");
        // Text that is not a whole number, such as "5m", falls back to the current interval
        // (300000 by default).
        setInterval(getLongFromElement(intervalElement,getInterval()));

        Element resetAfterDumpElement = rootElement.element("resetAfterDump");
        setResetAfterDump(getBooleanFromElement(resetAfterDumpElement, getResetAfterDump()));

        Element limitElement = rootElement.element("limit");
        // The count, filesize and rollover elements are read only when nested in limit; at the
        // root they are ignored.
        if ( limitElement!=null ) {
            Element limitCountElement = limitElement.element("count");
            setLimitCount(getLongFromElement(limitCountElement,getLimitCount()));

            Element limitSizeElement = limitElement.element("filesize");
            setLimitSize(getLongFromElement(limitSizeElement,getLimitSize()));

            Element limitRolloverElement = limitElement.element("rollover");
            setLimitRollover(getLongFromElement(limitRolloverElement, getLimitRollover()));
        }
    }

    /**
     * This method verifies that that parent directory of PogoMetricDump
     * is valid, more specifically, it existing.
     *
     * @param path The path to PogoMetricDump log
     * @throws FileNotFoundException
     */
    protected void checkValidMetricLogFile(String path) throws FileNotFoundException {
        // Only the parent directory is checked; the dump file itself need not exist yet.
        File outputFile = new File(path);
        File outputDir = outputFile.getParentFile();

        if ( ! outputDir.exists() ) {
            cat.debug("No such Directory: " + outputDir.getAbsolutePath());
            throw new FileNotFoundException("No such Directory: " + outputDir.getAbsolutePath());
        }
    }

    private boolean getBooleanFromElement(Element element, boolean defaultBoolean) {
        if (element==null) {
            return defaultBoolean;
        }
        // Boolean.valueOf gives true only for "true" in any letter case, so text such as "yes" or
        // "1" gives false even when the default is true. An empty element also gives false rather
        // than the default.
        String text = element.getTextTrim();
        return Boolean.valueOf(text).booleanValue();
    }

    private long getLongFromElement(Element element, long defaultLong) {
        if (element==null) {
            return defaultLong;
        }
        // An empty element trims to "", which parseLong rejects, so the default is returned.
        String text = element.getTextTrim();
        try{
            return Long.parseLong(text);
        }
        catch(NumberFormatException e){
            return defaultLong;
        }
    }

    private void getMbeans(Element rootElement){
        ArrayList<String> mBeanList = new ArrayList<String>();
        Element mbeanElement = rootElement.element("mbeans");
        // With no mbeans element the default pattern stays. An mbeans element with no mbean
        // children replaces the default with an empty array.
        if(mbeanElement==null){
            return;
        }
        for( Iterator<?> mbeanIter = mbeanElement.elementIterator("mbean"); mbeanIter.hasNext(); ) {
            Element element = (Element) mbeanIter.next();
            String mbean = element.getTextTrim();
            // Each entry is stored after passing through MBeanUtils.replaceJmxDomainWithCurrent,
            // not exactly as written in the file.
            mbean = MBeanUtils.replaceJmxDomainWithCurrent(mbean);
            mBeanList.add(mbean);
        }
        // The new array replaces the old one as a whole; patterns from an earlier read are not
        // merged in.
        mbeans = mBeanList.toArray(new String[mBeanList.size()]);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
    public void setInterval(long interval) {
        this.interval = interval;
    }
    public void setLimitCount(long limitCount) {
        this.limitCount = limitCount;
    }
    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }

    public void setMbeans(String[] mbeans){
        this.mbeans = mbeans;
    }

    public String getFilename() {
        return filename;
    }

    public long getInterval() {
        return interval;
    }

    public long getLimitCount() {
        return limitCount;
    }

    public long getLimitSize() {
        return limitSize;
    }

    public String[] getMbeans() {
        return mbeans;
    }

    public long getLimitRollover() {
        return limitRollover;
    }

    public void setLimitRollover(long limitRollover) {
        this.limitRollover = limitRollover;
    }

    public boolean getResetAfterDump() {
        return resetAfterDump;
    }

    public void setResetAfterDump(boolean resetAfterDump) {
        this.resetAfterDump = resetAfterDump;
    }

    public boolean equals(Object obj) {
        //if the other thing is not of the correct type, can't be equal
        if(obj instanceof MBeanDumpConfig){
            MBeanDumpConfig other = (MBeanDumpConfig)obj;

            //now check that all values are the same
            return filename.equals(other.filename)
            && interval==other.interval
            && limitCount==other.limitCount
            && limitSize==other.limitSize
            && limitRollover==other.limitRollover
            && resetAfterDump == other.resetAfterDump
            && Arrays.equals(mbeans,other.mbeans);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // The six scalar settings are boxed into one array and hashed, then combined with the
        // content hash of mbeans. This keeps hashCode consistent with the content-based equals.
        return Arrays.hashCode(new Object[]{filename, interval, limitCount, limitSize, limitRollover, resetAfterDump}) * 31
            + Arrays.hashCode(mbeans);
    }



}
