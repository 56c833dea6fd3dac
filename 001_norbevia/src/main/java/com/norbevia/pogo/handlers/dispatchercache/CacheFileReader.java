/*
 * Opens cache files under one folder and reads their bytes on behalf of session objects.
 * createSessionCacheInfo parses the file's descriptor to get its compression. It then builds an
 * EncryptedCacheFile or a ClearCacheFile, chosen by the encrypted flag, and wraps it with the
 * descriptor in a SessionCacheInfo. The read overloads take that CacheFile back out and pass it
 * the caller's buffer, with or without a byte range, and releaseFile closes it. For encrypted
 * files, setCAMCipher must run before createSessionCacheInfo, because the cipher is handed to each
 * new EncryptedCacheFile.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.CMByteRange;
import com.norbevia.pogo.util.ContentTypeFileExtensions;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/** 
 * Reads CM cache objects given a file name.
 *
 */
public class CacheFileReader {

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(CacheFileReader.class.getName());
    private CacheFileDescriptor cacheFolder;
    /**
     * Set once in the constructor; it decides which CacheFile subtype every later
     * createSessionCacheInfo call builds.
     */
    boolean encrypted;
    /**
     * Stays null until setCAMCipher is called. An EncryptedCacheFile built while it is null fails
     * inside its constructor's catch, marks itself closed and returns null from every read.
     */
    private CAMUtils camCipher = null;

    /**
     * Constructor for CacheFileReader.
     * 
     * @param tmpFolder indicates the folder containing the files defined in context.
     * @param encrypted Flag indicating if the files are encrypted or not.
     */
    public CacheFileReader(String tmpFolder, boolean encrypted) {
	  this.encrypted = encrypted;
	  this.cacheFolder = new CacheFileDescriptor(tmpFolder);
    }

    /**
     * The cipher is initialized as soon as it is stored, so a null argument throws here rather
     * than at read time.
     */
    public void setCAMCipher(CAMUtils camCipher) {
      this.camCipher = camCipher;
      this.camCipher.initialize();
    }

    /**
     * Close the cache file of the SessionCacheInfo.
     * @param sessionCacheInfo a SessionCacheInfo instance.
     */
    public void releaseFile( SessionCacheInfo sessionCacheInfo ) throws IOException {
	closeInputStream(sessionCacheInfo);
    }

    public SessionCacheInfo createSessionCacheInfo(String fileName, ContentTypeFileExtensions contentTypeFileExtensions) throws FileNotFoundException {
        DescriptorFileReader dfr = new DescriptorFileReader( fileName, cacheFolder);
        return new SessionCacheInfo( getFileStream(fileName, dfr.parseCompression() ), dfr, contentTypeFileExtensions );
    }

    private CacheFile getFileStream(String fileName, String compression) throws FileNotFoundException {
        if (encrypted) {
             return createCipherFileStream(fileName, compression);
        } else {
             return createClearFileStream(fileName, compression);
        }
    }

    private EncryptedCacheFile createCipherFileStream(String fileName, String compression) throws FileNotFoundException {
         return new EncryptedCacheFile(camCipher, cacheFolder, fileName, compression);
    }

    private ClearCacheFile createClearFileStream(String fileName, String compression) throws FileNotFoundException {
         return new  ClearCacheFile(cacheFolder, fileName, compression );
    }

    byte[] read(SessionCacheInfo sessionCacheInfo, byte[] byteArray) {
      return read(sessionCacheInfo, byteArray, null);
    }

    byte[] read(SessionCacheInfo sessionCacheInfo, byte[] byteArray, CMByteRange range) {
      CacheFile cacheFile = sessionCacheInfo.getCacheFile();
      return read(cacheFile, byteArray, range);
    }

    /**
     * A null range reads from the current position to the end of the stream; otherwise the
     * CacheFile skips to the range and reads only its bytes.
     */
    private byte[] read(CacheFile cacheFile,  byte[] byteArray, CMByteRange range) {
      if( range == null ) {
            return cacheFile.read(byteArray);
      }
      return cacheFile.read(byteArray, range);

    }

    private void closeInputStream( SessionCacheInfo sessionCacheInfo ) throws IOException{
      CacheFile cf = sessionCacheInfo.getCacheFile();
      // A SessionCacheInfo that holds no CacheFile has nothing to close and is left as it is.
      if( cf != null ){
        cf.close();
      }
    }
}
