/*
 * Stores one account's cached query items, with the account item itself split into two element
 * lists. The non-CAM list comes from the first account item parsed and the CAM list from any later
 * one. While the CAM list is still NULL, the CAM query is requested. When answering queries or
 * writing full replies, account items are rebuilt from both lists, non-CAM first. The account name
 * is the item key, and parsing an account item needs it to be set already.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.contentmanager.cache.remote.RemoteDispatcherResponse;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The cached items of an account, handling the responses to the accountQuery
 * and accountQueryCAM queries. The account item is kept as two lists of
 * elements, one from each query.
 */
public class AccountItems extends ResponseItems
{
	private static final String CAM_QUERY_NAME = "accountQueryCAM";
	private static final String NON_CAM_QUERY_NAME = "accountQuery";
	private static final String ACCOUNT_ITEM_NAME = "account";

	private String header;
	/**
	 * Starting as NULL, accountCAM drives getQueryName, while accountNonCAM drives
	 * isFirstAccountItem.
	 */
	private AccountElements accountCAM = AccountElements.NULL;
	private AccountElements accountNonCAM = AccountElements.NULL;

	@Override
	public String getQueryName(SearchParameters searchParameters)
	{
		// Ask for the CAM query until its elements are known
		return accountCAM.isNull() ? CAM_QUERY_NAME : NON_CAM_QUERY_NAME;
	}

	@Override
	public boolean canHandleResponse(String responseName)
	{
		return isAccountQuery(responseName);
	}

	public static boolean isAccountQuery(String responseName)
	{
		return NON_CAM_QUERY_NAME.equals(responseName) || CAM_QUERY_NAME.equals(responseName);
	}

	@Override
	protected boolean isKeyItemName(String itemName)
	{
		return ACCOUNT_ITEM_NAME.equals(itemName);
	}

	public String getAccountName()
	{
		return getKey();
	}

