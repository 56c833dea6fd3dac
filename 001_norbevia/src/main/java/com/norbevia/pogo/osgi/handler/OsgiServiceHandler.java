/*
 * Stands in for a handler that is supplied at runtime as an OSGi service named by the osgiservice
 * attribute, and forwards every lifecycle call and each message to whatever handler that service
 * currently provides. Composing opens a ServiceTracker on the engine's bundle context with this
 * object as its customizer, so the tracker's callbacks swap the delegate held in the osgiHandler
 * field. While no service is present, getHandler puts a NoopHandler in its place. When a service
 * arrives or leaves after setup, the delegate goes through contextualize, compose, configure,
 * initialize and start again, using the saved configuration.
 */
package com.norbevia.pogo.osgi.handler;

import com.norbevia.pogo.handlers.logic.NoopHandler;
import com.norbevia.pogo.osgi.launcher.OsgiHandler;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.Element;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class OsgiServiceHandler extends BasicHandler implements ServiceTrackerCustomizer {

  private static final PogoLogger log = PogoLogger.getLogger();
  private String osgiService;
  private Handler osgiHandler;
  private BundleContext bundleContext;
  private ServiceTracker serviceTracker;
  private Configuration configuration;
  private Handler previousOsgiHandler;

  public OsgiServiceHandler() {
    super(log.getNativeLogger());
  }

  @Override
  public void contextualize(Element config) throws PogoException {
    super.contextualize(config);
    // The osgiservice attribute is the service class name that the tracker matches on in
    // lookupOsgiHandler.
    osgiService = getAttribute(log, "osgiservice");
  }

  Handler getHandler() {
    // The NoopHandler is cached in the field. Later calls reuse it, and the error is logged once,
    // until addingService puts a real handler in its place or removedService clears the field.
    if (osgiHandler == null) {
      log.error("Handler for ", osgiService, " has not been registerd.  Substituting NoopHandler");
      osgiHandler = new NoopHandler();
    }
    return osgiHandler;
  }

  @Override
  public void compose_impl(PogoEngine engine) throws PogoException {
    // Tracking starts first because opening a ServiceTracker calls addingService for any matching
    // service already registered. If a real handler exists, it is the one contextualized and
    // composed next.
    lookupOsgiHandler(engine);
    contextualizeAndCompose(engine);
  }

  private void contextualizeAndCompose(PogoEngine engine) throws PogoException {
    getHandler().contextualize(getConfig());
    getHandler().compose(engine);
  }

  private void lookupOsgiHandler(PogoEngine engine) {
    bundleContext = getBundleContext(engine);
    serviceTracker = new ServiceTracker(bundleContext, osgiService, this);
    serviceTracker.open();
  }

  protected BundleContext getBundleContext(PogoEngine engine) {
    return (BundleContext)engine.getContextAttribute(OsgiHandler.POGO_BUNDLE_CONTEXT);
  }

  @Override
  public void configure(Configuration configuration) {
    // Kept so that restart can configure a replacement handler with the same settings.
    this.configuration = configuration;
    getHandler().configure(configuration);
  }

  @Override
  public void reconfigure(Configuration configuration) {
    this.configuration = configuration;
    getHandler().reconfigure(configuration);
  }

  @Override
  public void initialize() {
    getHandler().initialize();
  }

  @Override
  public void start() {
    getHandler().start();
  }

  @Override
  public void allServicesStarted() {
    getHandler().allServicesStarted();
  }

  @Override
  public void invokeImpl(MessageContext mc) throws PogoException {
    log.debug("Invoking ", osgiService, " with ", osgiHandler);
    getHandler().invoke(mc);
  }

  @Override
  public void suspend(boolean immediate) {
    getHandler().suspend(immediate);
  }

  @Override
  public void resume() {
    getHandler().resume();
  }

  @Override
  public void stop() {
    getHandler().stop();
  }

  @Override
  public void dispose() {
    // The handler is fetched before the tracker is closed, because closing calls removedService
    // for each tracked service, and that clears osgiHandler.
    Handler handler = getHandler();
    if (serviceTracker != null) {
      ServiceTracker tracker = serviceTracker;
      // Clearing the field before close means removedService sees no tracker and does not restart
      // a handler while this one is being disposed.
      serviceTracker = null;
      tracker.close();
    }
    handler.dispose();
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Object addingService(ServiceReference reference) {
    // A NoopHandler already composed in its place means the normal sequence has passed.
    boolean placeholderComposed = osgiHandler instanceof NoopHandler && getPogoEngine() != null;
    osgiHandler = (Handler)bundleContext.getService(reference);
    log.debug("Added handler reference: ", osgiHandler);
    // Restart after a real handler was removed, or when the first one arrives after the
    // placeholder was composed. A first arrival during compose is set up by the normal compose,
    // configure and start sequence.
    if (placeholderComposed) {
      tryToRestart();
    }
    else {
      maybeTryToRestart(previousOsgiHandler);
    }
    return osgiHandler;
  }

  private void maybeTryToRestart(Handler oldHandler) {
    if (handlerIsValid(oldHandler)) {
      tryToRestart();
    }
  }

  /**
   * True only for a real handler that was tracked earlier. A null or NoopHandler predecessor means
   * no real handler was removed, so no restart is needed.
   */
  boolean handlerIsValid(Handler oldHandler) {
    return oldHandler != null && !(oldHandler instanceof NoopHandler);
  }

  private void tryToRestart() {
    try {
      log.debug("Restarting handler for ", osgiService);
      restart();
    }
    catch (PogoException e) {
      // Failures are logged, not thrown, so the tracker callback that triggered the restart
      // returns normally.
      log.error("Pogo exception trying to restart " + osgiService, e);
    }
  }

  /**
   * Repeats the normal setup order on the current delegate, using this handler's config and the
   * last configuration given to configure or reconfigure.
   */
  protected void restart() throws PogoException {
    contextualizeAndCompose(getPogoEngine());
    configure(configuration);
    initialize();
    start();
  }

  @Override
  public void modifiedService(ServiceReference reference, Object service) {
    // nothing to do

  }

  @Override
  public void removedService(ServiceReference reference, Object service) {
    // The departing handler is stopped before its service is released with ungetService.
    getHandler().stop();
    bundleContext.ungetService(reference);
    log.debug("Removed handler reference: ", service);
    // Remembered so the next addingService knows to restart. Clearing osgiHandler makes getHandler
    // fall back to a NoopHandler meanwhile, which is set up as a replacement handler would be.
    previousOsgiHandler = osgiHandler;
    osgiHandler = null;
    // serviceTracker is null while dispose closes it, so removals caused by that close do not
    // restart anything.
    if (serviceTracker != null) {
      tryToRestart();
    }
  }


}
