/*
 * Starts and stops request recording on a JMeterRecordingHandler that it looks up by name when
 * composed, and answers each call with a short HTML status message. The SOAP action picks the
 * operation: an action ending in "Start" opens a recording, one ending in "Stop" closes it, and
 * anything else gets usage help. compose_impl must run before configure, because configure
 * resolves the file name that compose_impl read into the path actually used for recording.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class JMeterRecordingController extends UtilHandlerBase
{
    final static Logger cat =
            Hierarchy.getDefaultHierarchy().getLoggerFor(JMeterRecordingController.class.getName());

    /**
     * Stays null when the named handler is missing or of another type, which turns every request
     * into an error message.
     */
    private JMeterRecordingHandler recordingHandler;
    String configuredFileName;
    /**
     * Resolved form of configuredFileName; it stays null until configure has run.
     */
    String outputFilename;

    public JMeterRecordingController()
    {
        super(cat);
    }

    public void compose_impl(PogoEngine theEngine) throws PogoException
    {
        String sRecordingHandler = getRequiredAttribute(cat, "recordingHandler");

        Handler h = theEngine.lookupHandler(sRecordingHandler);
        if ( h != null && h instanceof JMeterRecordingHandler )
        {
            recordingHandler = (JMeterRecordingHandler)h;

        }
        else
        {
            cat.error( "Cannot resolve reference to JMeter recording handler named \"" +
                       sRecordingHandler + "\"\nJMeter recording is disabled." );
        }

        // get output file from the configuration, note it can be relative path which will be converted to
        // absolute when the handler is configured.
        configuredFileName = getRequiredAttribute(cat, "outputFile");
        cat.debug("configured output file is: " + configuredFileName);
    }

    public void invokeImpl( MessageContext mc) throws PogoException
    {
        // The message is computed before the try so it is still available for the error log if
        // building the page fails.
        String sMessage = processRequest(mc);
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            pw.print(sMessage);
            pw.close();
            prepareResponse(mc, "text/html", baos.toByteArray());
        }
        catch ( IOException x )
        {
            cat.error( "Error while generating response page for jmeter action.  Response message was: " +
                       sMessage, x );
        }
    }

    String processRequest(MessageContext mc)
    {
        if ( recordingHandler == null )
            return "JMeter recording is not configured correctly";

        // An action ending in "jmeterStart" starts recording and one ending in "jmeterStop" stops
        // it, while "jmeterStatus" falls through to the help text.
        String soapAction = mc.getStrProperty("request.soapaction");
        // soap action expected to be either jmeterStart or jmeterStop
        if( soapAction.endsWith("Start") )
        {
            try
            {
                // Records to the resolved outputFilename, while the message below reports the name
                // as it was configured.
                recordingHandler.startJMeterRecording(mc, outputFilename);
                return "Started recording to file :" + configuredFileName;
            }
            catch ( IOException x )
            {
                // A start failure is logged at debug level and returned in the page; a stop
                // failure below is only returned.
                cat.debug( "Failed to start JMeter recording", x );
                return "Failed to start JMeter recording: " + x.getMessage();
            }
        }
        else if( soapAction.endsWith("Stop") )
        {
            try
            {
                recordingHandler.stopJMeterRecording();
                return "JMeter recording has been stopped.";
            }
            catch ( IOException x )
            {
                return "Failed to stop JMeter recording: " + x.getMessage();
            }
        }
        else
        {
            return "to start recording: b_action=jmeterStart<br>to stop recording:  b_action=jmeterStop<br>";
        }
    }

    /**
     * Turns a relative configured name into an absolute path through the ICCL configuration; it
     * reads configuredFileName, so it relies on compose_impl having set it.
     */
    public void configure(Configuration configuration)
    {
        outputFilename = configuration.getICCLConfiguration().resolveEffectivePath(configuredFileName);
        cat.debug("Output file name was resolved to: " + outputFilename);
    }
}
