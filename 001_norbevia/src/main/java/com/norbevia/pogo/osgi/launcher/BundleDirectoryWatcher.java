/*
 * Keeps installed bundles in step with a directory by polling: the PogoTimer created in watch
 * calls handleTimeoutEvent every 5000 ms, which runs synchronize. Each pass compares a fresh scan
 * with the modification times recorded at the end of the previous pass.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;

import java.io.File;
import java.util.ArrayList;

import org.osgi.framework.BundleContext;

public class BundleDirectoryWatcher extends BundleDirectoryInstaller implements PogoTimerOwner {

  private static final long timeoutInMillis = 5000;
  private BundleContext bundleContext;
  private PogoTimer timer;

  public BundleDirectoryWatcher(String directory, BundleContext bundleContext) {
    super(directory);
    this.bundleContext = bundleContext;
  }

  public void watch() {
    timer = new PogoTimer(this, null, 0, timeoutInMillis);
  }

  public void synchronize() {
    directoryWatcher.scanDirectory();
    synchronizeFiles();
    watchedBundles.startInstalled();
    // Recording times last means the next pass compares against this one; on the first pass
    // nothing is recorded, so every file found counts as added.
    directoryWatcher.setFileModifiedTimes();
  }

  private void synchronizeFiles() {
    ArrayList<File> filesToAdd = directoryWatcher.getFilesToAdd();
    ArrayList<File> filesToUpdate = directoryWatcher.getFilesToUpdate();
    ArrayList<File> filesToRemove = directoryWatcher.getFilesToRemove();

    // remove updated files before installing 
    removeFiles(filesToRemove);
    // A changed file is removed and then installed again, and removals happen before any installs.
    removeFiles(filesToUpdate);
    addfiles(filesToUpdate);
    addfiles(filesToAdd);
  }

  void removeFiles(ArrayList<File> files) {
    watchedBundles.removeFiles(files);
  }

  private void addfiles(ArrayList<File> filesToAdd) {
    watchedBundles.installFiles(bundleContext, filesToAdd);
  }

  @Override
  public void handleTimeoutEvent(Object parameter) throws Exception {
    synchronize();
  }

  public void stop() {
    // The timer exists only after watch has been called.
    timer.cancel();
  }
}
