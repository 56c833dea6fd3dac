/*
 * Opens JMX client connections to the running dispatcher's remote connector under /p2pd/hessian
 * and reads or drives its MBeans through them. Each connection carries a credential token made
 * from a secret. The port saved once at class start is what connect builds each service URL from.
 * One test reads a health attribute and checks that a token from a wrong secret is refused. A
 * second configures a metric dump, runs it and reads the file it writes. A third uses the local
 * MBean server to follow a configuration setting that switches dumping on and then off again.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dispatcher's MBeans read remotely over the Hessian connector (/p2pd/hessian), and a metric
 * dump triggered through it.
 */
public class MonitoringTest
{
    /**
     * HTTP port of the dispatcher started once for the class; connect puts it into every service
     * URL.
     */
    private static int port;

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        port = TestDispatcher.start();
        // Waits up to 120000 ms for readiness, so no test talks to an engine that is still
        // starting.
        assertTrue(TestDispatcher.waitUntilReady(120000));
    }

    private static JMXConnector connect(String secret) throws Exception
    {
        // The resolver package must be set before connect so the JMX connector factory can find a
        // provider for the hessian protocol named in the URL.
        System.setProperty("mx4j.remote.resolver.pkgs", "com.norbevia.pogo.monitoring.jmx.remote.resolver");
        Map<String, Object> environment = new HashMap<String, Object>();
        // The credential is a token derived from the bytes of the given secret in the platform's
        // default charset, passed under the standard credentials key.
        environment.put(JMXConnector.CREDENTIALS, new DSServiceAccessSession().getToken(secret.getBytes()));
        return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:hessian://" + NodeID.getSelf().getHost() + ":" + port
                + "/p2pd/hessian"), environment);
    }

    @Test
    public void mbeansAreReadOverHessianWithTheSharedSecretToken() throws Exception
    {
        // The right secret is the configuration value disp_sharedsecret; try-with-resources closes
        // the connector even when an assertion fails.
        try (JMXConnector connector = connect(CCLConfigurationFactory.getInstance().getValue("disp_sharedsecret", false)))
        {
            MBeanServerConnection server = connector.getMBeanServerConnection();
            // Takes the first ServiceHealth MBean the pattern matches; next throws if none is
            // registered.
            ObjectName dispatcherHealth = server.queryNames(new ObjectName("com.norbevia:type=ServiceHealth,*"), null).iterator().next();
            assertEquals("NotApplicable", server.getAttribute(dispatcherHealth, "Health"));
        }
        try
        {
            // A token from any other secret must make connect throw SecurityException; if the
            // connection opens, fail is reached.
            connect("not the shared secret").close();
            fail("a token made from another secret must be refused");
        }
        catch (SecurityException expected)
        {
        }
    }

    @Test
    public void dumpWritesTheMetricsOfTheNamedMBeans() throws Exception
    {
        // The stale file is removed first, so the content check below can only pass on what this
        // dump writes.
        File dump = new File("../logs/monitoring-test-dump.xml");
        dump.delete();
        try (JMXConnector connector = connect(CCLConfigurationFactory.getInstance().getValue("disp_sharedsecret", false)))
        {
            MBeanServerConnection server = connector.getMBeanServerConnection();
            ObjectName mbeanDump = new ObjectName("com.norbevia:type=MBeanDump");
            AttributeList settings = new AttributeList();
            settings.add(new Attribute("Filename", dump.getPath()));
            settings.add(new Attribute("MBeanNames", new String[] { "com.norbevia:type=Metrics,service=reportService" }));
            // Both settings are applied in one call before dump is invoked, so the dump writes to
            // this file and covers only the reportService metrics MBean.
            server.setAttributes(mbeanDump, settings);
            server.invoke(mbeanDump, "dump", null, null);
            // A LastDumpStatus of "good" means the dump finished before the file is read.
            assertEquals("good", server.getAttribute(mbeanDump, "LastDumpStatus"));
        }
        String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("service=reportService") && text.contains("NumberOfConfiguredProcesses"));
    }

    @Test
    public void theMetricDumpEnabledSettingOfTheConfigurationEnablesTheDumpHereUntilItIsRemoved() throws Exception
    {
        MBeanServer server = PogoMBeanServer.getInstance().getServer();
        ObjectName control = new ObjectName("com.norbevia:type=MBeanDumpControl");
        // The setting names the dispatcher that should dump by its own URL on localhost and this
        // port.
        String self = "http://localhost:" + port + "/p2pd";
        try
        {
            // the Content Manager's settings are read at the next configuration poll (every 30 s)
            HandlerPlacementTest.setAdvancedSettings("configuration", "/configuration", "<settings><setting name=\"DISP.MetricDumpEnabled\">" + self + "</setting></settings>");
            // Up to 150 checks 500 ms apart, about 75 s, which covers the 30 s configuration poll
            // with room to spare.
            for (int i = 0; i < 150 && !self.equals(server.getAttribute(control, "EnabledDispatcher")); i++)
                Thread.sleep(500);
            assertEquals(self, server.getAttribute(control, "EnabledDispatcher"));
            assertEquals(true, server.getAttribute(control, "Enabled"));
            // Replacing the settings with an empty list removes the setting, and EnabledDispatcher
            // must then go back to null.
            HandlerPlacementTest.setAdvancedSettings("configuration", "/configuration", "<settings/>");
            for (int i = 0; i < 150 && server.getAttribute(control, "EnabledDispatcher") != null; i++)
                Thread.sleep(500);
            assertEquals(null, server.getAttribute(control, "EnabledDispatcher"));
        }
        finally
        {
            // Dumping is switched off here whether or not the assertions passed, so later tests do
            // not find it enabled.
            server.setAttribute(control, new Attribute("Enabled", false));
        }
    }
}
