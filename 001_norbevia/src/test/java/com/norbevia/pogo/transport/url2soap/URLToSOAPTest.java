/*
 * Checks how URLToSOAP turns a ParameterList query string into a SOAP method element. SM names the
 * method and name=value pairs become child elements. SA..EA builds an array whose ITEM tokens
 * become item children, and SS..ES builds a nested structure. ParameterList refuses any token
 * without '='.
 */
package com.norbevia.pogo.transport.url2soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.dom4j.Element;
import org.junit.Test;

/** URL2SOAP: the SM..EM tokens become the method element; a token without '=' is refused. */
public class URLToSOAPTest
{
    @Test
    public void methodStructureAndArrayBuiltFromTokens() throws Exception
    {
        URLToSOAP url2soap = new URLToSOAP();
        Element query = url2soap.parse(new ParameterList("SM=query&search=/content&SA=string[],properties&ITEM=defaultName&EA="
            + "&SS=queryOptions,options&skip=2&ES=&EM=")).getRootElement();
        assertEquals("query", url2soap.getMethodName());
        assertEquals("/content", query.elementText("search"));
        // The type part string[] of the SA token gets an xsd: prefix in arrayType.
        assertEquals("xsd:string[]", query.element("properties").attributeValue("arrayType"));
        assertEquals("defaultName", query.element("properties").elementText("item"));
        // The structure element takes the second part of its SS token, options, not queryOptions.
        assertEquals("2", query.element("options").elementText("skip"));
    }

    @Test
    public void arrayWithoutTypeBuiltWithoutArrayType() throws Exception
    {
        Element query = new URLToSOAP().parse(new ParameterList("SM=query&SA=properties&ITEM=defaultName&EA=&EM=")).getRootElement();
        assertEquals("defaultName", query.element("properties").elementText("item"));
        // An SA token holding only a name adds no arrayType, so attributeValue returns null.
        assertEquals(null, query.element("properties").attributeValue("arrayType"));
    }

    @Test
    public void malformedTokenRefused()
    {
        try
        {
            new ParameterList("SM=query&search=/content&malformed&EM=");
            fail("a token without '=' was accepted");
        }
        catch (Url2SOAPParseException expected)
        {
        }
    }
}
