package com.norbevia.pogo.pdk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/********************************************************************
 * Generates a request id string via a digest of --
 * 	basePhrase | passportId | sequence (starting at construction time) | random 
 *******************************************************************/
public class RequestIDGenerator
{
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(RequestIDGenerator.class.getName());

	private byte [] basePhrase = null;
	private long iSequence;
	private Random random;

	/**
	 * Idle Digesters are held by soft references, so the garbage collector may drop them. New ones
	 * are then made through DigesterFactory.
	 */
	private ObjectPool pool;
	// Creates the pooled Digester objects
	private class DigesterFactory extends BasePoolableObjectFactory
	{
		public Object makeObject() throws Exception
		{
		    return new Digester();
		}

		/**
		 * Runs on borrow and resets both digest and buffer, so no bytes from a previous id enter
		 * the next input.
		 */
		public void activateObject( Object o ) throws Exception
		{
		    ((Digester) o).activate();
		}

		/**
		 * Resets only the digest; the buffer is cleared on the next activate.
		 */
		public void passivateObject( Object o ) throws Exception
		{
		    ((Digester) o).passivate();
		}

	}

	public RequestIDGenerator( String basephrase)
	{
		super();
		PoolableObjectFactory factory = new DigesterFactory();
		this.pool = new SoftReferenceObjectPool(factory);
		this.random = new Random();
		this.basePhrase = basephrase.getBytes();
		// The sequence starts at the construction time in milliseconds and rises by one per id.
		this.iSequence = System.currentTimeMillis();
	}

	// Generates a unique ID using a Digester
	// Every id is a digest of the following fields:
	// <basePhrase><passportId><sequence><random>
	// If passport is not available, it is left out.
	public String getNextID(String passportId )
	{
		long seq, r;
		// Only the sequence and random draw are taken under the lock, so each call gets a distinct
		// sequence value. Digesting runs outside it on a pooled Digester.
		synchronized (this) {
		    seq = iSequence++;
		    r = random.nextLong();
		}
		Digester digester = null;
		try
		{
		    digester = (Digester) pool.borrowObject();
		    if(basePhrase != null)
			digester.daos.write(basePhrase);
		    if(passportId != null)
			digester.daos.write(passportId.getBytes());
		    // DataOutputStream writes each long as 8 big-endian bytes after the phrase and
		    // passport bytes.
		    digester.daos.writeLong(seq);
		    digester.daos.writeLong(r);
		    String sDigest = digester.getDigest();
		    if(cat.isDebugEnabled())
			cat.debug("Generated request id: " + sDigest);
		    return sDigest;
		}
		catch(Exception x)
		{
		    cat.fatalError("Exception occured when trying to get NessageDigest from pool.",x);
		    // Failures are logged and turn into a null id rather than an exception.
		    return null;
		}
		finally
		{
		        // Only a Digester that was actually borrowed is returned to the pool.
		        if(digester != null)
		        try {
		            pool.returnObject(digester);
		        } catch (Exception e) {
		            cat.error("exception returning messageDigest object to pool", e);
		        }
		}
	}
        
        // this way we can update the salt in a running server
        // this is thread safe.
        public void setBasePhrase(String string)
        {
            synchronized (this)
            {
                // Affects ids from the next getNextID call on.
                basePhrase = string.getBytes();
            }
        }

	/**
	 * Exposes the internal buffer and its length without copying.
	 */
	private class HackByteArrayOutputStream extends ByteArrayOutputStream {

	    HackByteArrayOutputStream(int initialSize) {
		super(initialSize);
	    }

	    // returns the internal buffer itself, not a copy
	    byte[] getBytes() {
		// Avoids the copy made by toByteArray. Only the first getLength() bytes are valid.
		return buf;
	    }

	    // number of valid bytes in the buffer
	    public int getLength() { return count; }
	}

	/**
	 * One symbol per nibble value; a 20-byte digest becomes 40 characters.
	 */
	private static final char [] hex_chars = new char [] 
	{ 's', 'l', 'v', 'G', '9', 'q', 'w', '4', 'd', 'j', '2', 'h', 'y', '8', 'C', 'M' };

	/**
	 * A pooled object used to generate an id.
	 * It holds a MessageDigest for the SHA algorithm and a ByteArrayOutputStream
	 * collecting the digest input.
	 */
	private class Digester
	{
	    private MessageDigest digester;
	    private HackByteArrayOutputStream baos;
	    DataOutputStream daos;
	    private StringBuffer sb;

	    Digester() throws Exception { 
		try
		{
		    // "SHA" names SHA-1, which gives 20-byte digests.
		    digester = MessageDigest.getInstance("SHA");
		    this.baos = new HackByteArrayOutputStream(256);
		    this.daos = new DataOutputStream(baos);
		    this.sb = new StringBuffer(40);
		} catch(NoSuchAlgorithmException e)
		{
		    cat.fatalError(e.getMessage(),e);
		    throw e;
		}
	    }

	    String getDigest() {
		// Only the bytes written for this id are digested, not leftover buffer space.
		digester.update(baos.getBytes(), 0, baos.getLength());
		byte [] bytes = digester.digest();
		hexify(bytes);
		// sb is reused by the next call, but toString returns an independent String.
		return sb.toString();
	    }

	    void activate() {
		digester.reset();
		baos.reset();
	    }

	    void passivate() {
		digester.reset();
	    }

	    // 2 characters per byte, low nibble first
	    private void hexify (byte [] bytes) {
		sb.setLength(0);
		for (int i = 0; i<bytes.length; i++)
		{
		    byte b = bytes[i];
		    // The low nibble comes first: byte 0x3A emits hex_chars[10] and then hex_chars[3]. The
		    // mask keeps the index within 0..15 for negative bytes.
		    sb.append(hex_chars[(int)b & 0x0F]).append(hex_chars[(b & 0xF0) >> 4]);
		}
	    }
	}

	/**
	 * Times 10000 ids and prints the total and the time per id.
	 */
	public static void main (String [] args) {
	    RequestIDGenerator gen = new RequestIDGenerator("Somebasephrase");
	    long t0 = System.currentTimeMillis();
	    int N = 10000;
            String [] ids = new String[N];
	    for (int i = 0; i<N; i++)
            {
		ids[i] = gen.getNextID("someBogusPassportID");
            }
	    long t1 = System.currentTimeMillis();
	    System.out.println("Generated " + N+ " ids, took " + (t1-t0) + "ms");
            double tper = ((double) (t1-t0)) / N;
	    System.out.println("That's " + tper+ "ms per GUID");
	}
}
