package com.norbevia.pogo.pdk.dom4j;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPException;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.common.CompatibleEnvelopeFactory;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.util.PogoLogger;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.dom4j.Document;

/**
 * Factory for the dom4j parser. Every createEnvelope overload ignores the BodyHandler and builds a
 * Dom4jEnvelope from the given source, except the local-stream case.
 */
public class Dom4jEnvelopeFactory extends CompatibleEnvelopeFactory
{
  private static final PogoLogger log = PogoLogger.getLogger();

  /**
   * Create an empty envelope.
   * 
   * @param bodyHandler
   *          - not used
   * @return the new envelope
   */
  @Override
  public Dom4jEnvelope createEnvelope(BodyHandler bodyHandler)
  {
    return createDom4jEnvelope();
  } // createEnvelope(BodyHandler)

  /**
   * Create an envelope w/ reader.
   * 
   * @param reader
   *          - the source of the envelope XML
   * @param bodyHandler
   *          - not used
   * @return the new envelope
   * @throws Exception
   */
  @Override
  public Dom4jEnvelope createEnvelope(Reader reader, BodyHandler bodyHandler)
      throws Exception
  {
    return createDom4jEnvelope(reader);
  } // createEnvelope(Reader,BodyHandler)

  /**
   * Create an envelope w/ inputstream (a local response stream is reused).
   * 
   * @param inputStream
   *          - the source of the envelope XML
   * @param bodyHandler
   *          - not used
   * @return the new envelope
   * @throws Exception
   */
  @Override
  public BIBusEnvelope createEnvelope(	InputStream inputStream, 
		  								BodyHandler bodyHandler) throws Exception 
  {
	if (isLocal(inputStream))
	{
	  log.debug("Trying to reuse envelope from local response stream");
	  return (BIBusEnvelope)getLocalResponseEnvelope(inputStream).toDom4j(inputStream);
	} // if they handed us off one from local
	return createDom4jEnvelope(inputStream);
  } // createEnvelope(InputStream,BodyHandler)

  /**
   * Create an envelope w/ string.
   * 
   * @param xml
   *          - the envelope XML
   * @param bodyHandler
   *          - not used
   * @return the new envelope
   * @throws Exception
   */
  @Override
  public Dom4jEnvelope createEnvelope(String xml, BodyHandler bodyHandler)
    throws Exception 
  {
	return createDom4jEnvelope(xml);
  } // createEnvelope(String,BodyHandler)

  /**
   * Static creator.
   */
  public static Dom4jEnvelope createDom4jEnvelope()
  {
    log.debug("Creating empty Dom4jEnvelope");
    return new Dom4jEnvelope();
  } // createDom4jEnvelope

  /**
   * Static creator.
   */
  public static Dom4jEnvelope createDom4jEnvelope(Reader reader) 
    throws SOAPException
  {
    log.debug("Creating Dom4jEnvelope for Reader");
    return new Dom4jEnvelope(reader);
  } // createDom4jEnvelope(Reader)

  /**
   * Static creator.
   */
  public static Dom4jEnvelope createDom4jEnvelope(InputStream stream) 
  	throws SOAPException 
  {
    log.debug("Creating Dom4jEnvelope for InputStream");
    return new Dom4jEnvelope(stream);
  } // createDom4jEnvelope(InputStream)

  /**
   * Static creator.
   */
  public static Dom4jEnvelope createDom4jEnvelope(String xml) 
  		throws SOAPException 
  {
    log.debug("Creating Dom4jEnvelope for XML string");
    // The string goes through a StringReader so it takes the same parsing path as a Reader. A null
    // xml throws NullPointerException from the StringReader constructor.
    return new Dom4jEnvelope(new StringReader(xml));
  } // createDom4jEnvelope(String)

  /**
   * Static creator.
   */
  public static Dom4jEnvelope createDom4jEnvelope(Document document) 
  {
    // Wraps an already-parsed document. Nothing is parsed here, so no SOAPException is declared.
    return new Dom4jEnvelope(document);
  } // createDom4jEnvelope(Document)

  /**
   * Check if an envelope is a dom4j envelope or exactly a BIBusEnvelope.
   *
   * @param envelope
   */
  @Override
  public boolean isCompatibleWith(Envelope envelope)
  {
    // Compatible means either already a Dom4jEnvelope, including subclasses, or a plain
    // BIBusEnvelope that convertEnvelope can turn into one.
    return (isDom4jEnvelope((envelope)) || isBIBusEnvelopeFinal((envelope)));
  } // isCompatibleWith

  /**
   * Is this a Dom4jEnvelope?
   * @param envelope
   */
  private boolean isDom4jEnvelope(Envelope envelope)
  {
    return (envelope instanceof Dom4jEnvelope);
  } // isDom4jEnvelope

  /**
   * Is this a BIBusEnvelope (but not subclass)?
   * @param envelope
   */
  private boolean isBIBusEnvelopeFinal(Envelope envelope)
  {
    Class<?> envelopeClass = envelope.getClass();
    // This compares classes rather than using instanceof. Any other BIBusEnvelope subclass fails
    // here and passes only if it is a Dom4jEnvelope.
    return (envelopeClass == BIBusEnvelope.class); // need to be *exact* class
  } // isBIBusEnvelopeFinal 

  /**
   * Constructor.
   */
  public Dom4jEnvelopeFactory()
  {
    super();
  } // Dom4jEnvelopeFactory

  @Override
  public Dom4jSoapFaultException createSoapFaultException(BodyFault bodyFault)
  {
    return new Dom4jSoapFaultException(bodyFault);
  } // createSoapFaultException

  @Override
  public String getParserType()
  {
    return "dom4j";
  } // getParserType

  /**
   * Convert a BIBusEnvelope to Dom4jEnvelope.
   */
  @Override
  public Envelope convertEnvelope(BIBusEnvelope envelope, 
		  						  BodyHandler bodyHandler, 
		  						  InputStream inputStream) 
				  				  throws Exception
  {
    log.debug("Converting ", envelope.getClass().getSimpleName(),
    				" to Dom4jEnvelope.");
    return envelope.toDom4j(inputStream);
  } // convertEnvelope
  

} // class Dom4jEnvelopeFactory
