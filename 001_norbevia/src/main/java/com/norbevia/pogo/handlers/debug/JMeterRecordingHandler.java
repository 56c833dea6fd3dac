/*
 * Records each incoming request's parameters into an XML file in JMeter HttpTestSample format
 * while recording is active. startJMeterRecording opens the file and writes the header, taking the
 * port, host and path from the request's environment. invokeImpl then appends one UrlConfig
 * element per request through recordForJMeter. stopJMeterRecording writes the closing tags and
 * closes the file. The writer field is the shared state: null means no recording, and every
 * writing path checks it while holding the handler's lock.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.p2pd.util.DOMWriter;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.ParamBucket;
import com.norbevia.pogo.transport.url2soap.InputStruct;
import com.norbevia.pogo.transport.url2soap.ParameterList;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class JMeterRecordingHandler extends UtilHandlerBase
{
	final static Logger cat =
		Hierarchy.getDefaultHierarchy().getLoggerFor(JMeterRecordingHandler.class.getName());

    private Writer wr_jmeter = null;
	/**
	 * This counter is static, so it is shared by all instances and is not reset when a new
	 * recording starts. Sample names therefore keep increasing across recordings.
	 */
	static int count = 0;

	public JMeterRecordingHandler()
	{
		super(cat);
	}

	public void compose_impl(PogoEngine theEngine) throws PogoException
	{
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
        // do nothing if we are not recording
        if( wr_jmeter == null )
            return;

        String soapAction = mc.getStrProperty("request.soapaction");
        // Requests whose SOAP action contains "jmeter" anywhere are not recorded.
        if( soapAction != null && soapAction.indexOf("jmeter") != -1)
        {
            return;
        }

        ParamBucket param_bucket = (ParamBucket)mc.getProperty("request.param_bucket");
        // nothing is recorded when the request carries no param_bucket
		if( param_bucket == null )
		{
			return;
		}

		// get Http request method
        String method = (String)mc.getProperty("request.method");

		// This may be null; only the param_bucket arguments are recorded then.
		ParameterList paramList = (ParameterList)mc.getProperty("request.URL2SOAPParameterList");

		recordForJMeter(param_bucket, paramList, method);
    }

	/*package*/ synchronized void startJMeterRecording(MessageContext mc, String sfile)
		throws IOException
	{
        // ensure no recording in progress
        stopJMeterRecording();
        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
		cat.info("start recording for JMeter to file: " + sfile);
		// FileOutputStream overwrites an existing file at this path.
		FileOutputStream fos_jmeter = new FileOutputStream(sfile);
		wr_jmeter = new BufferedWriter(new OutputStreamWriter(fos_jmeter));
		wr_jmeter.write("<HttpTestSample type=\"org.apache.jmeter.protocol.http.control.HttpTestSample\" name=\"Warp Samples\">\n");

		wr_jmeter.write("<defaultUrl>\n");
		wr_jmeter.write("<ConfigElement type=\"org.apache.jmeter.protocol.http.config.UrlConfig\">\n");
		wr_jmeter.write("<property name=\"PROTOCOL\">http</property>\n");	// TODO also get from environment
		wr_jmeter.write("<property name=\"port\">");
		// Environment values are written as they are, without passing through normalize.
		wr_jmeter.write(requestEnvelope.getEnvironmentValue("SERVER_PORT"));
		wr_jmeter.write("</property>\n");
		wr_jmeter.write("<property name=\"domain\">");
		wr_jmeter.write(requestEnvelope.getEnvironmentValue("SERVER_NAME"));
		wr_jmeter.write("</property>\n");
		wr_jmeter.write("<property name=\"path\">");
		wr_jmeter.write(requestEnvelope.getEnvironmentValue("SCRIPT_NAME"));
		wr_jmeter.write("</property>\n");

		wr_jmeter.write("</ConfigElement>\n");
		wr_jmeter.write("</defaultUrl>\n");
		// urlList is left open here; recordForJMeter adds entries to it and stopJMeterRecording
		// closes it.
		wr_jmeter.write("<urlList>\n");
	}

	/*package*/ synchronized void stopJMeterRecording()
		throws IOException
	{
		if ( wr_jmeter == null )
			return;

		cat.info("stop recording for JMeter.");
		// The lock is already held by this synchronized method, and re-entering it is allowed.
		synchronized(this)
		{
			try
			{
				wr_jmeter.flush();
				wr_jmeter.write("</urlList>\n");
				wr_jmeter.write("<configElements/>\n");
				wr_jmeter.write("<controllers/>\n");
				wr_jmeter.write("</HttpTestSample>\n");
			}
			finally
			{
				// Close errors are ignored. The field is cleared in every case, so invokeImpl
				// stops recording even if writing the closing tags failed.
				try { wr_jmeter.close(); } catch ( Exception x ) { }
				wr_jmeter = null;
			}
		}
	}

	/**
	  * Method to output xml to a wr_jmeter file so that it can be used by JMeter.
	  *
	  *
	  * Note: watch indentation closely since we cannot use pretty print since it would add linefeed
	  * after each text node
	  */
	protected void recordForJMeter(ParamBucket param_bucket, ParameterList paramList, String requestMethod)
	{
		String name;

		try
		{
			// Locking the handler keeps entries from concurrent requests from interleaving. Each
			// entry is flushed at the end, so it reaches the file even if recording is never
			// stopped.
			synchronized(this)
			{
				if( wr_jmeter == null )
					return;
				wr_jmeter.write("<ConfigElement type=\"org.apache.jmeter.protocol.http.config.UrlConfig\">\n");

				wr_jmeter.write("<property name=\"name\">");
				wr_jmeter.write("sample_");
				// count starts at 0, so the first sample is named "sample_1".
				wr_jmeter.write(Integer.toString(++count));
				wr_jmeter.write("</property>\n");

				wr_jmeter.write("<property name=\"arguments\">\n");
				wr_jmeter.write("<Arguments>\n" );

				// add arguments
				Iterator<String> itnames = param_bucket.getNames();
				while ( itnames.hasNext() )
				{
					name = itnames.next();
					// A name with several values gives one argument element per value. For
					// example, a with values 1 and 2 gives two elements named a.
					for (String value : param_bucket.getValues(name))
					{
						wr_jmeter.write("<argument name=\"");
						wr_jmeter.write(DOMWriter.normalize(name, false));
						wr_jmeter.write("\">");
						// Names and values are passed through normalize before writing.
						wr_jmeter.write(DOMWriter.normalize(value, false));
						wr_jmeter.write("</argument>\n");
					}
				}

                // add parameters provided by URL2SOAP handler

                if(paramList != null)
                {

                    String value;
                    Iterator<InputStruct> itU2Sparams = paramList.listIterator();
                    while ( itU2Sparams.hasNext() )
                    {
                        InputStruct parm = itU2Sparams.next();
                        wr_jmeter.write("<argument name=\"");
                        wr_jmeter.write(DOMWriter.normalize(parm.getName(), false));
                        wr_jmeter.write("\">");

                        // prefix type if any
                        if(parm.getType() != null)
                        {
                            // The type is prefixed with a comma. For example, type "int" and value
                            // "5" are recorded as "int,5".
                            value = parm.getType() + "," + parm.getValue();
                        }
                        else
                        {
                            value = parm.getValue();
                        }
                        wr_jmeter.write(DOMWriter.normalize(value, false));
                        wr_jmeter.write("</argument>\n");
                        if (cat.isDebugEnabled())
                            cat.debug("recorded "+parm.getName()+"="+value);
                    }
                }
                // No newline is written after these two closing tags, following the indentation
                // note above.
                wr_jmeter.write("</Arguments>");
				wr_jmeter.write("</property>");

				wr_jmeter.write("<property name=\"method\">");
				wr_jmeter.write(requestMethod);
				wr_jmeter.write("</property>\n");

				wr_jmeter.write("</ConfigElement>\n");
				wr_jmeter.flush();
			}
		}
		catch ( IOException x )
		{
			cat.warn("IOException writing jmeter file.", x);
			// After a write failure the file is closed and recording ends. Later requests then
			// return early until recording is started again.
			try { wr_jmeter.close(); } catch ( Exception e ) { }
			wr_jmeter = null;
		}
	}
}
