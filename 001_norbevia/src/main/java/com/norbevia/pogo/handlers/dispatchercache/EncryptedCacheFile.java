/*
 * Serves cache-file content that is stored encrypted and may also be gzip-compressed. The
 * constructor opens a decrypting stream through camCipher and wraps it in a ChunkedInputStream
 * with 512-byte chunks; unsupported compression or a failure there marks the file closed. Without
 * compression, reads and ranges go straight to the decrypted stream. With gzip, the whole
 * decrypted content is read first and then unpacked by a new 4096-byte-chunk ChunkedInputStream
 * that replaces the previous one. Failures are logged and returned as null.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.CMByteRange;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class EncryptedCacheFile  extends CacheFile {
  
  private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(EncryptedCacheFile.class.getName());
  CAMUtils camCipher = null;

  /**
   * Chunk size of the decrypting stream; decodeBufLength is the chunk size and starting buffer
   * size for decompression.
   */
  private static final int camBufLength = 512;
  private static final int decodeBufLength = 4096;

  String fileIdentifier;
  ChunkedInputStream cisEncrypted;
  ChunkedInputStream cisCompressed;

  public EncryptedCacheFile ( CAMUtils camCipher, CacheFileDescriptor cacheFolder, String fileName, String compression) {
    super(cacheFolder, fileName, compression);
    this.camCipher = camCipher;
    // Computed once; it is used both to open the cipher stream and in log messages.
    fileIdentifier = cacheFolder.getIdentifier(fileName);
    initChunkedInputStream();
  }

  protected void initChunkedInputStream(){
    // A null type means uncompressed; any type other than gzip is rejected, and setting closed
    // makes every read return null.
    if(compressionType != null && !compressionType.equalsIgnoreCase("gzip")){
        closed=true;
        cat.warn("Unknown compression: " + compressionType);
        cat.warn("Returning NULL BufferedInputStream");
        cisEncrypted=null;
        return;
    }
    try {
           cisEncrypted = new ChunkedInputStream( createCipherInputStream() ,camBufLength);
    } catch (Exception e) {
           closed=true;
           cisEncrypted = null;
           cat.error("Read encrypted Exception ", e);
    }
  }

  protected InputStream createCipherInputStream () throws IOException {
    return camCipher.createCipherInputStream(fileIdentifier);
  }

    @Override
    public byte[]  read(byte[] byteArray){
       return read(byteArray, null);
    }

    @Override
    public byte[] read(byte[] byteArray,CMByteRange range){

        if(closed){
           cat.debug("Encrypted file "+ fileIdentifier + " is closed" );
           return null;
        }

        if(compressionType == null ){
            return readEncryptedData(byteArray, range);
        }else{
            // The whole decrypted stream is gunzipped; the range then selects bytes of the
            // decompressed content, as for a clear file.
            return readCompressedData( readEncryptedData(byteArray, null), byteArray, range);
        }
    }


  /**
   * Returns null when the decrypted read throws.
   */
  protected byte[] readEncryptedData(byte[] byteArray, CMByteRange range){
       try {
         if(null == range){
            return cisEncrypted.read(byteArray);
         }else{
            return cisEncrypted.read(byteArray, range);
         }
       } catch (Exception e) {
             cat.debug("Read encrypted Exception ", e);
             return null;
       }
  }

  protected byte[] readCompressedData(byte[] compressedByteArray, byte[] byteArray, CMByteRange range){
       if (compressedByteArray == null) {
             cat.debug("Null data after CAMCrypto decryption ");
             return null;
       }
       initCompressedInputStream(compressedByteArray);
       try {
           // Without a range, a fresh 4096-byte buffer is the starting point and readBuffer grows
           // it; with a range, the caller's byteArray is reused and must hold maxDataBytes.
           return range == null ? cisCompressed.read(new byte[decodeBufLength]) : cisCompressed.read(byteArray, range);
       } catch (Exception e) {
             cat.debug("Read decompression Exception ", e);
             return null;
       }
   }

   protected BufferedInputStream createCompressedInputStream(byte[] compressedByteArray) throws Exception {
         return new BufferedInputStream( new GZIPInputStream(new ByteArrayInputStream(compressedByteArray)));
   }

   protected void initCompressedInputStream(byte[] compressedByteArray){
         try {
               // Closing the previous decompressing stream before replacing it releases it on each
               // compressed read.
               if (cisCompressed != null){
                   cisCompressed.close();
               }
               cisCompressed  = new ChunkedInputStream(createCompressedInputStream(compressedByteArray),decodeBufLength);
         } catch (Exception e) {
               cisCompressed=null;
               cat.error("Read compressed Exception ", e);
         }
   }

   @Override
   public void close() throws IOException{

       // Whenever initialization left cisEncrypted null, closed is already true, so this guard
       // also keeps close from touching it; a second close does nothing.
       if(!closed){
          cisEncrypted.close();
          if (cisCompressed != null){
              cisCompressed.close();
          }
          closed=true;
       }
   }

    @Override
    public boolean isOpen(){
      return !closed;
    }

}
