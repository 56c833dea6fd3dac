/*
 * Debug handler that returns a Diagnostics XML document with three child elements added in order:
 * Dispatcher, from the dispatcher host, port and capacity properties; Memory, from the JVM
 * runtime; and CM, from the content manager node id. The document is written into the response as
 * text/xml. An I/O failure while preparing the response is stored as a fault carrying the
 * request's b_action value.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.p2plb.config.ClusterManager;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DiagnosticHandler extends UtilHandlerBase 
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(DescribeHandler.class.getName());

    protected Element   xmlConfigData;
    PogoEngine          pogoEngine;
    HandlerPool         hp;

    public DiagnosticHandler()
    {
        super(cat);
    }

    public void compose_impl(PogoEngine engine) throws PogoException
    {
        pogoEngine = engine;
        xmlConfigData = getConfig();
    }

    public void invokeImpl(MessageContext mc) throws PogoException
    {
        BIBusEnvelope env = (BIBusEnvelope)mc.getProperty("request.envelope");
        String action = env.getFormValue("b_action");

        hp = pogoEngine.getHandlerPool();
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("Diagnostics");
        getDispatcherDiagnostics(root);
        getMemoryDiagnostics(root);
        getCMDiagnostics(root);

        ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
        try
        {
            PrintWriter pw = new PrintWriter(baosXML);
            pw.println(root.asXML());
            pw.close();
            prepareResponse(mc,"text/xml",baosXML.toByteArray());
        }
        catch (IOException x)
        {
            Fault f = new Fault("IOexception preparing response.",x);
            f.setMessageParameters(new Object []{action});
            mc.setFault(f);
        }
    }

    private void getMemoryDiagnostics(Element root)
    {
        Runtime rt = Runtime.getRuntime();
        // freeMemory is the unused part of the heap the JVM currently holds, and totalMemory is
        // that heap's current size, not the machine's memory.
        long fm = rt.freeMemory();
        long tm = rt.totalMemory();
        // Bytes are divided by 1000 for the KB label: 5,242,880 free bytes gives 5242.88 KB.
        double fmkb = fm / 1000.0;
        double tmkb = tm / 1000.0;
        Element e = root.addElement("Memory");
        e.addAttribute("Amount_of_free_memory_in_the_system", Double.toString(fmkb) + " KB");
        e.addAttribute("Total_memory_in_the_JVM", Double.toString(tmkb) + " KB");
    }

    private void getDispatcherDiagnostics(Element root)
    {
        Element e = root.addElement("Dispatcher");
        String host = PropertyInserter.getProperty("dispatcher.host");
        String port = PropertyInserter.getProperty("dispatcher.port");
        String capacity = PropertyInserter.getProperty("dispatcher.capacity");
        // Defaulting here means the capacity attribute always carries a value, even when the
        // property is unset or blank.
        if (capacity == null || capacity.length() == 0)
        {
            capacity = "1.0";
        }
        e.addAttribute("host", host);
        e.addAttribute("port", port);
        e.addAttribute("capacity", capacity);
        PogoEngineContext context = pogoEngine.getContext();
        ClusterManager clusterManager = (ClusterManager)context.getAttribute("com.norbevia.p2plb.clusterManager");
    }

    private void getCMDiagnostics(Element root)
    {
        Element e = root.addElement("CM");
        // Host and port both come from the content manager node id held by NodeIdGuidMapper, and
        // the int port is written as decimal text.
        String host = NodeIdGuidMapper.getContentManagerNID().getHost();
        String port = Integer.toString(NodeIdGuidMapper.getContentManagerNID().getPort());
        e.addAttribute("host", host);
        e.addAttribute("port", port);
    }
}
