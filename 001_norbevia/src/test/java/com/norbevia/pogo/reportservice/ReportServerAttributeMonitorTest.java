/*
 * Tests for ReportServerAttributeMonitor. Each test builds a monitor from the handler element of a
 * sample reportService service definition, sets attribute values on a FakeConfiguration and calls
 * checkConfiguration to see whether it reports a change. The tests expect the first check to
 * return false. After that, a check should return true only when a watched value differs from the
 * one seen before. Changes to the connection, process and queue-limit attributes should never
 * count. Each check is judged against the previous one, so the order of setValue and
 * checkConfiguration calls matters.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.contentmanager.coordinator.test.FakeConfiguration;

import junit.framework.TestCase;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReportServerAttributeMonitorTest extends TestCase {
    
    /**
     * Sample service definition that getConfigElement parses. Only its single handler element is
     * passed to the monitor. The attributes list names the values the tests set. The tab
     * characters become whitespace text between elements, which dom4j lookups by element name skip
     * over.
     */
    private String handlerXML = "<service name=\"reportService\" class=\"com.norbevia.pogo.services.SoapActionHandlerService\" registerInCM=\"true\" CMdefaultName=\"ReportService\">" +
                                "\t<prerequisites>" +
                                "\t\t<prerequisite fileExists=\"${dispatcher.bin}/RSBIBusPlugin.cpi\"/>" +
                                "\t\t<prerequisite disabledProperty=\"warpIsEnabled\"/>" +
                                "\t\t<prerequisite disabledProperty=\"dispIsEnabled\"/>" +
                                "\t</prerequisites>" +
                                "\t<handlers>" +
                                "\t\t<handler name=\"warpmta\" classname=\"com.norbevia.pogo.reportservice.ReportServerHandler\" cn_cleanup_list=\"cleanup\" cnRequestInfo=\"warpRequestInfo\" runTimeInfoReporter=\"reportService.rsReporter\" preventSSL=\"false\" errorMessageCodePrefix=\"ReportServerHandler.\" objectFactory=\"com.norbevia.pogo.reportservice.RSComponentFactory\">" +
                                "\t\t\t<target>" +
                                "\t\t\t\t<child-proc-cmd>cam=true</child-proc-cmd>" +
                                "\t\t\t\t<child-proc-cmd>idleTimeLimitSec=900</child-proc-cmd>" +
                                "\t\t\t\t<init-param>" +
                                "\t\t\t\t\t<!-- Time amount of time a request can sit on a connection before it is considered a delinquent -->" +
                                "\t\t\t\t\t<!-- DON'T SET THIS TO NON ZERO UNLESS YOU KNOW WHAT YOU'RE DOING -->" +
                                "\t\t\t\t\t<param-name>delinquent_timeout_seconds</param-name>" +
                                "\t\t\t\t\t<param-value>0</param-value>" +
                                "\t\t\t\t</init-param>" +
                                "\t\t\t</target>" +
                                "\t\t</handler>" +
                                "\t</handlers>" +
                                "\t<soapActions>" +
                                "\t\t<soapAction path=\"reportService\" handler=\"reportService.reportservicechain\"/>" +
                                "\t</soapActions>" +
                                "\t<attributes>" +
                                "\t\t<attribute>rsAffineConnections</attribute>" +
                                "\t\t<attribute>rsNonAffineConnections</attribute>" +
                                "\t\t<attribute>rsMaximumProcesses</attribute>" +
                                "\t\t<attribute>rsPeakAffineConnections</attribute>" +
                                "\t\t<attribute>rsPeakNonAffineConnections</attribute>" +
                                "\t\t<attribute>rsPeakMaximumProcesses</attribute>" +
                                "\t\t<attribute>rsQueueLimit</attribute>" +
                                "\t\t<attribute>defaultFont</attribute>" +
                                "\t\t<attribute>supportedFonts</attribute>" +
                                "\t\t<attribute>rsDataSourceChange</attribute>" +
                                "\t\t<attribute>rsExecutionTimeLimit</attribute>" +
                                "\t\t<attribute>rsChartHotspotLimit</attribute>" +
                                "\t\t<attribute>advancedSettings</attribute>" +
                                "\t</attributes>" +
                                "</service>"                ;

    /**
     * Rebuilt by setUp before every test, so no monitor state carries from one test method to the
     * next.
     */
    private ReportServerAttributeMonitor monitor;
    /**
     * Also recreated per test, so each test starts with no attribute values set.
     */
    private FakeConfiguration configuration;

    
    protected void setUp() throws Exception {
        // The monitor is built from the parsed XML before any configuration value exists, so this
        // step needs only the handler element.
        monitor = new ReportServerAttributeMonitor(getConfigElement());
        configuration = new FakeConfiguration();
    }

    public void testCreation() throws DocumentException {
        // A size above zero shows that building from the handler element produced at least one
        // entry.
        assertEquals("RSM#01", true, monitor.getSize() > 0);
    }

    public void testConfiguration() throws DocumentException, CCLConfigurationException {
        configuration.setValue("rsExecutionTimeLimit", "10");
        // This is the first check after setUp. It is expected to return false even though a value
        // was just set, so the first call acts as a baseline rather than a change.
        boolean changed = monitor.checkConfiguration(configuration);
        assertEquals("RSM#02", false, changed);
        configuration.setValue("rsExecutionTimeLimit", "20");
        // Moving rsExecutionTimeLimit from 10 to 20 between two checks is expected to report a
        // change.
        changed = monitor.checkConfiguration(configuration);
        assertEquals("RSM#02", true, changed);
    }

    public void testConfigurationUnchanged() throws DocumentException, CCLConfigurationException {
        configuration.setValue("rsExecutionTimeLimit", "10");
        boolean changed = monitor.checkConfiguration(configuration);
        assertEquals("RSM#03", false, changed);
        // Setting the same string 10 again must not count as a change.
        configuration.setValue("rsExecutionTimeLimit", "10");
        changed = monitor.checkConfiguration(configuration);
        assertEquals("RSM#04", false, changed);
    }
    
    /**
     * This should become a test for getAdditionalNames and getIgnoredNames
     * It's value is dubious without that.
     */
    public void testIgnoredValue() throws DocumentException, CCLConfigurationException {
        // Every ignored name is set to 10 and then to 250. Neither check may report a change, even
        // though every value differs between the two calls.
        setIgnoredValues("10"); 
        boolean changed = monitor.checkConfiguration(configuration);
        assertEquals("RSM#05", false, changed);
        setIgnoredValues("250");
        changed = monitor.checkConfiguration(configuration);
        assertEquals("RSM#06", false, changed);
    }
    
    
    
    /**
     * Sets one shared value on the affine, non-affine and process counts and their peak
     * counterparts, both with and without a b prefix, plus rsQueueLimit. The b-prefixed names do
     * not appear in the attributes list of handlerXML, and rsExecutionTimeLimit is left unset
     * here.
     */
    private void setIgnoredValues(String value) throws CCLConfigurationException {
        configuration.setValue("rsAffineConnections", value);
        configuration.setValue("rsPeakAffineConnections", value);
        configuration.setValue("rsNonAffineConnections", value);
        configuration.setValue("rsPeakNonAffineConnections", value);
        configuration.setValue("rsMaximumProcesses", value);
        configuration.setValue("rsPeakMaximumProcesses", value);
        configuration.setValue("brsAffineConnections", value);
        configuration.setValue("brsPeakAffineConnections", value);
        configuration.setValue("brsNonAffineConnections", value);
        configuration.setValue("brsPeakNonAffineConnections", value);
        configuration.setValue("brsMaximumProcesses", value);
        configuration.setValue("brsPeakMaximumProcesses", value);
        configuration.setValue("rsQueueLimit", value);
    }
    
    /**
     * Parses handlerXML and walks from the service root to handlers and then to handler. dom4j
     * element(name) returns the first matching child, so the warpmta handler is returned. Throws
     * DocumentException if the text is not well-formed XML.
     */
    private Element getConfigElement() throws DocumentException {
        Document parseText = DocumentHelper.parseText(handlerXML);
        Element root = parseText.getRootElement();
        return root.element("handlers").element("handler");
    }


}
