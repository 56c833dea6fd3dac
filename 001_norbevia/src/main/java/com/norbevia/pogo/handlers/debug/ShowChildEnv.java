/*
 * Runs an operating-system command in a child process and returns whatever it prints as a
 * plain-text response. The command is fixed in compose_impl, from the "command" configuration
 * attribute or from a guess based on os.name, so compose_impl must run before invokeImpl.
 * invokeImpl buffers the child's output in memory and hands it to prepareResponse. An IOException
 * while preparing the response becomes a Fault on the message context, while a failure to run the
 * child is written into the response body instead.
 */
package com.norbevia.pogo.handlers.debug;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Show handler that returns the environment of a child process.
 * 
 */
public class ShowChildEnv extends UtilHandlerBase {

  private String envCmd;

  /**
   * Shared with the base class through the constructor, and used for all of this handler's debug
   * and warning output.
   */
  static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ShowChildEnv.class.getName());

  public ShowChildEnv() {
    super(cat);
  }

  public void invokeImpl(MessageContext mc) throws PogoException {

    ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
    try {
      PrintWriter pw = new PrintWriter(baosXML);
      getEnv(pw);
      pw.close();
      prepareResponse(mc, "text/plain", baosXML.toByteArray());
    } catch (IOException x) {
      Fault f = new Fault("IOexception preparing response.", x);
      mc.setFault(f);
    }
  }

  // Come up with an appropriate command to get a listing of
  // environment variables for a child of the current process,
  // based on the operating system name.
  private String guessEnvCmd() {

    // Assume Windows if the operating system can't be determined
    String osname = System.getProperty("os.name");
    if (osname == null) {
      cat.warn("Cannot determine operating system.  Assuming Win32.");
      osname = "Windows";
    } else {
      cat.debug("operating system is " + osname);
    }
    String printEnvCmd;
    // Only names containing "indows" select "cmd /c set"; for example "Windows 10" gives "cmd /c
    // set", while "Linux" and "HP-UX" both give "env".
    if (osname.indexOf("HP-UX") != -1) {
      printEnvCmd = "env";
    } else if (osname.indexOf("indows") != -1) {
      printEnvCmd = "cmd /c set";
    } else {
      printEnvCmd = "env";
    }
    return printEnvCmd;
  }

  public void compose_impl(PogoEngine engine) throws PogoException {
    envCmd = getConfig().attributeValue("command");
    // A missing or empty attribute means no command was configured, so one is guessed.
    if (envCmd == null || envCmd.length() == 0) {
      envCmd = guessEnvCmd();
      cat.debug("Guessed command to print environment: \"" + envCmd + "\"");
    } else {
      cat.debug("Using configured command to print environment: \"" + envCmd + "\"");
    }
  }

  private void getEnv(PrintWriter pw) {

    InputStream is = null;
    InputStreamReader isr = null;
    try {
      cat.debug("executing command to show environment: " + envCmd);
      // Runtime.exec(String) splits the command on whitespace, so a configured command cannot
      // contain quoted arguments with spaces.
      Process proc = Runtime.getRuntime().exec(envCmd);
      is = proc.getInputStream();
      isr = new InputStreamReader(is);
      char buf[] = new char[4096];
      // read returns -1 at end of stream, which ends the loop; only the child's standard output is
      // copied.
      for (int ir = isr.read(buf); ir > 0; ir = isr.read(buf)) {
        pw.write(buf, 0, ir);
      }
      // Called after the output is drained so the child has finished; its exit code is not
      // checked.
      proc.waitFor();
    } catch (Exception e) {
      pw.println("failed to spawn child process");
      e.printStackTrace(pw);
    } finally {
      try {
        if (isr != null)
          isr.close();
      } catch (IOException ex) {
      }
    }
  }
}
