/*
 * Installs and starts every bundle file found in one directory, on each call to install. A
 * DirectoryWatcher supplies the file list and WatchedBundles does the OSGi install and start.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.util.List;

import org.osgi.framework.BundleContext;

public class BundleDirectoryInstaller {

  private static final PogoLogger log = PogoLogger.getLogger();
  /**
   * Protected so the polling subclass installs into and removes from the same bundle set.
   */
  protected WatchedBundles watchedBundles = new WatchedBundles();
  DirectoryWatcher directoryWatcher;

  public BundleDirectoryInstaller(String installPath) {
    this(new DirectoryWatcher(installPath));
    log.debug("loading bundles from " + directoryWatcher.getPath());
  }

  public BundleDirectoryInstaller(DirectoryWatcher directoryWatcher) {
    this.directoryWatcher = directoryWatcher;
  }

  /**
   * Install and start bundles found in the watched directory.
   * We Scan the bundle directory each time we are called.
   */
  public void install(BundleContext bundleContext) {
    // The scan has to come first, because getCurrentFiles returns only the list from the most
    // recent scan.
    directoryWatcher.scanDirectory();
    List<File> files = directoryWatcher.getCurrentFiles();
    watchedBundles.installFiles(bundleContext, files);
    watchedBundles.startInstalled();
  }
}
