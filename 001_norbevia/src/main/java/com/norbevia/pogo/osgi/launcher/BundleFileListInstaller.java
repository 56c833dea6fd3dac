/*
 * Installs and starts only the files in a directory whose names contain one of the given strings.
 */
package com.norbevia.pogo.osgi.launcher;

public class BundleFileListInstaller extends BundleDirectoryInstaller {

  public BundleFileListInstaller(String directory, String[] fileList) {
    super(new DirectoryBundleWatcher(directory, fileList));
  }
}
