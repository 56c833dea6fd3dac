/*
 * Builds envelopes for one parser type, either empty or parsed from a Reader, an InputStream or an
 * XML string, each tied to a BodyHandler. isCompatibleWith tests whether an envelope or a parser
 * type name belongs to this factory. convertEnvelope turns another envelope into this factory's
 * kind, and createSoapFaultException wraps a fault.
 */
package com.norbevia.pogo.pdk.common;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContextValue;

import java.io.InputStream;
import java.io.Reader;

/**
 * An EnvelopeFactory is a factory for Envelopes.
 * 
 *
 */
public interface EnvelopeFactory extends MessageContextValue
{
	public Envelope createEnvelope( BodyHandler bodyHandler );
	
	public Envelope createEnvelope(Reader reader, BodyHandler bodyHandler  ) throws Exception;	
	public Envelope createEnvelope(InputStream inputStream, BodyHandler bodyHandler  ) throws Exception;	
	public Envelope createEnvelope(String xml, BodyHandler bodyHandler ) throws Exception;
	
	public boolean isCompatibleWith( Envelope env );
	public boolean isCompatibleWith( String parserType );
	
	public String getParserType();
	
	public SoapFaultException createSoapFaultException(BodyFault bodyFault);
	
	public Envelope convertEnvelope(BIBusEnvelope inEnvelope, BodyHandler bodyHandler, InputStream inStream ) throws Exception;
	
}
