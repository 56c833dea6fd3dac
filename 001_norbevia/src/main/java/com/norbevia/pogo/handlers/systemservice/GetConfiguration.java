/*
 * Answers a getConfiguration bus request by building a SOAP response whose configuration element
 * holds one SOAP-encoded array per known property, filled only for the properties named in the
 * request. performOperation reads the requested names into a set, parses the configuration export
 * into a temporary envelope when a locale map is requested, then calls one populate method per
 * property in a fixed order. Every populate method first appends its typed but empty array, then
 * returns early unless its name was requested, so the reply always has the same child elements in
 * the same order. The item builders shape the locale, time-zone and currency entries.
 */
package com.norbevia.pogo.handlers.systemservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.i18n.Collator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.StringUtils;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Fills the operation hook of SystemServiceTemplate; it keeps no per-request state in fields, so
 * each call passes the elements and configuration through parameters.
 */
public class GetConfiguration extends SystemServiceTemplate {

	/**
	 * Qualified name of the response body element, placed in the bus namespace so the prefix in
	 * the type strings below matches it.
	 */
	private static final QName GET_CONFIGURATION_RESPONSE = DocumentHelper.createQName(
			"getConfigurationResponse", BIBusEnvelope.NS_BUS);
	
	/**
	 * Each BUS_ string joins the bus namespace prefix with a type name to form an xsi:type value,
	 * and the variants ending in "[]" form the matching SOAP-encoded arrayType, such as
	 * prefix:locale[] for an array of locale items.
	 */
	private static final String BUS_LOCALE = BIBusEnvelope.NS_BUS.getPrefix()
			+ ":" + "locale";

	private static final String BUS_LOCALE_ARRAY = BIBusEnvelope.NS_BUS
			.getPrefix() + ":" + "locale" + "[]";
	
	private static final String BUS_LOCALE_MAP_ENTRY_ARRAY = BIBusEnvelope.NS_BUS
			.getPrefix() + ":" + "localeMapEntry" + "[]";
	
	private static final String BUS_TIMEZONE = BIBusEnvelope.NS_BUS
			.getPrefix() + ":" + "timeZone";
	
	private static final String BUS_TIMEZONE_ARRAY = BIBusEnvelope.NS_BUS
			.getPrefix() + ":" + "timeZone" + "[]";
	
	private static final String BUS_CURRENCY = BIBusEnvelope.NS_BUS
			.getPrefix() + ":" + "currency";
	
	private static final String BUS_CURRENCY_ARRAY = BIBusEnvelope.NS_BUS
			.getPrefix() + ":" + "currency" + "[]";

	/**
	 * Copies the namespace declarations held on the source element onto the target, so prefixes
	 * used inside items moved from the export still resolve under their new parent.
	 */
	private void transferNamespaceDeclarations(Element sourceElement,
			Element targetElement) {
		Iterator it = sourceElement.nodeIterator();
		while (it.hasNext()) {
			Node childNode = (Node) it.next();
			// Only namespace nodes are copied; child elements and text are left where they are.
			if (childNode instanceof Namespace) {
				// A clone is added because a node can belong to only one parent in dom4j.
				targetElement.add((Node) childNode.clone());
			}
		}
	}

	/**
	 * Moves the content locale map entries out of the parsed export into the response instead of
	 * rebuilding them item by item.
	 */
	private void populateContentLocaleMap(Element configurationElement,
			Collection<String> requestedProperties, Element localeExport) {

		Element contentLocaleMapElement = configurationElement.addElement("contentLocaleMap");
		contentLocaleMapElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		contentLocaleMapElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_LOCALE_MAP_ENTRY_ARRAY);
		
		// Leaving before localeExport is used is what allows performOperation to pass null when
		// neither locale map was asked for.
		if (!requestedProperties.contains("contentLocaleMap")) {
			return;
		}
		
