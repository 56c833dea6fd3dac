/*
 * Launches an embedded OSGi framework and publishes its system BundleContext on the engine context
 * under POGO_BUNDLE_CONTEXT, where the installer and service handlers fetch it. contextualize
 * builds the framework properties from the configuration items, compose_impl adds a default
 * configuration area when none is given, start launches the framework with those properties, and
 * stop shuts it down and waits for it. Messages are ignored.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class OsgiHandler extends BasicHandler {

  private static final String NORBEVIA_CONFIGURATION = "norbevia/configuration";
  private static final String SERVLET_CONTEXT_TEMPDIR = "javax.servlet.context.tempdir";
  private static final String OSGI_CONFIGURATION_AREA = "osgi.configuration.area";
  private static PogoLogger log = PogoLogger.getLogger();
  /**
   * The key under which start stores the BundleContext; other handlers read it back through this
   * constant.
   */
  public static final String POGO_BUNDLE_CONTEXT = "com.ibm.norbevia.pogo.bundle.context";

  private OSGiFrameworkLauncher launcher;
  /**
   * Filled by contextualize, possibly extended by compose_impl, then passed whole to the framework
   * at start.
   */
  private HashMap<String, String> eclipseConfig;

  public OsgiHandler() {
    this(new OSGiFrameworkLauncher());
  }

  public OsgiHandler(OSGiFrameworkLauncher osgiFrameworkLauncher) {
    super(log.getNativeLogger());
    launcher = osgiFrameworkLauncher;
  }

  @Override
  public void contextualize(Element handlerElement) throws PogoException {
    super.contextualize(handlerElement);
    eclipseConfig = getEclipseConfig(handlerElement);
  }

  @Override
  public void compose_impl(PogoEngine engine) throws PogoException {
    // A configured osgi.configuration.area wins. Otherwise it defaults to
    // tempdir/norbevia/configuration under the servlet temp directory.
    if (!eclipseConfig.containsKey(OSGI_CONFIGURATION_AREA)) {
      String defaultConfigurationArea = getDefaultConfigurationArea(engine);
      eclipseConfig.put(OSGI_CONFIGURATION_AREA, defaultConfigurationArea);
    }
  }

  /**
   * Returns a configuration area for OSGi under the servlet temp directory,
   * creating the directory if it does not exist yet.
   */
  private String getDefaultConfigurationArea(PogoEngine engine) {
    // Expects the engine to hold a File under the servlet temp directory attribute.
    File tempdir = (File)engine.getContextAttribute(SERVLET_CONTEXT_TEMPDIR);
    File configurationDirectory = new File(tempdir, NORBEVIA_CONFIGURATION);
    if (!configurationDirectory.exists()) {
      // mkdirs also creates any missing parent directories.
      configurationDirectory.mkdirs();
    }
    return configurationDirectory.getAbsolutePath();
  }

  /**
   * Each item needs name and value children, or dom4j's element() returns null. Text is not
   * trimmed, and a repeated name keeps the last value.
   */
  private HashMap<String, String> getEclipseConfig(Element handlerElement) {
    HashMap<String, String> config = new HashMap<String, String>();
    for (Element element : getConfigurationItems(handlerElement)) {
      String name = element.element("name").getText();
      String value = element.element("value").getText();
      config.put(name, value);
    }
    return config;
  }

  private List<Element> getConfigurationItems(Element handlerElement) {
    // A configuration element is required; the handler fails without one.
    return handlerElement.element("configuration").elements("item");
  }

  @Override
  public void invokeImpl(MessageContext messagecontext) throws PogoException {
    // don't do anything here
  }

  @Override
  public void start() {
    try {
      Bundle framework = launcher.start(eclipseConfig);
      BundleContext bundleContext = framework.getBundleContext();
      saveBundleContext(bundleContext);
    }
    catch (Exception e) {
      log.error("Exception starting OSGi: ", e);
    }
  }

  private void saveBundleContext(BundleContext bundleContext) {
    // Stored under the same key that the installer and service handlers pass to
    // getContextAttribute.
    PogoEngine pogoEngine = this.getPogoEngine();
    PogoEngineContext context = pogoEngine.getContext();
    context.setAttribute(POGO_BUNDLE_CONTEXT, bundleContext);
    log.debug("saved bundleContext at ", POGO_BUNDLE_CONTEXT, " = ", bundleContext);
  }

  @Override
  public void stop() {
    if (launcher != null) {
      try {
        // Stops the framework, then blocks until it has stopped.
        launcher.stop();
        launcher.waitForStop();
      }
      catch (Exception e) {
        // Any exception here, including one from stopping a framework that start never launched,
        // is logged only at debug level.
        log.debug("Exception waiting for OSGi framework terrmination: ", e);
      }
    }
  }

  // Only call for testing 
  HashMap<String, String> getEclipseConfigForTesting() {
    return eclipseConfig;
  }

}
