/*
 * Narrows a DirectoryWatcher to files whose names contain any string from a given list.
 */
package com.norbevia.pogo.osgi.launcher;

import java.io.File;
import java.io.FilenameFilter;

public class DirectoryBundleWatcher extends DirectoryWatcher {

  private String[] fileList;

  public DirectoryBundleWatcher(String directoryPath, String[] fileList) {
    super(directoryPath);
    this.fileList = fileList;
  }

  /**
   * Filter directory to only include the bundle files being monitored.
   */
  protected File[] listMatchingFiles(File directoryFile) {
    FilenameFilter filter = new BundleFilenameFilter();
    // listFiles may return null, for a missing directory for example; scanDirectory turns that
    // into an empty list.
    return directoryFile.listFiles(filter);
  }

  private final class BundleFilenameFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
      for (String target : fileList) {
        // Matches substrings, not whole names: target "core" accepts both "core-1.0.jar" and
        // "mycore.jar". An empty list accepts nothing.
        if (name.contains(target)) {
          return true;
        }
      }
      return false;
    }
  }
}
