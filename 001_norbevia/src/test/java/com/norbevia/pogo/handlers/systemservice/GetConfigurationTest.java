/*
 * Checks that the getConfiguration handler answers a query for the metadataInformationURI property
 * with the value held in a fake configuration. The test parses a SOAP-encoded query, stores one
 * value in a FakeICCLConfiguration, and passes both to GetConfiguration.performOperation along
 * with an empty request envelope. It then compares only the response body, structurally, against a
 * fixed expected document.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.reportservice.test.FakeICCLConfiguration;

import org.custommonkey.xmlunit.XMLTestCase;
import org.custommonkey.xmlunit.XMLUnit;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * Tests for com.norbevia.pogo.handlers.systemservice.GetConfiguration.
 */
public class GetConfigurationTest extends XMLTestCase
{
	/**
	 * JUnit 3 calls this before each test. It sets a global XMLUnit flag so that the comparison
	 * does not depend on the order in which attributes are written.
	 */
	protected void setUp() throws Exception
	{
		XMLUnit.setIgnoreAttributeOrder(true);
	}

	/**
	 * Query naming a single property, metadataInformationURI, as the one item of a SOAP-encoded
	 * array. The namespaces for its prefixes are declared on the properties element.
	 */
	private static final String OPERATION_TEXT =
		"<query><properties xsi:type=\"SOAP-ENC:Array\" " +
		"SOAP-ENC:arrayType=\"tns:configurationDataEnum[2]\" " +
		"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
		"xmlns:tns=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
		"<item xsi:type=\"tns:configurationDataEnum\">metadataInformationURI</item>" +
		"</properties></query>";
	
	/**
	 * Expected body. Every configuration field is present as an empty SOAP-encoded array, except
	 * metadataInformationURI, which holds the one string "/lineageUIService" that the test stores
	 * in the fake configuration.
	 */
	private final String result = "<SOAP-ENV:Body "+
	"xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><bus:getConfigurationResponse "+
	"xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><configuration xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
	"xsi:type=\"bus:configurationData\"><contentLocaleMap xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"bus:localeMapEntry[]\"/><defaultFont xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"xsd:string[]\"/><productLocaleMap xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"bus:localeMapEntry[]\"/><serverLocale xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"bus:locale[]\"/><serverTimeZone xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"bus:timeZone[]\"/><supportedProductLocales xsi:type=\"SOAP-ENC:Array\" "+
	"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"bus:locale[]\"/><supportedContentLocales "+ 
	"xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"bus:locale[]\"/><timeZones xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"bus:timeZone[]\"/><supportedFonts xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"xsd:string[]\"/><supportedCurrencies xsi:type=\"SOAP-ENC:Array\" "+
	"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"bus:currency[]\"/>"+
	"<metadataInformationURI xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"xsd:string[]\"><item xsi:type=\"xsd:string\">/lineageUIService</item></metadataInformationURI>"+
	"<glossaryURI xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
	"SOAP-ENC:arrayType=\"xsd:string[]\"/></configuration>"+
	"</bus:getConfigurationResponse></SOAP-ENV:Body>";

	public void testGetConfiguration() throws Exception
	{
	    GetConfiguration target = new GetConfiguration();
	    
	    // The root <query> element is what performOperation receives as the operation to serve.
	    Element operationElement = DocumentHelper.parseText(
	                GetConfigurationTest.OPERATION_TEXT).getRootElement();
	    
	    FakeICCLConfiguration config = new FakeICCLConfiguration();
	    // The value the handler is expected to copy into the response. It must match the item in
	    // result, or the assertion fails.
	    config.setValue("metadataInformationURI", "/lineageUIService");
	    
	    String string = "";
        // The request envelope is left empty, since this test does not need any of its contents.
        BIBusEnvelope request = new BIBusEnvelope();
	    SOAPEnvelope responsenvelope = target.performOperation(operationElement, config, request);
	    // Only the body is serialized, so any response headers are not checked.
	    string = responsenvelope.getBody().asXML();
		// "GCNF#01" labels the failure. The comparison is by XML structure, not by raw string.
		assertXMLEqual("GCNF#01", this.result, string);
	}
}
