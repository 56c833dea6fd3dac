/*
 * Starts OsgiHandler from a handler XML and a proxied engine, then drives BundleDirectoryWatcher
 * over a folder of generated bundle jars. After each synchronize the test checks bundle states: a
 * new jar is installed and started while a fragment stays inactive, a changed jar replaces its
 * bundle with the new version, and a deleted jar uninstalls it. The engine's attribute map is
 * shared with the handler: it supplies the servlet temp dir and receives the bundle context on
 * start. Stopping the handler returns the system bundle to RESOLVED.
 */
package com.norbevia.pogo.osgi.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.pogo.impl.PogoEngineImpl;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The OSGi host: OsgiHandler starts the framework from its configuration items and stops it; the
 * directory watcher installs, updates and uninstalls bundles as their files come, change and go.
 */
public class OsgiBundlesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The timeout fails the test instead of hanging it if the framework never starts or stops.
     */
    @Test(timeout = 60000)
    public void bundlesFollowTheDirectoryAndTheFrameworkStops() throws Exception
    {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        // The handler derives its Eclipse configuration area from this folder, as
        // norbevia/configuration beneath it.
        attributes.put("javax.servlet.context.tempdir", tmp.newFolder("servlet"));
        OsgiHandler handler = new OsgiHandler();
        // The one configuration item is handed to the framework as org.osgi.framework.storage,
        // which the bundle context reports back below.
        handler.contextualize(DocumentHelper.parseText("<handler name='framework'><configuration><item>"
            + "<name>org.osgi.framework.storage</name><value>" + tmp.newFolder("cache") + "</value>"
            + "</item></configuration></handler>").getRootElement());
        handler.compose(engine(attributes));
        assertEquals(new File(tmp.getRoot(), "servlet/norbevia/configuration").getAbsolutePath(),
            handler.getEclipseConfigForTesting().get("osgi.configuration.area"));
        handler.start();
        BundleContext context = (BundleContext) attributes.get(OsgiHandler.POGO_BUNDLE_CONTEXT);
        assertEquals(tmp.getRoot() + "/cache", context.getProperty("org.osgi.framework.storage"));

        File dir = tmp.newFolder("bundles");
        File a = bundle(new File(dir, "a.jar"), "test.a", "1.0.0", null);
        // f.jar names test.a as its Fragment-Host; OSGi fragments attach to a host and are never
        // started, so it must not be ACTIVE.
        File fragment = bundle(new File(dir, "f.jar"), "test.f", "1.0.0", "test.a");
        BundleDirectoryWatcher watcher = new BundleDirectoryWatcher(dir.getPath(), context);
        watcher.synchronize();
        Bundle installed = watcher.watchedBundles.getBundle(a);
        assertEquals(Bundle.ACTIVE, installed.getState());
        assertTrue(watcher.watchedBundles.getBundle(fragment).getState() != Bundle.ACTIVE);

        // Rewrites a.jar as version 2.0.0 and sets its time 10 s back, so its modified time
        // differs from the recorded one even if the rewrite lands in the same timestamp tick.
        bundle(a, "test.a", "2.0.0", null);
        a.setLastModified(a.lastModified() - 10000);
        watcher.synchronize();
        // The old bundle object reads UNINSTALLED while the watcher now holds a separate ACTIVE
        // 2.0.0 bundle for the same file.
        assertEquals(Bundle.UNINSTALLED, installed.getState());
        assertEquals("2.0.0", watcher.watchedBundles.getBundle(a).getVersion().toString());
        assertEquals(Bundle.ACTIVE, watcher.watchedBundles.getBundle(a).getState());

        Bundle updated = watcher.watchedBundles.getBundle(a);
        assertTrue(a.delete());
        watcher.synchronize();
        assertEquals(Bundle.UNINSTALLED, updated.getState());
        assertNull(watcher.watchedBundles.getBundle(a));

        // Bundle 0 is the OSGi system bundle; it is fetched before stop because a bundle context
        // can't be used once its bundle stops.
        Bundle framework = context.getBundle(0);
        handler.stop();
        assertEquals(Bundle.RESOLVED, framework.getState());
    }

    /**
     * Writes a jar holding only a manifest that declares a bundle: symbolic name, version, and
     * Fragment-Host when host is non-null. Bundle-ManifestVersion 2 makes the framework read these
     * headers under OSGi R4 rules.
     */
    static File bundle(File file, String name, String version, String host) throws Exception
    {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", name);
        main.putValue("Bundle-Version", version);
        if (host != null)
            main.putValue("Fragment-Host", host);
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file;
    }

    /**
     * Builds a PogoEngineImpl over a proxied PogoEngineContext whose getAttribute and setAttribute
     * read and write the given map; every other call returns null. The test reads
     * POGO_BUNDLE_CONTEXT back from that map after start.
     */
    private static PogoEngine engine(final Map<String, Object> attributes)
    {
        InvocationHandler calls = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                if (method.getName().equals("getAttribute"))
                    return attributes.get(args[0]);
                if (method.getName().equals("setAttribute"))
                    attributes.put((String) args[0], args[1]);
                return null;
            }
        };
        return new PogoEngineImpl((PogoEngineContext) Proxy.newProxyInstance(OsgiBundlesTest.class.getClassLoader(),
            new Class[] { PogoEngineContext.class }, calls), null);
    }
}
