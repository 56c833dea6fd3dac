package com.norbevia.pogo.pdk;

import com.norbevia.pogo.pdk.common.BodyHandler;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelopeFactory;
import com.norbevia.pogo.pdk.stax.StaxEnvelopeFactory;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;

public class StringsEnvelope extends BIBusEnvelope
{
	private static PogoLogger log = PogoLogger.getLogger();
	private ArrayList<String> strings;
	
	public StringsEnvelope(ArrayList<String> strings)
	{
		// Both arguments are null because the content lives only in strings. strings is assigned
		// only after super returns, so any override the superclass constructor calls still sees it
		// as null.
		super( null,null );
		this.strings = strings;
	}
	
	
	@Override
	public void writeAsXML(OutputStream outStream) throws IOException
	{
		for ( String string : strings )
			write( outStream, string );

	}

	private void write( OutputStream outStream, String string ) throws IOException
	{
		// Null entries are skipped in both writeAsXML variants and in getAsString, so a list
		// containing nulls serializes the same as one without them.
		if ( string != null )
			outStream.write( string.getBytes("UTF-8") );  // always UTF-8, not the platform default encoding

	}

	@Override
	public void writeAsXML(Writer writer) throws IOException
	{
		for ( String string : strings )
			write( writer, string );
	}
	
	private void write( Writer writer, String string ) throws IOException
	{
		if ( string != null )
			writer.write( string );

	}


	@Override
	public String getAsString(OutputFormat format) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for ( String string : strings )
			if ( string != null )
				sb.append(string);

		return sb.toString();
	}
	
	
	// Splits the serialized envelope into lines, each kept with its trailing newline.
	public static StringsEnvelope convertToStringsEnvelope( SOAPEnvelope envelope ) throws IOException {
		String response = envelope.getAsString(SOAPEnvelope.STANDARD_FORMAT);
		ArrayList<String> strings = new ArrayList<String>();
		addResponseString( strings, response );		
		
		return new StringsEnvelope(strings);
	}
	
	private static void addResponseString( ArrayList<String> strings, String response )	
	{
		// splitPreserveAllTokens keeps empty pieces, so blank lines survive, and every piece then
		// gets a newline appended. For example, "a\nb" becomes "a\n","b\n", which adds a trailing
		// newline, while "a\n" becomes "a\n","\n". An empty response yields no pieces, so the list
		// stays empty.
		String lines[] = StringUtils.splitPreserveAllTokens(response, "\n");
		for ( String line : lines )
			strings.add( line + '\n' );

	}
	
	@Override
	protected Element getMandatoryElement(Element parent, QName qname, QName xsiType)
	{
		if ( !isInitialized() ) //still being set up by the superclass constructor
			return super.getMandatoryElement(parent, qname, xsiType);
		else
			throw new UnsupportedOperationException();
	}
	

	@Override
	protected Element getOptionalElement(Element parent, String prefix, QName qname)
	{
		if ( !isInitialized() ) //still being set up by the superclass constructor
			return super.getOptionalElement(parent, prefix, qname);
		else
			throw new UnsupportedOperationException();
	}


	
	/**
	 * A null list passed to the constructor also keeps this false, so the element lookups keep
	 * delegating to the superclass.
	 */
	private boolean isInitialized()
	{
		return strings != null;
	}


	@Override
	public void removeDispatcherTransport(String key) {
		
	}




	@Override
	public Element getCookieVars() {
		return getFakeElement();
	}




	@Override
	public Element getHdrSession() {
		return getFakeElement();
	}
	
	private Element getFakeElement() {
		// dom4j clone returns a detached copy, so callers reading cookie vars or hdrSession get an
		// element that is not the envelope's own.
		return (Element)getEnvelope().clone();
	}




	@Override
	public Element getSetCookieVars() {
		return null;
	}


	@Override
	public void setCAFSecureState(String cafSecureState) {
	}


	@Override
	public void addSetCookiesServlet(Cookie[] cookies) {
	}


	@Override
	public Element getCAMProtect() {
		return null;
	}

	@Override
	public SOAPEnvelope toDom4j() throws Exception
	{
		log.info( "Converting StringsEnvelope to Dom4jEnvelope (using strings)" );
		return Dom4jEnvelopeFactory.createDom4jEnvelope( getAsString() );
	}

	@Override
	public SOAPEnvelope toDom4j( InputStream stream ) throws Exception
	{
		// A null stream falls back to reparsing the joined strings. Otherwise the stream is parsed
		// and the stored strings are ignored.
		if ( stream == null )
			return toDom4j();
		
		log.info( "Converting StringsEnvelope to Dom4jEnvelope (using input stream)" );
		return Dom4jEnvelopeFactory.createDom4jEnvelope( stream );
	}


	@Override
	public BIBusEnvelope toStax(BodyHandler bodyHandler) throws Exception
	{
		log.info( "Converting StringsEnvelope to StaxEnvelope  (using strings)" );
		return StaxEnvelopeFactory.createStaxEnvelope( getAsString(), bodyHandler );
	}

	@Override
	public BIBusEnvelope toStax(BodyHandler bodyHandler, InputStream stream) throws Exception 
	{
		if ( stream == null )
			return toStax( bodyHandler );
		
		log.info( "Converting dom4j envelope to StaxEnvelope (using input stream)" );
		return StaxEnvelopeFactory.createStaxEnvelope(stream, bodyHandler);
	}

	@Override
	public BIBusEnvelope fromDom4j(BIBusEnvelope biBusEnvelope)
			throws IOException 
	{
		// Ignores this instance's content and returns a new StringsEnvelope built from the
		// serialized lines of the given envelope.
		return convertToStringsEnvelope( biBusEnvelope );
	}

	
	


}
