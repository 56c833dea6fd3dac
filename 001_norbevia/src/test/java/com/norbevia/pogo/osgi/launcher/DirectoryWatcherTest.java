/*
 * Tests the scan cycle the launcher's watchers use: scanDirectory compares the folder with the
 * modified times recorded by the last setFileModifiedTimes and sorts files into add, update and
 * remove lists. It also covers DirectoryBundleWatcher's name filter.
 */
package com.norbevia.pogo.osgi.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the bundle and drop-in watchers rest on: change detection and the name filter. */
public class DirectoryWatcherTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anyChangeOfModifiedTimeIsAnUpdate() throws Exception
    {
        File a = tmp.newFile("a.jar");
        DirectoryWatcher watcher = new DirectoryWatcher(tmp.getRoot().getPath());
        watcher.scanDirectory();
        assertEquals(Arrays.asList(a), watcher.getFilesToAdd());
        // Records the scanned times; the next scan compares against them and finds nothing new or
        // changed.
        watcher.setFileModifiedTimes();
        watcher.scanDirectory();
        assertTrue(watcher.getFilesToAdd().isEmpty() && watcher.getFilesToUpdate().isEmpty());
        // The time is moved back, not forward, to show that any difference from the recorded time
        // counts as an update.
        a.setLastModified(a.lastModified() - 60000);
        File b = tmp.newFile("b.jar");
        watcher.scanDirectory();
        assertEquals(Arrays.asList(a), watcher.getFilesToUpdate());
        assertEquals(Arrays.asList(b), watcher.getFilesToAdd());
        // Records b and a's new time, so the next scan reports only the deletion;
        // getFileNamesToRemove gives the same file as an absolute path.
        watcher.setFileModifiedTimes();
        assertTrue(a.delete());
        watcher.scanDirectory();
        assertEquals(Arrays.asList(a), watcher.getFilesToRemove());
        assertEquals(Collections.singletonList(a.getAbsolutePath()), watcher.getFileNamesToRemove());
    }

    @Test
    public void bundleListEntriesMatchAsSubstrings() throws Exception
    {
        tmp.newFile("foo_1.0.jar");
        tmp.newFile("myfoo.jar");
        tmp.newFile("bar.jar");
        // The entry "foo" admits foo_1.0.jar and myfoo.jar but not bar.jar, so names match
        // anywhere, not only at the start; an empty list admits no file.
        DirectoryBundleWatcher watcher = new DirectoryBundleWatcher(tmp.getRoot().getPath(), new String[] { "foo" });
        watcher.scanDirectory();
        assertEquals(2, watcher.getCurrentFiles().size());
        for (File file : watcher.getCurrentFiles())
            assertTrue(file.getName().contains("foo"));
        DirectoryBundleWatcher none = new DirectoryBundleWatcher(tmp.getRoot().getPath(), new String[0]);
        none.scanDirectory();
        assertTrue(none.getCurrentFiles().isEmpty());
    }
}
