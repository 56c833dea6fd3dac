/*
 * Splits a MIME multipart byte stream into parts that can be read one after another. Upstream
 * bytes go into one buffer; a BoyerMooreTextSearch compiled from the boundary finds the next
 * boundary in it, and iTakeLimit marks how far reads may go. read() hands out bytes until the part
 * ends and then returns -1. advance() drains the rest of the current part, steps over the boundary
 * and its line break, spots the closing "--", and searches for the next boundary. The constructor
 * only fills and searches, so bytes before the first boundary are readable until advance() is
 * called.
 */
package com.norbevia.pogo.http.mime;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;

public class MimeParseInputStream extends InputStream
{
    private static final PogoLogger log = PogoLogger.getLogger();
    /**
     * Doubles as the end-of-stream value that both read methods return when the part has ended.
     */
    private static final int BOUNDARY_REACHED = -1;
    /**
     * Internal to readFromBuffer and read(); read() refills once and throws if this value comes
     * back again, so callers never see it.
     */
    private static final int BUFFER_LIMIT_REACHED = -2;
    static final String FAST_STREAM_READ_PROPERTY = "MimeParseInputStream.FastStreamRead.enabled";
    static final String FAST_STREAM_READ_DEFAULT = "true";
    /**
     * Null until isFastStreamReadEnabled first reads the property; after that the cached value is
     * used.
     */
    static Boolean isFastStreamReadEnabled; 
    
   
    static final String RESPONSE_BUFFER_SIZE_PROPERTY = "MimeParseInputStream.ResponseBufferSize";
    static final String RESPONSE_BUFFER_SIZE_DEFAULT = "32768";
    /**
     * Null until getResponseBufferSize first reads the property; after that every new stream
     * reuses the cached size.
     */
    static Integer responseBufferSize; 
    
    public static byte[] createResponseBuffer() {
        return new byte[getResponseBufferSize()];
    }

    private static int getResponseBufferSize() {
        if (responseBufferSize == null) {
            responseBufferSize = getResponseBufferSizeProperty(); 
        } 
        return responseBufferSize;
    }
    
    private static Integer getResponseBufferSizeProperty() {
        String propertyValue = PropertyInserter.getProperty(RESPONSE_BUFFER_SIZE_PROPERTY, RESPONSE_BUFFER_SIZE_DEFAULT);
        int bufferSize = parseBufferSize(propertyValue);
        log.info(RESPONSE_BUFFER_SIZE_PROPERTY, "=", bufferSize);
        return bufferSize;
    }

    /**
     * A value that is not an integer, such as "abc", logs a warning and gives the default of
     * 32768.
     */
    private static int parseBufferSize(String propertyValue) {
        try {
            return Integer.valueOf(propertyValue);
        } catch (NumberFormatException e) {
            log.warn("Invalid value assigned to property ", RESPONSE_BUFFER_SIZE_PROPERTY, ": [", propertyValue, "]. Using default.");
            return Integer.valueOf(RESPONSE_BUFFER_SIZE_DEFAULT);
        }
    }

    private InputStream upstream;
    private BoyerMooreTextSearch searcher;
    private byte[] boundary;
    /**
     * Field initializers run before the constructor body, so the size property is read when the
     * first instance is built.
     */
    private byte[] buffer = createResponseBuffer();
    /**
     * Index of the next unread byte in buffer.
     */
    private int iTake;
    /**
     * One past the last valid byte in buffer.
     */
    private int iEnd;
    /**
     * Exclusive limit for reads: the boundary position, or the end of the region that is safe to
     * hand out when no boundary was found.
     */
    private int iTakeLimit;
    /**
     * Start of the line break and boundary that end the current part, or -1 when none is in the
     * buffer.
     */
    private int iBoundaryPosition;
    /**
     * Set when a read reaches iBoundaryPosition; later reads return -1 until advance() runs.
     */
    private boolean bAtPartEnd;
    /**
     * Set once the closing boundary followed by "--" is seen; advance() then returns false.
     */
    private boolean bExhausted;
    private int totalByteReadCount;
    /**
     * Together with hasMore, caches one advance() result for hasNext(); any byte read clears it.
     */
    boolean hasNextCalled;
    boolean hasMore;
    /**
     * Number of line-break bytes before the boundary that advance() skips along with the boundary
     * itself.
     */
    private int iBoundaryAdjustment;

    private static int crnl_length = 2; // number of line-break bytes matched before the boundary

    /**
     * Only a value of "false", in any case, sets the line-break length to 0; any other value, or
     * none, keeps 2.
     */
    static
    {
        String property = PropertyInserter.getProperty("MIMEParseBoundaryFix");
        if (property != null && property.equalsIgnoreCase("false"))
            crnl_length = 0; // match only the boundary.
    }

