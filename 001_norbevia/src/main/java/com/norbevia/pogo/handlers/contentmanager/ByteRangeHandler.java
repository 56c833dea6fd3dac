/*
 * Rewrites a content-manager request so that it fetches only the byte ranges named in the HTTP
 * Range header. invokeImpl reads the request headers and envelope from the message context and
 * parses the header into ranges. With no usable range it installs an empty response and turns the
 * content-manager query off. Otherwise it records the range count, picks a responder by that
 * count, and replaces the body's single query with a multiple query holding one copy of it per
 * range. Each copy gets its own skip and max byte options.
 */
package com.norbevia.pogo.handlers.contentmanager;

import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.contentmanager.ContentManagerMultipleQueryCommand;
import com.norbevia.pogo.impl.PogoSOAPAttachmentResponder;
import com.norbevia.pogo.impl.PogoSOAPMessageResponder;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.ByteRangeParser;
import com.norbevia.pogo.util.CMByteRange;

import java.util.ArrayList;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

public class ByteRangeHandler extends BasicHandler
{
  private static Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor( ByteRangeHandler.class.getName() );

  /**
   * Qualified name of the replacement query element that is added to the body after the original
   * query is detached.
   */
  protected static final QName BUS_QUERY = new QName( "query", BIBusCommand.BUS_NAMESPACE );

  public ByteRangeHandler()
  {
    super( category );
  }

  public void invokeImpl( MessageContext mc )
    throws PogoException
  {
    InternetHeaders headers;
    BIBusEnvelope envelope;
    String ranges;

    headers = ( InternetHeaders ) mc.getProperty( "request.headers" );
    envelope = ( BIBusEnvelope ) mc.getProperty( "request.envelope" );

    // InternetHeaders joins every Range header value into one comma-separated string, or returns
    // null when there is none; the request is then left exactly as received.
    ranges = headers.getHeader( "Range", "," );
    if ( ranges == null )
      return;

    ByteRangeParser parser = new ByteRangeParser();
    ArrayList<CMByteRange> rangeList = parser.parseRangeHeader( ranges );

    if ( rangeList == null || rangeList.size() == 0 )
    {
      // No usable ranges: answer with an empty response without querying CM.
      GetDataProcessor.makeDummyResponse( mc );
      // Cleared alongside the dummy response so that content manager is not queried for a request
      // with no satisfiable range.
      mc.setProperty( "cm.queryCM", Boolean.FALSE );
      return;
    }

    // At this point, we have at least one valid range request.
    mc.setProperty( "byteRanges", Integer.toString( rangeList.size() ) );

    // One range gets a PogoSOAPAttachmentResponder and several get a PogoSOAPMessageResponder; the
    // choice is made even when the body has no query to rewrite.
    if ( rangeList.size() == 1 )
      sendSingleMessage( mc );
    else
      sendMultipartMessage( mc );

    // Without a query element the responder and range count stay set, but the envelope is not
    // changed.
    Element queryElement = getQueryElement( envelope );
    if ( queryElement == null )
      return;

    // Turn the single query into a multiple query: the original query is
    // detached and a copy of it is added for every requested range.

    queryElement.detach();

    Element bodyElement = envelope.getBody();
    Element multiQuery = bodyElement.addElement( BUS_QUERY );

    // The validator is moved up to the multiple query, so all ranges share one validator; it must
    // be detached first because dom4j refuses to add an element that still has a parent.
    Element validatorElement = queryElement.element( "validator" );
    if ( validatorElement != null )
    {
      validatorElement.detach();
      multiQuery.add( validatorElement );
    }

    Element requests = ContentManagerMultipleQueryCommand.addRequestsElement( multiQuery );

    // Each range yields one query item; for example two ranges give two items with the same search
    // but different skipDataBytes and maxDataBytes.
    for ( CMByteRange range : rangeList )
    {
      Element queryItem = ContentManagerMultipleQueryCommand.pasteQueryItemToElementFromSingleSearch( queryElement, requests );
      Element options = addOptionElement( queryItem );
      addToQueryOptions( options, range );
    }
  }

  private void sendMultipartMessage( MessageContext mc )
  {
    mc.setProperty( "pogo.responder", new PogoSOAPMessageResponder() );
  }

  private void sendSingleMessage( MessageContext mc )
  {
    mc.setProperty( "pogo.responder", new PogoSOAPAttachmentResponder() );
  }

  private Element getQueryElement( BIBusEnvelope envelope )
  {
    Element queryElement;

    Element bodyElement = envelope.getBody();
    if ( ( queryElement = bodyElement.element( "query" ) ) == null )
    {
      return null;
    }

    return queryElement;
  }

  /**
   * Reuses an options element carried over from the original query; a new one is typed as
   * bus:queryOptions.
   */
  private Element addOptionElement( Element queryElement )
  {
    Element options = queryElement.element( "options" );
    if ( options == null )
    {
      options = queryElement.addElement( "options" );
      options.addAttribute( SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":queryOptions" );
    }

    return options;
  }


  private void addToQueryOptions( Element options, CMByteRange range )
  {
  // Existing option elements are reused, missing ones are added.

    Element schemaInfo = addOptionsElement( options, "schemaInfo", SOAPEnvelope.XSD_BOOLEAN );
    schemaInfo.setText( "false" );

    Element dataEncoding = addOptionsElement( options, "dataEncoding", SOAPEnvelope.XSD_DATA_ENCODING_ENUM );
    dataEncoding.setText( "MIME" );

    Element maxElement = addOptionsElement(options, "maxDataBytes", SOAPEnvelope.XSD_INT );
    // The byte limits come straight from the parsed range and are written as decimal text.
    maxElement.setText(Long.toString(range.maxDataBytes));

    Element skipElement = addOptionsElement(options, "skipDataBytes", SOAPEnvelope.XSD_INT );
    skipElement.setText(Long.toString(range.skipDataBytes));
  }

  /**
   * The xsi:type attribute is set on every call, so an existing element ends up with the given
   * type even if it had another.
   */
  private Element addOptionsElement( Element options, String elementTag, String type )
  {
    Element maxElement = options.element( elementTag );
    if ( maxElement == null )
      maxElement = options.addElement( elementTag );
    maxElement.addAttribute( SOAPEnvelope.XSI_TYPE, type );
    return maxElement;
  }
}
