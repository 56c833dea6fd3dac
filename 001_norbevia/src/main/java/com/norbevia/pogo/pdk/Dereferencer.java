package com.norbevia.pogo.pdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Locates "pointee" elements referenced by "pointer" elements using multi-referential serialization
 * and swaps in a copy of the appropriate element in the pointer's place.
 * 
 *	<pre>
 *	   &lt;SOAP:Envelope xmlns:SOAP="http://schemas.xmlsoap.org/soap/envelope/">
 *	     &lt;SOAP:Body>
 *	       &lt;mns:HelloBaseType xmlns:mns="tag:example.com,2000-06-21:HelloService">
 *	         &lt;msg href="#secondstring"/>
 *	       &lt;mns:HelloBaseType>
 *	       &lt;r:msg xmlns:r="http://www.example.org/refs" id="secondstring" >Hello World&lt;/r:msg>
 *	     &lt;/SOAP:Body>
 *	   &lt;/SOAP:Env>
 * </pre>
 * 
 * After:
 * 
 *	<pre>
 *     &lt;SOAP:Envelope xmlns:SOAP="http://schemas.xmlsoap.org/soap/envelope/">
 *       &lt;SOAP:Body>
 *         &lt;mns:HelloBaseType xmlns:mns="tag:example.com,2000-06-21:HelloService">
 *           &lt;msg>Hello World&lt;/msg>
 *         &lt;mns:HelloBaseType>
 *       &lt;/SOAP:Body>
 *     &lt;/SOAP:Env>
 * 
 * </pre>  
 * 
 * Ids are collected from the direct children of the Header (if it has any) or else of the Body.
 * No type checking is done, so an xsi:type attribute on the pointee element is not required.
 */
public class Dereferencer {

    /**
     * Tracks one pointee. Until fixed is set, element is the original child; afterwards it is the
     * copy with its own hrefs resolved and its id removed.
     */
    private class IdElement {
    	Element element;
    	boolean fixed = false;
    	IdElement(Element element) {
    		this.element = element;
    	}
    }

	/**
	 * With id-bearing header children, header hrefs resolve only against header ids and body hrefs
	 * only against body ids. Otherwise the whole envelope is walked against body ids. The document
	 * is changed in place and returned.
	 */
	public Document dereference(Document document) {
		Element envelope = document.getRootElement();
		Element header = envelope.element("Header"); //$NON-NLS-1$
		HashMap<String,IdElement> firstMap = null;
		if(header != null)
			firstMap = getIds(header);
		if(header != null && firstMap.size() > 0) {
			fixupElement(header, firstMap);
			Element body = envelope.element("Body"); //$NON-NLS-1$
			HashMap<String,IdElement> secondMap = getIds(body);
			if(secondMap.size() > 0)
				fixupElement(body, secondMap);
		} else {
			Element body = envelope.element("Body"); //$NON-NLS-1$
			if(body != null) {
				HashMap<String, IdElement> map = getIds(body);
				if(map.size() > 0)
					fixupElement(envelope, map);
			}
		}
		return document;
	}


    /**
     * Only direct children are scanned, so ids on deeper elements are never found. With a
     * duplicate id, the later child wins.
     */
    private HashMap<String,IdElement> getIds(Element baseElement) {
    	HashMap<String,IdElement> idmap = new HashMap<String,IdElement>();
        Iterator<Element> iditer = baseElement.elementIterator();
        while(iditer.hasNext()) {
        	Element element = iditer.next();
        	String idAttr = element.attributeValue("id");  //$NON-NLS-1$
        	if(idAttr != null)
        		idmap.put(idAttr, new IdElement(element));
        }
        return idmap;
    }

    // recursively deref all href attributes under this element
    @SuppressWarnings("unchecked")
	private void fixupElement(Element idElement, HashMap<String,IdElement> idMap) {
        String attr = idElement.attributeValue("href"); //$NON-NLS-1$
        // An element with an href is replaced whole, so its own children are not walked.
        if(attr != null) {
            deref(idElement, idMap);
        } else {
        	List<Element> list = idElement.elements();
        	Iterator<Element> ei = list.iterator();
        	while(ei.hasNext()) {
        		Element e = ei.next();
        		fixupElement(e, idMap);
        	}
        }
    }

    @SuppressWarnings("unchecked")
	private void deref(Element refElement, HashMap<String,IdElement> idMap) {
        String hrefVal = refElement.attributeValue("href"); //$NON-NLS-1$
        if(hrefVal == null) // should never happen
            return;
        // Drops the leading '#', e.g. "#secondstring" becomes "secondstring".
        String hrefName = hrefVal.substring(1);
        IdElement frog = idMap.get(hrefName);
        if(frog == null)
            return;
        Element idElement = frog.element;
        // On the first reference the pointee leaves its original place and is resolved once. Later
        // references copy the fixed element instead.
        if(!frog.fixed) {
        	idElement.detach();
        	// The copy takes the pointer's qualified name, so r:msg becomes msg as in the example.
        	idElement = frog.element.createCopy(refElement.getQName());
            idElement.remove(frog.element.attribute("id")); //$NON-NLS-1$
            frog.element = idElement;
            frog.fixed = true;
        	fixupElement(idElement, idMap);
        }
        else
            idElement = frog.element.createCopy(refElement.getQName());
        Element parent = refElement.getParent();
        List<Node> parentContent = parent.content();
        // Replaces at the same index in the full content list, so surrounding text and sibling
        // order are kept.
        int childIndex = parentContent.indexOf(refElement); 
        parentContent.set(childIndex, idElement);
    }

}