	public void setAccountName(String passport)
	{
		setKey(passport);
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	@Override
	public QueryRequest addRequestToQuery(Level2Query query, SearchParameters searchParameters, CacheContext cacheContext)
	{
		// Nothing is requested while a lingering cache validator exists.
		if (hasLingeringCacheValidator())
			return null;

		// No account query is needed when searching for a datasource signon.
		return isAccountQueryNeeded(searchParameters) ? super.addRequestToQuery(query, searchParameters, cacheContext) : null;
	}

	/**
	 * Needs no instance; it adds the CAM query for every search except a datasource signon search.
	 */
	public static void addRequestForUnknownItemIfNeeded(Level2Query query, SearchParameters searchParameters, CacheContext cacheContext)
	{
		if (isAccountQueryNeeded(searchParameters))
			query.addQueryRequest(CAM_QUERY_NAME);
	}

	private static boolean isAccountQueryNeeded(SearchParameters searchParameters)
	{
		return !searchParameters.isSearchingForDatasourceSignon();
	}

	/**
	 * Account items get the two-list handling; other items go to the base parser.
	 */
	@Override
	protected void parseAndSaveItem(String itemName, XMLStreamReader reader) throws XMLStreamException
	{
		if (isAccount(itemName))
		{
			parseAndSaveAccountItem(itemName, reader);
		}
		else
		{
			super.parseAndSaveItem(itemName, reader);
		}
	}

	private boolean isAccount(String itemName)
	{
		return ACCOUNT_ITEM_NAME.equals(itemName);
	}

	/**
	 * Order matters. With both lists NULL, a response holding two account items stores the first
	 * as non-CAM and the second as CAM, and a third would overwrite the CAM list again.
	 */
	private void parseAndSaveAccountItem(String itemName, XMLStreamReader reader) throws XMLStreamException
	{
		AccountElements accountElements = parseAccountItem(reader);
		if (isFirstAccountItem())
		{
			// The first account item holds the non-CAM elements.
			accountNonCAM = accountElements;
		}
		else
		{
			// Any later account item holds the CAM elements.
			accountCAM = accountElements;
		}
	}

	private AccountElements parseAccountItem(XMLStreamReader reader) throws XMLStreamException
	{
		if (hasNoAccountName())
			throw new RuntimeException("Can't parse account item without knowing its search path");

		List<String> accountElements = getAccountElements(reader);
		return new AccountElements(accountElements);
	}

	private boolean hasNoAccountName()
	{
		return getAccountName() == null;
	}

	private List<String> getAccountElements(XMLStreamReader reader) throws XMLStreamException
	{
		return getChildrenElements("item", reader);
	}

	private boolean isFirstAccountItem()
	{
		return accountNonCAM.isNull();
	}

	/**
	 * Account lookups are served from the two lists, ignoring the search parameters.
	 */
	@Override
	public QueryResult getQueryResultFor(String itemName, SearchParameters searchParameters)
	{
		return isAccount(itemName) ? getAccountQueryResult() : super.getQueryResultFor(itemName, searchParameters);
	}

	/**
	 * Builds the start token, non-CAM elements, CAM elements and end token, counted as a single
	 * result. For example, 2 non-CAM and 3 CAM strings give 7 strings and a count of 1.
	 */
	private QueryResult getAccountQueryResult()
	{
		List<String> accountItems = new ArrayList<String>();
		accountItems.add(SoapTokens.getStartAccountItem());
		accountItems.addAll(accountNonCAM.getElements());
		accountItems.addAll(accountCAM.getElements());
		accountItems.add(SoapTokens.getEndAccountItem());

		return new QueryResult(accountItems, 1);
	}

	@Override
	protected String getItem(String itemName)
	{
		return isAccount(itemName) ? getAccountItemAsString() : super.getItem(itemName);
	}

	private String getAccountItemAsString()
	{
		return listToString(getAccountQueryResult().getStrings());
	}

	/**
	 * Each string, the last included, is followed by CRLF; a null list gives null.
	 */
	private static String listToString(List<String> strings)
	{
		if (strings == null)
			return null;

		StringBuilder result = new StringBuilder();
		for (String string : strings)
			result.append(string).append("\r\n");
		return result.toString();
	}

	@Override
	public QueryResult getAllItems()
	{
		// The account item is built from both lists through getItem, while other names take the
		// base item.
		QueryResult accountItems = new QueryResult();
		for (String itemName : getAllItemNames())
			accountItems.add(getItem(itemName));
		
		return accountItems;
	}

	/**
	 * The announced reply count covers what is written: session items plus one per non-NULL
	 * account list. For example, 4 session items with both lists present announce 6 replies.
	 */
	@Override
	protected void addFullRepliesElement(RemoteDispatcherResponse response, QueryRequest queryRequest)
	{
		List<String> sessionItems = getSessionItems();

		response.addResponseLine(SoapTokens.getStartReplies(getTotalNumberOfItems(sessionItems)));
		addItems(response, sessionItems);
		addAccountElementIfNeeded(response, accountNonCAM);
		addAccountElementIfNeeded(response, accountCAM);
		response.addResponseLine(SoapTokens.getEndReplies());
	}

	/**
	 * Copies the values into a new list, so later changes to it leave the stored items alone.
	 */
	private List<String> getSessionItems()
	{
		List<String> allAccountItems = new ArrayList<String>();
		allAccountItems.addAll(getAllItemValues());
		return allAccountItems;
	}

	/**
	 * Counts each non-NULL list as one item, however many elements it holds.
	 */
	private int getTotalNumberOfItems(List<String> sessionItems)
	{
		int numberOfItems = sessionItems.size();
		if (!accountCAM.isNull())
			numberOfItems++;
		if (!accountNonCAM.isNull())
			numberOfItems++;
		return numberOfItems;
	}

	private void addAccountElementIfNeeded(RemoteDispatcherResponse response, AccountElements accountElement)
	{
		if (!accountElement.isNull())
			addAccountElement(response, accountElement);
	}

	/**
	 * Each account list is wrapped in its own item element, unlike getAccountQueryResult, which
	 * merges both into one account item.
	 */
	private void addAccountElement(RemoteDispatcherResponse response, AccountElements accountElement)
	{
		response.addResponseLine(SoapTokens.getStartItemElement());
		response.addResponseLine(SoapTokens.getStartAccountItem());
		response.addResponseLines(accountElement.getElements());
		response.addResponseLine(SoapTokens.getEndAccountItem());
		response.addResponseLine(SoapTokens.getEndItemElement());
	}

	/**
	 * Interns both lists' strings and returns this for chaining.
	 */
	@Override
	public AccountItems intern()
	{
		accountCAM.intern();
		accountNonCAM.intern();
		return this;
	}

	/**
	 * Both lists are notified on removal, as well as the base items.
	 */
	@Override
	public void handleRemovalFromCache()
	{
		super.handleRemovalFromCache();
		accountCAM.handleRemovalFromCache();
		accountNonCAM.handleRemovalFromCache();
	}

	/**
	 * An empty cached CAM list leaves this object's own CAM list in place.
	 */
	public void importCamElementsFromTheCache(AccountItems accountItemsFromTheCache)
	{
		// Take over the cached CAM elements only if there are any.
		if (accountItemsFromTheCache.hasCamElements())
			accountCAM = accountItemsFromTheCache.accountCAM;
	}

	private boolean hasCamElements()
	{
		return !accountCAM.getElements().isEmpty();
	}

	private boolean hasNonCamElements()
	{
		return !accountNonCAM.getElements().isEmpty();
	}

	public boolean hasAccountData()
	{
		return hasCamElements() || hasNonCamElements();
	}

	@Override
	public void dump(PogoLogger log, String indent)
	{
		super.dump(log, indent);
		indent += "   ";
		log.debug(indent, "header: ", getStringForLogging(header));
		log.debug(indent, "accountCAM: ", accountCAM);
		log.debug(indent, "accountNonCAM: ", accountNonCAM);
	}

	@Override
	public String getKeyForCacheContext()
	{
		// Checksum of the account key.
		return getChecksumFor(getKey());
	}
	

	/**
	 * Turns the string's checksum into its decimal string form.
	 */
	public static String getChecksumFor(String s)
	{
		return String.valueOf(StringUtils.getChecksum(s));
	}
}
