/*
 * Tracks the files of one directory between scans. scanDirectory takes a snapshot of the current
 * listing, and the add, update and remove getters compare that snapshot with the modification
 * times that setFileModifiedTimes recorded. The Name variants return absolute paths and log each
 * one at debug level. Callers scan before using any getter, because currentFiles stays null until
 * the first scan, and they call setFileModifiedTimes after acting on the differences so the next
 * scan compares against this one.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DirectoryWatcher {
  private static final PogoLogger log = PogoLogger.getLogger();
  /**
   * Shared immutable empty list used when a directory cannot be listed.
   */
  private static final List<File> EMPTY_LIST = Collections.emptyList();
  private String directoryPath;
  /**
   * File equality compares path names, so a file is only recognised again if it is listed under
   * the same path.
   */
  private HashMap<File, Long> fileModifiedTimes = new HashMap<File, Long>();
  private List<File> currentFiles;

  public DirectoryWatcher(String directory) {
    directoryPath = resolvePath(directory);
  }

  /**
   * Absolute paths are kept as given; a relative path such as "bundles" becomes
   * resolveEffectivePath("../bundles").
   */
  private String resolvePath(String path) {
    File directory = new File(path);
    if (directory.isAbsolute()) {
      return path;    
    }
    else {
      return CCLConfigurationUtils.resolveEffectivePath("../" + path);        
    }
  }

  public void scanDirectory() {
    File directoryFile = new File(directoryPath);
    File[] matchingFiles = listMatchingFiles(directoryFile);
    // When listFiles returns null the directory looks empty, so the next diff reports every
    // recorded file for removal.
    currentFiles = matchingFiles == null ? EMPTY_LIST: Arrays.asList(matchingFiles);
  }

  public List<File> getCurrentFiles() {
    return currentFiles;
  }

  /**
   * Hook in case there are any files that don't need to be watched.
   */
  protected File[] listMatchingFiles(File directoryFile) {
    return directoryFile.listFiles();
  }

  public String getPath() {
    return directoryPath;
  }

  public ArrayList<File> getFilesToAdd() {
    ArrayList<File> filesToAdd = new ArrayList<File>();
    // For example, recorded {a.jar} with a scan of {a.jar, b.jar} gives [b.jar].
    for (File file : currentFiles) {
      if (!fileModifiedTimes.containsKey(file)) {
        filesToAdd.add(file);
      }
    }
    return filesToAdd;
  }

  public ArrayList<String> getFileNamesToAdd() {
    ArrayList<String> filesToAdd = new ArrayList<String>();
    for (File file : currentFiles) {
      if (!fileModifiedTimes.containsKey(file)) {
        log.debug("File to add: ", file.getAbsolutePath());
        filesToAdd.add(file.getAbsolutePath());
      }
    }
    return filesToAdd;
  }

  public ArrayList<File> getFilesToUpdate() {
    ArrayList<File> filesToUpdate = new ArrayList<File>();
    for (File file : currentFiles) {
      long lastModified = file.lastModified();
      // The stored Long is unboxed, so this compares values. A file recorded at 1000 and now
      // modified at 2000 is reported; new files are not, because they have no recorded time.
      if (fileModifiedTimes.containsKey(file) && fileModifiedTimes.get(file) != lastModified) {
        filesToUpdate.add(file);
      }
    }
    return filesToUpdate;
  }

  public ArrayList<String> getFileNamesToUpdate() {
    ArrayList<String> filesToUpdate = new ArrayList<String>();
    for (File file : currentFiles) {
      long lastModified = file.lastModified();
      if (fileModifiedTimes.containsKey(file) && fileModifiedTimes.get(file) != lastModified) {
        log.debug("File to update: ", file.getAbsolutePath());
        filesToUpdate.add(file.getAbsolutePath());
      }
    }
    return filesToUpdate;
  }

  public ArrayList<File> getFilesToRemove() {
    ArrayList<File> filesToRemove = new ArrayList<File>();
    // Removals come from the recorded keys rather than the scan, each checked against the current
    // list with a linear contains.
    for (File file : fileModifiedTimes.keySet()) {
      if (!currentFiles.contains(file)) {
        filesToRemove.add(file);
      }
    }
    return filesToRemove;
  }

  public ArrayList<String> getFileNamesToRemove() {
    ArrayList<String> filesToRemove = new ArrayList<String>();
    for (File file : fileModifiedTimes.keySet()) {
      if (!currentFiles.contains(file)) {
        log.debug("File to remove: ", file.getAbsolutePath());
        filesToRemove.add(file.getAbsolutePath());
      }
    }
    return filesToRemove;
  }

  public void setFileModifiedTimes() {
    // Clearing first drops removed files, so they are not reported again on the next pass.
    fileModifiedTimes.clear();
    for (File file : currentFiles) {
      fileModifiedTimes.put(file, file.lastModified());
    }
  }
}
