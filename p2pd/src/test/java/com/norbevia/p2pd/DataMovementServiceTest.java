/*
 * Drives data movement requests against a dispatcher started once for the class, using generated
 * SOAP stubs and one raw HTTP post. Stubs carry a biBusHeader with a capability list signed
 * through a CAMFactory signing session, and may add a passport. Specifications wrap a jobstream
 * named Top, and delivered tables are read back as CSV files under ../temp/dms. Threshold 0 gets a
 * finished reply in one call; threshold 1 gets a working reply that is then driven by wait,
 * release or cancel.
 */
package com.norbevia.p2pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.DataMovementServiceSpecification;
import com.norbevia.developer.schemas.bibus._3.DataMovementServiceStub;
import com.norbevia.developer.schemas.bibus._3.DataMovementService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.dms.DMServiceClient;
import com.norbevia.stubs.cm.CmStore.CmObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.TypeMappingRegistryImpl;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data movement service behind the async framework, on the data movement worker (the
 * child-process stand-in) that the service starts: async and synchronous runs of a specification,
 * the wait/release/cancel conversation, the capability check, and DMServiceClient's fault files.
 */
public class DataMovementServiceTest
{
    /**
     * Port returned by TestDispatcher.start; every stub and post in the class targets it.
     */
    private static int port;

    @BeforeClass
    public static void startDispatcher() throws Exception
    {
        // the shipped logging levels: at DEBUG the request logging of an envelope holding an empty
        // text node fails in dom4j's XMLWriter and takes the request down with it
        File logging = new File("../configuration/pogo_logging.xml");
        logging.getParentFile().mkdirs();
        // The source comes from the basedir system property, or ../../.. when it is unset;
        // REPLACE_EXISTING lets a rerun overwrite an earlier copy.
        Files.copy(new File(System.getProperty("basedir", "../../.."), "configuration/pogo_logging.xml").toPath(), logging.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        port = TestDispatcher.start();
        // The whole class fails at once if the engine is not ready within 60000 ms.
        assertTrue("engine never became ready", TestDispatcher.waitUntilReady(60000));
    }

    /**
     * A stub whose biBusHeader carries canUseSpecifications signed as the Content Manager signs it,
     * and the passport if one is given; it can send a HistoryLocation option.
     */
    private static DataMovementServiceStub stub(boolean capable, String passport) throws Exception
    {
        DataMovementService_ServiceLocator locator = new DataMovementService_ServiceLocator();
        QName type = new QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchOptionSearchPathSingleObject");
        ((TypeMappingRegistryImpl) locator.getTypeMappingRegistry()).getOrMakeTypeMapping("http://schemas.xmlsoap.org/soap/encoding/")
            .register(HistoryLocation.class, type, new BeanSerializerFactory(HistoryLocation.class, type), new BeanDeserializerFactory(HistoryLocation.class, type));
        DataMovementServiceStub stub = (DataMovementServiceStub) locator
            .getdataMovementService(new URL("http://localhost:" + port + "/p2pd/servlet/dispatch"));
        // With capable false no header is set, and the service answers with its capability fault.
        if (capable) {
            String caps = "<userCapabilities><item>canUseSpecifications</item></userCapabilities>";
            CAMFactory factory = new CAMFactory();
            factory.initialize(null);
            // The HMAC is taken over the UTF-8 bytes of caps, and the same caps string is placed
            // next to its signature in the header.
            String signature = Base64.getEncoder().encodeToString(factory.createSigningSession().hmac(caps.getBytes("UTF-8")));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the bus: prefix bound, so the root is read as biBusHeader
            // in the bibus namespace.
            dbf.setNamespaceAware(true);
            // A null passport leaves out the CAM element entirely.
            String header = "<bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
                + (passport == null ? "" : "<CAM><CAMPassport><id>" + passport + "</id></CAMPassport></CAM>") + "<bus:userCapabilityCache>"
                + caps + "<signature>" + signature + "</signature></bus:userCapabilityCache></bus:biBusHeader>";
            // The parsed biBusHeader element is attached to each call made through this stub.
            stub.setHeader("", "biBusHeader", new SOAPHeaderElement(dbf.newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(header.getBytes("UTF-8"))).getDocumentElement()));
        }
        return stub;
    }

    /** The run option the bibus stubs have no class for: <name>historyLocation</name><value>path</value>. */
    public static class HistoryLocation extends Option
    {
        /**
         * name defaults to historyLocation, so a new instance needs only setValue.
         */
        private String name = "historyLocation";
        private String value;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }

