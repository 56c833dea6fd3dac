/*
 * Drives the running dispatcher through folders under the install directory, the canonical parent
 * of the working directory, and polls until each effect shows. helloBundle builds bundle jars on
 * the fly from compiled test classes. waitForAnswer posts an empty SOAP envelope to the
 * osgiservice action until the reply gains or loses a text. Dropin changes are read from the
 * Notices attribute of the FileNotification MBean; FileNotification.register is called before the
 * dispatcher starts. The logging test rewrites the installed logging configuration from the
 * shipped copy, waits on a logger's debug state, and restores the copy afterwards.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertTrue;

import com.norbevia.stubs.host.FileNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the running dispatcher: a bundle dropped into ../bundles answers through the osgiservice
 * service, its replacement and removal follow; files in ../dropins reach the host's
 * file-notification MBean; the loggers follow a change of ../configuration/pogo_logging.xml and
 * write to ../logs.
 */
public class OsgiDropinLoggingTest
{
    /**
     * Canonical parent directory of the working directory; the bundles, dropins, configuration and
     * logs folders are all resolved against it.
     */
    private static File install;

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        FileNotification.register();
        TestDispatcher.start();
        assertTrue(TestDispatcher.waitUntilReady(60000));
        install = new File("..").getCanonicalFile();
    }

    /**
     * The wait loops have no limit of their own; this 90 s JUnit timeout is what ends the test if
     * a bundle never answers or never goes away.
     */
    @Test(timeout = 90000)
    public void droppedBundleAnswersAndIsUpdatedAndRemoved() throws Exception
    {
        File jar = new File(install, "bundles/hello.jar");
        jar.getParentFile().mkdirs();
        helloBundle(jar, "1.0.0");
        waitForAnswer("<hello>bundle 1.0.0</hello>", true);
        helloBundle(jar, "2.0.0");
        // Sets the rewritten jar's modification time 10 s back, so it differs from the 1.0.0 jar's
        // time even if both writes fall in the same timestamp unit.
        jar.setLastModified(jar.lastModified() - 10000);
        waitForAnswer("<hello>bundle 2.0.0</hello>", true);
        assertTrue(jar.delete());
        // Waits until no reply contains "<hello>" at all, so neither version is still answering.
        waitForAnswer("<hello>", false);
    }

    @Test(timeout = 60000)
    public void dropinChangesReachTheFileNotificationMBean() throws Exception
    {
        File file = new File(install, "dropins/app.war");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "app".getBytes(StandardCharsets.UTF_8));
        // The notice holds the absolute path inside added=[...], so the expected text is built
        // from file.getAbsolutePath().
        waitForNotice("added=[" + file.getAbsolutePath() + "]");
        assertTrue(file.delete());
        waitForNotice("deleted=[" + file.getAbsolutePath() + "]");
    }

    @Test(timeout = 60000)
    public void loggersFollowTheLoggingConfigurationAndWriteToLogs() throws Exception
    {
        // basedir defaults to three levels up; the shipped logging configuration there is the
        // baseline that is patched here and written back in finally.
        File base = new File(System.getProperty("basedir", "../../.."));
        String shipped = new String(Files.readAllBytes(new File(base, "configuration/pogo_logging.xml").toPath()), StandardCharsets.UTF_8);
        File config = new File(install, "configuration/pogo_logging.xml");
        try
        {
            // Changes only the priority attribute of that one category from INFO to DEBUG; if the
            // shipped text differs even slightly, replace changes nothing and the wait below runs
            // until the 60 s timeout.
            Files.write(config.toPath(), shipped.replace("name=\"com.norbevia\" priority=\"INFO\"", "name=\"com.norbevia\" priority=\"DEBUG\"").getBytes(StandardCharsets.UTF_8));
            // Polls every 200 ms until the reloaded configuration enables debug for a logger under
            // the changed category.
            while (!Hierarchy.getDefaultHierarchy().getLoggerFor("com.norbevia.p2pd.test").isDebugEnabled())
                Thread.sleep(200);
            // System.nanoTime makes the marker unique to this run, so an old log line cannot
            // satisfy the search.
            String marker = "marker-" + System.nanoTime();
            Hierarchy.getDefaultHierarchy().getLoggerFor("com.norbevia.p2pd.test").debug(marker);
            boolean found = false;
            // Any log file whose name starts with pogo_ and contains the marker passes; the files
            // are read right away, so the debug line must already be on disk.
            for (File log : new File(install, "logs").listFiles())
                found |= log.getName().startsWith("pogo_") && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(marker);
            assertTrue(found);
        }
        finally
        {
            // Writes the shipped text back even when an assertion fails, so later tests are not
            // left at DEBUG.
            Files.write(config.toPath(), shipped.getBytes(StandardCharsets.UTF_8));
        }
        // Waits until debug is off again, so the test ends only after the restored configuration
        // has taken effect.
        while (Hierarchy.getDefaultHierarchy().getLoggerFor("com.norbevia.p2pd.test").isDebugEnabled())
            Thread.sleep(200);
    }

    private static void waitForAnswer(String text, boolean present) throws Exception
    {
        // Empty-body envelope; the reply text depends only on which bundle currently answers the
        // osgiservice action.
        String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body/></SOAP-ENV:Envelope>";
        // The loop compares presence with the wanted flag, so one loop can wait either for the
        // text to appear (present true) or to disappear (present false).
        while (TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml", "osgiservice", envelope).body.contains(text) != present)
            Thread.sleep(250);
    }

    @SuppressWarnings("unchecked")
    private static void waitForNotice(String notice) throws Exception
    {
        ObjectName name = new ObjectName(FileNotification.OBJECT_NAME);
        // Matches against the List's toString, which joins the notices with ", " inside brackets,
        // so a notice is found by substring.
        while (!((List<String>) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Notices")).toString().contains(notice))
            Thread.sleep(250);
    }

    /** A bundle whose activator registers a HelloHandler (test classes copied into the jar). */
    static void helloBundle(File jar, String version) throws Exception
    {
        // The fixed Bundle-SymbolicName combined with a changing Bundle-Version is what makes the
        // 2.0.0 jar an update of the same bundle; the imports cover the framework, pdk and dom4j
        // packages the two classes use.
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "com.norbevia.p2pd.hello");
        main.putValue("Bundle-Version", version);
        main.putValue("Bundle-Activator", "com.norbevia.p2pd.bundle.HelloActivator");
        main.putValue("Import-Package", "org.osgi.framework, com.norbevia.pogo.pdk, org.dom4j");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest))
        {
            for (String name : new String[] { "HelloActivator", "HelloHandler" })
            {
                // The entry name is also the class's resource path, so the same string both names
                // the jar entry and finds the compiled class on the test classpath.
                String entry = "com/norbevia/p2pd/bundle/" + name + ".class";
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = OsgiDropinLoggingTest.class.getClassLoader().getResourceAsStream(entry))
                {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) > 0;)
                        out.write(buffer, 0, n);
                }
            }
        }
    }
}
