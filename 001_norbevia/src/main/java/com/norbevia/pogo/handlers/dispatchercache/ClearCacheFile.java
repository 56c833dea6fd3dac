/*
 * Serves cache-file content from plain or gzip-compressed files on disk through a
 * ChunkedInputStream with 4096-byte chunks, created when the object is built. A read without a
 * range returns the rest of the content, and a read with a range returns the selected bytes. A
 * failure or a closed file yields null instead of an exception. close shuts the stream and sets
 * the closed flag that later reads and isOpen check.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.CMByteRange;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ClearCacheFile extends CacheFile {

  private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ClearCacheFile.class.getName());
  /**
   * This initializer runs after the superclass constructor returns, so getInputStream sees the
   * fields that constructor set.
   */
  ChunkedInputStream cis = new ChunkedInputStream(getInputStream(),4096);

  public ClearCacheFile(CacheFileDescriptor cacheFolder, String fileName, String compression){
    super(cacheFolder, fileName, compression);
  }

  /**
   * Returns null for an unknown compression type or when opening fails.
   */
  private BufferedInputStream getInputStream()  {
    try {

      if(compressionType == null ){
          return new BufferedInputStream(new FileInputStream(cacheFolder.getIdentifier(fileName)));
      }else if(compressionType.equalsIgnoreCase("gzip")){
          FileInputStream fis = new FileInputStream(cacheFolder.getIdentifier(fileName));
          // If the gzip header cannot be read, the file stream is closed so its handle is not left
          // open, and the exception goes on to the outer catch.
          try {
              return new BufferedInputStream( new GZIPInputStream(fis) );
          } catch (IOException e) {
              fis.close();
              throw e;
          }
      }
      cat.warn("Unknown compression: " + compressionType);
      cat.warn("Returning NULL BufferedInputStream");

    } catch (Exception e) {
       cat.warn("Failed to create BufferedInputStream ", e);
    }
    return null;
  }

    @Override
    public byte[]  read(byte[] byteArray){
      return read(byteArray, null);
    }

    @Override
    public byte[] read(byte[] byteArray,CMByteRange range){

        if(closed){
           cat.debug("Clear file "+ fileName + " is closed" );
           return null;
        }

        // Any read exception is logged at debug level, and the caller gets null.
        try {
          if( range == null ){
             return cis.read(byteArray);
          }else{
             return cis.read(byteArray, range);
          }
        } catch (Exception e) {
           cat.debug("Read Exception ", e);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        if(cis != null){
            cis.close();
        }
        closed=true;
    }

    @Override
    public boolean isOpen(){
      return !closed;
    }

}
