package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.stax.utils.StaxUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class will read the body of the Content Manager response to populate the
 * response cache with the data in the response.
 */
public class ResponseBodyHandler extends ResponseHandler {

	private static PogoLogger log = PogoLogger.getLogger();

	// These three objects will contain the main information from the
	// Content Manager response. Each will point to another object
	// representing other items, forming a tree structure to represent
	// the information returned from Content Manager.
	private ReportItems reportItems = new ReportItems();
	private PackageItems packageItems = new PackageItems();
	private AccountItems accountItems = new AccountItems();

	/**
	 * The order matters: the first item set whose canHandleResponse accepts a name handles that
	 * response.
	 */
	private ResponseItems[] validResponseItems = { reportItems, packageItems,
			accountItems };

	public ResponseBodyHandler(CachedResponse cachedResponse) {
		this(cachedResponse, null);
	}

	public ResponseBodyHandler(CachedResponse cachedResponse,
			SearchParameters searchParameters) {
		super(cachedResponse);
		setSearchParameters(searchParameters);
	}

	private void setSearchParameters(SearchParameters searchParameters) {
		// Without search parameters, no item set is named in advance. Only the parsed content
		// identifies them.
		if (searchParameters == null) {
			return;
		}
		String searchPath = searchParameters.getObjectPath();
		// Only the first matching search type applies. For model and datasource signon searches,
		// the package name is taken from the search path.
		if (searchParameters.isSearchingForPackage()) {
			packageItems.setPackageName(searchPath);
		} else if (searchParameters.isSearchingForModel()) {
			packageItems.setPackageName(
					SearchPathUtils.getPackageFromModel(searchPath));
		} else if (searchParameters.isSearchingForDatasourceSignon()) {
			packageItems.setPackageName(
					SearchPathUtils.getPackageFromDatasourceSignon(searchPath));
		} else if (searchParameters.isSearchingForReport()) {
			reportItems.setReportName(searchPath);
		} 
	}

	@Override
	public void handle(XMLStreamReader reader) throws XMLStreamException {
		// The account name has to be set before parsing, and the cached response is updated only
		// after every response has been parsed. If parsing throws, the cached response is left
		// unchanged.
		updateAccountItemsWithPassport();
		parseResponses(reader);
		updateCachedResponse();
	}

	private void updateAccountItemsWithPassport() {
		accountItems.setAccountName(getCachedResponse().getPassport());
	}

	private void parseResponses(XMLStreamReader reader)
			throws XMLStreamException {
		// Move to the responses element.
		StaxUtils.iterateChildrenElement("responses", reader);
		// Parse the XML body of the response.
		while (StaxUtils.iterateChildrenElement("response", reader)) {
			parseResponse(reader);
		}
	}

	private void parseResponse(XMLStreamReader reader)
			throws XMLStreamException {
		// Attributes are keyed by local name, so same-named attributes in different namespaces
		// overwrite one another, and the last one wins.
		Map<String, String> responseAttributes = getResponseAttributes(reader);
		String responseName = responseAttributes.get("name");
		parseResponse(responseName, responseAttributes, reader);
	}

	/**
	 * Get the attribute names and values of the current position of the reader
	 * to return as a map of their values.
	 */
	private Map<String, String> getResponseAttributes(XMLStreamReader reader) {
		int nrOfAttributes = reader.getAttributeCount();

		// Load the attributes of the current element into the map.
		Map<String, String> attributes = new HashMap<String, String>(
				nrOfAttributes);
		for (int i = 0; i < nrOfAttributes; i++) {
			attributes.put(reader.getAttributeLocalName(i),
					reader.getAttributeValue(i));
		}
		return attributes;
	}

	private void parseResponse(String responseName,
			Map<String, String> responseAttributes, XMLStreamReader reader)
			throws XMLStreamException {
		ResponseItems responseItems = findResponseItems(responseName);
		if (responseItems != null) {
			responseItems.parseResponse(responseName, responseAttributes,
					reader);
		}
	}

	/**
	 * Find the ResponseItems that can process the given response name. Return
	 * null if none can be found.
	 */
	private ResponseItems findResponseItems(String responseName) {
		for (ResponseItems responseItems : validResponseItems) {
			if (responseItems.canHandleResponse(responseName)) {
				return responseItems;
			}
		}
		// A response that no item set can handle is logged and skipped.
		log.warn("Invalid response name received from CM: ", responseName);
		return null;
	}

	private void updateCachedResponse() {
		CachedResponse cachedResponse = getCachedResponse();
		cachedResponse.setReportItems(reportItems);
		cachedResponse.setPackageItems(packageItems);
		cachedResponse.setAccountItems(accountItems);
	}
}
