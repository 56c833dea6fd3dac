/*
 * Turns asynchronous requests into the bus asynchronous reply shape and answers each stage of the
 * conversation. invoke builds the primary request from the request body, stores it in the DMS
 * context and hands work to the DMSHandler. The working, stillWorking and reply callbacks then
 * either forward a stored fault or fill the response body with a response/result element holding
 * status, secondary requests, the primary request and a details array with the job output. The
 * secondary wait threshold and the always-include-primary-request flag are instance fields, so
 * values taken from one request stay in force for later calls on the same service.
 */
package com.norbevia.pogo.dms;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class DMSAsyncService extends AsyncServiceBase {
    /**
     * Receives the real work: asyncInvoke, cancel and release processing, attachment handling, and
     * the name of the cleanables list that copyCleanables moves between contexts.
     */
    private DMSHandler handler;

    /**
     * Async threshold applied by waitReceived; it starts at 1 and is replaced only when a wait
     * request carries a non-negative secondaryWaitThreshold option.
     */
    private int secondaryThreshold = 1;

    /**
     * When true, every working or reply response carries the primary request, not only the
     * complete one; updated from request options in workingImpl and waitReceived.
     */
    private boolean alwaysIncludePrimaryRequest = false;

    DMSAsyncService(DMSHandler handler, int threshold) {
        this.handler = handler;
        String thisMethod = "DMSAsyncService.constructor " ;
        DMSHandler.logger.debug(thisMethod
                + " threshold " + threshold);
        // The constructor threshold governs the first request only, since waitReceived later
        // switches the base class to secondaryThreshold.
        setAsyncThreshold(threshold);
    }

    /**
     * Builds the reply element name from the request: the local name is always "response", with
     * the prefix and namespace URI of the first body child. For example, a body starting with
     * bus:run yields bus:response in the same namespace. Returns null for any method other than
     * the seven asynchronous ones listed below.
     */
    private QName getResponseQName(BIBusEnvelope requestEnvelope) {
       QName responceQName = null;
       String method = null;
       String namespaceURL = null;
       String prefix = null;

       // Get the first child of the Body 
       Element body = requestEnvelope.getBody();
       Iterator children = body.elementIterator();
       // Only the first child element of the Body is looked at; later siblings never affect the
       // name.
       if (children.hasNext()) {
          Element child = (Element) children.next();
          method = child.getName();
          namespaceURL = child.getNamespaceURI();
          prefix = child.getNamespacePrefix();
          Namespace responseNamespace = Namespace.get(prefix,namespaceURL);
          responceQName = new QName("response",responseNamespace);
       } 	

       // An empty Body leaves method null, which matches none of the names, so it also takes the
       // unsupported branch and returns null.
       if (!("cancel".equals(method) ||
             "run".equals(method) ||
             "validateSpecification".equals(method) ||
             "validate".equals(method) ||
             "runSpecification".equals(method) ||
             "release".equals(method) ||
             "wait".equals(method))) {
       	  // Not a method we are supposed to handle
       	  String msg = "Method not supported by AsynchService: "+method;
       	  DMSHandler.logger.debug("DMSAsyncService.getResponseQName" + msg);
       	  return null;
       } else {
       	  DMSHandler.logger.debug("DMSAsyncService.getResponseQName"
					+ " responceQName" + responceQName.toString());
		  
		  DMSHandler.logger.debug("DMSAsyncService.getResponseQName"
					+ " responceQName name" + responceQName.getName());
		  DMSHandler.logger.debug("DMSAsyncService.getResponseQName"
					+ " responceQName namespace" + responceQName.getNamespacePrefix());
       	  return responceQName;
       }
    }
    
    // Helper routine to copy any namespaces declared in the request SOAP Envelope
    // (such as xsi:) to the response SOAP Envelope if they're not already there
    private void addRequestEnvelopeNamespacesToResponse(BIBusEnvelope request, BIBusEnvelope response) {
       Element requestEnv = request.getEnvelope();
       Iterator namespaceIter = requestEnv.declaredNamespaces().iterator();
       Element responseEnv = response.getEnvelope();
       while(namespaceIter.hasNext()) {
       	   Namespace ns = (Namespace)namespaceIter.next();
       	   // Namespaces without a prefix are skipped, so only prefixed declarations such as xsi
       	   // are copied.
       	   if (ns.getPrefix() != null) {
       	   	// A prefix already declared on the response envelope is left as it is, even when the
       	   	// request binds it to a different URI.
       	   	if (responseEnv.getNamespaceForPrefix(ns.getPrefix()) == null) {
       	   	        responseEnv.addNamespace(ns.getPrefix(), ns.getURI());
       	   	}
       	    }
       }		
    }

    /**
    * Adds the primary request to the result
    */
    
    public Element addPrimaryRequest(Element resultElement,
                                     BIBusEnvelope request,
                                     MessageContext mc,
                                     AsyncContext ac) {
    	
        // Three cases for the primaryRequest element: a present, non-nil one is returned
        // untouched; a nil one has xsi:nil removed and is then filled; a missing one is created
        // with the async request xsi:type and filled. Calling this repeatedly on the same result
        // element therefore never duplicates the content.
        String thisMethod = "DMSAsyncService.addPrimaryRequest ";
        DMSHandler.logger.debug(thisMethod + " start");
        Element primaryRequestElement = resultElement.element(DMSConstants.PRIMARY_REQUEST);
        if (primaryRequestElement != null)
        {
        	if (primaryRequestElement.attribute(BIBusEnvelope.XSI_NIL) == null)
        	{
           	   DMSHandler.logger.debug(thisMethod + " exists");
        		// The primary request is already there
        		return primaryRequestElement;
        	}
        	DMSHandler.logger.debug(thisMethod + " empty");
			primaryRequestElement.attribute(BIBusEnvelope.XSI_NIL).detach();
        }
        else 
        {
        	DMSHandler.logger.debug(thisMethod + "create");
        	primaryRequestElement = resultElement.addElement(DMSConstants.PRIMARY_REQUEST.getName());
        	primaryRequestElement.addAttribute(BIBusEnvelope.XSI_TYPE, DMSConstants.BUS_ASYNC_REQUEST.getQualifiedName());
        }
		Element requestBody = request.getBody();
		List bodyContent = requestBody.content();
		DMSHandler.logger.debug(thisMethod + "Body content size " + bodyContent.size());
		Element requestBodyMethod = null;
		// Takes the first element node in the Body, skipping text and whitespace nodes that may
		// come before the method element.
		for (int i = 0; i < bodyContent.size(); i++)
		{
			if (bodyContent.get(i) instanceof Element)
			{
				requestBodyMethod = (Element)bodyContent.get(i);
				break;
			}
		}
		DMSHandler.logger.debug(thisMethod + "method = " + requestBodyMethod.getName());
		Element asynchRequest = null;
		// For request-starting methods, the method's child elements become the content of the
		// primary request, with two special cases below.
		if (requestBodyMethod.getName().equals("run") ||
			requestBodyMethod.getName().equals("runSpecification") ||
			requestBodyMethod.getName().equals("validateSpecification") ||
			requestBodyMethod.getName().equals("validate")) {
			
			
			List content = requestBodyMethod.content();
			for (int i = 0; i < content.size(); i++)
			{
				if (content.get(i) instanceof Element)
				{
					Element childElem = (Element)content.get(i);
					DMSHandler.logger.debug(thisMethod + "add child element name " + childElem.getName());
						
				    // check if we support callSpecificationTree enhancement
				    boolean CSTEnabled = false;
				    // The feature counts as on whenever the DMS_CST_ENABLED property exists,
				    // whatever its value.
				    if( (DMSUtil.getDMSProperty("DMS_CST_ENABLED",null) != null) )
				    	CSTEnabled = true;
				    
				    // parameterValues are copied under the async parameters name
				    if (childElem.getName().equals("parameterValues")) 
				    {
				    	// The copy takes the async parameters QName, so parameterValues reappears
				    	// under that name in the primary request.
				    	Element childElemCopy = childElem.createCopy(DMSConstants.BUS_ASYNC_PARAMETERS);
				    	primaryRequestElement.add(childElemCopy);				    	
				    } 
				    else if (CSTEnabled && childElem.getName().equals("specification")) 
				    {
				    	// With CST on, the specification is wrapped as a one-item SOAP array:
				    	// specification (Array, bus:asynchSpecification[1]) containing item
				    	// (bus:dataMovementServiceSpecification), which receives copies of the
				    	// original specification's child elements.
				    	Element specArrayElem = primaryRequestElement.addElement("specification");
				    	specArrayElem.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
				    	specArrayElem.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:asynchSpecification[1]");
						
				    	Element specArrayItem = specArrayElem.addElement("item");
				    	specArrayItem.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:dataMovementServiceSpecification");
						
				    	List x = childElem.content();
				    	for(int j = 0; j < x.size(); j++)
				    	{
				    		if (x.get(j) instanceof Element)
				    		{
				    			Element specValueElem = (Element)x.get(j);
				    			DMSHandler.logger.debug(thisMethod + "spec child element name " + specValueElem.getName());
								
				    			specArrayItem.add(specValueElem.createCopy());
								
				    			DMSHandler.logger.debug(thisMethod + "MODIFIED child element name " + childElem.getName());
				    		}
				    	}
				    } else {
                				// Any other child is copied unchanged under its own name.
                				Element childElemCopy = childElem.createCopy();
				    	primaryRequestElement.add(childElemCopy);
               				
               			}
				} 
		    }
	    }
		
		else if (requestBodyMethod.getName().equals("wait") ||
		    requestBodyMethod.getName().equals("cancel") ||
		    requestBodyMethod.getName().equals("release"))
		{
			// Follow-up methods carry the original request inside their conversation element, so
			// its children are copied to rebuild the primary request.
			boolean found = false;
			List content = requestBodyMethod.content();
			DMSHandler.logger.debug(thisMethod + " Body Method content size " + content.size());
			for (int i = 0; i < content.size(); i++)
			{
				if (content.get(i) instanceof Element)
				{
					Element elem = (Element)content.get(i);
					DMSHandler.logger.debug(thisMethod + "Body Method content element " + i + " " + elem.getName());
					// Only the first conversation element is used; if none is present, the primary
					// request stays empty.
					if (elem.getName().equals("conversation"))
					{
						asynchRequest = (Element)content.get(i);
						break;
					}
				}
			}
			if (asynchRequest != null)
			{
				List arContent = asynchRequest.content();
				DMSHandler.logger.debug(thisMethod + "asynchRequest content size " + arContent.size());
				for (int i = 0; i < arContent.size(); i++)
				{
					if (arContent.get(i) instanceof Element)
					{
						Element childElem = (Element)arContent.get(i);
						
						Element childElemCopy = childElem.createCopy();
						primaryRequestElement.add(childElemCopy);
						
						found = true;
						DMSHandler.logger.debug(thisMethod + "added child element name " + childElemCopy.getName());
					}
				}
			}
		}
        	// Namespace sorting runs only in the wait/cancel/release path, since asynchRequest is
        	// set nowhere else.
        	if (asynchRequest != null)
	    		DMSUtil.sortNamespaces(asynchRequest, primaryRequestElement); 
	    	return primaryRequestElement;
    }


    // add the soap fault to the response.
    public boolean addSoapFault(MessageContext mc, AsyncContext ac) {
    	// Returns true when a fault was put on the message context, telling callers to skip
    	// building the normal asynchronous reply. An originalSoapFault element stored in the
    	// context wins over a stored Fault object. If reading either property throws, the error is
    	// logged and the values stay null, which can lead to a false return.
    	String thisMethod = "DMSAsyncService.addSoapFault ";
    	DMSHandler.logger.debug(thisMethod + " start");
    
    	Element soapFault = null;
    	Fault f = null;
    	
    	try {
    		soapFault = (Element) DMSContext.getProperty("originalSoapFault", mc, ac);
    		f = (Fault) DMSContext.getProperty("Fault", mc, ac);
    	} catch (Exception e) {
    		DMSHandler.logger.debug(thisMethod + "Failed to retrieve originalSoapFault " + e);
    	}
    	// both can be null if no fault to add
    	if ((f == null) && (soapFault == null)) {
    		DMSHandler.logger.debug(thisMethod + "No Fault or originalSoapFault ");
    		return false;
    	} 
    	
    	// Use the soapFault before the f.
    	if (soapFault != null) {
    		DMSHandler.logger.debug(thisMethod + "Got SOAP Fault");
			// The bus header is detached from the current response envelope and moved into the new
			// fault envelope's header, so the response envelope no longer holds it.
			BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty("response.envelope");
			Element hdr = responseEnvelope.getBIBusHeader();
			hdr.detach();
			
			Element header = DocumentHelper.createElement("SOAP-ENV:Header");
			header.add(hdr);
			
			Element body = DocumentHelper.createElement("SOAP-ENV:Body");
			body.add(soapFault);
			
			// The stored SOAP fault becomes the body of a fresh envelope, which is wrapped in a
			// Fault with code dmeError and set on the message context.
			BIBusEnvelope faultEnvelope = new BIBusEnvelope(header, body);
			
			f = new Fault("dmeError", faultEnvelope);
			mc.setFault(f);
    	
			
			
			String messageString = null;
    	
			// Walks detail, exception, message and messageString, adding each messageString text
			// as a fault detail. Elements at other paths are ignored, so a fault with no such path
			// still returns true with no details.
			Iterator itFault = soapFault.elementIterator();
			while(itFault.hasNext()) {
				Element childElement = (Element)itFault.next();
				if (childElement.getName().equals("detail")) {
					Iterator ittFault = childElement.elementIterator();
					while(ittFault.hasNext()) {
						Element elementFault = (Element)ittFault.next();
						if (elementFault.getName().equals("exception")) {
							Iterator ittException = elementFault.elementIterator();
							while(ittException.hasNext()) {
								Element elementException = (Element)ittException.next();
								if (elementException.getName().equals("message")) {
									Iterator ittMessage = elementException.elementIterator();
									while(ittMessage.hasNext()) {
										Element elementMessage = (Element)ittMessage.next();
										if (elementMessage.getName().equals("messageString")) {
											if(handler.usingAttachments(mc, ac)) {
                								f.addDetail(elementMessage.getText());
											}
											else {
												f.addDetail(elementMessage.getText());
											}
										}
									}
								}
							}
						}
					}
				}				
		   }
    		DMSHandler.myLogger.logResponse("FAULT_FROM_DMS", mc, ac);
    		return true;
    	}
   
    	DMSHandler.logger.debug(thisMethod + "Got Fault");
    	// With no SOAP fault element, the Fault object stored in the context is set directly.
    	mc.setFault(f);
    	
    	return true;	  
    }

    /**
    * Add the asynch details to the result element
    */
    public void addAsynchDetails(MessageContext mc,
                                 AsyncContext ac, boolean getOutput) {
        String thisMethod = "DMSAsyncService.addAsynchDetails ";
        DMSHandler.logger.debug(thisMethod + " start");
        String jobOutput = null;
        AsyncState asynchState = ac.getState();
    	String state = asynchState.toString();
    	
        DMSHandler.logger.debug(thisMethod + " Asynch State = " + state);
       
    	try 
    	{
    	  // Only the final reply asks for real output; working and stillWorking replies pass false
    	  // and get the "<node/>" placeholder. If the context lookup throws, jobOutput stays null.
    	  if (getOutput)
    	  {
    		  jobOutput = (String) DMSContext.getProperty("jobOutput", mc, ac);
    	  }
    	  else 
    	  {
    		  jobOutput = "<node/>";
    	  }
    	}
    	catch (Exception e)
    	{
    		DMSHandler.logger.debug(thisMethod + "Failed to retrieve jobOutput " + e);
    	} 
    	catch (Throwable t)
    	{
    		DMSHandler.logger.debug(thisMethod + "Failed to retrieve jobOutput " + t);
    	} 
    	DMSHandler.logger.debug(thisMethod + "jobOutput" + "\n" + jobOutput);
        BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
        BIBusEnvelope response = (BIBusEnvelope)mc.getProperty(mc.getResponseName() + ".envelope");
        DMSHandler.logger.debug(thisMethod + " response name " + mc.getResponseName());
        
        // Finds or creates the response and result elements, so the details always land under the
        // same result that setAsychResponse or setReplyAsynchResponse filled.
        Element responseElement = addResponseElement(request, response);
        Element resultElement = addResultElement(responseElement);
        Element detailsElement = resultElement.element("details");
        Element itemReportElement = null;
        Element reportElement = null;
        if (detailsElement != null)
        {
        	if (detailsElement.attribute(BIBusEnvelope.XSI_NIL) == null)
        	{
        		DMSHandler.logger.debug(thisMethod + " details exist");
        		// find the existing data element
        		Iterator iteratorItemElements = detailsElement.elementIterator();
        		// Scans the items for the first one that has a data child; itemReportElement is
        		// left at the last item scanned, which is the one holding data when a match is
        		// found.
        		while (iteratorItemElements.hasNext())
        		{
        			Element nextItem = (Element)iteratorItemElements.next();
        			Iterator iterattorItemChildElements = nextItem.elementIterator();
        			itemReportElement = nextItem;
        			while (iterattorItemChildElements.hasNext())
        			{
        				Element nextItemChild = (Element)iterattorItemChildElements.next();
        				if (nextItemChild.getName().equals("data"))
        				{
        					reportElement = nextItemChild;
        					break;
        				}
        			}
        			if (reportElement != null) break;
        		}
        		// With no data child anywhere, a new item is appended holding data typed
        		// xsd:string and the job output as text.
        		if (reportElement == null)
        		{
        			// data does not exist
        			DMSHandler.logger.debug(thisMethod + " adding report ");
        			itemReportElement = detailsElement.addElement("item");
        			itemReportElement.addAttribute(SOAPEnvelope.XSI_TYPE, DMSConstants.DM_ASYNCH_DETAIL);
        			reportElement = itemReportElement.addElement("data");
					reportElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
					reportElement.setText(jobOutput);
        		}
        		else if(handler.usingAttachments(mc, ac)) {
        			itemReportElement.remove(reportElement);
        			reportElement = itemReportElement.addElement("data");
        		}
        	}
        	else 
        	{
        		// details exists and is nil we will replace it
        		DMSHandler.logger.debug(thisMethod + " no details yet ");
        		// Only the xsi:nil marker is removed in this branch; no item or data is added
        		// here.
        		detailsElement.attribute(BIBusEnvelope.XSI_NIL).detach();
        	}
        }
        else 
        {
        	// no details yet create them
        	DMSHandler.logger.debug(thisMethod + "create details");
        	// The details array is declared with one entry; with CST on, its arrayType is
        	// bus:asynchDetail[1] instead of the DMS detail type.
        	detailsElement = resultElement.addElement("details");
        	detailsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        	// if callSpecificationTree is enabled set cascading arrayType
    		boolean CSTEnabled = false;
    		if( (DMSUtil.getDMSProperty("DMS_CST_ENABLED",null) != null) )
		    	CSTEnabled = true;
    		if( CSTEnabled )
        		detailsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:asynchDetail[1]");
    		else
        		detailsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, DMSConstants.DM_ASYNCH_DETAIL + "[1]");
        	itemReportElement = detailsElement.addElement("item");
        	itemReportElement.addAttribute(SOAPEnvelope.XSI_TYPE, DMSConstants.DM_ASYNCH_DETAIL);
        	reportElement = itemReportElement.addElement("data");
			// On this path data is typed bus:xmlEncodedXML, unlike the xsd:string used when an
			// item is added to existing details.
			reportElement.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:xmlEncodedXML");
			reportElement.setText(jobOutput);
        }
        // Release memory of jobOutput
        jobOutput = "";
    }

    public void addSecondaryRequest(String requestName,
                             Element secondaryRequestsElement) {
        // Appends one secondary request item naming the follow-up method, with empty parameters
        // and options arrays (arrayType count [0]).
        Element itemElement = secondaryRequestsElement.addElement("item");
        itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, DMSConstants.SECONDARY_REQUEST);
        Element nameElement = itemElement.addElement("name");
        nameElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        nameElement.setText(requestName);
        Element paramsElement = itemElement.addElement("parameters");
        paramsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        paramsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, DMSConstants.PARAMETER_VALUE + "[0]");
        Element optionsElement = itemElement.addElement("options");
        optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        optionsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, DMSConstants.OPTION + "[0]");
    }

    public Element addSecondaryRequests(AsynchReplyStatusEnum statusEnum,
                                        Element resultElement) {
        String thisMethod = "DMSAsyncService.addSecondaryRequests ";
        DMSHandler.logger.debug(thisMethod + "start");
	// Only working, stillWorking and complete get secondary requests; any other status returns
	// null and leaves the result untouched.
	if (!AsynchReplyStatusEnum.working.equals(statusEnum) &&
            !AsynchReplyStatusEnum.stillWorking.equals(statusEnum) &&
            !AsynchReplyStatusEnum.complete.equals(statusEnum))
	{
            // no secondary requests for any other status
            return null;
        }

        Element secondaryRequestsElement = resultElement.element(DMSConstants.SECONDARY_REQUESTS);
        if (secondaryRequestsElement != null)
        {
        	// A present, non-nil element is returned as is, so a second call adds no duplicate
        	// items; a nil one loses xsi:nil and is filled below.
        	if (secondaryRequestsElement.attribute(BIBusEnvelope.XSI_NIL) == null)
        	{
        		DMSHandler.logger.debug(thisMethod + "exists");
        		return secondaryRequestsElement;
        	}
        	DMSHandler.logger.debug(thisMethod + "empty");
			secondaryRequestsElement.attribute(BIBusEnvelope.XSI_NIL).detach();
        }
        else 
        {
        	DMSHandler.logger.debug(thisMethod + "create");
        	secondaryRequestsElement = resultElement.addElement("secondaryRequests");
        	secondaryRequestsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        	// The declared count matches what is added next: complete gives [1] for the single
        	// release item, while working or stillWorking gives [2] for wait and cancel.
        	secondaryRequestsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, DMSConstants.SECONDARY_REQUEST + (AsynchReplyStatusEnum.complete.equals(statusEnum) ? "[1]" : "[2]"));
		}
        if (AsynchReplyStatusEnum.working.equals(
                statusEnum) ||
            AsynchReplyStatusEnum.stillWorking.equals(statusEnum))
        {
            addSecondaryRequest("wait", secondaryRequestsElement);
            addSecondaryRequest("cancel", secondaryRequestsElement);
        } else if (AsynchReplyStatusEnum.complete.equals(statusEnum))
        {
            addSecondaryRequest("release",
                                  secondaryRequestsElement);
        }
        DMSHandler.logger.debug(thisMethod + " end");
        return secondaryRequestsElement;
    }

    private Element addStatusElement(Element resultElement, String status) {
    	String thisMethod = "DMSAsyncService.addStatusElement";
        // Same find-or-create rule as the other elements: an existing non-nil status is kept
        // unchanged, so the first status written wins over later calls.
        Element statusElement = resultElement.element(DMSConstants.STATUS);
        if (statusElement != null)
        {
        	if (statusElement.attribute(BIBusEnvelope.XSI_NIL) == null)
        	{
        		return statusElement;
        	}
        	statusElement.attribute(BIBusEnvelope.XSI_NIL).detach();
        }
        else
        {
            statusElement = resultElement.addElement(DMSConstants.STATUS.getName());
            statusElement.addAttribute(BIBusEnvelope.XSI_TYPE, DMSConstants.BUS_ASYNC_REPLY_STATUS_ENUM.getQualifiedName());
        }
        statusElement.setText(status);
        DMSHandler.logger.debug(thisMethod + " status added " + status);
        return statusElement;
    }

    private Element addResultElement(Element responseElement) {
        // Reuses an existing result element, so the several builders called for one reply all
        // write into the same result.
        Element resultElement = responseElement.element(DMSConstants.RESULT);
        if (resultElement == null)
        {
        	resultElement = responseElement.addElement(DMSConstants.RESULT.getName());
        	resultElement.addAttribute(BIBusEnvelope.XSI_TYPE, DMSConstants.BUS_ASYNC_REPLY.getQualifiedName());
        }
        return resultElement;
    }

    private Element addResponseElement(BIBusEnvelope request, BIBusEnvelope response) {
        // Returns the body's existing response element when present, otherwise adds it. The QName
        // comes from getResponseQName, so the name follows the request's method element.
        QName responseQName = getResponseQName(request);
        Element bodyElem = response.getBody();
		if (bodyElem.element(responseQName) != null) 	return bodyElem.element(responseQName);
        return bodyElem.addElement(responseQName);
    }

    private void setAsychResponse(
        MessageContext mc,
        AsyncContext ac,
        AsynchReplyStatusEnum statusEnum) {
    	
        String thisMethod = "DMSAsyncService.setAsychResponse ";
        DMSHandler.logger.debug(thisMethod + "start");
        DMSHandler.logger.debug(thisMethod + " alwaysIncludePrimaryRequest = " + alwaysIncludePrimaryRequest );
        // The request envelope sits under a fixed property name, while the response envelope name
        // is derived from the message context's response name.
        BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
        BIBusEnvelope response = (BIBusEnvelope)mc.getProperty(mc.getResponseName() + ".envelope");
        DMSHandler.logger.debug(thisMethod + " response name " + mc.getResponseName());
        Element responseElement = addResponseElement(request, response);
        Element resultElement = addResultElement(responseElement);

        // create secondaryRequests if working, stillWorking or complete
        addSecondaryRequests(statusEnum, resultElement);

        DMSHandler.logger.debug(thisMethod + " alwaysIncludePrimaryRequest = " + alwaysIncludePrimaryRequest );
        // The primary request goes in on every call when the flag is set, otherwise only in the
        // complete reply.
        if (alwaysIncludePrimaryRequest  || AsynchReplyStatusEnum.complete.equals(statusEnum))
        {
        	DMSHandler.logger.debug(thisMethod + " Adding primaryRequest" + mc.getResponseName());
            addPrimaryRequest(resultElement, request, mc, ac);     
        }
        // Status is added after secondary requests and primary request; since addStatusElement
        // keeps any existing value, a status written earlier in the same response is not
        // overwritten.
        addStatusElement(resultElement, statusEnum.getValue());
        
        // Add any request Envelope namespaces to response.
        addRequestEnvelopeNamespacesToResponse(request,response);
        DMSHandler.logger.debug(thisMethod + "end");
    }

    private void setReplyAsynchResponse(
        AsyncContext ac,
        MessageContext mc, AsynchReplyStatusEnum statusEnum) {
        String thisMethod = "DMSAsyncService.setReplyAsynchResponse ";
        DMSHandler.logger.debug(thisMethod + "start");
        // Reshapes a synchronous reply into the asynchronous form: whatever response element the
        // handler left in the Body is renamed to the required response QName, then result and
        // status are added.
        BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
        BIBusEnvelope response = (BIBusEnvelope)mc.getProperty(mc.getResponseName() + ".envelope");
        QName requiredResponseQName = getResponseQName(request);
        Element responseBodyElem = response.getBody();
		List responseBodyElements = responseBodyElem.elements();
		Element resultElement = null;
		
		// This branch runs when the Body has content but not the required element; an empty Body
		// or one that already has it goes to the else branch.
		if (responseBodyElem.element(requiredResponseQName) == null &&
	        responseBodyElements.size() != 0) {
            // Confirm there is only a single element within the SOAP Body
	        String msg;
            if (responseBodyElements.size() == 1 ) {
            	DMSHandler.logger.debug(thisMethod + " Replacing response");
            	Element currentResponseElement = (Element)(responseBodyElements.iterator().next());
            	// Renaming is done by copying each child element into a new element with the
            	// required name and then detaching the old one. Attributes and text directly on
            	// the old element are not copied.
            	Element requiredResponseElement = responseBodyElem.addElement(requiredResponseQName);
            	Iterator it = currentResponseElement.elementIterator();
				while ( it.hasNext() ) {
					Element childElement = (Element) it.next();
					Element childClone = childElement.createCopy();
					requiredResponseElement.add(childClone);
				}
				currentResponseElement.detach();
				resultElement = addResultElement(requiredResponseElement);
				addStatusElement(resultElement, statusEnum.getValue());
				// Add any request Envelope namespaces to response.
		        addRequestEnvelopeNamespacesToResponse(request,response);
            } else {
            	// With two or more Body elements nothing is changed and only a message is logged;
            	// resultElement stays null, so the primary request is not added either.
            	msg = "Invalid SOAP-BODY. ";
            	msg += "More than a single element in the SOAP-BODY. ";
                msg += "There are " + responseBodyElements.size() + " elements in the SOAP-BODY.";	
				DMSHandler.logger.debug(thisMethod + msg);
            }
		} else {
		        DMSHandler.logger.debug(thisMethod + " Adding required response to reply");
		        Element responseElement = null;
				// An empty Body gets a new required element; otherwise the existing one is looked
				// up.
				if (responseBodyElements.size() == 0) {
					responseElement  = responseBodyElem.addElement(requiredResponseQName);
				}
				if (responseBodyElem.element(requiredResponseQName) != null) {
					responseElement = responseBodyElem.element(requiredResponseQName);
				}
				resultElement = addResultElement(responseElement);
				addStatusElement(resultElement, statusEnum.getValue());
				// Add any request Envelope namespaces to response.
		        addRequestEnvelopeNamespacesToResponse(request,response);
		}
		
        DMSHandler.logger.debug(thisMethod + " alwaysIncludePrimaryRequest = " + alwaysIncludePrimaryRequest );
        // The null check skips the primary request when the Body could not be reshaped above.
        if (resultElement != null && (alwaysIncludePrimaryRequest  || AsynchReplyStatusEnum.complete.equals(statusEnum)))
        {
        	DMSHandler.logger.debug(thisMethod + " Adding primaryRequest " + mc.getResponseName());
            addPrimaryRequest(resultElement, request, mc, ac);     
        } 
    }

    public void invoke(AsyncContext ac) {
        String thisMethod = "DMSAsyncService.invoke ";
        DMSHandler.logger.debug(thisMethod + "start");
        DMSHandler.aslog.debug("invoked: " + ac);
        // Builds the primary request in a standalone result element first, so it can be stored
        // before the handler creates any response envelope.
        MessageContext mc = ac.getMessageContext();
        BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
        Element resultElement = DocumentHelper.createElement("result");
        Element primaryRequestElement = addPrimaryRequest(resultElement, request, mc, ac);
        // keep a second copy of the primary request
        Element originalPrimaryRequestElement = primaryRequestElement.createCopy();
        // detach it so the caller does not modify it.
        originalPrimaryRequestElement.detach();
        primaryRequestElement.detach();
        try {
        	// These context properties are written before asyncInvoke so that they are present in
        	// the context while the handler runs; a failure here is only logged.
        	DMSContext.setProperty("jobOutput", "<node/>", mc, ac);
        	DMSContext.setProperty("originalPrimaryRequestElement", originalPrimaryRequestElement, mc, ac);
        	DMSContext.setProperty("primaryRequestElement", primaryRequestElement, mc, ac);
        } catch (Exception e) {
        	DMSHandler.logger.debug(thisMethod + "Failed to store properties " + e);
        }
        // Control passes to the handler here; the response envelope is read from the message
        // context only after it returns.
        handler.asyncInvoke(ac);
        BIBusEnvelope response = (BIBusEnvelope)mc.getProperty(mc.getResponseName() + ".envelope");
        if (response == null) {
        	DMSHandler.logger.error(thisMethod + "Null response envelope following asyncInvoke");
            return;
        }
        // Ensures the response and result elements exist in the handler's response, so later
        // working or complete callbacks find them.
        Element responseElement = addResponseElement(request, response);
        resultElement = addResultElement(responseElement);
        try {
        	primaryRequestElement = (Element) DMSContext.getProperty("primaryRequestElement", mc, ac);
        } catch (Exception e) {
        	DMSHandler.logger.error(thisMethod + "Failed to retrieve primaryRequestElement " + e);
        }
        // The element read back from the context is detached from any parent it was given while
        // stored.
        primaryRequestElement.detach();
        DMSHandler.logger.debug(thisMethod + "end");
    }

    public void waitReceived(MessageContext mc, AsyncContext ac) {
       int tempST;
       String thisMethod = "DMSAsyncService.waitReceived ";

       DMSHandler.logger.debug(thisMethod + "start");

       // The current field value is passed to the helper along with the message context, and the
       // result is kept on the instance for later calls.
       alwaysIncludePrimaryRequest = DMSUtil.getAlwaysIncludePrimaryRequestOption(alwaysIncludePrimaryRequest, mc);

       // see if a new secondary threshold is being requested
       tempST = DMSUtil.getIntRequestOption("secondaryWaitThreshold", mc);

       // if it is being requested, store it in DMSAsyncService
       if (tempST >= 0) {
           DMSHandler.logger.debug(thisMethod + " request contained secondary threshold = " +
                     tempST);
           // Only a non-negative option replaces the stored threshold, so it persists across wait
           // requests until one supplies a new value.
           secondaryThreshold = tempST;
       }

       // apply the secondary threshold as the async threshold
       DMSHandler.logger.debug(thisMethod + " setting async threshold to secondaryThreshold = " + secondaryThreshold); 
       // The threshold is applied on every wait, including when the request carried no new value.
       setAsyncThreshold(secondaryThreshold);
    }

    protected void cancelImpl(MessageContext mc, AsyncContext ac) {
    	String thisMethod = "DMSAsyncService.cancelImpl ";
    	DMSHandler.logger.debug(thisMethod + "start");
        // Cancellation is handled entirely by the handler.
        handler.processRequestCancel(mc, ac);
    }

    public void abandonImpl(AsyncContext ac) {
    	String thisMethod = "DMSAsyncService.abandonImpl ";
    	// Abandoning only logs; no state is changed.
    	DMSHandler.logger.debug(thisMethod + "start");
    }

    public void workingImpl(MessageContext mc, AsyncContext ac) {
    	String thisMethod = "DMSAsyncService.workingImpl ";
    	DMSHandler.logger.debug(thisMethod + "start");
    	// A stored fault takes priority: when one is found, none of the working reply is built and
    	// only the log entry below is written.
    	boolean hasFault = addSoapFault(mc, ac);
    	if (!hasFault) {
			// if the request contained alwaysIncludePrimaryRequest == true,
			// then always add the primary request.
			alwaysIncludePrimaryRequest = DMSUtil.getAlwaysIncludePrimaryRequestOption(alwaysIncludePrimaryRequest, mc);
			DMSHandler.logger.debug(thisMethod + " alwaysIncludePrimaryRequest = " + alwaysIncludePrimaryRequest );
			// The status is built before the details, so addAsynchDetails finds the result element
			// already in place.
			setAsychResponse(mc, ac, AsynchReplyStatusEnum.working);
			addAsynchDetails(mc, ac, false);
    	}
    	DMSHandler.myLogger.logResponse("WORKING_FROM_DMS", mc, ac);
    }

    public void stillWorkingImpl(MessageContext mc, AsyncContext ac) {
    	String thisMethod = "DMSAsyncService.stillWorkingImpl ";
    	DMSHandler.logger.debug(thisMethod + "start");
    	boolean hasFault = addSoapFault(mc, ac);
    	if (!hasFault) {
    		// Unlike workingImpl, the primary request flag is not re-read here, so the value from
    		// the earlier working or wait call applies.
    		setAsychResponse(mc, ac, AsynchReplyStatusEnum.stillWorking);
        	addAsynchDetails(mc, ac, false);
    	} 
    	DMSHandler.myLogger.logResponse("_AFTER", mc, ac);
    }

    public void releaseImpl(MessageContext mc) {
        String thisMethod = "DMSAsyncService.releaseImpl ";
        DMSHandler.logger.debug(thisMethod + "start");
        // Release is handled entirely by the handler.
        handler.processRequestRelease(mc);
    }

    public void replyNow(MessageContext mc, AsyncContext ac) {
        String thisMethod = "DMSAsyncService.replyNow ";
        DMSHandler.logger.debug(thisMethod + "start");
        // Copy the AsyncContext response into this context.
        ((MessageContextImpl) mc).collectResponse(
        ((MessageContextImpl) ac.getMessageContext()));
		// Mark the conversation context of both envelopes as complete.
		BIBusEnvelope respEnv = (BIBusEnvelope)mc.getProperty(mc.getResponseName() + ".envelope");
        // The async context's response has been collected into mc, so the envelope read here is
        // the handler's reply.
        DMSHandler.logger.debug(thisMethod + "Response name " + mc.getResponseName());
        if (respEnv != null) { 
        	respEnv.setConversationContextStatus("complete");
        } else {
        	DMSHandler.logger.debug(thisMethod + "Response envelope is null");
        }
		// Both request and response envelopes are marked complete before the reply is reshaped.
		BIBusEnvelope reqEnv = (BIBusEnvelope)mc.getProperty("request.envelope");
		if (reqEnv != null) reqEnv.setConversationContextStatus("complete");
                if ((respEnv != null) && (respEnv.getFault() != null))
		{ 
			DMSHandler.logger.debug(thisMethod + "Got Fault ");
		}
		boolean hasFault = false;
		// A fault found here suppresses reshaping, details and the second status pass; the
		// attachment step below still runs.
		hasFault = addSoapFault(mc, ac);
		// based on the response we got, set up 
		// the synch reply to look like our async responses:
		if (respEnv != null && !hasFault) {
			// The first pass renames the reply element and sets status complete; details are then
			// filled with the real job output.
			setReplyAsynchResponse(ac, mc, AsynchReplyStatusEnum.complete);
			addAsynchDetails(mc, ac, true);
		}
		if (respEnv != null && !hasFault) {
			// Run setAsychResponse again when the response reports complete. It reuses the
			// existing response, result and status elements, and this pass adds the release
			// secondary request, which setReplyAsynchResponse never creates.
			String status = respEnv.getConversationContextStatus();
	        DMSHandler.logger.debug(thisMethod + "status = " + status);
			if (status.equals("complete")) 	setAsychResponse(mc, ac, AsynchReplyStatusEnum.complete);
		}

		// With attachments in use, the output is sent as an attachment while addAsynchDetails has
		// left an empty data element.
		if (handler.usingAttachments(mc, ac)) {
			String jobOutput = null;
			
			if (jobOutput == null) {
				try {
					jobOutput = (String) DMSContext.getProperty("jobOutput", mc, ac);
				} catch ( Exception e) { 
					DMSHandler.logger.error(thisMethod + "Exception getting output " + e.getMessage());
				}
			}
			// A missing output falls back to the "<node/>" placeholder, so an attachment is still
			// added.
			if (jobOutput == null) jobOutput = "<node/>";
			
			// Only an empty string suppresses the attachment.
			if (!jobOutput.equals(""))
				handler.addAttachments(jobOutput, mc, ac);
		}
		DMSHandler.myLogger.logResponse("COMPLETE_FROM_DMS", mc, ac);
			
    	DMSHandler.logger.debug(thisMethod + "end");	
    }

		public void responseReadyImpl(MessageContext mc, AsyncContext ac) {
			String thisMethod = "DMSAsyncService.responseReadyImpl";
		
        	DMSHandler.logger.debug(thisMethod + "start");
	        // A ready response is answered with the same steps as an immediate reply.
	        replyNow(mc, ac);
		}


    public void getOutputImpl(MessageContext mcGetOutput, AsyncContext ac) {

        String thisMethod = "DMSAsyncService.getOutputImpl ";
        DMSHandler.logger.debug(thisMethod + "start");
		DMSHandler.aslog.debug("getOutputImpl() called.");
// Reads the async context's envelope under the literal response.envelope name, removes the
// service's response element from its Body so it can be picked up elsewhere, and marks that
// envelope complete. The element is looked up by the QName derived from the async context's own
// request.
BIBusEnvelope respEnv = (BIBusEnvelope)ac.getMessageContext().
            getProperty("response.envelope");

		// The service's own response element in the body of the async context's response.
		Element eMyMethodResponse = respEnv.getBody().element(getResponseQName((BIBusEnvelope)ac.getMessageContext().getProperty("request.envelope")));
		// detach it so DMS can pick it up as a child of <body>
		eMyMethodResponse.detach();
		
		// mark the conversation as complete:
		respEnv.setConversationContextStatus("complete");
    }

    // Moves the async cleanables list into the sync cleanables list
    public void copyCleanables(MessageContext mc, AsyncContext ac) {
		String thisMethod = "DMSAsyncService.copyCleanables : ";
		handler.logCleanables(mc, ac, "BEFORE "+thisMethod);
		// Moves the entries so that cleanup later happens through the synchronous context. A
		// missing async context or source list is logged and ends the call without changes.
		MessageContext acmc = ac.getMessageContext();
		if (acmc == null) {
			DMSHandler.logger.error(thisMethod+
				"AsyncContext has null MessageContext");
			return;
		}
		List sourceCleanables = (List)acmc.getProperty(handler.cleanListName);
		if (sourceCleanables == null) {
			DMSHandler.logger.error(thisMethod +
				"Async MessageContext has null Cleanables List");
			return;
		}
		// An empty source list leaves both contexts untouched.
		if (sourceCleanables.size() > 0) {
			List targetCleanables = (List)mc.getProperty(handler.cleanListName);
			if (targetCleanables == null) {
				DMSHandler.logger.error(thisMethod +
				"Sync MessageContext has null Cleanables List");
				// A missing target list is replaced by a new one, which is why the property is
				// written back below.
				targetCleanables = new ArrayList();
			}
			targetCleanables.addAll(sourceCleanables);
			// The source is cleared after copying, so each entry sits in only one list.
			sourceCleanables.clear();
			// Storing the list back matters only when a new list was created; otherwise the same
			// list is stored again.
			mc.setProperty(handler.cleanListName, targetCleanables);
		}
		handler.logCleanables(mc, ac, "AFTER "+thisMethod);
	}

}
