package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.IllegalAddException;

/**
 * The CMClass representing a POGO object
 */
public class CMClass {

    /**
     * Each property is stored as a child element of this "item" element, named after the property.
     */
    private Element itemElement;

    /**
     * Create a CMClass Element
     * 
     */
    public CMClass(String name) {
        // The class name is stored in the xsi:type attribute, which getCMClassName reads.
        itemElement = DocumentHelper.createElement("item");
        itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, name);
    }

    /**
     * Create a CMClass element from an already existing one.
     * 
     */
    CMClass(Element classElement) {
        // The given element is kept as is, not copied. Changes made through this object show up in
        // the caller's document.
        this.itemElement = classElement;
    }

    /**
     * Add a property to the Item Element
     * 
     * @param name
     *            name of the property
     * @param propertyElement
     *            Element value of the property
     */
    public void addProperty(String name, Element propertyElement)
            throws IllegalAddException {
        // Each call adds a new child even if that name already exists. Repeated names give
        // duplicates, and getPropertyAsElement returns only the first.
        Element anElement = itemElement.addElement(name);
        anElement.add(propertyElement);

    }

    /**
     * Add a property to the Item Element
     * 
     * @param name
     *            name of the property
     * @param value
     *            Value of the property only when it has a simple text node.
     */
    public void addProperty(String name, String value) {
        Element anElement = itemElement.addElement(name);
        anElement.addText(value);
    }

    /**
     * Get a property element.
     * 
     * @param name
     *            name of the property to get.
     * @return property value as an Element
     */
    public Element getPropertyAsElement(String name)
            throws NoSuchElementException {
        Element anElement = itemElement.element(name);
        if (anElement == null) {
            throw new NoSuchElementException("Property " + name + " not found.");
        }
        return anElement;
    }

    /**
     * Get the property name list
     * 
     * @return List of property names (as a List of String)
     */
    public List<String> getPropertyList() {
        // nodeCount also counts text and other non-element nodes, so it serves only as an
        // upper-bound capacity. The list gets one entry per child element.
        int size = itemElement.nodeCount();
        List<String> nameList = new ArrayList<String>(size);
        Element anElement;
        for (Iterator<?> it = itemElement.elementIterator(); it.hasNext();) {
            anElement = (Element) it.next();
            // The local name is used without a namespace prefix. Children in different namespaces
            // but with the same local name therefore give identical entries.
            nameList.add(anElement.getQName().getName());
        }
        return nameList;
    }

    /**
     * Retrieve the CMClass name of the object
     * 
     * @return CMClass name of the object
     */
    public String getCMClassName() {
        return itemElement.attributeValue(SOAPEnvelope.XSI_TYPE);
    }

    /**
     * Get the Item Element for this CMClass
     * 
     * @return CMClass item element
     */
    public Element getItemElement() {
        return itemElement;
    }
}
