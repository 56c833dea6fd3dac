package com.norbevia.pogo.pdk.common;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelopeFactory;
import com.norbevia.pogo.pdk.stax.StaxEnvelopeFactory;

/**
 * Chooses between two shared factories; anything the StAX factory does not accept falls back to
 * dom4j.
 */
public class EnvelopeFactorySelector
{
	private static final String ENVELOPE_FACTORY_PROPERTY = "envelope.factory";
	
	/**
	 * Single shared instances; isStaxRequest compares them by identity.
	 */
	private static StaxEnvelopeFactory staxEnvelopeFactory = new StaxEnvelopeFactory();
	private static Dom4jEnvelopeFactory dom4jEnvelopeFactory = new Dom4jEnvelopeFactory();
			
	public static EnvelopeFactory getFactoryFor( String parserType) 
	{
		// Any parser type the StAX factory does not accept, unknown ones included, gets the
		// default factory.
		return (staxEnvelopeFactory.isCompatibleWith(parserType))
		? staxEnvelopeFactory
		: getDefaultFactory();
	}

	public static EnvelopeFactory getFactoryFor(Envelope env)
	{
		
		return (isStaxEnvelope(env)) ? staxEnvelopeFactory : getDefaultFactory(); 
	}
		
	/**
	 *  Retrieves the EnvelopeFactory from the message context if it has been already set, else
	 *  returns the default factory.
	 */
	public static EnvelopeFactory getFactoryFor( MessageContext mc )
	{
		// A null context or an unset property gives the default; a property value that is not an
		// EnvelopeFactory makes the cast throw.
		EnvelopeFactory ef = (mc != null) ? (EnvelopeFactory)mc.getProperty(ENVELOPE_FACTORY_PROPERTY) :  null;			
		return (ef != null) ? ef : getDefaultFactory();
	}
	
	public static void setFactory ( MessageContext mc, String parserType )
	{
		// Stores the chosen factory object, not the parser type string.
		mc.setProperty(ENVELOPE_FACTORY_PROPERTY ,getFactoryFor(parserType));		
	}
	
	public static void removeFactory( MessageContext mc )
	{
		// After this, getFactoryFor(mc) returns the default factory.
		mc.setProperty(ENVELOPE_FACTORY_PROPERTY, null);
	}
	
	public static EnvelopeFactory getDefaultFactory()
	{
		return dom4jEnvelopeFactory;
	}

	/**
	 * return parser type
	 * @param mc
	 * @return
	 */
	public static String getParserType(MessageContext mc) {
		EnvelopeFactory factory =  getFactoryFor(mc);
		return factory.getParserType();
	}
	
	
	/**
	 * return true if it is staxRequest
	 * @param mc
	 * @return
	 */
	public static boolean isStaxRequest(MessageContext mc) {
		// Identity comparison, so only the shared staxEnvelopeFactory counts; any other StAX
		// factory stored in the context gives false.
		return getFactoryFor(mc) == staxEnvelopeFactory;
	}
	
	
	/**
	 * Autodetect if the envelope is a Stax Envelope
	 * @param env
	 * @return
	 */
	public static boolean isStaxEnvelope(Envelope env)
	{
		return staxEnvelopeFactory.isCompatibleWith(env);
	}

}