    private static DataMovementServiceSpecification spec(String jobstream)
    {
        DataMovementServiceSpecification spec = new DataMovementServiceSpecification();
        // The jobstream is always named Top, the name that the stored-task and fault-file tests
        // use.
        spec.setValue(new Specification("<specification><dataManagerPackage><jobstream name=\"Top\">" + jobstream
            + "</jobstream></dataManagerPackage></specification>"));
        return spec;
    }

    private static Option[] threshold(int primary)
    {
        AsynchOptionInt option = new AsynchOptionInt();
        // With 0 the tests expect conversationComplete in one reply; with 1 they expect a working
        // reply that needs wait calls.
        option.setName(AsynchOptionEnum.primaryWaitThreshold);
        option.setValue(primary);
        return new Option[] {option};
    }

    private static File table(String name) throws Exception
    {
        // getCanonicalFile resolves the .. once, so delete, read and exists all use the same
        // absolute path.
        return new File("../temp/dms/" + name + ".csv").getCanonicalFile();
    }

    @Test
    public void asyncRunWaitsUntilCompleteThenRelease() throws Exception
    {
        // Deleting first keeps a table left by an earlier run from passing the line count below.
        table("DMSASYNC").delete();
        DataMovementServiceStub dms = stub(true, null);
        AsynchReply reply = dms.runSpecification(spec("<procedure name=\"P\" seconds=\"2\"/><build name=\"B\"><source>"
            + "<row><id>1</id></row><row><id>2</id></row></source><delivery alias=\"A\" table=\"DMSASYNC\" key=\"id\"/></build>"),
            new ParameterValue[0], threshold(1));
        // With threshold 1 and a procedure of seconds="2", the first reply must still be working.
        assertEquals(AsynchReplyStatusEnum.working, reply.getStatus());
        // Each wait passes the primary request of the latest reply, and the loop repeats until the
        // status is complete.
        while (reply.getStatus() != AsynchReplyStatusEnum.complete)
            reply = dms.wait(reply.getPrimaryRequest(), new ParameterValue[0], threshold(1));
        String output = ((AsynchDetailUnstructuredData) reply.getDetails()[0]).getData().getValue();
        assertTrue(output, output.contains("<nInserts>2</nInserts>"));
        // Three lines for the two inserted rows: one line more than the rows.
        assertEquals(3, Files.readAllLines(table("DMSASYNC").toPath()).size());
        // Release ends the conversation, so the next wait on the same primary request must fault.
        dms.release(reply.getPrimaryRequest());
        try {
            dms.wait(reply.getPrimaryRequest(), new ParameterValue[0], threshold(1));
            fail("a wait on a released conversation must fault");
        } catch (AxisFault fault) {
            // dumpToString includes the fault detail, which is where the NO_SUCH_CONVERSATION code
            // is searched.
            assertTrue(fault.dumpToString(), fault.dumpToString().contains("NO_SUCH_CONVERSATION"));
        }
    }

    @Test
    public void synchronousRunAndTheCapabilityCheck() throws Exception
    {
        String build = "<build name=\"B\"><source><row><id>1</id></row></source><delivery alias=\"A\" table=\"DMSSYNC\"/></build>";
        // Threshold 0 makes the run answer in a single call.
        AsynchReply reply = stub(true, null).runSpecification(spec(build), new ParameterValue[0], threshold(0));
        assertEquals(AsynchReplyStatusEnum.conversationComplete, reply.getStatus());
        try {
            // The same specification sent without the signed capability header must be refused
            // with a fault.
            stub(false, null).runSpecification(spec(build), new ParameterValue[0], threshold(0));
            fail("a specification without the capability must be refused");
        } catch (AxisFault fault) {
            assertTrue(fault.dumpToString(), fault.dumpToString().contains("do not allow to run specification"));
        }
    }

