/*
 * Holds a cache context as one string of XML-encoded fields joined by FIELD_SEPARATOR, and parses
 * it into a node ID and a list of CacheContextValidator entries. Field 0 is the node ID, and each
 * following group of three fields is a query name, a search path and a cache validator. A context
 * is built in one of two ways: from an encoded string received with a passport, which the first
 * account entry checks, or by appending fields with addField and then calling parse. The parsed
 * validators answer lookups by query name and search path, and comparisons against a
 * CachedResponse.
 */
package com.norbevia.pogo.contentmanager.cache.context;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.contentmanager.cache.CachedResponse;
import com.norbevia.pogo.contentmanager.cache.ResponseItems;
import com.norbevia.pogo.contentmanager.cache.SearchParameters;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/***
 * Represents and manages the cache context received from the server.
 * 
 */

public class CacheContext {

	private static final PogoLogger log = PogoLogger.getLogger();
	
	/**
	 * Validators start at index 1 because index 0 holds the node ID.
	 */
	private static final int FIRST_VALIDATOR = 1;
	private static final int FIELDS_PER_VALIDATOR = 3;
	public static final String FIELD_SEPARATOR = "__!%%!__";
	private static final String[] NO_FIELDS = new String[0];

	/**
	 * Shared by all instances. It is filled from NodeID.getSelf on the first call to
	 * getLocalNodeID, unless a test sets it first.
	 */
	private static String localNodeID;

	/**
	 * Raw encoded form of the context. toString returns it, and parse always decodes the whole
	 * buffer.
	 */
	private StringBuilder sb = new StringBuilder();
	private NodeID nodeID;
	private List<CacheContextValidator> validators = new ArrayList<CacheContextValidator>();

	public static CacheContext createEmptyCacheContext() {
		return new CacheContext();
	}
	
	private CacheContext() {}
	
	public static CacheContext createCacheContextFromEncodedXML(String encodedXML, String passport) {
		
		// A null or empty string gives null instead of an empty context.
		return StringUtils.isEmpty(encodedXML) ? null : createAndValidateCacheContext(encodedXML, passport);
	}

	private static CacheContext createAndValidateCacheContext(String encodedXML, String passport) {
		
		CacheContext cacheContext = new CacheContext(encodedXML);
		// A context whose account entry fails the passport check is dropped, and null is returned.
		if (cacheContext.validatePassport(passport)) {
			return cacheContext;
		} else {
			log.warn("Ignoring invalid cache context [", encodedXML, "] for passport: ", passport);
			return null;
		}
	}

	private CacheContext(String encodedXml) {

		sb.append(encodedXml);
		parse();
	}
	
	/**
	 * Only the first validator with an account query name decides. A context with no such
	 * validator passes.
	 */
	private boolean validatePassport(String passport) {
		
		for (CacheContextValidator validator : validators) {
			if (validator.canValidatePassport()) {
				return validator.validatePassport(passport);
			}
		}
		return true;
	}

	/**
	 * Each call appends the parsed validators to the list without clearing it.
	 */
	public void parse() {
		
		String[] fields = getFields();
		extractNodeID(fields);
		extractValidators(fields);
	}

	private String[] getFields() {
	
		String decodedXml = XmlUtils.xmlDecode(sb.toString());
		// String.split drops trailing empty strings, so the separator written after the last field
		// adds no empty field. If decoding gives null, nodeID stays null and no validators are
		// made.
		return decodedXml != null ? decodedXml.split(FIELD_SEPARATOR) : NO_FIELDS;
	}

	private void extractNodeID(String[] fields) {
		
		if (fields.length > 0) {
			nodeID = NodeID.getNodeID(fields[0]);
		}
	}

	private void extractValidators(String[] fields) {

		// Example: a node ID plus one triple gives 4 fields. Index 1 passes because 1 <= 4 - 3,
		// and index 4 fails, so one validator is made. An incomplete trailing group is ignored.
		for (int currentValidator = FIRST_VALIDATOR; hasEnoughFieldsRemaining(fields, currentValidator); currentValidator = nextValidator(currentValidator)) {
			extractValidator(fields, currentValidator);
		}
	}
	
