package com.norbevia.pogo.pdk.common;

import com.norbevia.pogo.http.inprocess.ClientStream;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.InputStream;

/**
 * Implementation of EnvelopeFactory which uses getParserType() to determine if it is compatible with a parser type.
 *
 */
public abstract class CompatibleEnvelopeFactory implements EnvelopeFactory
{
	/**
	 * Compatibility is determined by .equalsIgnoreCase(..)  
	 */
	@Override
	public final boolean isCompatibleWith(String parserType)
	{
		// A null parserType gives false, since equalsIgnoreCase(null) is false; getParserType must
		// not return null.
		return getParserType().equalsIgnoreCase(parserType);
	}
	
	/**
	 * True only for the in-process ClientStream, whose envelope can be taken directly without
	 * parsing.
	 */
	protected boolean isLocal(InputStream is)
	{
		return is instanceof ClientStream;
	}
	
	/**
	 * Casts without checking, so call it only after isLocal(is) has returned true, or a
	 * ClassCastException follows.
	 */
	protected BIBusEnvelope getLocalResponseEnvelope(InputStream is)
	{
		ClientStream cs = (ClientStream) is;

		return cs.getEnvelope();
	}
}
