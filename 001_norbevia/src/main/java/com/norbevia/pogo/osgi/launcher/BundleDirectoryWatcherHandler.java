/*
 * On start, begins polling the configured directory so that bundles added, changed or deleted
 * there are installed, reinstalled or removed. stop cancels that polling.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import org.dom4j.Element;

public class BundleDirectoryWatcherHandler extends BundleInstallerHandler {
  private static PogoLogger log = PogoLogger.getLogger();
  private BundleDirectoryWatcher bundleDirectoryWatcher;

  public BundleDirectoryWatcherHandler() {
    super(log.getNativeLogger());
  }

  @Override
  public void contextualize(Element config) throws PogoException {
    super.contextualize(config);
  }

  @Override
  public void start() {
    // super.start fetches the BundleContext that the watcher needs, so it has to run first.
    super.start();
    bundleDirectoryWatcher = new BundleDirectoryWatcher(directory, bundleContext);
    bundleDirectoryWatcher.watch();
  }

  @Override
  public void stop() {
    // Cancels only the polling timer; the bundles already installed stay as they are.
    bundleDirectoryWatcher.stop();
  }
}
