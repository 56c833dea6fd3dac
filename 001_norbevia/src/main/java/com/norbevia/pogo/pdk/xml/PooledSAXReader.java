package com.norbevia.pogo.pdk.xml;

import java.io.InputStream;
import java.io.Reader;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This is a wrapper to a SAXReader.  It can give back the SAXReader to the pool it came from
 * so that it can be reused.
 */

public abstract class PooledSAXReader {
    
    /**
     * Logger for this class; it records a failure to set the DOCTYPE feature and reports readers
     * finalized without being released.
     */
    private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(PooledSAXReader.class.getName());
    /**
     * The real SAXReader.
     */
    protected SAXReader theReader = null;
    /**
     * The pool that this reader came from.
     */
    private SAXReaderPool thePool;

    /**
     * Constructs a new PooledSAX reader specifying the pool that it came from.
     * @param p the pool that this SAXReader came from
     */
    PooledSAXReader(SAXReader r, SAXReaderPool p) {
        thePool = p;
        theReader = r;
        // Every wrapper bans DOCTYPE declarations as soon as it is built, so no reader leaves the
        // pool without it.
        disallowDocType();
    }

    /**
     * A SAXException here is only logged, and the reader stays in use without the feature.
     */
    void disallowDocType() {
        try {
            theReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            logger.fatalError("Unable to set disallow-doctype-decl on SAXReader", e);
        }
  
    }

    /**
     * Read a DOM document from the supplied input stream.
     * @param in the input stream
     * @return the document.
     * @exception DocumentException if there is an error parsing the document.
     */
    public Document read(InputStream in) throws DocumentException {
        return theReader.read(in);
    }

    /**
     * read a DOM document from the supplied reader.
     * @param rd the reader
     * @return the document
     * @exception DocumentException if there is an error parsing the document.
     */
    public Document read(Reader rd) throws DocumentException { 
        return theReader.read(rd);
    }

    /**
     * Release the reader back to the pool.
     */
    public void release() {
        // Subclasses change this. Soft readers drop their strong reference first, and unpooled
        // readers never reach the pool at all.
        thePool.release(this);
    }

    /**
     * checks to see if this reader is valid.  If it is SoftPooled reader, then it may have been garbage collected.
     * @return true if this reader is still valid.
     */
    abstract boolean isValid();

    /**
     * returns the reader that this object wraps.
     * @return the reader
     */
    public SAXReader getRealReader() {
        return theReader;
    }

    /**
     * Logs an error if the wrapped SAXReader was never released.
     */
    protected void finalize() throws Throwable {
        // For a sticky reader theReader is never cleared, so this message can also appear for one
        // that was released.
        if (theReader != null) {
            logger.error("finalizing a pooled reader that still has a SAXReader.  Someone probably forgot to release it.");
        }
    }

    /**
     * Only has an effect when the pool has resetOnRelease set. Clearing the XMLReader also drops
     * the features set on it, which is why the pool sets the DOCTYPE ban again on every hand-out.
     */
    public void reset() {
        if (theReader != null) {
            theReader.setXMLReader(null);
        }
    }
}
