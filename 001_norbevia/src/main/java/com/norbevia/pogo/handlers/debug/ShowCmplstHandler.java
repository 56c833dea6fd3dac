/*
 * Serves a text file as a plain-text response. compose_impl stores the engine context and
 * configure resolves a fallback file path. invokeImpl reads the file into a buffer and sets it as
 * the response, or records a fault if reading fails. Both setup calls must run before invokeImpl,
 * since getCmplist uses the stored context and path.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.pdk.PogoException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * A handler that allows for the display of the cmplst.txt
 * 
 */

public class ShowCmplstHandler extends UtilHandlerBase {
  static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ShowCmplstHandler.class.getName());

  private static String CMPLST = "/WEB-INF/cmplst.txt";

  private String cmplstFile;
  private PogoEngineContext engineContext = null;

  public ShowCmplstHandler() {
    super(cat);
  }

  public void invokeImpl(MessageContext mc) throws PogoException {

    ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
    try {
      PrintWriter pw = new PrintWriter(baosXML);
      getCmplist(pw);
      // Closing flushes the writer's buffered characters, so the byte array is complete only after
      // this call.
      pw.close();
      prepareResponse(mc, "text/plain", baosXML.toByteArray());
    } catch (IOException x) {
      // This includes the fallback file not being found, so the fault replaces any response.
      Fault f = new Fault("IOexception preparing response.", x);
      mc.setFault(f);
    }
  }

  public void compose_impl(PogoEngine engine) throws PogoException {
    engineContext = engine.getContext();
  }

  // Reads the web application resource, falling back to the configured file
  private void getCmplist(PrintWriter pw) throws IOException {
    InputStream inStream = engineContext.getResourceAsStream(CMPLST);
    InputStreamReader isr = null;
    try {
      if (inStream == null) {
        // Reached only when the web application has no such resource.
        inStream = new BufferedInputStream(new FileInputStream(cmplstFile));
      }
      // Uses the platform default charset, as does the PrintWriter it copies into.
      isr = new InputStreamReader(inStream);
      char buf[] = new char[4096];
      // Stops when read returns -1 at end of stream.
      for (int ir = isr.read(buf); ir > 0; ir = isr.read(buf)) {
        pw.write(buf, 0, ir);
      }
    } finally {
      try {
        // Closing the reader also closes the wrapped stream; close errors are ignored so they
        // don't hide the read outcome.
        if (isr != null)
          isr.close();
        else if (inStream != null)
          inStream.close();
      } catch (IOException ioe) {
      }
    }
  }

  public void configure(Configuration configuration) {
    cmplstFile = configuration.getICCLConfiguration().resolveEffectivePath("../cmplst.txt");
    cat.debug("resolved location of cmplist,txt is: " + cmplstFile);
  }

  public void reconfigure(Configuration configuration) {
    // Re-resolves the path so a changed configuration takes effect.
    configure(configuration);
  }
}
