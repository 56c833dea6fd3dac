package com.norbevia.pogo.sample;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.pogo.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Sample handler; invokeImpl only ever builds the fixed HTML response, whatever the request holds.
 */
public class SampleDispatcherHandler extends BasicHandler {

  private static final Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(SampleDispatcherHandler.class.getName());

  public SampleDispatcherHandler(){
    super(logger);
  }

  public void invokeImpl(MessageContext mc) {
    HTMLResponse(mc);
  }

  public void configure(Configuration configuration) {
    com.norbevia.cclcfgapi.ICCLConfiguration iccl = configuration.getICCLConfiguration();
  }

  private void handleFormRequest(MessageContext mc) {
    InternetHeaders headers;
    BIBusEnvelope envelope;
    List<NameValuePair> formNameValuePairs;
    Iterator listIterator;
    
    // Get the Internet headers for the request message or empty set if none.
    headers = (InternetHeaders) mc.getProperty("request.headers");
    
    // Get the form envelope for the request message.
    envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
    
    // You can retrieve the request header field values as a query string (&
    // separated) for integration with other modules
    String formFieldValuesAsQueryString = envelope.getFormFieldValuesAsQueryString();
    // and you can query individual fields like this
    String singleQueryField = envelope.getFormValue("foo");
    
    // or like this as an iterator of NameValuePair entries
    formNameValuePairs = envelope.getFormFieldValues();
    // Each entry exposes its form field name and value.
    listIterator = formNameValuePairs.iterator();
    while (listIterator.hasNext()) {
      NameValuePair aNameValuePair = (NameValuePair) (listIterator.next());
      aNameValuePair.getName();
      aNameValuePair.getValue();
    }
  }

  private void handleSOAPRequest(MessageContext mc) {
    Iterator attachmentsIterator;
    InternetHeaders headers;
    BIBusEnvelope soapEnvelope;

    // Get the Internet headers for the request message or empty set if none.
    headers = (InternetHeaders) mc.getProperty("request.headers");
    
    // Get the SOAP envelop for the request message.
    soapEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");

    // Get the iterator for attachments.
    attachmentsIterator = (Iterator) mc.getProperty("request.attachments");
  }

  private void SOAPResponse(MessageContext mc) {
    BIBusEnvelope requestEnvelope;
    BIBusEnvelope responseEnvelope;

    // Use the request SOAP header as response.
    requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
    responseEnvelope = new BIBusEnvelope();
    // The request header becomes the header of the new response envelope.
    requestEnvelope.moveHeaderTo(responseEnvelope);

    // Set the response name space.
    mc.setResponseName("response");

    // The status code is the string "200", not an int.
    mc.setProperty("response.envelope", responseEnvelope);
    mc.setProperty("response.status_code", "200");
    
    // An empty iterator still sets the property, so the response has no attachments rather than a
    // missing value.
    Iterator i = (Collections.EMPTY_LIST).iterator();
    mc.setProperty("response.attachments", i);
    // A unique boundary per response separates the envelope from attachment parts.
    mc.setProperty("response.boundary", StringUtils.getUniqueValue());
  }

  private void HTMLResponse(MessageContext mc) {
    BIBusEnvelope requestEnvelope;
    BIBusEnvelope responseEnvelope;

    // Use the request SOAP header as response.
    requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope"); 
    // The request envelope object itself is sent back, so any change to one affects the other.
    responseEnvelope = requestEnvelope;

    // Set the response name space.
    mc.setResponseName("response");

    mc.setProperty("response.envelope", responseEnvelope);
    mc.setProperty("response.status_code", "200");

    //
    // The following code demonstrates sending a simple inline response of hello world.
    //
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    // No charset is given, so the platform default is used; the text written is plain ASCII, which
    // matches the declared utf-8 either way.
    OutputStreamWriter writer = new OutputStreamWriter(outStream);
    try {
      // The attachment carries its own header block, and the blank line (\r\n\r\n) ends it before
      // the body.
      writer.write("Content-Type: text/html; charset=utf-8\r\n\r\n");
      writer.write("<html>HelloWorld</html>");
      writer.flush();
    } catch (IOException ex) {
    }
    byte[] attachmentBytes = outStream.toByteArray();
    InputStream inStream = new ByteArrayInputStream(attachmentBytes);
    List<InputStream> attachmentList = new ArrayList<InputStream>();
    attachmentList.add(inStream);
    // The attachments property takes an Iterator over InputStreams, not the List itself.
    Iterator i = attachmentList.iterator();
    mc.setProperty("response.attachments", i);
    
    mc.setProperty("response.boundary", StringUtils.getUniqueValue());
  }

  private void indicateFault(MessageContext mc) {
    Fault aFault;
    aFault = new Fault("test.aTestMessage");

    // You can also make a derivative with a cause from Throwable.
    aFault = new Fault("test.aTestMessage", new Exception());
    
    mc.setFault(aFault);
  }

  private void cleanUp(MessageContext mc) {
    List cleanables;
    
    // If you have a Cleanable class, add it to the cleanables list.
    cleanables = (List)mc.getProperty("cleanup");
    // If the "cleanup" property is null, this throws NullPointerException.
    cleanables.add(new CleanableImpl());
  }

  private class CleanableImpl implements Cleanable {
    public void clean(MessageContext mc) {
    }
  }
}