		transferNamespaceDeclarations(localeExport, contentLocaleMapElement);
		// Expects the export root to have a contentLocaleMap child with a value child holding the
		// entries.
		Element exportContentLocaleMapElement = localeExport.element(
				"contentLocaleMap").element("value");
		ListIterator<?> it = exportContentLocaleMapElement.elements().listIterator();
		while (it.hasNext()) {
			Element item = (Element) it.next();
			// Detaching is needed before add, since dom4j will not add a node that still has a
			// parent; the export document is discarded afterwards, so nothing else relies on it.
			item.detach();
			contentLocaleMapElement.add(item);
		}
	
	}

	/**
	 * Same steps as populateContentLocaleMap, reading the productLocaleMap entries from the export
	 * instead.
	 */
	private void populateProductLocaleMap(Element configurationElement,
			Collection<String> requestedProperties, Element localeExport) {

		Element productLocaleMapElement = configurationElement.addElement("productLocaleMap");
		productLocaleMapElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		productLocaleMapElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_LOCALE_MAP_ENTRY_ARRAY);
		
		if (!requestedProperties.contains("productLocaleMap")) {
			return;
		}
		
		transferNamespaceDeclarations(localeExport, productLocaleMapElement);
		Element exportProductLocaleMapElement = localeExport.element(
				"productLocaleMap").element("value");
		ListIterator<?> it = exportProductLocaleMapElement.elements().listIterator();
		while (it.hasNext()) {
			Element item = (Element) it.next();
			item.detach();
			productLocaleMapElement.add(item);
		}
	}

	/**
	 * Emits a single locale item for the server locale: its id comes from the configuration, and
	 * its description is looked up in the product locale list produced for the user's product
	 * locale, keyed by that id.
	 */
	private void populateServerLocale(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element serverLocaleElement = configurationElement
				.addElement("serverLocale");
		serverLocaleElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		serverLocaleElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_LOCALE_ARRAY);

		if (!requestedProperties.contains("serverLocale")) {
			return;
		}

		String serverLocaleID = cclConfiguration.getValue("serverLocale", true);
		Map<?, ?> productLocaleMap = cclConfiguration
				.getProductLocaleList(userProductLocale);
		// If the id is missing from that list, the map lookup yields null and the description gets
		// no real text.
		serverLocaleElement.add(createLocaleElement(serverLocaleID,
				(String) productLocaleMap.get(serverLocaleID)));
	}

	/**
	 * Emits one time-zone item for the server time zone, naming it through the time-zone map
	 * produced for the user's product locale and keyed by the configured zone id.
	 */
	private void populateServerTimeZone(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element serverTimeZoneElement = configurationElement
				.addElement("serverTimeZone");
		serverTimeZoneElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		serverTimeZoneElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_TIMEZONE_ARRAY);

		if (!requestedProperties.contains("serverTimeZone")) {
			return;
		}

		String timeZoneID = cclConfiguration
				.getValue("serverTimeZoneID", true);
		Map<?, ?> timeZonesMap = cclConfiguration
				.getTimeZones(userProductLocale);
		serverTimeZoneElement.add(createTimeZoneElement(timeZoneID,
				(String) timeZonesMap.get(timeZoneID)));

	}

	/**
	 * Builds a detached item element typed as a bus timeZone, with string-typed id and name
	 * children; the caller attaches it.
	 */
	private Element createTimeZoneElement(String id, String name) {
		Element itemElement = DocumentHelper.createElement("item");
		itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_TIMEZONE);
		Element idElement = itemElement.addElement("id");
		idElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
		idElement.setText(id);
		Element nameElement = itemElement.addElement("name");
		nameElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
		nameElement.setText(name);

		return itemElement;
	}

	/**
	 * Builds a detached bus locale item with string-typed locale and description children.
	 */
	private Element createLocaleElement(String locale, String description) {
		Element itemElement = DocumentHelper.createElement("item");
		itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_LOCALE);
		Element localeIDElement = itemElement.addElement("locale");
		localeIDElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.XSD_STRING);
		localeIDElement.setText(locale);
		Element descriptionElement = itemElement.addElement("description");
		descriptionElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.XSD_STRING);
		descriptionElement.setText(description);

		return itemElement;
	}

	/**
	 * Builds a detached bus currency item with string-typed currency and description children.
	 */
	private Element createCurrencyElement(String currency, String description) {
		Element itemElement = DocumentHelper.createElement("item");
		itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_CURRENCY);
		Element currencyElement = itemElement.addElement("currency");
		currencyElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.XSD_STRING);
		currencyElement.setText(currency);
		Element descriptionElement = itemElement.addElement("description");
		descriptionElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.XSD_STRING);
		descriptionElement.setText(description);

		return itemElement;
	}

	/**
	 * The response is created here rather than received, and every property element is added below
	 * the single configuration element returned by addResultElement.
	 */
	@Override
	SOAPEnvelope performOperation(Element operationElement,
			ICCLConfiguration cclConfiguration, BIBusEnvelope requestEnvelope)
			throws Exception {

		SOAPEnvelope responseEnvelope = new BIBusEnvelope();
		Element getConfigurationResponseElement = responseEnvelope.getBody().addElement(GET_CONFIGURATION_RESPONSE);
		
		// Read once and passed to each populate method that asks the configuration for localized
		// lists or names.
		String userProductLocale = requestEnvelope
				.getUserPreferenceValue("productLocale");
		
		Element configurationElement = addResultElement(getConfigurationResponseElement);
		configurationElement.addAttribute(SOAPEnvelope.XSI_TYPE, 
				BIBusEnvelope.NS_BUS.getPrefix()+":configurationData");
		
		// Expects the operation to carry a properties child; its item texts become the set every
		// populate method checks.
		Collection<String> requestedProperties = collectPropertySelections(operationElement
						.element("properties"));
		
		// Stays null unless a locale map is requested, matching the early returns in the two
		// locale map methods.
		Element localeExport = null;
		if (requestedProperties.contains("contentLocaleMap")
				|| requestedProperties.contains("productLocaleMap")) {
			// The export text is parsed as a bus envelope only to reach its root element, from
			// which the map entries are moved.
			String configurationData = cclConfiguration.export();
			// create envelope that will be descarded later
			StringReader reader = new StringReader(configurationData);
			BIBusEnvelope configDataEnvelope = new BIBusEnvelope(reader);
			localeExport = configDataEnvelope.getAsDocument().getRootElement();			
		}

		// This call order fixes the order of the children of the configuration element in the
		// response.
		populateContentLocaleMap(configurationElement, requestedProperties,
				localeExport);
		populateDefaultFont(configurationElement, requestedProperties,
				cclConfiguration);
		populateProductLocaleMap(configurationElement, requestedProperties,
				localeExport);
		populateServerLocale(configurationElement, requestedProperties,
				cclConfiguration, userProductLocale);
		populateServerTimeZone(configurationElement, requestedProperties,
				cclConfiguration, userProductLocale);
		populateSupportedProductLocales(configurationElement, requestedProperties,
				cclConfiguration, userProductLocale);
		populateSupportedContentLocales(configurationElement, requestedProperties,
				cclConfiguration, userProductLocale);
		populateTimeZones(configurationElement, requestedProperties,
				cclConfiguration, userProductLocale);
		populateSupportedFonts(configurationElement, requestedProperties,
				cclConfiguration, userProductLocale);
		populateSupportedCurrencies(configurationElement,
				requestedProperties, cclConfiguration, userProductLocale);
		populateMetadataInformationURI(configurationElement,
				requestedProperties, cclConfiguration, userProductLocale);
		populateGlossaryURI(configurationElement,
				requestedProperties, cclConfiguration, userProductLocale);

		return responseEnvelope;
	}

	/**
	 * Package-private and not final, so a subclass in this package can override it to change the
	 * wrapper element; everything in performOperation is added under whatever it returns.
	 */
	Element addResultElement(Element getConfigurationResponseElement) {
		return getConfigurationResponseElement.addElement(
				"configuration");
	}

	/**
	 * Emits one currency item per entry of the currency map for the user's product locale, with
	 * the key as the code and the value as the description.
	 */
	private void populateSupportedCurrencies(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element supportedCurrenciesElement = configurationElement
				.addElement("supportedCurrencies");
		supportedCurrenciesElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		supportedCurrenciesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_CURRENCY_ARRAY);

		if (!requestedProperties.contains("supportedCurrencies")) {
			return;
		}

		Map<?, ?> currenciesMap = cclConfiguration
				.getCurrencies(userProductLocale);
		// Items come out in the map's own iteration order; unlike the locale lists, nothing is
		// sorted here.
		Iterator<?> keyIterator = currenciesMap.entrySet().iterator();
		
		while (keyIterator.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) keyIterator.next();
			Element currencyElement = createCurrencyElement(
					(String) entry.getKey(), (String) entry.getValue());
			supportedCurrenciesElement.add(currencyElement);
		}

	}

	/**
	 * Emits every time zone the configuration reports for the user's product locale, key as id and
	 * value as name, in the map's own order.
	 */
	private void populateTimeZones(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element timeZonesElement = configurationElement
				.addElement("timeZones");
		timeZonesElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		timeZonesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_TIMEZONE_ARRAY);

		if (!requestedProperties.contains("timeZones")) {
			return;
		}

		Map<?, ?> timeZonesMap = cclConfiguration
				.getTimeZones(userProductLocale);
		Iterator<?> keyIterator = timeZonesMap.entrySet().iterator();
		
		while (keyIterator.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) keyIterator.next();
			Element timeZoneElement = createTimeZoneElement(
					(String) entry.getKey(), (String) entry.getValue());
			timeZonesElement.add(timeZoneElement);
		}
	}

	/**
	 * Lists the content locales sorted by their localized description rather than by id.
	 */
	private void populateSupportedContentLocales(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element supportedContentLocalesElement = configurationElement
				.addElement("supportedContentLocales");
		supportedContentLocalesElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		supportedContentLocalesElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				BUS_LOCALE_ARRAY);

		if (!requestedProperties.contains("supportedContentLocales")) {
			return;
		}

		Map supportedContentLocales = cclConfiguration
				.getContentLocaleList(userProductLocale);
		Iterator keyIterator = supportedContentLocales.entrySet().iterator();
		// The TreeMap is keyed by description and ordered with a collator for the user's product
		// locale, so the sort follows that language's rules instead of raw character codes.
		TreeMap sorted = new TreeMap(new MyCollator(StringUtils.getLocale(userProductLocale)));
		
		while (keyIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) keyIterator.next();
			// Key and value are swapped here; descriptions that compare equal collapse into one
			// key, so for ids x and y both described Z only the one put last survives.
			sorted.put(entry.getValue(), entry.getKey());
		}
		
		// Swapped back on output: the map value is the locale id and the key is the description,
		// so with {en=English, de=German} the items come out as English then German.
		Iterator iter = sorted.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Element localeElement = createLocaleElement(
					(String) entry.getValue(), (String) entry.getKey());
			supportedContentLocalesElement.add(localeElement);
		}
	}

	/**
	 * Same sorted, swapped-key technique as populateSupportedContentLocales, applied to the
	 * product locale list.
	 */
	private void populateSupportedProductLocales(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element supportedProductLocalesElement = configurationElement
				.addElement("supportedProductLocales");
		supportedProductLocalesElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		supportedProductLocalesElement.addAttribute(
				SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BUS_LOCALE_ARRAY);

		if (!requestedProperties.contains("supportedProductLocales")) {
			return;
		}

		Map supportedProductLocales = cclConfiguration
				.getProductLocaleList(userProductLocale);
		Iterator keyIterator = supportedProductLocales.entrySet().iterator();
		TreeMap sorted = new TreeMap(new MyCollator(StringUtils.getLocale(userProductLocale)));
		
		while (keyIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) keyIterator.next();
			sorted.put(entry.getValue(), entry.getKey());
		}
		
		Iterator iter = sorted.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Element localeElement = createLocaleElement(
					(String) entry.getValue(), (String) entry.getKey());
			supportedProductLocalesElement.add(localeElement);
		}
		

	}

	/**
	 * Unlike the other single-value properties, the default font is read without the user's
	 * product locale and wrapped as a one-item array of xsd:string.
	 */
	private void populateDefaultFont(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration) throws Exception {

		Element defaultFontElement = configurationElement
				.addElement("defaultFont");
		defaultFontElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		defaultFontElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				SOAPEnvelope.XSD_STRING+"[]");

		if (!requestedProperties.contains("defaultFont")) {
			return;
		}

		String theDefaultFont = cclConfiguration.getValue("defaultFont",
				false);
		Element itemElement = defaultFontElement.addElement("item");
		itemElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.XSD_STRING);
		itemElement.setText(theDefaultFont);

	}

	private void populateSupportedFonts(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element supportedFontsElement = configurationElement
				.addElement("supportedFonts");
		supportedFontsElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		supportedFontsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				SOAPEnvelope.XSD_STRING+"[]");

		if (!requestedProperties.contains("supportedFonts")) {
			return;
		}

		// Each font string becomes a string-typed item, in the list's order.
		List fontList = cclConfiguration.getFonts(userProductLocale);
		Iterator<?> iterator = fontList.iterator();
		while (iterator.hasNext()) {
			String aFont = (String) iterator.next();
			Element itemElement = supportedFontsElement.addElement("item");
			itemElement.addAttribute(SOAPEnvelope.XSI_TYPE,
					SOAPEnvelope.XSD_STRING);
			itemElement.setText(aFont);
		}

	}

	/**
	 * Wraps the configured metadata information URI as a one-item string array; the user's product
	 * locale is passed in but not read.
	 */
	private void populateMetadataInformationURI(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element defaultUriElement = configurationElement
				.addElement("metadataInformationURI");
		defaultUriElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		defaultUriElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				SOAPEnvelope.XSD_STRING+"[]");

		if (!requestedProperties.contains("metadataInformationURI")) {
			return;
		}

		String metaddataURI = cclConfiguration.getValue("metadataInformationURI",
				false);
		Element itemElement = defaultUriElement.addElement("item");
		itemElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.XSD_STRING);
		itemElement.setText(metaddataURI);

	}

	/**
	 * Same shape as populateMetadataInformationURI, reading the glossaryURI value instead.
	 */
	private void populateGlossaryURI(Element configurationElement,
			Collection<String> requestedProperties,
			ICCLConfiguration cclConfiguration, String userProductLocale)
			throws Exception {

		Element defaultUriElement = configurationElement
				.addElement("glossaryURI");
		defaultUriElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		defaultUriElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
				SOAPEnvelope.XSD_STRING+"[]");

		if (!requestedProperties.contains("glossaryURI")) {
			return;
		}

		String glossaryURI = cclConfiguration.getValue("glossaryURI",
				false);
		Element itemElement = defaultUriElement.addElement("item");
		itemElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.XSD_STRING);
		itemElement.setText(glossaryURI);

	}

	/**
	 * Gathers the text of each child of the properties element into a set; for items timeZones, an
	 * empty one and timeZones again, the result is just {timeZones}.
	 */
	private Collection<String> collectPropertySelections(Element propertiesEnumeration) throws Exception {
		Set<String> selections = new HashSet<String>();
		for (Iterator<?> itemsIterator = propertiesEnumeration.elementIterator(); itemsIterator.hasNext();) {
			Element itemElement = (Element) itemsIterator.next();
			String enumerationString = itemElement.getText();
			// Empty items are skipped so that they can never match a property name.
			if (enumerationString != null && !"".equals(enumerationString)) {
				selections.add(enumerationString);
			}
		}
		// Callers only test membership, so the unordered HashSet is enough and duplicates have no
		// effect.
		return selections;
	}
	
	/**
	 * Adapts the inherited collator for the sorted maps above, which hold description strings as
	 * keys.
	 */
	private static class MyCollator extends Collator {

		public MyCollator(Locale locale) {
			super(locale);
		}

		/**
		 * Casts both arguments to String and hands them to the inherited collator field, so only
		 * String keys can be compared.
		 */
		@Override
		public int compare(Object source, Object target) {
			return collator.compare((String) source, (String) target);
		}
		
	}
	
	
}
