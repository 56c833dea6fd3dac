/*
 * Checks that ReportServerProcess.extractProcessName reduces the first argument to a bare process
 * name: directories before either separator style are dropped, a trailing ".exe" is removed while
 * other extensions stay, and missing input yields unknownProcessName.
 */
package com.norbevia.pogo.reportservice;

import junit.framework.TestCase;

public class ReportServerProcessTest extends TestCase {
  public void testExtractProcessName() {
    String[] args = new String[1];
    // The backslash directories are dropped and ".exe" removed, leaving "filename".
    args[0] = "c:\\dir\\subdir\\filename.exe";
    String filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, "filename");
    args[0] = "c:\\filename.exe";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, "filename");
    args[0] = "c:\\dir\\filename";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, "filename");
    args[0] = "/dir/subdir/filename";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, "filename");
    // Extensions other than ".exe" are kept whole.
    args[0] = "c:\\dir\\filename.whatever";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, "filename.whatever");
    args[0] = "/dir/subdir/filename.whatever";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, "filename.whatever");
    // A name that is only ".exe" stays as is rather than becoming empty.
    args[0] = "c:\\dir\\.exe";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, ".exe");
    args[0] = "/dir/.whatever";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, ".whatever");
    // A null element, a null array and an empty array each give the fallback.
    args[0] = null;
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, ReportServerProcess.unknownProcessName);
    filename = ReportServerProcess.extractProcessName(null);
    assertEquals(filename, ReportServerProcess.unknownProcessName);
    filename = ReportServerProcess.extractProcessName(new String[]{});
    assertEquals(filename, ReportServerProcess.unknownProcessName);
    // Only the trailing ".exe" is cut; ".executive" stays in the name.
    args[0] = "c:\\dir\\subdir\\filename.executive.exe";
    filename = ReportServerProcess.extractProcessName(args);
    assertEquals(filename, "filename.executive");
  }
}