    @Test
    public void storedTaskRunWritesItsHistory() throws Exception
    {
        // The Content Manager answers on the same dispatch URL, and logon leaves a passport in the
        // stub's biBusHeader, which is read back below.
        ContentManagerServiceStub cm = (ContentManagerServiceStub) new ContentManagerService_ServiceLocator()
            .getcontentManagerService(new URL("http://localhost:" + port + "/p2pd/servlet/dispatch"));
        cm.logon(new XmlEncodedXML("<credential><namespace>local</namespace><username>admin</username><password>admin</password></credential>"),
            new SearchPathSingleObject[0]);
        String passport = ((BiBusHeader) cm.getHeaderObject("", "biBusHeader")).getCAM().getCAMPassport().getId();
        HistoryLocation history = new HistoryLocation();
        // The history is written under this store ID, which the search below looks up.
        history.setValue("storeID(\"itophistory\")");
        // run takes the stored task path for Top instead of an inline specification, and sends the
        // zero threshold together with the history option.
        AsynchReply reply = stub(true, passport).run(new SearchPathSingleObject(DMServiceClient.makeTaskPath("Top")),
            new ParameterValue[0], new Option[] {threshold(0)[0], history});
        assertEquals(AsynchReplyStatusEnum.conversationComplete, reply.getStatus());
        // the job's log goes to the Content Manager as the gzip attachment of its history detail
        CmObject detail = TestDispatcher.getContentManager().getStore()
            .search("storeID(\"itophistory\")/historyDetailDataMovementService", null).get(0);
        // The data text is Base64 of gzip bytes: decoding and then gunzipping gives the UTF-8 log.
        String log = new String(IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(detail.getText("data"))))), "UTF-8");
        assertTrue(log, log.contains("jobstream Top ended"));
    }

    @Test
    public void requestWithCommentsAroundTheEnvelopeRuns() throws Exception
    {
        String caps = "<userCapabilities><item>canUseSpecifications</item></userCapabilities>";
        CAMFactory factory = new CAMFactory();
        factory.initialize(null);
        String signature = Base64.getEncoder().encodeToString(factory.createSigningSession().hmac(caps.getBytes("UTF-8")));
        // A raw post carries the comments before and after the envelope exactly as written; the
        // signature is built as in stub.
        TestDispatcher.Reply reply = TestDispatcher.post("/p2pd/servlet/dispatch", "text/xml; charset=UTF-8",
            "http://developer.norbevia.com/schemas/dataMovementService/1", "<!-- nightly load -->"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">"
            + "<SOAP-ENV:Header><bus:biBusHeader><bus:userCapabilityCache>" + caps + "<signature>" + signature + "</signature></bus:userCapabilityCache>"
            + "</bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><bus:runSpecification><specification><value>&lt;specification&gt;"
            + "&lt;dataManagerPackage&gt;&lt;jobstream name=\"Top\"&gt;&lt;procedure name=\"P\"/&gt;&lt;/jobstream&gt;&lt;/dataManagerPackage&gt;"
            + "&lt;/specification&gt;</value></specification><options><item><name>primaryWaitThreshold</name><value>0</value></item></options>"
            + "</bus:runSpecification></SOAP-ENV:Body></SOAP-ENV:Envelope><!-- end of load -->");
        assertTrue(reply.body, reply.body.contains(">conversationComplete<"));
    }

    @Test
    public void cancelStopsTheMovement() throws Exception
    {
        table("DMSLATE").delete();
        DataMovementServiceStub dms = stub(true, null);
        // The four-second procedure runs ahead of the build, so the cancel below arrives before
        // DMSLATE is delivered.
        AsynchReply reply = dms.runSpecification(spec("<procedure name=\"P\" seconds=\"4\"/><build name=\"B\"><source>"
            + "<row><id>1</id></row></source><delivery alias=\"A\" table=\"DMSLATE\"/></build>"), new ParameterValue[0], threshold(1));
        reply = dms.wait(reply.getPrimaryRequest(), new ParameterValue[0], threshold(1));
        // A single wait with threshold 1 returns while the procedure is still running.
        assertEquals(AsynchReplyStatusEnum.stillWorking, reply.getStatus());
        assertEquals(AsynchReplyStatusEnum.complete, dms.cancel(reply.getPrimaryRequest()).getStatus());
        // Sleeping past the procedure's four seconds gives an uncancelled movement time to write
        // DMSLATE, so its absence shows the cancel took effect.
        Thread.sleep(5000);
        assertFalse(table("DMSLATE").exists());
    }

    @Test
    public void clientWritesItsFaultToFiles() throws Exception
    {
        File out = Files.createTempDirectory("dmsclient").toFile();
        // The trailing slash matters because the expected fault file below is looked up directly
        // inside this directory.
        System.setProperty("DMSCLIENT_OUTPATH", out.getPath() + "/");
        // The client targets this dispatcher's port with task Top and 7; the fault file name below
        // is built from localhost, the port, Top and 7.
        DMServiceClient client = new DMServiceClient("localhost", String.valueOf(port), null, null, null, "none", "Top",
            7, 1, false, false, true, true, 0, false, false);
        client.runTest();
        File fault = new File(out, "DMSClient_dmsSDKRunData_AxisFault_localhost_" + port + "_Top_7.log");
        assertTrue(fault.getPath(), fault.exists());
        // The file must hold the capability refusal, the same text as the refused stub call.
        assertTrue(new String(Files.readAllBytes(fault.toPath()), "UTF-8").contains("do not allow to run specification"));
    }
}