	private boolean hasEnoughFieldsRemaining(String[] fields, int current) {
		
		return current <= fields.length - FIELDS_PER_VALIDATOR;
	}
	
	private void extractValidator(String[] fields, int current) {
		
		String queryName = fields[current];
		String searchPath = fields[current+1];
		String cacheValidator = fields[current+2];
		validators.add(new CacheContextValidator(queryName, searchPath, cacheValidator));
	}
	
	private int nextValidator(int current) {
		
		return current + FIELDS_PER_VALIDATOR;
	}

	/**
	 * The local node ID becomes field 0, so the given strings form the triples.
	 */
	public static CacheContext createLocalCacheContext(String... strings) {
		
		CacheContext cacheContext = createEmptyCacheContext();
		cacheContext.addLocalNodeID();
		cacheContext.addFields(strings);
		cacheContext.parse();
		return cacheContext;
	}

	/**
	 * The first string has to be the node ID, because parse reads field 0 as one.
	 */
	public static CacheContext createRemoteCacheContext(String... strings) {

		CacheContext cacheContext = createEmptyCacheContext();
		cacheContext.addFields(strings);
		cacheContext.parse();
		return cacheContext;
	}

	public void addLocalNodeID() {
		
		addField(getLocalNodeID());
	}
	
	public void addField(String field) {
		
		// A null field is skipped, so every later field moves up one position within the triples.
		if (field != null) {
			XmlUtils.xmlEncodeElement(field, sb).append(FIELD_SEPARATOR);
		}
	}

	public void addFields(String ... strings) {
		
		for (String string : strings) {
			addField(string);
		}
	}
	
	public static String getLocalNodeID() {
		
		if (localNodeID == null) {
			localNodeID = NodeID.getSelf().getURI();
		}
		return localNodeID;
	}

	public static void setLocalNodeIdForTesting(String localNodeID) {
		
		CacheContext.localNodeID = localNodeID;
	}

	public void addResponseItems(ResponseItems responseItems, SearchParameters searchParameters) {
		
		// A triple is added only when the items have a key; otherwise nothing is appended.
		if (responseItems != null && responseItems.getKey() != null) {
			addField(responseItems.getQueryName(searchParameters));
			addField(responseItems.getKeyForCacheContext());
			addField(responseItems.getCacheValidator());
		}
	}

	public NodeID getNodeID() {
		
		return nodeID;
	}
	
	public String getCacheValidator(String name, String searchPath) {
		
		for (CacheContextValidator validator : validators) {
			if (validator.hasSame(name, searchPath)) {
				return validator.getCacheValidator();
			}
		}
		return null;
	}
	
	public boolean hasNewerValidatorsThan(CachedResponse responseFromCache) {
		
		// Only remote contexts are compared. A local context, or one without a node ID, always
		// gives false.
		if (isRemote()) {
			for (CacheContextValidator validator : validators) {
				if (validator.isNewerThan(responseFromCache)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasValidatorsForAllQueries(Level2Query level2Query) {
		
		for (QueryRequest queryRequest : level2Query.getQueryRequests()) {
			if (!hasCacheValidatorFor(queryRequest)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean hasCacheValidatorFor(QueryRequest queryRequest) {
		
		for (CacheContextValidator validator : validators) {
			if (validator.worksFor(queryRequest)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasPassport(String passport) {
		
		for (CacheContextValidator validator : validators) {
			if (validator.hasSearchPath(passport)) {
				return true;
			}
		}
		return false;
	}

	public boolean isRemote() {
		
		// A missing node ID, or this node's own ID, makes the context local.
		return nodeID != null && !nodeID.isSelf();
	}
	
	@Override
	public String toString() {
		
		return sb.toString();
	}

	public void dump(PogoLogger log, String indent) {
		
		log.debug(indent, this.getClass().getSimpleName(), ": ");
		indent = indent + "   ";
		log.debug(indent, "localNodeID (static): ", getLocalNodeID());
		log.debug(indent, "nodeID: ", nodeID);
		for (CacheContextValidator validator : validators) {
			validator.dump(log, indent);
		}
	}
}
