/*
 * Parses the body of a queryCache or custom request from a StAX stream into fields, and can write
 * the same request back out as XML. parse records the method name and defers to the StaxBase
 * superclass. parseElement handles each child element name, filling the object path, search type,
 * entries, options or query requests. After parsing, the getters expose those values, and writeXML
 * writes a CMCS-namespaced element named after the method, containing only the parts that are set.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.remote.QueryRequests;
import com.norbevia.pogo.pdk.stax.StaxBodyHandler;
import com.norbevia.pogo.pdk.stax.cam.StaxEntries;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxItemArray;
import com.norbevia.pogo.stax.utils.StaxNameValuePairArray;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;

public class CMCacheRequestBodyHandler extends StaxBase 
								       implements StaxBodyHandler {
    /**
     * Element names accepted as a request body; canParse compares them exactly and
     * case-sensitively.
     */
    private final static String[] SUPPORTED_METHODS = {
        "queryCache",
        "custom"};
    private final static String CMCS = "CMCS";
    private final static String CMCS_URI = "http://developer.norbevia.com/schemas/contentManagerCacheService/1";
    private final static String OBJECT_PATH = "objectPath";
    private final static String SEARCH_PATH_SINGLE_OBJECT = "searchPathSingleObject";
    private final static String SEARCH_TYPE = "searchType";
    private final static String ENTRIES = "entries";
    private final static String CLASS_ENUM = "classEnum";
    private final static String OPTIONS = "options";
    /**
     * Option name whose value getContextValue returns.
     */
    private final static String CONTEXT_URI = "http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context";
    
    private String methodName;
    private SearchType searchType;
    private String objectPath;
    private StaxEntries entries = StaxEntries.NULL;
	/**
	 * options and queryRequests start as NULL objects so that writeOptions and writeQueryRequests
	 * can call isPresent on them when the request had no such element.
	 */
	private StaxNameValuePairArray options = StaxNameValuePairArray.NULL;
	/**
	 * The NULL instance is also asked canParse in parseElement, so it decides which element names
	 * start a QueryRequests.
	 */
	private QueryRequests queryRequests = QueryRequests.NULL;    

    public String getMethodName() {
    	return methodName;
    	}

    /**
     * Linear scan over SUPPORTED_METHODS; for example "queryCache" gives true while "QueryCache"
     * gives false.
     */
    public boolean canParse(String itemName) {
    	for (String supportedMethod : SUPPORTED_METHODS)
            if (supportedMethod.equals(itemName))
            	return true;
        return false;
        }
    
    public void parse(XMLStreamReader staxReader,
                      String name) throws XMLStreamException {
    	// Set before the superclass parses, so isPresent turns true as soon as parsing of a
    	// supported method begins.
    	methodName = name;
    	super.parse(staxReader, name);  // defer to superclass
        }

    public boolean isPresent() {
        return methodName != null;
        }

    protected void parseElement(XMLStreamReader staxReader,
            					String elementName) throws XMLStreamException {
    	// Names matched by none of these branches, and not accepted by queryRequests.canParse, are
    	// ignored; a repeated element replaces the value taken from the earlier one.
    	if (elementName.equals(OBJECT_PATH))
    		objectPath = staxReader.getElementText();
    	else if (elementName.equals(SEARCH_TYPE))
    		searchType = parseSearchType(staxReader);
    	else if (elementName.equals(ENTRIES))
    		entries = new StaxEntries(staxReader);
    	else if (elementName.equals(OPTIONS))
    		options = new StaxNameValuePairArray(staxReader, elementName);
    	else if (queryRequests.canParse(elementName))
    		queryRequests = new QueryRequests(staxReader);
        }
    
    private SearchType parseSearchType(XMLStreamReader staxReader)
    	throws XMLStreamException {
    	
    	String text = staxReader.getElementText();
    	// Empty or missing text maps to SearchType.NULL rather than being passed to getValueOf.
    	return StringUtils.isEmpty(text) ? 
    			SearchType.NULL : SearchType.getValueOf(text);
        }

    public String getReportPath () {
    	return null;
        }
    
    public String getContextValue() {
        // Looks up the option keyed by CONTEXT_URI; with no options element the NULL array is the
        // one queried.
        return options.get(CONTEXT_URI);
        }

	public SearchType getSearchType() {
		return searchType;
		}
	
	public String getObjectPath() {
		return objectPath;
		}
	
	public StaxItemArray getEntries() {
		return entries;
		}
	
	public QueryRequests getQueryRequests() {
		return queryRequests;
		}

	public void writeXML(final XMLStreamWriter staxWriter,
			             final boolean defaultNSDeclaration) 
        throws XMLStreamException {
        // Children are written in this fixed order whatever their order in the parsed request, and
        // each writer skips a part that is absent.
        writeStartServiceElement(methodName, CMCS, CMCS_URI, staxWriter);
        writeObjectPath(staxWriter);
        writeSearchType(staxWriter);
        writeEntries(staxWriter);
        writeOptions(staxWriter);
		writeQueryRequests(staxWriter);
        // Closes the method element opened above; the flush pushes buffered output before
        // returning.
        staxWriter.writeEndElement();
        staxWriter.flush();
        }

	private void writeObjectPath(XMLStreamWriter staxWriter) 
		throws XMLStreamException {
		// Written with the searchPathSingleObject type name passed to writeBusElement.
		if (objectPath != null)
			writeBusElement(OBJECT_PATH, 
					        objectPath, SEARCH_PATH_SINGLE_OBJECT, staxWriter);
		}
	
	private void writeSearchType(XMLStreamWriter staxWriter) 
		throws XMLStreamException {
		// Written as the lowercase enum name, so an empty value parsed as SearchType.NULL comes
		// out as "null".
		if (searchType != null)
			writeBusElement(SEARCH_TYPE, 
					        searchType.name().toLowerCase(), CLASS_ENUM, staxWriter);
		}
	
	private void writeEntries(XMLStreamWriter staxWriter)
		throws XMLStreamException {
		if (entries != null)
	        entries.writeXML(staxWriter, false);
        }
	
	private void writeQueryRequests(XMLStreamWriter staxWriter)
		throws XMLStreamException {		
		// Written only when the request actually carried query requests.
		if (queryRequests.isPresent())
			queryRequests.writeXML(staxWriter, false);
		}
	
	private void writeOptions(XMLStreamWriter staxWriter)
		throws XMLStreamException {
		if (options.isPresent())
			options.writeXML(staxWriter, false);
	    }

    }
