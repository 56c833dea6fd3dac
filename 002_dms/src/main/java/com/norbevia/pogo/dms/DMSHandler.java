/*
 * Serves data movement requests: invokeImpl (synchronous, null AsyncContext) and asyncInvoke both
 * feed processRequest, which dispatches on the first SOAP body element. The run paths build
 * command-argument elements, send the request to the DMC through the shared requestInvoker, then
 * poll with wait requests until the status leaves working. The task specification comes from the
 * content store for run and validate, and from the request itself for the Specification variants.
 * Per-conversation values pass between these steps through DMSContext. contextualize must run
 * before compose_impl, which must run before configure and start, since each one uses what the
 * previous created.
 */
package com.norbevia.pogo.dms;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.Asyncable;
import com.norbevia.pogo.http.mime.MimeParseInputStream;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.QueueableRequestReportingHandler;
import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.reportservice.IRSHandler;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Handler for the data movement service. It manages the DMC processes through a
 * process manager and forwards run, validate, wait, release and cancel requests to them.
 *
 * @see ReportServerQueue
 * @see ProcessManager
 */
public class DMSHandler extends BasicHandler implements IRSHandler, Asyncable {

    /**
     * Starting sleep in milliseconds before each wait in loopWaitUntilDone. The loop raises it
     * after the 10th, 20th and 50th wait.
     */
    private static final int WAIT_LOOP_SLEEP_INTERVAL = 1000;
    /**
     * Set in contextualize by instantiating the class named by the objectFactory attribute. The
     * queue, in-progress list, process manager, executing-request list and invoker all come from
     * it, so it is null until contextualize has run.
     */
    private DMSComponentFactory componentFactory = null;
    private static final QName GET_VERSION_RESPONSE = DocumentHelper.createQName("getVersionResponse", BIBusEnvelope.NS_BUS);
    static final QName BUS_conversation = DocumentHelper.createQName("conversation",
            BIBusEnvelope.NS_BUS);
    /**
     * Rebuilt on every configure or reconfigure call. start and the run, wait and memo paths read
     * the content-store URL or local configuration from it, so it stays null until configure runs.
     */
    public DMSConfiguration dmsConfig;

    /**
     * Property name handed out by getProcessUseLimitPropertyName.
     */
    private static final String INTERACTIVE_PROCESS_USE_LIMIT = "DISP.InteractiveProcessUseLimit";

    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    protected static final int DEFAULT_NOTIFICATION_INTERVAL = 60 * 1000;

    /**
     * Held in milliseconds. compose_impl replaces it when the notificationTimeInterval init
     * parameter is present, multiplying its seconds by 1000, so "30" becomes 30000.
     */
    protected int notificationTimeInterval = DEFAULT_NOTIFICATION_INTERVAL;

    /**
    *Used to indicate whether report server uses ssl
    */
    private boolean usessl;

    /**
    * Expiration time for in-progress requests. The default interval is 30sec.
    */
    private long requestExpirationTime = 30000L;

    /**
    * Indicates if report server shall pre-start processes.
    * <p>Note: by default the property is set to <code>false</code>.</p>
    */
    private boolean prestartProcess = false;

    /**
     * Replaced by a fresh Properties object on every getDMSProperty call, so it holds only the
     * most recently loaded file.
     */
    private Properties dmsProperties;

    /**
     * The handler's logger
     */
    static final Logger       logger = Hierarchy.getDefaultHierarchy().getLoggerFor(DMSHandler.class.getName());
    
    /**
     * Wraps the class logger and is used for the request, response and async-context dumps of each
     * step.
     */
    static final DMSLogger myLogger = new DMSLogger(logger);
    
    /**
     * Logger registered under DMSAsyncService's class name rather than this handler's.
     */
    static final Logger aslog = Hierarchy.getDefaultHierarchy().getLoggerFor(DMSAsyncService.class.getName());

    /**
     * Keeps process list.
     */
    protected DMSProcessManager processManager;

    /**
     * The internal service queue.
     */
    ReportServerQueue             dmsQueue;

    /**
     * All requests currently being processed.
     */
    ReportServerInProgressRequests  inProgressRequests;


    /**
     * Created in contextualize before the invoker, because createRequestInvoker passes it to the
     * factory.
     */
    private InteractiveReportExecutingRequests executingRequests;

    /**
     * Invoker of requests sent to the DMC.
     */
    private DMSRequestInvoker requestInvoker = null;

    
    /**
     * Found by name in compose_impl. testFinishedStopping returns at once while it is null.
     */
    private QueueableRequestReportingHandler queueableReportingHandler;
    
    /**
     * Name of the MessageContext property that holds the cleanup list, read from the
     * cn_cleanup_list attribute in compose_impl. It is also given to the invoker and read by
     * logCleanables.
     */
    public String                 cleanListName;

    /**
     * Prefix for constructMessageID: a tail of "badInput" gives "DMSHandler.badInput".
     */
    private String                errorMessageCodePrefix = "DMSHandler.";

    public DMSHandler() {
        // Hands the class-wide logger to BasicHandler.
        super(logger);
    }

    /**
     * Replaces whatever response attachments the MessageContext held with a single gzip attachment
     * built from content. It also turns on multipart output and sets a fresh boundary. The
     * existing iterator is only tested for null, for logging.
     */
    public void addAttachments(String content, MessageContext mc, AsyncContext ac) {
        final String thisMethod = "addAttachments: ";
        Iterator responseAttachments = (Iterator) mc.getProperty("response.attachments");
        if (responseAttachments == null) {
            logger.debug(thisMethod + "No ATTACHMENT found" );
        }
        //now write output into a new attachment
        SequenceInputStream sequenceStream = createAttachment(content);
        // A one-element collection whose iterator becomes the new response.attachments value.
        Vector v = new Vector(1);
        v.add(sequenceStream);
        mc.setProperty("multipart", Boolean.TRUE);
        // A new boundary each call, so repeated calls never reuse a previous one.
        mc.setProperty("response.boundary", StringUtils.getUniqueValue());
        mc.setProperty("response.attachments", v.iterator());
        logger.debug(thisMethod + " MessageContext " + "response.attachments" + " set to contain one attachment");

    }
    
    /**
     * Builds one MIME part as two buffers: a plain header block ending in a blank line, then the
     * UTF-8 bytes of input gzip-compressed. A SequenceInputStream reads them in that order.
     * getAttachmentData reverses this layout: it skips to the blank line and gunzips the rest.
     */
    public SequenceInputStream createAttachment(String input){
        byte[] xmlBytes = null;
        // save content
        try {
            xmlBytes = input.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            logger.error("createAttachment - Error getting UTF-8 bytes " + ex);
        }
        
        // Kept separate so that only the body is compressed and the headers stay readable text.
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        
        //GZIP
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(dataStream);
        }
        catch (Exception e) {
            logger.error("createAttachment -  Error creating zip stream " + e);
        }


        StringBuffer sb = new StringBuffer();

        // Header lines end in CRLF. The lone CRLF appended after them is the blank line that
        // separates headers from body.
        sb.append("Content-Type: text/xml; charset=utf-8\r\n");
        sb.append("Content-Transfer-Encoding: binary\r\n");
        sb.append("Content-Encoding: gzip\r\n");
        sb.append("\r\n");

        try {
            // Uses the platform default charset, which leaves these ASCII-only header lines
            // unchanged.
            headerStream.write(sb.toString().getBytes());
            
            gos.write(xmlBytes, 0, xmlBytes.length);
            // Closing the gzip stream writes its trailer into dataStream. Without it the bytes
            // copied below would not form a complete gzip stream.
            gos.close();
        }
        catch (IOException e) {
            logger.error("createAttachment : " + e.getMessage());
        }

