/*
 * Base class for handlers that install bundles from a directory. contextualize reads the
 * "directory" attribute and start fetches the BundleContext that OsgiHandler saved on the engine;
 * subclasses call super for both before using these fields.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import org.apache.log.Logger;
import org.dom4j.Element;
import org.osgi.framework.BundleContext;

public abstract class BundleInstallerHandler extends BasicHandler {

  private static final PogoLogger log = PogoLogger.getLogger();
  private static final String DIRECTORY_ATTRIBUTE = "directory";
  protected BundleContext bundleContext;
  protected String directory;

  public BundleInstallerHandler(Logger subclassLog) {
    super(subclassLog);
  }

  @Override
  public void invokeImpl(MessageContext mc) throws PogoException {
    // Does nothing, this handler only installs bundles.
  }

  @Override
  public void contextualize(Element config) throws PogoException {
    super.contextualize(config);
    directory = getAttribute(log, DIRECTORY_ATTRIBUTE);
  }

  @Override
  public void start() {
    // This reads whatever OsgiHandler.start stored, so that handler has to be started before any
    // subclass starts.
    bundleContext = (BundleContext)getPogoEngine().getContextAttribute(OsgiHandler.POGO_BUNDLE_CONTEXT);
  }
}
