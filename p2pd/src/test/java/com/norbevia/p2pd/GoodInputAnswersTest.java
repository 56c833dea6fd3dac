/*
 * Drives the running dispatcher with well-formed requests and checks each answer, reusing the
 * dispatcher started by CoreRequestPathTest and its form, soap and envelope helpers. The two
 * bundle tests write a jar into ../bundles and poll until the change shows. They then delete the
 * jar and poll until the change is undone. Their JUnit timeouts are the only bound on those loops.
 * The other tests send one request each, or a few, and check the text of the answer.
 */
package com.norbevia.p2pd;

import static com.norbevia.p2pd.CoreRequestPathTest.envelope;
import static com.norbevia.p2pd.CoreRequestPathTest.form;
import static com.norbevia.p2pd.CoreRequestPathTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.pogo.osgi.launcher.OsgiHandler;
import com.norbevia.pogo.transport.PogoServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Good input gets the right answer, each through the running dispatcher: childEnv, the language of
 * a drill-through, osgiservice and the bundles folder as bundles go, the header of an xtsStax fault.
 */
public class GoodInputAnswersTest
{
    /**
     * An envelope with an empty body is enough for the osgiservice action; its answer depends only
     * on which bundles are installed at the time.
     */
    private static final String OSGI_REQUEST = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body/></SOAP-ENV:Envelope>";

    @BeforeClass
    public static void start() throws Exception
    {
        CoreRequestPathTest.start();
        // The bundles folder must exist before the tests write jars into it; mkdirs leaves an
        // existing folder as it is.
        new File("../bundles").mkdirs();
    }

    @Test
    public void childEnvWaitsForTheChild() throws Exception
    {
        // Four calls in a row, so every childEnv call must come back without the spawn-failure
        // text, not only the first.
        for (int i = 0; i < 4; i++)
            assertFalse(form("b_action=childEnv").body.contains("failed to spawn child process"));
    }

    @Test
    public void drillThroughLangIsTheMappedContentLocale() throws Exception
    {
        // LO=fr_CA must come back as the lang value fr-ca, with the underscore turned into a
        // hyphen and the letters lowercased.
        String body = form("command=open&LO=fr_CA").body;
        assertTrue(body, body.contains("lang</name><value xsi:type=\"xsd:string\">fr-ca</value>"));
    }

    @Test(timeout = 90000)
    public void osgiserviceAnswersTheNoopAnswerOnceTheBundleIsGone() throws Exception
    {
        File jar = new File("../bundles/gone.jar");
        // Writes a bundle jar at version 3.0.0; the loop waits until osgiservice answers with
        // <hello>, showing the dropped-in bundle is installed and serving.
        OsgiDropinLoggingTest.helloBundle(jar, "3.0.0");
        while (!soap("osgiservice", OSGI_REQUEST).body.contains("<hello>"))
            Thread.sleep(250);
        // Deleting the jar is what removes the bundle; the loop below keeps the first reply that
        // no longer holds <hello>.
        assertTrue(jar.delete());
        TestDispatcher.Reply reply;
        while ((reply = soap("osgiservice", OSGI_REQUEST)).body.contains("<hello>"))
            Thread.sleep(250);
        // That reply is the answer given with no bundle, and it must still be a normal 200.
        assertEquals(reply.body, 200, reply.status);
    }

    @Test(timeout = 60000)
    public void aRemovedFragmentIsUninstalled() throws Exception
    {
        File jar = new File("../bundles/fragment.jar");
        // A fragment needs only a manifest: version 2 headers, its own symbolic name and a
        // Fragment-Host naming the hello bundle's symbolic name; the jar holds no classes.
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "com.norbevia.p2pd.fragment");
        main.putValue("Fragment-Host", "com.norbevia.p2pd.hello");
        // Closing the stream writes the manifest entry, so the jar is complete before the folder
        // can pick it up.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        // Polls the framework's bundle list rather than a service answer, since a fragment offers
        // no service of its own.
        while (!installed("com.norbevia.p2pd.fragment"))
            Thread.sleep(250);
        assertTrue(jar.delete());
        while (installed("com.norbevia.p2pd.fragment"))
            Thread.sleep(250);
    }

    @Test
    public void xtsStaxRequestGetsTheHeaderOfAFaultEnvelope() throws Exception
    {
        // The fault carries requestContext rc-7 in its header and f-7 as its fault string; the
        // answer must keep both, each in its place.
        String fault = envelope("<bus:tracking><bus:requestContext>rc-7</bus:requestContext></bus:tracking>",
            "<SOAP-ENV:Fault><faultcode>Client</faultcode><faultstring>f-7</faultstring></SOAP-ENV:Fault>");
        // The fault, wrapped by soapFaultForm, is the header argument of the request envelope,
        // whose body is just <original/>.
        String body = soap("xtsStax", envelope(DispatcherServicesTest.soapFaultForm(fault), "<original/>")).body;
        // f-7 may appear anywhere, but rc-7 must appear before the first "Body>", that is, in the
        // answer's header; an answer with no "Body>" makes substring throw.
        assertTrue(body, body.contains("<faultstring>f-7</faultstring>") && body.substring(0, body.indexOf("Body>")).contains(">rc-7</"));
    }

    private static boolean installed(String symbolicName)
    {
        // The bundle context comes from the engine's context attributes under the OSGi handler's
        // key; getBundles lists installed fragments too, although a fragment cannot be started.
        BundleContext context = (BundleContext) PogoServlet.getPogoEngineStatic().getContextAttribute(OsgiHandler.POGO_BUNDLE_CONTEXT);
        for (Bundle bundle : context.getBundles())
            if (symbolicName.equals(bundle.getSymbolicName()))
                return true;
        // No installed bundle has that symbolic name; a bundle whose symbolic name is null never
        // matches, because equals is called on the argument.
        return false;
    }
}