    /**
     * Exceptions other than IOException are logged and rethrown as an IOException with no message,
     * so callers handle a single exception type.
     */
    MimeParseInputStream(InputStream is, byte[] boundary) throws IOException
    {
        try
        {
            initializeFields();
            upstream = is;
            this.boundary = boundary;
            searcher = new BoyerMooreTextSearch();
            searcher.compile(boundary);
            // Loads enough bytes for a full boundary plus the two bytes that may follow it; throws
            // MSG_TRUNCATED if upstream ends first.
            fillBuffer(boundary.length + 2);
            searchBoundary();
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception ex)
        {
            log.warn("MimeParseInputStream constructor threw an exception", ex);
            throw new IOException();
        }
    }

    private void initializeFields()
    {
        iTake = 0;
        iEnd = 0;
        iTakeLimit = 0;
        iBoundaryPosition = -1;
        bAtPartEnd = false;
        bExhausted = false;
        totalByteReadCount = 0;
        hasNextCalled = false;
        hasMore = false;
        iBoundaryAdjustment = 0;
                
    }
    
    private void logSnapShot(String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg, " iTake=", iTake, " iTakeLimit=", iTakeLimit, " iEnd=", iEnd, " iBoundaryPosition=", iBoundaryPosition, " totalByteReadCount=", totalByteReadCount);
        }
    }
    
    /**
     * Move the unread bytes to the start of the buffer and read from upstream
     * until it holds at least bytesNeeded bytes, so that boundaries spanning
     * chunks are handled.
     * 
     * @param bytesNeeded minimum number of bytes the buffer must hold
     * @throws IOException if upstream ends before enough bytes are read
     */
    private void fillBuffer(int bytesNeeded) throws IOException
    {
        // Compaction example: iTake 30 and iEnd 100 move 70 bytes to the front, leaving iTake 0
        // and iEnd 70. iBoundaryPosition is not shifted, so every caller runs searchBoundary
        // afterwards.
        logFillBuffer(bytesNeeded);
        if (iTake > 0)
        {
            System.arraycopy(buffer, iTake, buffer, 0, iEnd - iTake);
            iEnd -= iTake;
            iTakeLimit -= iTake;
            iTake = 0;
        }
        int byteReadCount = 0;
        // Each read asks for all remaining space, so the buffer may end up holding far more than
        // bytesNeeded.
        while (iEnd < bytesNeeded)
        {
            int bytesRead = readFromUpstream(buffer, iEnd, buffer.length - iEnd);
            log.debug("read ", bytesRead, " bytes from upstream");
            // An upstream end of stream, including a fast read that failed and returned -1,
            // becomes MSG_TRUNCATED.
            if (bytesRead < 0)
                throw new IOException("MSG_TRUNCATED");
            iEnd += bytesRead;
            byteReadCount += bytesRead;
        }
        log.debug("fillBuffer bytes read=", byteReadCount);
    }

    private void logFillBuffer(int bytesNeeded) {
        if (log.isDebugEnabled()) {
            log.debug("fillBuffer( bytesNeeded=", bytesNeeded, ")");
            if (iTake > 0)
                log.debug("fillBuffer() - preserve ", iEnd - iTake, " bytes");
        }
    }
    
    /**
     * A match is moved back by up to crnl_length so the line break before the boundary stays out
     * of the part. Match at 50 with crnl_length 2 gives position 48 and adjustment 2; match at 1
     * gives position 0 and adjustment 1.
     */
    private void searchBoundary() {
        iBoundaryPosition = searcher.search(buffer, iTake, iEnd - iTake);
        if (iBoundaryPosition != -1) {
            if (iBoundaryPosition <= crnl_length) {
                iBoundaryAdjustment = iBoundaryPosition;
                iBoundaryPosition = 0;
            } else {
                iBoundaryAdjustment = crnl_length;
                iBoundaryPosition -= crnl_length;
            }
            log.debug("searchBoundary() - found boundary at ", iBoundaryPosition);
            iTakeLimit = iBoundaryPosition;
        } else {
            // With no match, the last boundary.length - 1 + crnl_length bytes are held back because
            // they may be the line break and start of a boundary split across upstream reads. For
            // example, iEnd 100, a 20-byte boundary and crnl_length 2 leave bytes up to 79 readable.
            iTakeLimit = iEnd - (boundary.length - 1 + crnl_length);
            log.debug("searchBoundary() - no match, preserved boundary.length-1 bytes");
        }
    }
    
    /**
     * Refills at most once per call; if the refreshed buffer still has no readable byte and no
     * boundary at iTake, the boundary is treated as malformed.
     */
    public int read() throws IOException
    {
        try {
            int byteRead = readFromBuffer();
            if (byteRead != BUFFER_LIMIT_REACHED)
                return byteRead;
            // the read stopped short of the boundary or EOF, try to read more (if possible)
            logSnapShot("input buffer exhausted, so filling.");
            fillBuffer(boundary.length + 2);
            searchBoundary();
            byteRead = readFromBuffer();
            if (byteRead == BUFFER_LIMIT_REACHED) {
                log.warn("Malformed boundary");
                throw new IOException();
            }
            return byteRead;
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception ex)
        {
            log.warn("MimeParseInputStream.read() threw an exception", ex);
            throw new IOException();
        }
    }

    // The returned byte (int 0 <= i <= 255) or -1 means end of file or boundary reached.
    // -2 means couldn't read, end of buffer.
    private int readFromBuffer() {
        if (bAtPartEnd || bExhausted)
            return BOUNDARY_REACHED;
        
        hasNextCalled = false; // if called again, advance() should pick up where it left off.
        // With a boundary found, iTakeLimit equals iBoundaryPosition, so bytes run out exactly at
        // the boundary. With none, iBoundaryPosition is -1, iTake can never equal it, and the
        // buffer limit value is returned so the caller refills.
        if (iTake < iTakeLimit) {
            totalByteReadCount++;
            return buffer[iTake++] & 0xFF;
        } else if (iTake == iBoundaryPosition) {
            log.debug("read reached boundary");
            bAtPartEnd = true; // no more bytes for this part
            return BOUNDARY_REACHED;
        } else {
            return BUFFER_LIMIT_REACHED; // buffer exhausted unexpectedly
        }
    }
    
    /**
     * The first byte goes through read(), so refilling and boundary detection happen there. The
     * rest comes from one copy of what is already readable, with no further refill, so the count
     * may be smaller than len. Example: iTake 10, iTakeLimit 40 and len 100 return 30 bytes.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        try {
          if (bAtPartEnd || bExhausted)
            return BOUNDARY_REACHED;
    
          if (b == null) {
              throw new NullPointerException();
          } else if (off < 0 || off > b.length || len < 0 ||
                     off + len > b.length || off + len < 0) {
              throw new IndexOutOfBoundsException();
          } else if (len == 0) {
              return 0;
          }
         
          int c = read();
          if (c == BOUNDARY_REACHED)
            return BOUNDARY_REACHED;
          
          b[off] = (byte)c;
          int i = 1;
    
          // Try to read any remains in the buffer.
          if (iTake < iTakeLimit && len > 1) {
            int iRead = iTakeLimit - iTake;
            iRead = Math.min(len-1, iRead);
            totalByteReadCount += iRead;
            System.arraycopy(buffer, iTake, b, off+1, iRead);
            iTake += iRead;
            i += iRead;
            // Marks the part end now so the next call returns -1 straight away instead of going
            // through read().
            if (iTake == iBoundaryPosition) {
                log.debug("read reached boundary");
                bAtPartEnd = true; // no more bytes for this part              
            }
          }
          return i;
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception ex)
        {
            log.warn("MimeParseInputStream.read() threw an exception", ex);
            throw new IOException();
        }
    }

    /**
     * Leaves upstream open; only closeUpstream() closes it.
     */
    public void close() throws IOException
    {
        log.debug("close() called");
    }
   
    public synchronized void reset() throws IOException
    {
        // Restarting needs the upstream mark. mark(Integer.MAX_VALUE) places a new mark at the
        // restart point that stays valid after later reads, and advance() then skips the bytes
        // before the first part.
        if (upstream.markSupported())
        {
            // Only the indexes are cleared; the old buffer bytes stay but lie outside iTake..iEnd
            // and are overwritten by the next fill.
            initializeFields();
            upstream.reset();
            upstream.mark(Integer.MAX_VALUE);
            advance();
        }
        else
        {
            throw new IOException("Mark/reset not supported");
        }
    }

    /**
     * advance() runs at most once until a byte is read, so repeated calls neither skip parts nor
     * read upstream again.
     */
    boolean hasNext() throws IOException
    {
        if (hasNextCalled)
            return hasMore;
        
        hasMore = advance();
        hasNextCalled = true;
        return hasMore;
    }
    
    public boolean advance() throws IOException
    {
        try
        {
            if (bExhausted)
                return false;
            
            // A prior hasNext() already moved to the next part, so advancing again would skip it.
            if (hasNextCalled)
                return true;
            logSnapShot("advancing");
            // Drains the current part; read() returns -1 once it reaches the boundary.
            while (-1 != read())
                ;
            hasNextCalled = false;
            // Steps over the held-back line break and the boundary, e.g. a 20-byte boundary with
            // adjustment 2 moves iTake by 22.
            iTake += (boundary.length + iBoundaryAdjustment);
            totalByteReadCount += (boundary.length + iBoundaryAdjustment);
            
            // Two bytes are needed to test for the "--" that follows the closing boundary.
            if (iEnd - iTake < 2)
                fillBuffer(2);
            
            if (iEnd - iTake < 2)
            {
                throw new IOException("MALFORMED_MIME_MULTIPART");
            }
            
            if (buffer[iTake] == '-' && buffer[iTake + 1] == '-')
            {
                log.debug("matched end boundary");
                bExhausted = true; // input is exhausted.
                return false;
            }
            
            // Skips at most two line-break bytes after the boundary, covering "\r\n" and a single
            // "\n".
            byte nextChar = buffer[iTake];
            if (nextChar == '\r' || nextChar == '\n')
            {
                nextChar = buffer[++iTake];
                if (nextChar == '\r' || nextChar == '\n')
                {
                    iTake++; 
                }
            }
            
            // Guarantees at least a boundary's length of data before searching, so an empty part
            // whose boundary follows at once can be found.
            if (iEnd - iTake < boundary.length)
                fillBuffer(boundary.length + 2);

            searchBoundary();
            // If the next boundary comes right away, the new part is empty and reads return -1 at
            // once. A held-back tail with no boundary can also end at iTake; it is not a part end.
            bAtPartEnd = iTake == iBoundaryPosition;
            logSnapShot("finished advance()");
            return true;
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception ex)
        {
            log.warn("MimeParseInputStream.advance() threw an exception", ex);
            throw new IOException();
        }
    }
    
    /**
     * The cached property chooses a single bulk read or a byte-by-byte loop.
     */
    private int readFromUpstream(byte[] buffer, int startPosition, int bytesToFill) throws IOException {  
        if (isFastStreamReadEnabled()) {
            return this.fastReadFromUpstream(buffer, startPosition, bytesToFill);
        } else {
            return this.slowReadFromUpstream(buffer, startPosition, bytesToFill);
        }
    }
    
    /**
     * Any exception, including IOException, is logged at debug level only and reported as -1,
     * which fillBuffer turns into MSG_TRUNCATED.
     */
    private int fastReadFromUpstream(byte[] buffer, int startPosition, int bytesToFill) throws IOException {
        try {
        log.debug(Integer.valueOf(this.hashCode()), " Fast reading upstream ");        
        log.debug(Integer.valueOf(this.hashCode()),  " startPosition:" + String.valueOf(startPosition) + "  bytesToFill:" + String.valueOf(bytesToFill));            
        int bytesRead = upstream.read(buffer, startPosition, bytesToFill);
        logBytesReadFromUpstream(buffer, startPosition, bytesRead);
        return bytesRead;
        }catch (Exception e){
            log.debug("Exception while reading upstream",  e);
	    return -1;
        }
    }
    
    private void logBytesReadFromUpstream(byte[] buffer, int startPosition, int bytesRead) {
        if (log.isDebugEnabled()) {
            log.debug("number of bytes Read From Upstream: " + bytesRead); 
        }   
    }

    private static boolean isFastStreamReadEnabled() {
        if (isFastStreamReadEnabled == null) {
            isFastStreamReadEnabled = getFastStreamReadProperty(); 
        } 
        return isFastStreamReadEnabled;  
    }  

    private static Boolean getFastStreamReadProperty() {
        boolean propertyValue = Boolean.valueOf(PropertyInserter.getProperty(FAST_STREAM_READ_PROPERTY,
                FAST_STREAM_READ_DEFAULT));
        log.info(FAST_STREAM_READ_PROPERTY, "=", propertyValue); 
        return propertyValue;            
    }
    
    /**
     * Returns -1 only when the first byte is already end of stream; otherwise it keeps reading
     * single bytes until bytesToFill is met or upstream ends, and returns the count.
     */
    private int slowReadFromUpstream(byte[] buffer, int startPosition, int bytesToFill) throws IOException {
            int bytesRead = 0;
            int aByte = upstream.read();            
            if (aByte == -1) {           
                return -1;
            }

            buffer[startPosition++] = (byte) (aByte & 0xFF);
            bytesToFill--;
            bytesRead++;                 
            
            while (bytesToFill > 0) {
                aByte = upstream.read();
                if (aByte == -1)
                    break;
                buffer[startPosition++] = (byte) (aByte & 0xFF);
                bytesToFill--;
                bytesRead++;
            } 
            return bytesRead;                
    }
        

    /**
     * An IOException from upstream is logged at debug level and not rethrown.
     */
    void closeUpstream()
    {
        try
        {
            log.debug("Closing the upstream");
            upstream.close();
        }
        catch (IOException ex)
        {
            log.debug("Upstream threw exception in closeUpstream()", ex);
        }
    }
            
    /**
     * reset() works only when this returns true, since it restarts from the upstream mark.
     */
    public boolean markSupported()
    {
        return upstream.markSupported();
    }
}
