/*
 * Reads a wrapped InputStream into byte arrays in fixed-size chunks, either to the end of the
 * stream or as a skip-then-take byte range. The whole-stream path copies each chunk into a
 * caller-supplied buffer, grows that buffer with checkResizeAllContentBuffer when needed and trims
 * the result to the bytes actually read. The range path skips range.skipDataBytes and reads
 * range.maxDataBytes, either in one read or in chunk-sized blocks plus a remainder. Both paths use
 * the one wrapped stream, so each call continues from where the previous call stopped.
 */
package com.norbevia.pogo.handlers.dispatchercache;

import com.norbevia.pogo.util.CMByteRange;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Chunked InputStream Reader
 * 
 */
public class ChunkedInputStream {

      private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ChunkedInputStream.class.getName());

      InputStream cis=null;
      int chunkSize; 
      /**
       * Scratch buffer for the range path only; readBuffer allocates its own chunk buffer.
       */
      byte[] chunkBuf; 
      /**
       * Smallest step by which checkResizeAllContentBuffer enlarges a buffer.
       */
      int growBufSize = 4096; 

      public ChunkedInputStream(InputStream is, int chunkSize){
          cis = is;
          this.chunkSize = chunkSize;
          chunkBuf = new byte[chunkSize];
      }

      protected byte[] read(byte[] toBuffer) throws Exception {
        return readBuffer(cis, chunkSize, toBuffer);
      }

  
     protected byte[] read(byte[] toBuffer, CMByteRange range) throws Exception {

	  // Precondition: the caller's buffer must hold the whole range, or an exception is thrown
	  // before anything is read.
	  if (toBuffer.length < range.maxDataBytes) throw new Exception("Read buffer too small");
	  if (range.maxDataBytes <= chunkSize) {
         		// read maxdatabytes - no need to split into chunks
		     readLessThanChunk(toBuffer, range);
	  }
	  else {
		     readMoreThanChunk(toBuffer, range);
	  }
	  // The returned array is always maxDataBytes long and is taken from the start of toBuffer.
	  byte[] resBuffer = new byte[(int) range.maxDataBytes];
          System.arraycopy(toBuffer,0,resBuffer,0,(int)range.maxDataBytes);

	  if (cat.isDebugEnabled()) {
	  	cat.debug("CMByteRange returning content: "+new String(resBuffer));
	  }
	  return resBuffer;
   }

    /**
     * Grows by the larger of sizeToFit and growBufSize, added to the current length; for example,
     * a 4096-byte buffer asked to fit 4200 bytes becomes 8192 bytes, and one asked to fit 9000
     * becomes 13096.
     */
    byte[] checkResizeAllContentBuffer(int sizeToFit, byte[] allContent) {
      if( sizeToFit > allContent.length ){
         //previous alloc wasn't a big enough buffer, so let's allocate more
         int growthSize = 0;
         if( sizeToFit > growBufSize ){
            growthSize = sizeToFit;
         }else{
            growthSize = growBufSize;
         }
        byte[] growContent = new byte[allContent.length + growthSize];
        System.arraycopy( allContent, 0, growContent, 0, allContent.length);
        return growContent;
       }
      return allContent;
    }

    protected byte[] readBuffer( InputStream cis, int chunkSize, byte[] toBuffer  ) throws Exception {
      int readCount;
      int counter = 0;
      int padding = 0;
      byte[] chunkBuf = new byte[chunkSize];
      while ((readCount = cis.read( chunkBuf )) != -1){

        // The next write offset equals the bytes copied so far, because full chunks are counted in
        // counter and short reads are summed in padding.
        toBuffer = checkResizeAllContentBuffer( counter*chunkSize + readCount + padding,  toBuffer);

        System.arraycopy( chunkBuf, 0, toBuffer, counter*chunkSize + padding, readCount );
	if( readCount == chunkSize ){
          counter++;
        }else{
          if(readCount > 0){
            padding += readCount;
          }
        }
      }

      // The loop ends with readCount at -1, and the +1 cancels it, leaving the total bytes read;
      // for example, reads of 4096, 100 and 4096 with chunkSize 4096 give counter 2 and padding
      // 100, so the total is 8292.
      readCount += (counter*chunkSize + padding + 1);

      byte[] resBuffer = new byte[readCount];
      System.arraycopy( toBuffer, 0, resBuffer,0,readCount );

      if (cat.isDebugEnabled()) {
         cat.debug("Returning content length "+readCount);
      }

      return resBuffer;
  }

  public void close() throws IOException {
       if(cis != null){
          cis.close();
       }
  }

  private void readLessThanChunk(byte[] toBuffer,  CMByteRange range) throws Exception {
         // A single read of up to maxDataBytes follows the skip.
         cis.skip( range.skipDataBytes);
         cis.read(toBuffer, 0, (int)range.maxDataBytes);
  }

  private void readMoreThanChunk(byte[] toBuffer,  CMByteRange range) throws Exception {

          int blocks, padding;
          cis.skip( range.skipDataBytes);
          // find out how many chunkSize blocks will give us the correct size
          blocks=((int)range.maxDataBytes)/chunkSize;
          // read padding too
          padding = ((int)range.maxDataBytes) - (blocks*chunkSize);
          int readCount = 0;
          int fromDest=0;
          // With maxDataBytes 10000 and chunkSize 4096, blocks is 2 and padding is 1808, so two
          // chunk reads are followed by one read of at most 1808 bytes.
          while(blocks-->0){
                readCount = cis.read(chunkBuf);
                System.arraycopy(chunkBuf,0,toBuffer,fromDest,readCount);
                // Advancing by the count actually returned keeps a short read from leaving a gap
                // in toBuffer.
                fromDest+=readCount;
          }
          if(padding >0){
	        readCount = cis.read(chunkBuf, 0, padding);
                // A read of -1 at end of stream copies nothing.
                if (readCount > 0) System.arraycopy(chunkBuf,0,toBuffer,fromDest,readCount);
	  }
  }

}
