/*
 * Drives an asynchronous run conversation against a service on localhost port 9300 from the
 * command line. main sends one run request through a single shared instance. It then keeps sending
 * wait requests until the returned conversation status is "complete" or "conversationComplete".
 * Each request is built in the envelope from getRequestEnvelope, sent with execute, and its body
 * element detached afterwards so the next request starts without it. After each response the
 * header and primaryRequest element are copied into fields. The wait and cancel requests send that
 * copied header in place of their own, so a run must come before either.
 */
package com.norbevia.pogo.async.service.debug;

import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class TestDriver
  extends BIBusCommand
{

  /**
   * Single instance used by main; the static initializer runs when the class loads, so its
   * connection pool exists before main begins.
   */
  private static TestDriver request = new TestDriver();
  
  /**
   * Read from the first argument in main and placed into the SOAPAction header by
   * fetchServerConnection.
   */
  private static String serviceName = null;
  /**
   * Default text of the run request's objectPath; main replaces it only when exactly two arguments
   * are given.
   */
  private static String searchPath = "/content/package[@name='Sales']";
  
  /**
   * Text of the requestContext element under tracking in the latest response header, set by
   * cacheHeaderInfo.
   */
  private static String requestContext = null;
  /**
   * SOAPAction suffix chosen per request: empty for run and cancel, "absolute" for wait. It is
   * null until a request method sets it, and fetchServerConnection calls length on it, so it must
   * be set before execute.
   */
  private String affinity = null;
  /**
   * Detached copy of the latest response header, which waitForResponse and cancelRequest install
   * as their request header.
   */
  private Element headerElement = null;
  private Element primaryRequestElement = null;
  /**
   * Same content as primaryRequestElement, renamed to conversation.
   */
  private Element conversationElement = null;
  private ConnectionPool serviceConnectionPool = null;

  private static final String TRACKING = "tracking";
  private static final String REQUEST_CONTEXT = "requestContext";
  private static final String PRIMARY_REQUEST = "primaryRequest";
  private static final String PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
  private static final String SECONDARY_WAIT_THRESHOLD = "secondaryWaitThreshold";

  private static final String HOST = "localhost";
  private static final int PORT = 9300;

  /**
   * Sent as the int value of the primaryWaitThreshold option on run and of the
   * secondaryWaitThreshold option on wait.
   */
  private static final String DEFAULT_PRIMARY_WAIT_THRESHOLD = "7";
  private static final String DEFAULT_SECONDARY_WAIT_THRESHOLD = "30";
  
  /**
   * These names have no namespace, so getQualifiedName returns the bare name, giving arrayType
   * text such as "option[1]".
   */
  private static final QName RUN_REQUEST = DocumentHelper.createQName("run");
  private static final QName CANCEL_REQUEST = DocumentHelper.createQName("cancel");
  private static final QName WAIT_REQUEST = DocumentHelper.createQName("wait");
  private static final QName OBJECT_PATH = DocumentHelper.createQName("objectPath");
  private static final QName BUS_SEARCH_PATH_SINGLE_OBJECT = DocumentHelper.createQName("searchPathSingleObject", BIBusEnvelope.NS_BUS);
  private static final QName OPTION = DocumentHelper.createQName("option");
  private static final QName NAME = DocumentHelper.createQName("name");
  private static final QName VALUE = DocumentHelper.createQName("value");
  private static final QName OPTIONS = DocumentHelper.createQName("options");
  private static final QName PARAMETER_VALUE = DocumentHelper.createQName("parameterValue");
  private static final QName PARAMETER_VALUES = DocumentHelper.createQName("parameterValues");
  private static final QName CONVERSATION = DocumentHelper.createQName("conversation");

  private static final QName BUS_ASYNC_REQUEST = DocumentHelper.createQName("asynchRequest", BIBusEnvelope.NS_BUS);
  private static final QName BUS_ASYNC_OPTION_INT = DocumentHelper.createQName("asynchOptionInt", BIBusEnvelope.NS_BUS);
  private static final QName BUS_ASYNC_OPTION_ENUM = DocumentHelper.createQName("asynchOptionEnum", BIBusEnvelope.NS_BUS);

  
  public TestDriver()
  {
    serviceConnectionPool = new ConnectionPool(HOST, PORT, false, 0);
  }

  /**
   * This method is required as a 
   * subclass of BIBusCommand, but this command actually operates
   * in an asynchronous model and does not really follow
   * the BIBusCommand model of operation.
   */
  protected void executeImpl(Element executionResult) throws CommandExecutionException
  {
  }

  protected String fetchRequestContext()
  {
    // Fixed path; the requestContext value cached from responses is not read here.
    return "/p2pd/servlet/dispatch";
  }

  protected ServerConnection fetchServerConnection()
  {
    ServerConnection server = serviceConnectionPool.getConnection();
    // With serviceName "svc", affinity "absolute" gives a SOAPAction ending in "/svc/1.absolute",
    // and an empty affinity gives one ending in "/svc/1".
    if ( affinity.length() > 0 )
    {
      // Interact with a specific server.
      server.addRequestHeader("SOAPAction", "http://developer.norbevia.com/schemas/" + serviceName + "/1." + affinity);
    } 
    else 
    {
      server.addRequestHeader("SOAPAction", "http://developer.norbevia.com/schemas/" + serviceName + "/1");
    }
    return server;
  }
  
  protected void handleResponseImpl(Element executionResult) throws CommandExecutionException
  {
  }

  private void cacheHeaderInfo(BIBusEnvelope envelope)
  {
    // The previous copy may be installed as the request header by waitForResponse or
    // cancelRequest; detaching it removes it from that envelope before a new copy replaces the
    // field.
    if ( headerElement != null )
      headerElement.detach();
    headerElement = envelope.getBIBusHeader().createCopy();

    // Looks for the first child element named tracking, then within it for the first child named
    // requestContext; if either is absent the static requestContext keeps its earlier value.
    Element tracking = null;
    List bodyContent = headerElement.content();
    for(int i = 0; i < bodyContent.size(); i++) 
    {
      if( bodyContent.get(i) instanceof Element) 
      {          
        Element ele = (Element)bodyContent.get(i);
        if(ele.getName().compareTo(TRACKING) == 0) 
        {
          tracking = ele;
          break;
        }
      }
    } 
    if ( tracking != null ) 
    {      
       bodyContent = tracking.content();
      Element ele;
      for(int i = 0; i < bodyContent.size(); i++) 
      {
        if( bodyContent.get(i) instanceof Element) 
        {          
          ele = (Element)bodyContent.get(i);
          if(ele.getName().compareTo(REQUEST_CONTEXT) == 0) 
          {
            tracking = ele;
            requestContext = ele.getText();
            break;
          }
        }
      }
    }    
  }

  private void cachePrimaryRequestInfo(BIBusEnvelope envelope)
  {
    Element requestBody = envelope.getBody();
            
    List bodyContent = requestBody.content();
    Element ele;
    // Only the first primaryRequest child of the body is copied; if there is none, the field keeps
    // whatever an earlier response left there.
    for(int i = 0; i < bodyContent.size(); i++) 
    {
      if( bodyContent.get(i) instanceof Element) 
      {          
        ele = (Element)bodyContent.get(i);
        if(ele.getName().compareTo(PRIMARY_REQUEST) == 0) 
        {
          primaryRequestElement = ele.createCopy();
          break;
        }
      }
    }
    if ( primaryRequestElement != null )
    {
      // The old conversation copy is detached before a fresh one is made from the new
      // primaryRequest.
      if ( conversationElement != null )
        conversationElement.detach();
      conversationElement = primaryRequestElement.createCopy(CONVERSATION);      
    }
  }

  private String runRequest()
    throws CommandExecutionException
  {
    // The request envelope is reused across calls, so every element added here is detached again
    // after execute.
    BIBusEnvelope request = getRequestEnvelope();
    Element runRequest = request.getBody().addElement(RUN_REQUEST);
    runRequest.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REQUEST.getQualifiedName());
    
    Element objectPath = runRequest.addElement(OBJECT_PATH);
    objectPath.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_SEARCH_PATH_SINGLE_OBJECT.getQualifiedName());    
    objectPath.setText(searchPath);

    // Empty parameterValues array, declared as "parameterValue[0]", followed by an options array
    // holding one option.
    Element paramsElement = runRequest.addElement(PARAMETER_VALUES);
    paramsElement.addAttribute(BIBusEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
    paramsElement.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE, new StringBuffer().append(PARAMETER_VALUE.getQualifiedName()).append("[0]").toString());
    
    Element optionsElement = runRequest.addElement(OPTIONS);
    optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
    optionsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, new StringBuffer().append(OPTION.getQualifiedName()).append("[1]").toString());
    
    Element primaryWaitThreshold = optionsElement.addElement(OPTION);
    primaryWaitThreshold.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNC_OPTION_INT.getQualifiedName());
    
    Element name = primaryWaitThreshold.addElement(NAME);
    name.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNC_OPTION_ENUM.getQualifiedName());
    name.setText(PRIMARY_WAIT_THRESHOLD);
  
    Element value = primaryWaitThreshold.addElement(VALUE);
    value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
    value.setText(DEFAULT_PRIMARY_WAIT_THRESHOLD);

    // Run uses the SOAPAction without an affinity suffix.
    affinity = "";
    execute();
    // Detached so the run element does not stay in the reused request envelope for the next call.
    runRequest.detach();
    
    BIBusEnvelope response = getResponseEnvelope();
    cacheHeaderInfo(response);
    cachePrimaryRequestInfo(response);
    // A response with no conversation status is treated as finished, which ends the loop in main.
    String status = response.getConversationContextStatus();
    if ( status == null )
      status = "conversationComplete";
    return status;
  }

  private String cancelRequest()
    throws CommandExecutionException
  {
    Element ele;

    BIBusEnvelope request = getRequestEnvelope();    
    // Replaces the request header with the copy cached from the last response.
    ele = request.getBIBusHeader();
    ele.detach();
    request.setBIBusHeader(headerElement);

    // Removes the first wait element left in the body, if present, so the body carries the cancel
    // without it.
    List bodyContent = request.getBody().content();
    for(int i = 0; i < bodyContent.size(); i++) 
    {
      if( bodyContent.get(i) instanceof Element) 
      {          
        ele = (Element)bodyContent.get(i);
        if(ele.getName().compareTo(WAIT_REQUEST.getName()) == 0) 
        {
          ele.detach();
          break;
        }
      }
    }

    Element cancelRequest = request.getBody().addElement(CANCEL_REQUEST);

    affinity = "";
    execute();
    cancelRequest.detach();
    
    // Cached state is dropped after the cancel; only a later response cached by runRequest or
    // waitForResponse fills it again.
    headerElement = null;
    primaryRequestElement = null;

    BIBusEnvelope response = getResponseEnvelope();
    String status = response.getConversationContextStatus();
    if ( status == null )
      status = "conversationComplete";
    return status;
  }
  
  private String waitForResponse()
    throws CommandExecutionException
  {
    Element ele;

    BIBusEnvelope request = getRequestEnvelope();
    
    // Sends back the header copied from the previous response in place of the envelope's own
    // header.
    ele = request.getBIBusHeader();
    ele.detach();
    request.setBIBusHeader(headerElement);
    
    Element waitRequest = request.getBody().addElement(WAIT_REQUEST);    
    waitRequest.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REQUEST.getQualifiedName());
    
    // Same array shapes as the run request, but without objectPath, and the single option is
    // secondaryWaitThreshold.
    Element paramsElement = waitRequest.addElement(PARAMETER_VALUES);
    paramsElement.addAttribute(BIBusEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
    paramsElement.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE, new StringBuffer().append(PARAMETER_VALUE.getQualifiedName()).append("[0]").toString());
    
    Element optionsElement = waitRequest.addElement(OPTIONS);
    optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
    optionsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, new StringBuffer().append(OPTION.getQualifiedName()).append("[1]").toString());
    
    Element secondaryWaitThreshold = optionsElement.addElement(OPTION);
    secondaryWaitThreshold.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNC_OPTION_INT.getQualifiedName());
    
    Element name = secondaryWaitThreshold.addElement(NAME);
    name.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNC_OPTION_ENUM.getQualifiedName());
    name.setText(SECONDARY_WAIT_THRESHOLD);
  
    Element value = secondaryWaitThreshold.addElement(VALUE);
    value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
    value.setText(DEFAULT_SECONDARY_WAIT_THRESHOLD);

    // Wait requests carry the "absolute" affinity in their SOAPAction.
    affinity = "absolute";
    execute();
    waitRequest.detach();
    
    BIBusEnvelope response = getResponseEnvelope();
    // Caches this response's header and primaryRequest so the next wait sends this header.
    cacheHeaderInfo(response);
    cachePrimaryRequestInfo(response);
    String status = getResponseEnvelope().getConversationContextStatus();
    if ( status == null )
      status = "conversationComplete";
    return status;
  }
  
  public static void main(String[] args)
  {
    try
    {
      SAXReaderPool.prepare(false, 0);
      // args[0] is read before any length check; with no arguments the exception is caught below
      // and its message printed.
      serviceName = args[0];

      if ( serviceName == null || serviceName.length() == 0 )
        return;
      
      // A second argument replaces the default search path; with three or more arguments the
      // default stays.
      if ( args.length == 2 )
        searchPath = args[1];

      String status = request.runRequest();
      // Keeps sending wait requests while the status is anything other than the two finished
      // values.
      while ( status.compareTo("complete") != 0 && status.compareTo("conversationComplete") != 0 )
        status = request.waitForResponse();
    }
    catch(Exception e)
    {
      // Any failure, including CommandExecutionException from a request, ends the program after
      // printing its message.
      System.out.println(e.getMessage());
    }    
  }
  
}