        // Both buffers are snapshotted only after gos is closed, so the data snapshot holds the
        // whole compressed body.
        ByteArrayInputStream headerInStream = new ByteArrayInputStream(headerStream.toByteArray());
        ByteArrayInputStream dataInStream = new ByteArrayInputStream(dataStream.toByteArray());
        // Reads all header bytes first, then the compressed data, giving one continuous part.
        SequenceInputStream sequenceStream = new SequenceInputStream(headerInStream, dataInStream);
        return sequenceStream;
    }
    

    /**
    * This method is called by the pogo framework whenever a synchronous request arrives.
    */
    public void invokeImpl(MessageContext mc) {
        // The null AsyncContext marks the request as synchronous. processRequestWait uses that to
        // rename the complete status and to detach the response rather than the fault.
        final String thisMethod = "DMSHandler.invokeImpl : "; 
        logger.debug(thisMethod + "sync invoke " + mc.toString());
        processRequest(mc, null);
    }

    /**
     * Creates the DMS configuration from the handler's components and applies the given configuration.
     */
    public void configure(Configuration aConfig) {
        // Hands the configuration object the process manager, in-progress list, invoker and queue
        // that exist at this moment, so these must already be built by contextualize and
        // compose_impl. inProgressRequests must be a DMSInProgressRequests or the cast throws
        // ClassCastException.
        dmsConfig =  new DMSConfiguration(this, processManager, (DMSInProgressRequests) inProgressRequests, requestInvoker, dmsQueue);
        dmsConfig.configure(aConfig);
    }
    
    // Issues request to release the conversation
    public void processRequestRelease(MessageContext mc) {
    	
        // Turns the current request body into a release call and sends it to the DMC on the same
        // MessageContext. It has no catch, so invoke failures reach the caller; the wait and run
        // paths call it inside their own Throwable handlers.
        final String thisMethod = "processRequestRelease: ";
        logger.debug(thisMethod + "start");
        
        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        Element body = requestEnvelope.getBody();
        // Removes at most one earlier method element. A body of [run, wait] loses run and keeps
        // wait, then gets release appended, giving [wait, release].
        removePreviousMethods("release", body);
        boolean releaseFound = false;
        for (Iterator itElems = body.elementIterator(); itElems.hasNext(); ) {
            Element child = (Element) itElems.next();
            if (child.getName().equals("release") ) {
                logger.debug(thisMethod + "found " + "release" + " Element");
                releaseFound = true;
            }
        }
        // Appends release only when none is left, so a release already in the body is not doubled.
        if (!releaseFound) {
            body.addElement("release");
        }

        requestInvoker.invoke(mc);
        
        myLogger.logResponse("RELEASE_FROM_DMC", mc, null);
    }

    /**
     * Sends Cancel request to DMC
     * Replaces 'biBusHeader' in the SOAP Header with the one stored in the context
     * 
     * @param mc
     */
    public void processRequestCancel(MessageContext mc, AsyncContext ac) {
        // Puts back the biBusHeader saved from the DMC's run response, then converts the body to a
        // cancel call and invokes the DMC.
        final String thisMethod = "processRequestCancel: ";
        logger.debug(thisMethod + "start");

        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        Element body = requestEnvelope.getBody(); 
        
        // When no header was stored, or reading it failed, the retrieved value is null and
        // replaceBiBusHeader leaves the incoming header unchanged.
        replaceBiBusHeader(requestEnvelope.getHeader(), (retrieveBisBusHeaderFromContext(mc, ac)), mc, ac);
        
        removePreviousMethods("cancel", body);
        
        boolean cancelFound = false;
        for (Iterator itElems = body.elementIterator(); itElems.hasNext(); ) {
            Element child = (Element) itElems.next();
            if (child.getName().equals("cancel") ) {
                logger.debug(thisMethod + "found " + "cancel" + " Element");
                cancelFound = true;
            }
        }
        if (!cancelFound) {
            body.addElement("cancel");
        }
        
        myLogger.logRequestEnvelope("CANCEL", mc, ac);
        
        requestInvoker.invoke(mc);
        
        myLogger.logResponse("CANCEL_FROM_DMC", mc, ac);
    }
    
    

    /**
     * Saves the biBusHeader from the DMC's run response under the key biBusHeader, where
     * processRequestCancel later reads it. Failures are logged at debug level only and never stop
     * the run.
     */
    private void storeBiBusHeaderInContext(Element biBusHeader, MessageContext mc, AsyncContext ac) {
        final String thisMethod = "DMSHandler.storeHeaderInContext: ";

        try {
            DMSContext.setProperty("biBusHeader", biBusHeader, mc, ac);
        } catch (Throwable t) {
            logger.debug(thisMethod + "Failed to store biBusHeader " + t);
        }
    }

    /**
     * Returns null both when nothing was stored and when the lookup throws, so callers see a
     * single "no header" case.
     */
    private Element retrieveBisBusHeaderFromContext(MessageContext mc, AsyncContext ac) {
        final String thisMethod = "DMSHandler.retrieveHeaderFromContext: ";

        Element headerElement = null;
        try {
            headerElement = (Element)DMSContext.getProperty("biBusHeader", mc, ac);
        } catch (Throwable t) {
            logger.debug(thisMethod + "Failed to retrieve request body " + t);
        }
        return headerElement;
    }

    /**
     * Swaps the first biBusHeader child of soapHeader for the replacement. If soapHeader has no
     * biBusHeader, nothing is added.
     */
    private void replaceBiBusHeader(Element soapHeader, Element replacementBiBusHeader,
            MessageContext mc, AsyncContext ac) {
        final String thisMethod = "DMSHandler.replaceBiBusHeader: ";

        if (replacementBiBusHeader == null) {
            logger.debug(thisMethod + "replacementBiBusHeader is null");
            return;
        }

        for (Iterator itElems = soapHeader.elementIterator(); itElems.hasNext();) {
            Element child = (Element) itElems.next();
            logger.debug(thisMethod + "found " + child.getName() + " Element in original header");
            if (child.getName().equals("biBusHeader") ) {
                soapHeader.remove(child);
                logger.debug(thisMethod + "removed " + child.getName() + " Element");
                // dom4j refuses to add a node that still has a parent, so the replacement is first
                // cut loose from the document it came from.
                replacementBiBusHeader.detach();
                logger.debug(thisMethod + "detached " + replacementBiBusHeader.getName() + " Element");
                soapHeader.add(replacementBiBusHeader);
                logger.debug(thisMethod + "added " + replacementBiBusHeader.getName() + " Element");
                // Stops right after changing the header's children, so iteration does not continue
                // over a modified element list.
                break;
            }
        }
    }


    /**
     * Removes document-level nodes of the given type, such as comments before or after the root
     * element. Nodes inside the root are untouched. Iterating over an ArrayList copy of
     * doc.content() lets doc.remove run without disturbing the loop.
     */
    private void removeRootNodes(Document doc, short nodeType) {
        for (Iterator nodeIterator = new ArrayList(doc.content()).iterator(); nodeIterator.hasNext(); ) {
            Node node = (Node)nodeIterator.next();
            if (nodeType == node.getNodeType()) {
                doc.remove(node);
            }
        }

    }

    /**
     * Removes the first body child, in document order, that matches a rule, then stops. run,
     * runSpecification, validate and validateSpecification always match. wait matches for release
     * and cancel. cancel matches for release and cancel. release matches only for release. For
     * "wait" only the four run-type names match.
     */
    private void removePreviousMethods(String currentMethod, Element body) {
        final String thisMethod = " removePreviousMethods: "  + currentMethod;

        for (Iterator itElems = body.elementIterator(); itElems.hasNext(); ) {
            Element child = (Element) itElems.next();
            if (child.getName().equals("run") ) {
                body.remove(child);
                logger.debug(thisMethod + "removed " + child.getName() + " Element");
                break;
            }
            if (child.getName().equals("runSpecification") ) {
                body.remove(child);
                logger.debug(thisMethod + "removed " + child.getName() + " Element");
                break;
            }
            if (child.getName().equals("validate") ) {
                body.remove(child);
                logger.debug(thisMethod + "removed " + child.getName() + " Element");
                break;
            }
            if (child.getName().equals("validateSpecification") ) {
                body.remove(child);
                logger.debug(thisMethod + "removed " + child.getName() + " Element");
                break;
            }
            // Because wait is removed only for release and cancel, a wait call keeps an existing
            // wait element. processRequestWait then finds it and does not add a second one.
            if ((currentMethod.equals("release") || (currentMethod.equals("cancel"))) &&  
                 child.getName().equals("wait") ) {
                body.remove(child);
                logger.debug(thisMethod + "removed " + child.getName() + " Element");
                break;
            }
            if (currentMethod.equals("release") &&  
                 child.getName().equals("cancel") ) {
                body.remove(child);
                logger.debug(thisMethod + "removed " + child.getName() + " Element");
                break;
            }
            if (currentMethod.equals("release") &&  
                    child.getName().equals("release") ) {
                   body.remove(child);
                   logger.debug(thisMethod + "removed " + child.getName() + " Element");
                   break;
            }
            if (currentMethod.equals("cancel") &&  
                    child.getName().equals("cancel") ) {
                   body.remove(child);
                   logger.debug(thisMethod + "removed " + child.getName() + " Element");
                   break;
            }
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks, closes it, and returns every byte read.
     */
    private byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];

        // read returns -1 at end of stream. A 0-byte read just loops again.
        for (int iread; (iread = is.read(buf)) > -1;) {
            bos.write(buf, 0, iread);
        }
        
        is.close();
        return bos.toByteArray();
    }

    /**
     * Decodes an attachment laid out as createAttachment builds it: header lines up to a blank
     * line, then a gzip body holding UTF-8 text. Any failure after the cast yields the empty
     * string.
     */
    private String getAttachmentData(Object attachment) {
        final String thisMethod = "DMSHanlder.getAttachmentData: ";

        String strAtt = "";
        MimeParseInputStream isAtt = (MimeParseInputStream)attachment;
        try {
            logger.debug(thisMethod + "ATTACHMENT available " + isAtt.available());

            // skip the attachment header up to the first empty line
            StringBuffer readSoFar = new StringBuffer();
            // The empty body is intended: DMSUtil.isEmptyLineAfterRead consumes input and appends
            // it to readSoFar, and the loop ends once it reports a blank line.
            while (!DMSUtil.isEmptyLineAfterRead(isAtt, readSoFar)) {
            }
            logger.debug(thisMethod + " ATTACHMENT HEADER \n" + readSoFar);
            InputStreamReader isr = new InputStreamReader(new GZIPInputStream(isAtt), "UTF-8");
            StringBuffer buffer = new StringBuffer(); 
            int ch;
            Reader in = new BufferedReader( isr );
            try {
                // Reads the decompressed text one character at a time through the buffered reader
                // until -1.
                while ((ch = in.read()) > -1) {
                  buffer.append((char)ch);
                }
            }
            catch (Throwable t) {
                logger.error(thisMethod + "unzip throwable " + t.toString());
                // Returns the still-empty strAtt, so text decoded before a mid-stream failure is
                // dropped.
                return strAtt;
            }
            in.close();
            strAtt = new String (buffer);
        }
        catch (Exception e) {
            logger.error(thisMethod + e);
        }
        catch (Throwable t) {
            logger.error(thisMethod + t);
        }
        // The guard avoids building the possibly large attachment string when debug logging is
        // off.
        if (logger.isDebugEnabled()) {
            logger.debug(thisMethod + "ATTACHMENT data <<<\n\r " + strAtt + ">>>");
        }
        
        return strAtt;
    }

    public void testMemo(BIBusEnvelope requestEnvelope) {
       // Sends a fixed test memo through DMSCMAccess.sendEmail to the content-store URL held in
       // dmsConfig. It needs configure to have run first.
       DMSCMAccess cm = new DMSCMAccess(logger);
       String cmURL = dmsConfig.getCmURL();
       
       cm.sendEmail(cmURL, "/content/folder[@name=&apos;dataMovementTasks&apos;]/agentDefinition[@name=&apos;TestMemo&apos;]/memo", "sender@mail.example", "recipient@mail.example", "recipient@mail.example", "Test: Sent from DMS via Delivery Service", "Please ignore");


    }
    
    
    /**
     * Processes the response attachments: the first one may carry the complete result,
     * the second one the messageString text of a SOAP Fault.
     *
     * @param mc
     * @param ac
     * @param responseBody
     * @param soapFault
     */
    private void processAttachments(MessageContext mc, AsyncContext ac, Element responseBody, Element soapFault) {
        // Handles attachments by position. Index 0 may hold a complete result document that
        // replaces the inline result. Index 1 holds the fault's messageString text. Later indexes
        // are logged and skipped.
        final String thisMethod = "processAttachments: ";

        Iterator responseAttachments = (Iterator) mc.getProperty("response.attachments");
        
        if (responseAttachments == null) {        
            logger.debug(thisMethod + "No ATTACHMENT found" );
            return;
        }

        int idxAttachment = -1;
        while (responseAttachments.hasNext()) {
            // Incremented before the checks, so the first attachment gets index 0.
            ++idxAttachment;
            Object attachment = responseAttachments.next();
            
            logger.debug(thisMethod + "ATTACHMENT class " + attachment.getClass());

            if (idxAttachment > 1) {
                logger.debug(thisMethod + "Unexpected Attachment " + idxAttachment);
                continue;
            }
            
            if (idxAttachment == 1) {
                
                // Read before the fault check, so this attachment is consumed even when it is then
                // ignored.
                String messageStringText = getAttachmentData(attachment);

                if (soapFault == null) {
                    logger.debug(thisMethod + "Unexpected messageString Attachment " + idxAttachment);
                    continue;
                }

                // local-name() tests match the detail/exception/message/messageString path
                // whatever namespace prefixes the fault uses.
                Element messageStringElement = (Element)(soapFault.selectSingleNode("//*[local-name()='detail']/*[local-name()='exception']/*[local-name()='message']/*[local-name()='messageString']"));
                if (messageStringElement == null) {
                    logger.error(thisMethod + "Element messageString missing from SOAP Fault");
                    continue;
                }
                
                String historyLocation = null;
                try {
                    historyLocation = (String) DMSContext.getProperty("historyLocation", mc, ac);
                    logger.debug(thisMethod + " retrieved historyLocation = " + historyLocation);
                } catch (Exception e) {
                    logger.debug(thisMethod + " Failed to retrieve historyLocation");
                }

                // With a history location the inline text is kept, and the attachment text reaches
                // history instead through jobOutputError, which processRequestWait reads when the
                // details data is empty.
                if (historyLocation == null) { //only replace the messageString text when no history location is set
                    messageStringElement.setText(messageStringText);
                }

                // The text is saved as jobOutputError whenever history is requested or the stored
                // attachment encoding is MIME or MIMECompressed.
                if ( (historyLocation != null) || usingAttachments(mc, ac)) {
                                         
                    try {
                        DMSContext.setProperty("jobOutputError", messageStringText, mc, ac);
                    } catch (Exception e) {
                        logger.debug(thisMethod + "Failed to store messageStringText " + e.toString());
                    }
                }
                
                continue;
            }
            
            try {
                String strAtt = getAttachmentData(attachment);
                // A cheap text test before parsing. An attachment without "<result" leaves the
                // inline result as it is.
                int idxResult = strAtt.indexOf("<result", 0);
                if (idxResult > -1) { //replace result
                    Document resultDoc = DocumentHelper.parseText(strAtt);
                    logger.debug(thisMethod + "result parsed " );
                    
                    Element newResultElement = resultDoc.getRootElement();
                    
                    // An XPath starting with // is evaluated from the document root, so this finds
                    // the first response element anywhere in the envelope document.
                    Element responseElement = (Element)(responseBody.selectSingleNode("//*[local-name()='response']"));
                    
                    for (Iterator respElems = responseElement.elementIterator(); respElems.hasNext(); ) {
                        Element child = (Element) respElems.next();
                        if (child.getName().equals("result")) {
                            //replace the result element with the one from the attachment
                            responseElement.remove(child);
                            logger.debug(thisMethod + "removed " + child.getName() + " Element"); 
                            // The replacement is appended at the end of the response's children,
                            // so its position among siblings can change. Only the first result
                            // child is replaced because of the break.
                            responseElement.add(newResultElement);
                            logger.debug(thisMethod + "added " + newResultElement.getName() + " Element from Attachment"); 
                            break;
                        }
                    }
                }
                else {
                    logger.debug(thisMethod + "Complete Result not found in Attachment");
                }
            }
            catch (Exception e) {
                // Parse errors and a missing response element end up here and are logged only, so
                // the response keeps its original result.
                logger.debug(thisMethod + e);
            }   
        }
    }



    /**
     * 
     * This method issues WAIT request and if its final - continue with processing
     * 
     * @param mc
     */
    private String processRequestWait(MessageContext mc, AsyncContext ac) {
        // Sends one wait to the DMC and post-processes the answer. It returns the text of
        // response/result/status, or "" when the invoke fails with a non-Exception Throwable.
        // Order: rewrite the body, fix the SOAP action, invoke, apply attachments, run cleanup,
        // read status, save job output, write history, then handle any fault.
        final String thisMethod = "processRequestWait: ";
        logger.debug(thisMethod + "start");
        
        String status = "";

        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        
        Element body = requestEnvelope.getBody();
        logger.debug("RESPONSE BODY : " + body.getText());

        myLogger.logRequestEnvelope("WAIT", mc, ac);

        
        // Strips at most one run-type element. An existing wait element survives and is detected
        // below.
        removePreviousMethods("wait", body);
        
        boolean waitFound = false;
        for (Iterator itElems = body.elementIterator(); itElems.hasNext(); ) {
            Element child = (Element) itElems.next();
            if (child.getName().equals("wait") ) {
                logger.debug(thisMethod + "found " + "wait" + " Element");
                waitFound = true;
            }
        }
        
        String action = (String)mc.getProperty("request.soapaction");
        logger.debug(thisMethod + " property " + "request.soapaction" + " = " + action);


        // Appends the absolute suffix after the service name. "urn:svc/dataMovementService/1"
        // becomes "urn:svc/dataMovementService/1.absolute", and anything after the name is
        // dropped, so ".../dataMovementService/2" also becomes
        // ".../dataMovementService/1.absolute". The new value is stored on mc, so later waits skip
        // this branch.
        if (!action.endsWith(".absolute")) {
            int idx = action.indexOf("dataMovementService");
            String absoluteAction = action.substring(0, idx) + "dataMovementService/1.absolute";
            mc.setProperty("request.soapaction", absoluteAction); 
            action = (String)mc.getProperty("request.soapaction");
            logger.debug(thisMethod + " set MessageContext property  " + "request.soapaction" + " to " + action);

        }

        if (!waitFound) {
            body.addElement("wait");
        }

        // An Exception is only logged and processing goes on with whatever response envelope mc
        // holds. A non-Exception Throwable instead releases the conversation, sets a Fault and
        // returns "", which ends loopWaitUntilDone.
        try {
            logger.debug(thisMethod + "requestInvoker " + requestInvoker);
            requestInvoker.invoke(mc);
            myLogger.logResponse("WAIT_FROM_DMC", mc, ac);
        } catch (Exception e) {
            logger.debug(thisMethod + "Failed to invoke wait against DMC " + e);
        } catch (Throwable t) {
            logger.debug(thisMethod + "Failed to invoke wait against DMC " + t);
            // Try to release conversation ...
            try {
                logger.debug(thisMethod + "Trying to release conversation in DMC ");
                // Reuses the same MessageContext: the release path strips the wait element and
                // appends release.
                processRequestRelease(mc);
                String msg = "Failed to invoke wait against DMC " + t;
                logger.debug(thisMethod + msg);
                Fault f = new Fault(msg); 
                f.addDetail(msg);
                mc.setFault(f);
                DMSContext.setProperty("Fault", f, mc, ac);
                logger.debug(thisMethod + "Released conversation in DMC and set Fault");
            } catch (Throwable t1) {
                logger.debug(thisMethod + "Failed to invoke release against DMC " + t);
            }
            return status;
        }

        // The wait path reads the envelope under "response.envelope", while the run paths build
        // the key from mc.getResponseName().
        BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty("response.envelope");

        Element responseBody = responseEnvelope.getBody();
        
        Element soapFault = responseEnvelope.getFault();
        
        // Attachments are applied first, so a complete result from the attachment replaces the
        // inline one before the status is read from it.
        processAttachments(mc, ac, responseBody, soapFault);
        
        try {
            // Runs the cleanup list named by cn_cleanup_list after every wait. A PogoException
            // from the attribute lookup is logged and the wait goes on.
            DMSUtil.doCleanup(mc, getRequiredAttribute(logger, "cn_cleanup_list"), logger);
        } catch (PogoException e) {
            logger.error(thisMethod + e);
        }

        Element statusElement = (Element)(responseBody.selectSingleNode("//*[local-name()='response']/*[local-name()='result']/*[local-name()='status']"));
        status = statusElement.getText();
        logger.debug(thisMethod + " status from = " + status); 

        // For synchronous callers the response shows conversationComplete instead of complete. The
        // local status keeps "complete", so the caller and the history check below still see
        // "complete".
        if ((ac == null) && (status.equals("complete"))) {
            logger.debug(thisMethod + " resetting status from = " + status); 
            statusElement.setText("conversationComplete");
            // Selected again only so the debug line shows the changed text.
            statusElement = (Element)(responseBody.selectSingleNode("//*[local-name()='response']/*[local-name()='result']/*[local-name()='status']"));
            logger.debug(thisMethod + " status reset to = " + statusElement.getText()); 
        }
        
        // Returning here when no details data exists also skips the jobOutput, history and fault
        // handling below.
        Element details = (Element)(responseBody.selectSingleNode("//*[local-name()='response']/*[local-name()='result']/*[local-name()='details']/*[local-name()='item']/*[local-name()='data']"));
        if (details == null) {
            logger.debug(thisMethod + " no DETAILS");
            return status; //no details so far
        }
        
        String jobOutput = details.getText();
        logger.debug(thisMethod + " DETAILS = " + jobOutput); 
        
        String historyLocation = null;
        try  {
            historyLocation = (String)DMSContext.getProperty("historyLocation", mc, ac);
            logger.debug(thisMethod + " retrieved historyLocation = " + historyLocation);
        } catch (Exception e) {
            logger.debug(thisMethod + " Failed to retrieve historyLocation");
        }
        
        try  {
            // Stored after each wait, so the value from the last wait wins.
            DMSContext.setProperty("jobOutput", jobOutput, mc, ac);
        } catch (Exception e) {
            logger.debug(thisMethod + "Failed to store jobOutput " + e);
        }
        
        logger.debug(thisMethod + " historyLocation = " + historyLocation);
        logger.debug(thisMethod + " status = " + status);
        
        // History is written once the conversation faulted or completed and a history location was
        // given. It receives the job output, or when that is empty, the jobOutputError text saved
        // by processAttachments.
        if (((soapFault != null) || (status.equals("complete"))) && (historyLocation != null)) {
            String cmURL = dmsConfig.getCmURL();
            String cmData = null;
            if (!(jobOutput.equals(""))) {
                cmData = jobOutput;
            }
            else {
                try  {
                    cmData = (String)DMSContext.getProperty("jobOutputError", mc, ac);
                } catch (Exception e) {
                    logger.debug(thisMethod + "Failed to store jobOutputError " + e);
                }
            }
                    
            addHistoryDetails(logger, cmURL, historyLocation, requestEnvelope, cmData);
        }
        

        // Synchronous calls drop the response element so the fault alone is returned. Asynchronous
        // calls detach the fault and keep it as originalSoapFault in the context for later use.
        if (soapFault != null) { //exception
            logger.debug(thisMethod + "SOAP Fault ");
            if (ac == null) { //sync
                logger.debug(thisMethod + "SOAP Fault in sync request - detaching response ");
                Element response = null;
                  response = (Element)(responseBody.selectSingleNode("//*[local-name()='response']"));
                  if (response == null) {
                      logger.debug(thisMethod + "SOAP Fault in sync request - response NOT found ");
                  }
                  else {
                      response.detach();
                      logger.debug(thisMethod + "SOAP Fault in sync request - response detached ");
                  }
            }
            else {
                soapFault.detach();
                try  {
                    DMSContext.setProperty("originalSoapFault", soapFault, mc, ac);
                } catch (Exception e) {
                    logger.debug(thisMethod + "Failed to store soapFault " + e);
                }
            }
        }
        return status;
    }
    

    /**
     * Stores the attachment encoding request option in the context
     * @param mc
     * @param ac
     */
    public void saveAttachmentOption (MessageContext mc, AsyncContext ac) {

        final String thisMethod = "DMSHandler.saveAttachmentOption : ";

        // Stored even when the option is absent. usingAttachments later treats any value other
        // than MIME or MIMECompressed as "no attachments".
        String attachmentsOption = DMSUtil.getRequestOption("attachmentEncoding", mc);
        
        try {
            DMSContext.setProperty("attachmentEncoding", attachmentsOption, mc, ac);
        }
        catch (Exception e) {
            logger.debug(thisMethod + " attachmentOption error " + e.getMessage());
        }
    }
    

    /**
     * Retrieves the DMS task specification from Content Manager, adds the command arguments
     * to the request and sends it to the DMC, then waits until the conversation is done.
     */
    private void processRequestRun(MessageContext mc, AsyncContext ac, boolean validateOnly) throws PogoException {
        // Resolves the conversation ID, reads the task path from the run or validate element,
        // fetches its specification from the content store, adds passport, specification and
        // command arguments to the method element, invokes the DMC, saves the historyLocation
        // option, then polls until done. Empty path or specification sets a Fault and throws
        // PogoException.
        final String thisMethod = "processRequestRun: ";
        logger.debug(thisMethod + "start");
        
        myLogger.logRequestEnvelope("RUN", mc, ac);
        
        if (!DMSUtil.runSpecAllowed(this, mc, ac)) {
                return; //sync
        }

        saveAttachmentOption(mc, ac);
        
        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        
        String mcConversationID = (String)mc.getProperty("conversation.id");
        logger.debug(thisMethod + "MessageContext conversationID " + mcConversationID);
        // Without a conversation.id property, the envelope's tracking request context serves as
        // the ID.
        if (mcConversationID == null) {
            mcConversationID = requestEnvelope.getTrackingRequestContext();
        }
        
        // Synchronous calls use the MessageContext ID. Asynchronous calls use the AsyncContext's
        // conversation ID, which asyncInvoke also copied to conversation.id; the other IDs here
        // are only logged.
        if (ac == null) {
            requestEnvelope.setConversationContextID(mcConversationID);
        }
        else {
            String acConversationID = ac.getConversationID();
            logger.debug(thisMethod + "AsynchContext conversationID " + acConversationID);
            String acmcConversationID = (String)ac.getMessageContext().getProperty("conversation.id");
            logger.debug(thisMethod + "AC MessageContext conversationID " + acmcConversationID);
            requestEnvelope.setConversationContextID(acConversationID);
        }
        

        Element requestMethod = null;
        Iterator itElems = requestEnvelope.getBody().elementIterator();
        if (itElems.hasNext()) {
            //assume only one method
            requestMethod = (Element) itElems.next();
            logger.debug(thisMethod + " Method called " + requestMethod.getName());
        }    

        Element body = requestEnvelope.getBody();

        String passport = requestEnvelope.getPassportID();

        DMSCMAccess cm = new DMSCMAccess(logger);
        
        String cmURL = dmsConfig.getCmURL();

        // The connection must exist before getSpec below.
        cm.connect(cmURL);
        
        //task search path from the run or validate request
        Element pathElement = (Element)(body.selectSingleNode("//*[local-name()='run' or local-name()='validate']/*[local-name()='objectPath']"));
        String pathText = pathElement.getText();
        logger.debug(thisMethod +" DataMovementTask search path from run request = " + pathText);
        
         // setFaultAndException throws, so an empty path stops the run here; processRequest
         // catches and logs the exception.
         if (pathText == null || pathText.length() == 0) {
            setFaultAndException(mc, ac, "Null / empty DMS Task search path from DMS run request." 
                    + "Request cannot be fulfilled.");
        }

        String spec = cm.getSpec(passport, pathText, "");
        logger.debug(thisMethod + " spec " + spec); 

        if (spec == null || spec.length() == 0) {
            setFaultAndException(mc, ac, "Failed to retrieve DMS Task Specification with Task Search Path = " + pathText + " from Content Store. " 
                    + "DMS run request cannot be fulfilled.");
        }

        // Each key becomes a child element of the method element: passportId, specificationText
        // and commandArgs.
        Map DataMap = new HashMap();
        
        writeSpecFiles(mc, ac, requestEnvelope, spec, DataMap);
        
        // Must follow writeSpecFiles, because it reads the commandArgs entry that writeSpecFiles
        // puts in the map.
        createDMVarsCmdLine(requestMethod, mc, ac, DataMap);
        
        
        Set keys = DataMap.keySet();    
        Iterator DataMapItems = keys.iterator();
        while(DataMapItems.hasNext()) {
            
            String key = DataMapItems.next().toString();
            String value = DataMap.get(key).toString();
            // Validation adds " -C" to the arguments: with no DM variables "-U" becomes "-U -C".
            if ((key.equals("commandArgs")) && (validateOnly)) {
                value += " " + "-C";
            }
            // HashMap iteration order is unspecified, so the order of these elements under the
            // method is not fixed.
            Element dataElement = requestMethod.addElement(key);
            dataElement.setText(value);
            // The passport value is masked in the log.
            logger.debug(thisMethod + "cmd arg " +  key + " = " + ("passportId".equals(key) ? "****" : value));
        }

        try {
            logger.debug(thisMethod + "requestInvoker " + requestInvoker);
            requestInvoker.invoke(mc);
            BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty(mc.getResponseName() + ".envelope");
            // Keeps the DMC's header for a later cancel request of this conversation.
            storeBiBusHeaderInContext(responseEnvelope.getBIBusHeader(), mc, ac);
        } catch (Exception e) {
            // An Exception from the invoke sets a fault and the wait loop is skipped. Only a
            // non-Exception Throwable triggers the release below.
            logger.debug(thisMethod + "Failed to invoke run against DMC " + e);
            // The Fault is set and the method returns, so no wait loop runs.
            setFault(mc, ac, "Failed to invoke run against DMC " + e);
            return;
        } catch (Throwable t) {
            logger.debug(thisMethod + "Failed to invoke run against DMC " + t);
            // Try to release conversation ...
            try {
                logger.debug(thisMethod + "Trying to release conversation in DMC ");
                // The release reuses mc. Whether it succeeds or not, the method returns without
                // polling.
                processRequestRelease(mc);
                String msg = "Failed to invoke wait against DMC " + t;
                logger.debug(thisMethod + msg);
                Fault f = new Fault(msg); 
                f.addDetail(msg);
                mc.setFault(f);
                DMSContext.setProperty("Fault", f, mc, ac);
                logger.debug(thisMethod + "Released conversation in DMC and set Fault");
            } catch (Throwable t1) {
                logger.debug(thisMethod + "Failed to invoke release against DMC " + t);
            }
            return;
        }

        myLogger.logResponse("RUN_FROM_DMC", mc, ac);

        // Saved only after a successful invoke. processRequestWait and processAttachments read it
        // back from the context.
        String historyLocation = DMSUtil.getRequestOption("historyLocation", mc);

        try {
            DMSContext.setProperty("historyLocation", historyLocation, mc, ac);
            logger.debug(thisMethod + " stored historyLocation = " + historyLocation);
        }
        catch (Exception e) {
            logger.debug(thisMethod + " Error storing historyLocation = " + historyLocation);
        }

        // The returned status is not used. The final response is whatever the last wait left in
        // mc.
        loopWaitUntilDone(mc, ac);

        return;
    }
    
    


    private void processRequestRunSpecification(MessageContext mc, AsyncContext ac, boolean vaidateOnly) throws PogoException {
        // Like processRequestRun, but the specification comes from the request's specification
        // element. A new run or validate element is built from the data map and the original
        // method element is removed before the DMC is invoked. A fault in the first response ends
        // the call without polling.
        final String thisMethod = "processRequestRunSpecification: ";
        logger.debug(thisMethod + "start");
        
        myLogger.logRequestEnvelope("RUNSPEC", mc, ac);

        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");

        if (!DMSUtil.runSpecAllowed(this, mc, ac)) {
            return; //sync
        }
        
        saveAttachmentOption(mc, ac);
        
        String mcConversationID = (String)mc.getProperty("conversation.id");
        logger.debug(thisMethod + "MessageContext conversationID " + mcConversationID);
        if (mcConversationID == null) {
            mcConversationID = requestEnvelope.getTrackingRequestContext();
            logger.debug(thisMethod + "Using request context for conversationID " + mcConversationID);
        }
        
        if (ac == null) {
            requestEnvelope.setConversationContextID(mcConversationID);
        }
        else {
            String acConversationID = ac.getConversationID();
            logger.debug(thisMethod + "AsynchContext conversationID " + acConversationID);
            String acmcConversationID = (String)ac.getMessageContext().getProperty("conversation.id");
            logger.debug(thisMethod + "AC MessageContext conversationID " + acmcConversationID);
            requestEnvelope.setConversationContextID(acConversationID);        
        }

        Element requestMethod = null;
        Iterator itElems = requestEnvelope.getBody().elementIterator();
        if (itElems.hasNext()) {
            //assume only one method
            requestMethod = (Element) itElems.next();
            logger.debug(thisMethod + " Method called " + requestMethod.getName());
        }    
        
        Element body = requestEnvelope.getBody();

        Map DataMap = new HashMap();
        
        createSpecFiles(mc, ac, requestEnvelope, DataMap);
        
        Element runElement;
        if (vaidateOnly) {
            // Appended to the body. The original method element stays until its data has been
            // copied, then is removed below.
            runElement = body.addElement("validate");
        }
        else {
            runElement = body.addElement("run");
        }
        
        Set keys = DataMap.keySet();    
        Iterator DataMapItems = keys.iterator();
        while(DataMapItems.hasNext()) {
            String key = DataMapItems.next().toString();
            String value = DataMap.get(key).toString();
            // Same validation flag as the run path: "-U" becomes "-U -C".
            if ((key.equals("commandArgs")) && (vaidateOnly)) {
                value += " " + "-C";
            }
            Element dataElement = runElement.addElement(key);
            dataElement.setText(value);
            logger.debug(thisMethod + "cmd arg " + key + " = " + ("passportId".equals(key) ? "****" : value));
        }
        
        
        body.remove(requestMethod);
        
        try {
            requestInvoker.invoke(mc);
            BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty(mc.getResponseName() + ".envelope");
            storeBiBusHeaderInContext(responseEnvelope.getBIBusHeader(), mc, ac);
        } catch (Exception e) {
            logger.debug(thisMethod + "Failed to invoke runSpecification against DMC " + e);
            setFault(mc, ac, "Failed to invoke runSpecification against DMC " + e);
            return;
        } catch (Throwable t) {
            logger.debug(thisMethod + "Failed to invoke runSpecification against DMC " + t);
            // Try to release conversation ...
            try {
                logger.debug(thisMethod + "Trying to release conversation in DMC ");
                processRequestRelease(mc);
                String msg = "Failed to invoke wait against DMC " + t;
                logger.debug(thisMethod + msg);
                Fault f = new Fault(msg); 
                f.addDetail(msg);
                mc.setFault(f);
                DMSContext.setProperty("Fault", f, mc, ac);
                logger.debug(thisMethod + "Released conversation in DMC and set Fault");
            } catch (Throwable t1) {
                logger.debug(thisMethod + "Failed to invoke release against DMC " + t);
            }
            return;
        }
        
        myLogger.logResponse("RUNSPEC_FROM_DMC", mc, ac);
        
        BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty("response.envelope");

        // A fault in the first response means no conversation to poll, so the method returns.
        Element soapFault = responseEnvelope.getFault();
        
        if (soapFault != null) {
            return;
        }

        loopWaitUntilDone(mc, ac);

        return;
    }
    
    
    /**
     * Issues WAIT requests, sleeping longer as the number of waits grows,
     * until the conversation is complete.
     * @param mc
     * @param ac
     * @return the final status
     */
    private String loopWaitUntilDone(MessageContext mc, AsyncContext ac) {
        final String thisMethod = "DMSHandler.loopWaitUntilDone: ";
        
        String status = "";
        
          // numWaits == 0 guarantees at least one wait even though status starts empty.
          int numWaits = 0;
          int sleepInterval = WAIT_LOOP_SLEEP_INTERVAL;
          
          // The loop goes on only while a wait returns "working" or "stillWorking". Any other
          // status, including the empty status of a failed wait, ends it.
          while ((numWaits == 0) || status.equals("working") || status.equals("stillWorking")){
              try {
                  // The sleep comes before each wait, including the first, so the first wait goes
                  // out at least one second after the run.
                  Thread.sleep(sleepInterval);
                  Thread.yield();
              } catch (Exception e) {
                  // An interrupted sleep is logged and the wait still goes out. The thrown
                  // InterruptedException clears the thread's interrupt flag.
                  logger.debug(thisMethod + " sleep exception " + e);
              }
              status = processRequestWait(mc, ac);
              numWaits++;
              // Exact-count checks give a one-time step schedule: waits 1 to 10 sleep 1 s, 11 to
              // 20 sleep 5 s, 21 to 50 sleep 60 s, and from 51 on 600 s. The 20th wait comes after
              // about 60 s in all, the 50th after about 1860 s.
              if (numWaits == 10) {
                  sleepInterval = 5000;
              }
              else if (numWaits == 20) {
                  sleepInterval = 60000;
              }
              else if (numWaits == 50) {
                  sleepInterval = 600000; 
              }
      
          }          
          logger.debug(thisMethod + " final wait status = " + status);
        
        return status;
    }
    

    /**
     * @param mc
     */
    private void processRequest(MessageContext mc, AsyncContext ac){    
        // Strips document-level comments, then dispatches on the name of the first body element.
        // run and validate go to processRequestRun, the Specification variants go to
        // processRequestRunSpecification, and wait sends one wait without polling. Any other name,
        // including an empty body, returns without doing anything.
        final String thisMethod = "DMSHandler.processRequest "; 
        logger.debug(thisMethod + "start");

        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        
        removeRootNodes(requestEnvelope.getAsDocument(), Node.COMMENT_NODE);
        
        Element requestMethod = null;
        String requestMethodName = null;
        
        Iterator itElems = requestEnvelope.getBody().elementIterator();
        if (itElems.hasNext()) {
            //assume only one method
            requestMethod = (Element) itElems.next();
            if (requestMethod != null) {
                requestMethodName = requestMethod.getName();
            }
            logger.debug(thisMethod + "Method called " + requestMethod.getName());
        }
        
        // Becomes true for validate and validateSpecification, which adds " -C" to the command
        // arguments.
        boolean validate = false;
        
        if (requestMethod != null) {
            if ("run".equals(requestMethodName)) { 
                try {
                    // Exceptions from the run paths, including the PogoException thrown after a
                    // Fault is set, are logged and not rethrown, so the caller sees the outcome
                    // only through mc.
                    processRequestRun(mc, ac, validate);
                }
                catch (Exception e) {
                    logger.error(thisMethod, e);
                }
                return;
            }
            if ("validate".equals(requestMethodName)) { 
                validate = true;  
                try {
                    processRequestRun(mc, ac, validate);
                }
                catch (Exception e) {
                    logger.error(thisMethod, e);
                }
                return;   
            }
            else if ("runSpecification".equals(requestMethodName)) {  
                try {
                    processRequestRunSpecification(mc, ac, validate);
                }
                catch (Exception e) {
                    logger.error(thisMethod, e);
                }
                return;
            }
            else if ("validateSpecification".equals(requestMethodName)) {  
                validate = true;
                try {
                    processRequestRunSpecification(mc, ac, validate);
                }
                catch (Exception e) {
                    logger.error(thisMethod, e);
                }
                return;
            }
            else if ("wait".equals(requestMethodName)) {  
                // A single wait. The status it returns is not used here.
                processRequestWait(mc, ac);
                return;
            }
        }
    }


    /**
     * @param mc
     */
    private void writeSpecFiles(MessageContext mc, AsyncContext ac, BIBusEnvelope requestEnvelope, String specificationText, Map dataMap) throws PogoException {
        // Fills dataMap with the DMC arguments: passport as "-p" plus ID, specification as "-s"
        // plus text, and commandArgs "-U". A passport "abc" gives "-pabc". The specification is
        // written to a temp file only when DMS_DEBUG is set in dms.properties. File failures set a
        // Fault and throw.
        final String thisMethod = "DMSHandler.writeSpecFiles ";

        String specFileName = null;
        
              logger.debug(thisMethod + "specificationText\n" + specificationText);
              
              // the spec file is only written when DMS_DEBUG is set
              String sDmsDebugFlag = getDMSProperty("DMS_DEBUG", null);  //$NON-NLS-1$
              if (sDmsDebugFlag != null && sDmsDebugFlag.length() > 0 ) {
                  File specFile = null;
                  try {
                      
                      // Created in the process manager's working directory with a DM_SPEC_ prefix
                      // and an .xml suffix.
                      specFile = File.createTempFile("DM_SPEC_", ".xml", new File(processManager.getWorkingDirectory()));
                      specFileName = specFile.getCanonicalPath();
                      logger.debug(thisMethod + "DM spec file:" + specFileName);
                  }
                  catch (Exception e) {
                      String msg = thisMethod + "Exception creating PKG File " + e.toString();
                      // setFaultAndException throws, so the write below is skipped after a
                      // creation failure.
                      setFaultAndException(mc, ac, msg);
                  }
                  
                  if (specificationText != null) {
                      try{

                          // Written as UTF-8 explicitly. The finally block closes the writer even
                          // when the write fails.
                          OutputStreamWriter specWriter = new OutputStreamWriter(
                                  new FileOutputStream(specFile), Charset.forName("UTF-8")); //$NON-NLS-1$
                          try {
                              specWriter.write(specificationText);
                          } finally {
                              specWriter.close();
                          }
                      }
                      catch (Exception e) {
                          String msg = thisMethod + " Exception writing PKG File " + e.toString();
                          setFaultAndException(mc, ac, msg);
                      }
                  }
              }
              
              // Built before the check but stored only for a non-empty passport, so the map has no
              // passportId entry otherwise.
              String tmp = "-p" + requestEnvelope.getPassportID();
              if ((requestEnvelope.getPassportID() != null) &&
                  (requestEnvelope.getPassportID().length() > 0)) {
                  dataMap.put("passportId", tmp);
              }
              
              tmp = "-s" + specificationText;
              if ((specificationText != null) &&
                  (specificationText.length() > 0)) {
                  dataMap.put("specificationText", tmp);
              }
              
              tmp = "-U";
              // Always set, because createDMVarsCmdLine reads it unconditionally.
              dataMap.put("commandArgs", tmp);
              
              logger.debug(thisMethod + " camPassportId " + (requestEnvelope.getPassportID() == null ? "null" : "****"));
    }
    
    
    /**
     * Builds an action document with a run/runnable element whose type attribute is runnableType
     * and whose text is runnable. It writes it to a DMS_ACTION_ temp file in the working
     * directory, using FileWriter's platform default charset, and returns the canonical path, or
     * null when the file could not be created.
     */
    public String createActionFile(String runnable, String runnableType) {
        final String thisMethod = "DMSHandler.createActionFile";
        
        String actionFileName = null;
        StringBuffer buf = new StringBuffer();
        buf.append("\n<action>"); //$NON-NLS-1$
        buf.append("\n<run>"); //$NON-NLS-1$
        buf.append("\n<runnable type=\""); //$NON-NLS-1$
        buf.append(runnableType);
        buf.append("\">"); //$NON-NLS-1$
        buf.append(runnable);
        buf.append("</runnable>"); //$NON-NLS-1$
        buf.append("\n</run>"); //$NON-NLS-1$
        buf.append("\n</action>"); //$NON-NLS-1$

        String actionFileContent = buf.toString();
        
        File actionFile = null;
        try {
            actionFile = File.createTempFile("DMS_ACTION_", ".XML", new File(processManager.getWorkingDirectory()));
            actionFileName = actionFile.getCanonicalPath();
        }
        catch (Exception e) {
            logger.debug(thisMethod + " Exception creating Action File " + e.toString());
        }
        
        
        if (actionFileContent != null) {
            try{
                FileWriter specWriter = new FileWriter(actionFile);

                specWriter.write(actionFileContent);
                specWriter.close();
            }
            catch (Exception e) {
                logger.debug(thisMethod + " Exception writing Action File " + e.toString());
            }
        }
        return actionFileName;
    }
            

    /**
     * 
     * Dm variables appended to cmd args
     * 
     * @param requestMethod
     * @param mc
     */
    private void createDMVarsCmdLine(Element requestMethod, MessageContext mc, AsyncContext ac
            , Map DataMap) throws PogoException {
        // Appends one DM variable per item child of parameterValues to commandArgs. The name comes
        // from the item's name element and the value from value/item/use. name "region" and use
        // "west" give "-Vregion=west", passed through DMSUtil.wrapQuotes and added with a leading
        // space. Items without a use value are skipped.
        final String thisMethod = "DMSHandler.createDMVarsCmdLine ";
        
        String dmVars = "";
        String PARAMETER_NAME_XPATH = "child::*[local-name()=\'name\']";
        String PARAMETER_VALUE_XPATH = "child::*[local-name()=\'value\']/child::*[local-name()=\'item\']/child::*[local-name()=\'use\']";
        
        String DMS_PARAMETER_NAME_XPATH = "child::*[local-name()=\'value\']/child::*[local-name()=\'item\']/child::*[local-name()=\'display\']";
        String DMS_PARAMETER_VALUE_XPATH = "child::*[local-name()=\'value\']/child::*[local-name()=\'item\']/child::*[local-name()=\'use\']";
        
        // Without a parameterValues element no variables are added and commandArgs is put back
        // unchanged.
        Element parameterValues = requestMethod.element("parameterValues");

        if (parameterValues != null) {  
            for (Iterator parmValElems = parameterValues.elementIterator(); parmValElems.hasNext(); ) {
                Element parmValItem = (Element)parmValElems.next();
                if (parmValItem.getName().equals("item")) {
                    try {
                    // A missing name element throws NullPointerException here, which the outer
                    // catch turns into a Fault and a thrown PogoException.
                    String dmVarsName = ((Element)(parmValItem.selectSingleNode(PARAMETER_NAME_XPATH))).getText();
                    logger.debug(thisMethod + "dmVars name : " + dmVarsName);
                    if (dmVarsName != null) {
                        String dmVar = "-V" + dmVarsName; //$NON-NLS-1$
                        String dmVarsValue = null;
                        // A missing value/item/use path throws NullPointerException. Catching it
                        // leaves dmVarsValue null, so that variable is skipped.
                        try {
                            dmVarsValue = ((Element)(parmValItem.selectSingleNode(PARAMETER_VALUE_XPATH))).getText();
                        }
                        catch (NullPointerException e) {
                            
                        }
                        logger.debug(thisMethod + "dmVars use : " + dmVarsValue);
                        if (dmVarsValue != null) {
                            dmVar += "="; //$NON-NLS-1$
                            dmVar += dmVarsValue;
                            dmVars += " " + DMSUtil.wrapQuotes(dmVar); //$NON-NLS-1$
                        }
                    }
                    }
                    catch (Exception e) {
                        String msg = thisMethod + 
                         "For passing DM variables use SimpleParmValueItem " + //$NON-NLS-1$
                          "setName() for DM variable name and " + //$NON-NLS-1$
                         "setUse() for DM variable value. " //$NON-NLS-1$
                        + e;
                        setFaultAndException(mc, ac, msg);
                    }
                }
            }
        }
        // Needs the commandArgs entry that writeSpecFiles always sets.
        String sCmdArgs = DataMap.get("commandArgs").toString();
        DataMap.remove("commandArgs");
        sCmdArgs += dmVars;
        DataMap.put("commandArgs", sCmdArgs);
        logger.debug(thisMethod + " dmVars : " + dmVars);       
    }

    /**
     * Accepts only runSpecification or validateSpecification as the first body element. It
     * requires a non-empty specification/value text and then builds the data map the same way the
     * run path does. Every other case sets a Fault and throws PogoException.
     */
    private void createSpecFiles(MessageContext mc, AsyncContext ac, BIBusEnvelope requestEnvelope, Map dataMap) throws PogoException {
        Element requestEnvelopeBody = requestEnvelope.getBody();
        
        final String thisMethod = "DMSHandler.createSpecFiles" ;

        Element requestMethod = null;
        Iterator itElems = requestEnvelopeBody.elementIterator();
        if (itElems.hasNext()) {
            //assume only one method
            requestMethod = (Element) itElems.next();
            logger.debug(thisMethod + " Method called in SOAP request " + requestMethod.getName());
        }

        String specificationText = null;
        if (requestMethod != null && ("runSpecification".equals(requestMethod.getName()) ||  //$NON-NLS-1$
            "validateSpecification".equals(requestMethod.getName()))) { //$NON-NLS-1$
            Element specification = requestMethod.element("specification"); //$NON-NLS-1$
            if (specification == null) {
                String msg = thisMethod + " Specification is missing in runSpecification request"; //$NON-NLS-1$
                setFaultAndException(mc, ac, msg);
            }
            else {
                // elementText returns null when there is no value child. That case and an empty
                // text both end in the fault below.
                specificationText = specification.elementText("value"); //$NON-NLS-1$
                logger.debug(thisMethod + " specificationText " + specificationText); //$NON-NLS-1$
                if (specificationText == null || specificationText.length() == 0) {
                    String msg = thisMethod + "Empty or null Specification Text in runSpecification request"; //$NON-NLS-1$
                    setFaultAndException(mc, ac, msg);
                }

                writeSpecFiles(mc, ac, requestEnvelope, specificationText, dataMap);
                
                createDMVarsCmdLine(requestMethod, mc, ac, dataMap);
                
            }
        }
        else {
            String msg = thisMethod + "Request details missing or invalid";     
            setFaultAndException(mc, ac, msg);
        }
    }        


    private void indicateFault(MessageContext mc) {
        // Sets a test Fault with the message key "test.aTestMessage" and a plain Exception on mc.
        // The first Fault object is replaced at once.
        Fault aFault = new Fault("test." + "aTestMessage");
        aFault = new Fault("test." + "aTestMessage", new Exception());
        mc.setFault(aFault);
    }

    /**
     * @param mc
     * @param msg
     */
    private void setFaultAndException(MessageContext mc, AsyncContext ac, String msg) throws PogoException {
        // The Fault is recorded before the throw, so callers that only catch and log the exception
        // still leave the Fault on mc and in the context.
        setFault(mc, ac, msg);
        throw new PogoException(msg);
    }

    /**
     * @param mc
     * @param msg
     */
    private void setFault(MessageContext mc, AsyncContext ac, String msg) {
        // Stores the Fault on mc and under "Fault" in DMSContext, then logs the message at error
        // level. Any failure is only logged, so this never throws.
        final String thisMethod = "DMSHandler.setFault ";
        try {
        Fault f = new Fault(msg); 
        f.addDetail(msg);
        mc.setFault(f);
        DMSContext.setProperty("Fault", f, mc, ac);
        logger.error(thisMethod + msg);

        } catch (Exception ex) {
            logger.error(thisMethod + "Failed to create SOAP Fault for " + msg + " : " + ex);
        }
    }



    private void cleanUp(MessageContext mc) {
        // Adds a CleanableImpl to the List stored under "cleanup" on mc.
        List cleanables = (List)mc.getProperty("cleanup");
        cleanables.add(new CleanableImpl());
    }

    /**
     * Its clean method only logs start and end.
     */
    class CleanableImpl implements Cleanable{
        public void clean(MessageContext mc) {
            final String thisMethod = "DMSHandler.CleanableImpl.clean ";
            logger.debug(thisMethod + "start");
            logger.debug(thisMethod + "end");
        }    

    }

    /**
     * Determines (based on the contents of Message Context) if the given operation
     * should be handled asynchronously. This method returns a non-null
     * AsyncService object only if the given operation should be handled
     * asynchronously. If it returns null, the operation is treated as a
     * synchronous operation.
     *
     * For "myMethod" the arguments async, outputFormat, getOutputRequired,
     * executionTime and answerWithFault are read and set on the MessageContext.
     * run, validate, runSpecification and validateSpecification are handled
     * asynchronously unless the primary wait threshold is 0; release and cancel
     * are always handled asynchronously.
     */
    public AsyncService getAsyncRequest(MessageContext mc) {
        final String thisMethod = "DMSHandler.getAsyncRequest ";
        logger.debug(thisMethod + "start");
        
        BIBusEnvelope reqEnv = (BIBusEnvelope)mc.getProperty("request.envelope");
        Element body = reqEnv.getBody();
        
        //assume no multiple method calls
        Iterator itElems = body.elementIterator();
        if (itElems.hasNext()) {
            Element method = (Element) itElems.next();
            String methodCalled = method.getName();
            logger.debug(thisMethod + "Method called = " + methodCalled);

            // The elementText calls return null for missing elements. The async value must parse
            // as an int, and only its presence makes the call asynchronous. Only "true" in any
            // case gives true for getOutputRequired and answerWithFault.
            if ("myMethod".equals(method.getName())) {
                boolean async = false;
                int threshold = 0;
                String s = method.elementText("async");
                logger.debug(thisMethod + "async=" + s);
                if (s != null) {
                    async = true;
                    threshold = Integer.parseInt(s);
                }
                s = method.elementText("outputFormat");
                logger.debug("outputFormat=" + s);
                if ("multipart".equalsIgnoreCase(s)) {
                    mc.setProperty("multipart", Boolean.TRUE);
                } else {
                    mc.setProperty("multipart", Boolean.FALSE);
                }
                s = method.elementText("getOutputRequired");
                logger.debug(thisMethod + "getOutputRequired=" + s);
                Boolean getOutputRequired = Boolean.valueOf(s);
                mc.setProperty("getOutputRequired", getOutputRequired);

                String executionTime = method.elementText("executionTime");
                mc.setProperty("executionTime", executionTime);
                logger.debug(thisMethod + " executionTime=" + executionTime);

                String answerWithFault = method.elementText("answerWithFault");
                if ("true".equalsIgnoreCase(answerWithFault)) {
                    mc.setProperty("answerWithFault", Boolean.TRUE);
                    logger.debug(thisMethod + " answerWithFault is TRUE ");
                }
                else {
                    mc.setProperty("answerWithFault", Boolean.FALSE);
                    logger.debug(thisMethod + " answerWithFault is FALSE");
                }

                if (async) {
                    return new DMSAsyncService(this, threshold);
                }
            }
            else if ("runSpecification".equals(method.getName()) ||
                    "validateSpecification".equals(method.getName()) ||
                    "validate".equals(method.getName()) ||
                    "run".equals(method.getName())) {
                
                // used when the request has no primary wait threshold
                int primaryThreshold = 1;

                // A negative result keeps the default of 1. Zero or more replaces it.
                int tempPT = DMSUtil.getIntRequestOption("primaryWaitThreshold", mc);
                
                if (tempPT >= 0) {
                    logger.debug(thisMethod + " Incoming Request contains Primary threshold " + tempPT);
                    primaryThreshold = tempPT;
                }
                
                logger.debug(thisMethod + " Primary threshold " + primaryThreshold);
                
                // A threshold of 0 returns null, so the framework runs the request synchronously
                // through invokeImpl.
                if (primaryThreshold == 0) {
                    return null; //Synchronous WAIT
                }
                else {
                    // Asynchronous runs get fixed values: single-part output, output required,
                    // execution time "5" and no fault answer.
                    mc.setProperty("multipart", Boolean.FALSE);
                    mc.setProperty("getOutputRequired", Boolean.TRUE);
                    mc.setProperty("executionTime", "5");
                    mc.setProperty("answerWithFault", Boolean.FALSE);
                    return new DMSAsyncService(this, primaryThreshold);
                }
            }
            else if ("release".equals(method.getName()) ||
                    "cancel".equals(method.getName()) ) {
                // Release and cancel always get an async service with threshold 0.
                return new DMSAsyncService(this, 0);
            }
        }
        else {
            logger.debug(thisMethod + "empty body");
            return null;
        }
        logger.debug(thisMethod + " Method called will processed synchronously ");

        return null;
    }



    /**
     * This method implements the PDK's Asyncable interface. It is called by the
     * Pogo Engine to invoke a service operation asynchronously in a separate thread.
     * It stores the conversation ID in the MessageContext and processes the request.
     */

    public void asyncInvoke(AsyncContext ac) {
        final String thisMethod = "DMSHandler.asyncInvoke "; 
        logger.debug(thisMethod + "start");
        
        myLogger.logAsyncContext(thisMethod, ac);
                

        //Get a reference to the MessageContext object.
        //This object represents the inbound request, and 
        //the outbound response message

        MessageContext mc = ac.getMessageContext();

        // Copied to conversation.id so processRequestRun and processRequestRunSpecification find
        // the ID on the MessageContext.
        String conversationID = ac.getConversationID();
        ac.getMessageContext().setProperty("conversation.id", conversationID);

        processRequest(mc, ac);
    }
    
    public ProcessManager getProcessManager() {
        return processManager;
    }


    public void testFinishedStopping() {
        // Moves the service from stopping to suspended once the queue is empty and no request is
        // in progress. Otherwise it returns without change.
        if (queueableReportingHandler == null) {
            return;
        }

        RequestReporter reporter = queueableReportingHandler.getRequestReporter();
        String state = reporter.getServiceStatus();

        if (state != "stopping") {
            return;
        }

        if (dmsQueue.getQueueSize() != 0) {
            return;
        }

        if (inProgressRequests.size() != 0) {
            return;
        }

        logger.debug("service goes from \"STOPPING\" to \"SUSPENDED\"");
        reporter.setServiceStatus("suspended");
    }

    public void reconfigure(Configuration aConfig) {
        // Rebuilds dmsConfig from the new configuration through configure.
        configure(aConfig);
    }

    public void initialize() {
        final String thisMethod = "DMSHandler.initialize: ";
        logger.debug(thisMethod + "start");
    }

    /**
     * Maps each init-param's trimmed param-name to its trimmed param-value. A null list gives an
     * empty map. A repeated name keeps the last value, since HashMap.put overwrites.
     */
    public Map getInitParams(List initParamList) {
        if (initParamList == null)
            return new HashMap(); // return an _empty_ map

        Map initParamsMap = new HashMap(initParamList.size());
        for (Iterator iterator = initParamList.iterator(); iterator.hasNext(); ) {
            Element initParamElement = (Element)iterator.next();
            initParamsMap.put(initParamElement.elementTextTrim("param-name"), 
                            initParamElement.elementTextTrim("param-value"));
        }
        return initParamsMap;
    }

    /**
     * Builds the DMC command line: exe_name, an optional port, threads=10, camssl, an empty
     * COG_ROOT, then the trimmed text of each child-proc-cmd. With DMC_PORT 9000, SSL off and one
     * child "-x" the result is [exe, port=9000, threads=10, camssl=false, COG_ROOT=, -x].
     */
    public String[] getProcessArguments(List childProcCmdList, Map initParamMap) throws IOException {
        
        ArrayList argList = new ArrayList();
    
        String exeName = (String) initParamMap.get("exe_name");
        argList.add(exeName);
        String debugDMCPort = getDMSProperty("DMC_PORT", "0");
        // A null or "0" DMC_PORT leaves the port argument out. parseInt turns "09000" into 9000.
        if ((debugDMCPort != null) && !(debugDMCPort.equals("0"))) {
            logger.debug("DMC_PORT " + debugDMCPort);
            argList.add("port=" + Integer.parseInt(debugDMCPort));
        }
        argList.add("threads=" + "10");
        argList.add("camssl=" + (usessl ? "true" : "false"));
    
        argList.add("COG_ROOT=");

        for (Iterator iterator = childProcCmdList.iterator(); iterator.hasNext(); ) {
            // for each "<child-proc-cmd>" element in the list,
            // it is used as if it is a command line argument
            Element childProcCmdEl = (Element)iterator.next();
            argList.add(childProcCmdEl.getTextTrim());
        }

        String[] args = new String[argList.size()];
        for (int i = 0; i < args.length; i++)
            args[i] = (String)argList.get(i);
        return args;
    }

    /**
    * Creates the queue, the in-progress requests and the process manager and
    * configures them from the handler's configuration.
    *
    * @param pogoEngine
    * @exception PogoException
    */
    public void compose_impl(PogoEngine pogoEngine) throws PogoException {
        // Creates the queue and in-progress list, reads the target element's child-proc-cmd and
        // init-param settings, builds the process manager and applies its limits, then configures
        // the invoker. Any exception, including parseInt on a missing init parameter, becomes a
        // PogoException carrying the localized badConfig message.
        final String thisMethod = "DMSHandler.compose_impl ";
        try {
            logger.debug(thisMethod + "start");            
            

            String [] env = DMSUtil.getEnv();
            if (env != null) {
                for (int i = 0; i < env.length; ++i) {
                    logger.debug(thisMethod + "ENV VAR " + env[i]);
                }
            }
            

           // requestInvoker was created in contextualize, so contextualize must run first.
           requestInvoker.setCnRequestInfo(getRequiredAttribute(logger, "cnRequestInfo"));
            
            //internal queue for requests
            dmsQueue = componentFactory.newReportServerQueue();

            //holds all in-progress requests 
            inProgressRequests = componentFactory.newReportServerInProgressRequests();

            Element targetElement = getConfig().element("target");

            List childProcCmdList = targetElement.elements("child-proc-cmd");
            // SSL is used when internalDispatcher.protocol is https in any case, unless preventSSL
            // is "true".
            usessl = PropertyInserter.getProperty("internalDispatcher.protocol").equalsIgnoreCase("https");
            String preventssl = getRequiredAttribute(logger, "preventSSL");
            if ("true".equals(preventssl)) {
                    usessl = false;
            }    

            Map initParamsMap = getInitParams(targetElement.elements("init-param"));

            String[] args = getProcessArguments(childProcCmdList, initParamsMap);

                // A port of 0 or less keeps host "localhost". A positive port takes
                // report_server_host from the init parameters.
                int reportServerPort = Integer.parseInt((String) initParamsMap.get("report_server_port"));
                String reportServerHost = "localhost";
                if (reportServerPort > 0) {
                    reportServerHost = (String) initParamsMap.get("report_server_host");
                }
                
                String procManThreadName = getName() + "-DMSProcessManager";
                processManager = createProcessManager(procManThreadName, dmsQueue, args, targetElement, reportServerHost, reportServerPort, usessl); 

            // save the report handler (handler that is responsible for request queueing and logging)
            String runTimeInfoReporter = getRequiredAttribute(logger, "runTimeInfoReporter");
            queueableReportingHandler = (QueueableRequestReportingHandler)
                                            pogoEngine.lookupHandler(runTimeInfoReporter);
            if (queueableReportingHandler == null) {
                logger.error("Lookup of reporting handler named \"" + 
                            runTimeInfoReporter + "\" failed.");
            }
            // give the processManager the reporter of the reporting handler
            processManager.setRequestReporter(
                            queueableReportingHandler.getQueueableRequestReporter());

            // linger_process sets the minimum process count that start may prestart.
            processManager.setMinProcessCount(Integer.parseInt((String) initParamsMap.get("linger_process")));
            
            int maxProcNum = Integer.parseInt((String) initParamsMap.get("max_process"));
            logger.debug(thisMethod + "maxProcNum " + maxProcNum );
            
            processManager.setMaxProcessCount(maxProcNum);

            int shutdownTimeLimit = Integer.parseInt((String) initParamsMap.get("process_shutdown_timeout_ms"));
            processManager.setShutdownTimeLimit(shutdownTimeLimit);

            int idle_process_check_interval_ms = Integer.parseInt((String) initParamsMap.get("idle_process_check_interval_ms"));
            int idle_process_max_idle_ticks = Integer.parseInt((String) initParamsMap.get("idle_process_max_idle_ticks"));
            // Idle processes are checked every idle_process_check_interval_ms milliseconds, up to
            // idle_process_max_idle_ticks checks.
            processManager.setIdleProcessTimeout(idle_process_check_interval_ms, idle_process_max_idle_ticks);

            processManager.setRequestCountLimit(Integer.parseInt((String) initParamsMap.get("default_process_use_limit")));
     
            // Links the queue to the process manager's list, so this must follow
            // createProcessManager.
            dmsQueue.setProcessList(processManager.getProcessList());
            
            requestInvoker.setDefaultTimeout(Integer.parseInt((String) initParamsMap.get("queue_time_limit_ms")));
            
            requestInvoker.setReportServerPath((String) initParamsMap.get("worker_request_path"));
                
            cleanListName = getRequiredAttribute(logger, "cn_cleanup_list");
            // The invoker gets the same cleanup list name that processRequestWait passes to
            // DMSUtil.doCleanup.
            requestInvoker.setCleanListName(cleanListName);

            if (logger.isDebugEnabled())
                logger.debug("Current async_wait_timeout_ms value: " + requestExpirationTime);
            // retrieve expiration value for in-progress requests
            
            requestExpirationTime = Integer.parseInt((String) initParamsMap.get("async_wait_timeout_ms"));
            if (logger.isDebugEnabled())
                logger.debug("async_wait_timeout_ms value from configuration file: " + requestExpirationTime);

            // Boolean.valueOf is true only for "true" in any case, so a missing prestart_process
            // means false.
            prestartProcess = Boolean.valueOf((String) initParamsMap.get("prestart_process")).booleanValue();

            
            // notification interval, configured in seconds
            String notificationTimeStr = (String) initParamsMap.get("notificationTimeInterval");
            if (notificationTimeStr != null) {
                // The setting is in seconds, so "45" becomes 45000 ms.
                notificationTimeInterval = Integer.parseInt(notificationTimeStr) * 1000;
            }

            logger.debug(thisMethod + "end");
           
        } 
        catch (Exception ex) {
             logger.error("problem composing " + getName(), ex);
            throw new PogoException(DispatcherStrings.getInstance().getString("ReportServerHandler.badConfig"), ex);
        }
    }

    /**
    * Starts the expiration timer for in-progress requests, pre-starts processes
    * if configured and starts the process manager.
    */
    public void start() {

            // Uses the expiration time set in compose_impl, 30000 ms unless configured.
            inProgressRequests.startExpirationTimer(requestExpirationTime);

            // Reads dmsConfig, so configure must have run before start.
            processManager.correctProcessBinaryPath(dmsConfig.getLocalConfiguration().getICCLConfiguration());
            int minProcessCount = processManager.getMinProcessCount();
            int maxProcessCount = processManager.getMaxProcessCount();

            logger.debug("minimum (linger) process count is: " + minProcessCount);
            logger.debug("maximum process count is: " + maxProcessCount);
            // min value should not be greater then max
            minProcessCount = Math.min(minProcessCount, processManager.getMaxProcessCount());
            // Prestarts only when enabled and the capped minimum is positive: linger 3 with max 2
            // starts 2 processes.
            if (prestartProcess && minProcessCount > 0) {
                logger.debug("prestarting " + minProcessCount + " processes.");
                processManager.createAnotherProcess(minProcessCount);
            } 

            processManager.start();
    }
    

    /**
    * Stops the handler: shuts down the queue and the process manager and
    * cancels the expiration timer.
    */
    public void stop() { 
       // The null checks let stop run even when compose_impl never created these components.
       if (dmsQueue != null) dmsQueue.shutdown();
       if (processManager != null) processManager.shutdown();  
       if (inProgressRequests != null) inProgressRequests.cancelExpirationTimer();
    }

    /**
    * Suspends the handler. If called with <code>false</code> it does nothing.
    * If called with <code>true</code> it stops service immediately.
    */
    public void suspend(boolean isImmediateSuspension) {

        // do nothing if we aren't suspending
        if(!isImmediateSuspension)
            return;

        // now stop service because we are told to "suspend" immediately 
        processManager.suspend(isImmediateSuspension);

        // stop queue
        dmsQueue.suspend(isImmediateSuspension);

        // remove all in-progress requests
        inProgressRequests.clear();
    }


    /**
    * Resumes the process manager and the queue.
    */  
    public void resume() {

        final String thisMethod = "DMSHandler.resume ";
        logger.debug(thisMethod + "start");

        // Undoes suspend for the process manager and the queue. The in-progress requests cleared
        // by suspend are not restored.
        processManager.resumeIt();

        dmsQueue.resume();

        logger.debug(thisMethod + "end");
    }    

    /**
     * Create an instance of the request invoker through the component factory.
     * @return Instance of DMSRequestInvoker to use.
     */
    private final DMSRequestInvoker createRequestInvoker() {
        // Needs executingRequests, so contextualize creates that first.
        return (DMSRequestInvoker)componentFactory.newRequestInvoker(executingRequests);
    }

    private final DMSProcessManager createProcessManager(String procManThreadName, ReportServerQueue dmsQueue,
                    String[] args, Element targetElement,
                    String reportServerHost, int reportServerPort, boolean usessl) {
        // Passes all arguments to the factory and casts the result to DMSProcessManager.
        return (DMSProcessManager)componentFactory.newProcessManager(procManThreadName,
                                            dmsQueue,
                                            args,
                                            targetElement,
                                            reportServerHost,
                                            reportServerPort,
                                            usessl);
    }

    /**
     * Runs the base setup, loads the component factory from the objectFactory attribute, then
     * creates the executing-request list and the invoker that compose_impl needs. A factory class
     * that cannot be loaded or instantiated is logged as fatal and rethrown as PogoException.
     */
    public void contextualize(Element config) throws PogoException {
        final String thisMethod = "DMSHandler.contextualize: ";

        logger.debug(thisMethod + "start");
        
        super.contextualize(config);

        
        String factoryClassName = getRequiredAttribute(logger, "objectFactory");

        try {
            // newInstance needs an accessible no-argument constructor. Every failure, including a
            // wrong type in the cast, lands in the catch below.
            componentFactory = (DMSComponentFactory)Class.forName(
                                            factoryClassName).newInstance();
            // The factory is given the handler before any component is created through it.
            componentFactory.setHandler(this);
        } catch (Exception e) {
            logger.fatalError(
                "unable to instantiate object factory " + factoryClassName, e);
            throw new PogoException("unable to instantiate object factory "
                                        + factoryClassName, e);
        }

        executingRequests = componentFactory.newInteractiveReportExecutingRequests();

        requestInvoker = createRequestInvoker();
        logger.debug(thisMethod + "requestInvoker " + requestInvoker);
    }

    /**
    * Access to the handler's internal service queue.
    * @return the queue of pending requests.
    */
    public ReportServerQueue getReportServerQueue() {
        return dmsQueue;
    }

    /**
    * Returns the requests that are currently in progress.
    * @return the in-progress requests.
    */
    public ReportServerInProgressRequests  getInProgressRequests() {
        return inProgressRequests;
    }

    /**
     * Get the name of the property holding the limit on the number of requests
     *        permitted on each process.
     * @return the property name.
     */
    public String getProcessUseLimitPropertyName() {
        return INTERACTIVE_PROCESS_USE_LIMIT;
    }

    /**
     * Returns the request usage reported by the process manager.
     */
    public int getRequestUsage() {
        return processManager.getRequestUsage();
    }

    public int getCurrentCapacity() {
        // Always -1.
        return -1;
    }

    public String constructMessageID(String msgTail) {
        String msgID = errorMessageCodePrefix + msgTail;
        logger.debug("generated fault message ID: " + msgID);
        return msgID; 
    }

    public String getDMSProperty(String sName, String sDefault) {
            final String thisMethod = "DMSHandler.getDMSProperty: " ;
            // Reloads dms.properties on every call. It returns null when the file cannot be read
            // and when the key is absent.
            dmsProperties = new Properties();
            
            try {
                // Built from user.dir: "/opt/app/work" gives
                // "/opt/app/work//..//bin//dms.properties", which resolves to
                // "/opt/app/bin/dms.properties".
                File dmsPropertiesFile = new File(System.getProperty("user.dir") + "//..//bin//" + "dms.properties");  //$NON-NLS-1$ //$NON-NLS-2$ 
                 logger.debug(thisMethod + " file path " + dmsPropertiesFile.getAbsolutePath());
                FileInputStream in = new FileInputStream(dmsPropertiesFile);
                try {
                    dmsProperties.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                return null;
            }
            return dmsProperties.getProperty(sName);
    }        

    public void logCleanables(MessageContext MC, AsyncContext AC, String msg) {
        final String thisMethod = "DMSHandler.logCleanables : " ;
        
        // Logs the size of the cleanup list on mc and, for asynchronous calls, on the
        // AsyncContext's MessageContext. A missing list is shown as null.
        List cleanables = (List)MC.getProperty(cleanListName);
        logger.debug(thisMethod + msg + " MC Cleanables List Size = " + (cleanables == null ? "null" : Integer.toString(cleanables.size())));
        
        if (AC == null) {
            return;
        }
        
        MessageContext acMC = AC.getMessageContext();
        cleanables = (List)acMC.getProperty(cleanListName);
        logger.debug(thisMethod + msg + " AC Cleanables List Size = " + (cleanables == null ? "null" : Integer.toString(cleanables.size())));
    }

    /**
     *  Return whether the stored attachment encoding is MIMECompressed or MIME
     * @param mc
     * @param ac
     * @return
     */
    public boolean usingAttachments(MessageContext mc, AsyncContext ac) {
        // True only for the exact stored values MIMECompressed or MIME. A missing value or a
        // failed lookup gives false.
        String attachmentsOption = null;
        try {
             attachmentsOption = (String)DMSContext.getProperty("attachmentEncoding", mc, ac);
        }
        catch (Exception e) {
            logger.debug("usingAttachments - Exception getting encoding option " + e.getMessage());
        }
        if ("MIMECompressed".equals(attachmentsOption) || 
            "MIME".equals(attachmentsOption)) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Connects to the content store and adds content as history details at historyLocation under
     * the request's passport. Every failure is logged at debug level only, so the response is not
     * affected.
     */
    private void addHistoryDetails(Logger logger, String cmURL, String historyLocation, BIBusEnvelope requestEnvelope, String content) {
        final String thisMethod = "DMSHandler.addHistoryDetails";
        try
        {
         DMSCMAccess cm = new DMSCMAccess(logger);
            
         logger.debug(thisMethod + " cmURL = " + cmURL);
         
         cm.connect(cmURL);
              
         String passport = requestEnvelope.getPassportID();
         
         cm.addHistoryDetails(passport, historyLocation, content);
        }
        catch (Exception e) {
            logger.debug(thisMethod + "Failed to add history details " + e);        
        }
    }

}
