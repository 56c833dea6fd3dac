/*
 * Maps one message property to another through a fixed table built from the configuration's lookup
 * elements. compose_impl reads the keyName and resultName attributes, then each lookup's from and
 * to attributes, into a HashMap. invokeImpl reads the keyName property and, when the table holds
 * that key, writes the mapped value under resultName. When keyName ends in .soapaction, IBM-format
 * SOAP actions with a "*" version expand into one entry per version reported by OMBridgeHelper.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.p2plb.clerver.balancer.OMBridgeHelper;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.DomUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.internal.ombridge.BibusSoapAction;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class TableLookupHandler extends BasicHandler
{
    static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Filled only during compose_impl; entries are never removed.
     */
    private HashMap<String, String> lookupMap = new HashMap<String, String>();

    private String keyName = null;

    private String resultName = null;

    private OMBridgeHelper bridgeHelper;
    
    public TableLookupHandler() {
        // Builds its own OMBridgeHelper. The other constructor accepts one from the caller.
        this(new OMBridgeHelper());
    }

    public TableLookupHandler(OMBridgeHelper bridgeHelper)
    {
        super(cat.getNativeLogger());
        this.bridgeHelper = bridgeHelper;
    }

    public void compose_impl( PogoEngine engine ) throws PogoException
    {
        // keyName must be present, because the endsWith call below dereferences it.
        keyName = getAttribute( cat, "keyName" );
        resultName = getAttribute( cat, "resultName" );
        
        // Decided once for the whole table: whether from values are parsed as SOAP actions for
        // wildcard expansion.
        boolean isSoapaction = keyName.endsWith(".soapaction"); 

        for ( Element e : getLookupNodes() )
        {
            String from = e.attributeValue( "from" );
            String to = e.attributeValue( "to" );
            if ( from != null && to != null )
            {
                cat.debug( "adding lookup mapping from \"", from, "\" to \"", to, "\"" );
                // Rows missing from or to are logged and skipped. The rest of the table still
                // loads.
                addMapping(from, to, isSoapaction);
            }
            else
            {
                cat.error( "Incorrect table lookup configuration for handler ", getName() );
            }
        }
    }

    private void addMapping(String from, String to, boolean isSoapaction) {
        if (isSoapaction) {
            BibusSoapAction action = new BibusSoapAction(from);
            // Only IBM-format actions whose version is exactly "*" are expanded. Every other from
            // value is stored as written.
            if (action.getFormat() == BibusSoapAction.Format.IBM 
                    && "*".equals(action.getVersion())) {
                addWildcardSoapActionMapping(action, to);
                return;
            }
        } 
        // A later lookup with the same from overwrites the earlier one.
        lookupMap.put(from, to);
    }

    private void addWildcardSoapActionMapping(BibusSoapAction action, String to) {
        // The same action object is changed for each version and its string form is stored. With
        // supported versions A and B, one "*" row becomes two keys that map to the same to value.
        for (String version : bridgeHelper.getSupportedVersions()) {
            action.setVersion(version);
            lookupMap.put(action.toString(), to);
        }
    }

    private List<Element> getLookupNodes() throws PogoException {
        try
        {
            return DomUtils.selectElements( getConfig(), "./lookup" );
        }
        catch ( Exception x )
        {
            cat.error( "XPath problem", x );
            throw new PogoException( "Handler config problem" );
        }
    }

    public void invokeImpl( MessageContext mc ) throws PogoException
    {
        String key = (String) mc.getProperty( keyName );
        // A missing key property leaves resultName unset, as does a key with no table entry.
        if ( key == null )
        {
            cat.debug( "key property ", keyName, " not found. ", resultName, " was not set.");
        }
        else
        {
            String result = lookupMapping(key);
            if (result != null) {
                mc.setProperty(resultName, result);
                cat.debug("Lookup of ", keyName, "=", key, " yielded ", resultName, "=", result);
            }
        }
    }

    /**
     * Package-visible lookup used by invokeImpl. It returns null when the key has no entry.
     */
    String lookupMapping(String key) {
        return lookupMap.get(key);
    }

}
