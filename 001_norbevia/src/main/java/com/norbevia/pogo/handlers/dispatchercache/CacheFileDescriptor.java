/*
 * Maps cache file names to paths inside a "session" folder under a temp directory, along with the
 * matching ".desc" metadata path. For temp path "/tmp" and name "abc", the file resolves to
 * "/tmp/session/abc" and its descriptor to "/tmp/session/abc.desc", both made absolute.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import java.io.File;

public class CacheFileDescriptor {
    /**
     * cache location
     */
    public final String cacheObjectsFolderSuffix = "session" ;

    /**
     * The extension used to identify content metadata
     */
    public final String CONTENTFILE_DESC = ".desc";

    String tempPath;
    String cachePath;

    public CacheFileDescriptor(String temppath) {
        this.tempPath = temppath;
        cachePath = new File(tempPath , cacheObjectsFolderSuffix).getPath();
    }

    public String getCacheLocation() {
        return cachePath;
    }

    public String getIdentifier(String filename) {
        return getFile(filename).getAbsolutePath();
    }

    public File getFile(String filename) {
        return new File(cachePath, filename);
    }

    public String getDescriptorIdentifier(String filename) {
        return new File(cachePath, filename + CONTENTFILE_DESC).getAbsolutePath();
    }

    public long getSize(String filename) {
        // File.length gives zero for a missing file, so a zero size does not prove the file
        // exists.
        return getFile(filename).length();
    }
}
