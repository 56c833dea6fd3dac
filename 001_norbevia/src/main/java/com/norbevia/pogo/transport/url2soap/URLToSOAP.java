package com.norbevia.pogo.transport.url2soap;

import com.norbevia.pogo.handlers.contentmanager.GzippedSearchPathExpander;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.PogoLogger;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Accept a set of name value pairs and construct a DOM Document 
 * representing a SOAP body.
 */
public class URLToSOAP 
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    /**
     * Default name for array elements.
     */
    public final static String sARRAY_ELEMENT_NAME = "item";

    /**
     * Identifies a type attribute for structure elements.
     */
    public final static String sXSI_TYPE = "xsi:type";

    /**
     * Namespace prefix for elements specified by Url2SOAP...
     */
    public final static String sBIBUS_PREFIX = "bus";

    /**
     * Null indicator.
     */
    public final static String sNULL = "NULL";
    
    // Define operator keywords...
    
    /** 
     * Start Method.
     */
    public final static String sSTART_METHOD    = "SM";

    /** 
     * End Method.
     */
    public final static String sEND_METHOD      = "EM";

    /** 
     * Start Structure.
     */
    public final static String sSTART_STRUCTURE = "SS"; // Generic Structure.

    /** 
     * End Structure.
     */
    public final static String sEND_STRUCTURE   = "ES";

    /** 
     * Start Array.
     */
    public final static String sSTART_ARRAY     = "SA";

    /** 
     * End Array.
     */
    public final static String sEND_ARRAY       = "EA";

    /**
     * A default namespace for generated elements.
     */
    public final static String sDEFAULT_NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/";

    /**
     * XSI namespace.
     */
    public static final String sXSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String sWEB_COMPRESSED="webcompress";

    public static final String sDOWNLOAD = "download";
    public static final String sSEARCH = "search";

    private static final Namespace NS_BUS = Namespace.get(sBIBUS_PREFIX, sDEFAULT_NAMESPACE);

    // The namespace generated attributes belong to.
    private Namespace oBIBusNamespace = null;

    // Used to iterate over parameter list.
    private ListIterator<InputStruct> paramIterator;

    private String methodName;
    private boolean SMEMOutput;
    private boolean webCompress = false;
    private boolean download = false;

    public static final QName BUS_TYPE = DocumentHelper.createQName("type", NS_BUS);
    
    /**
     * Construct a URLToSOAP class 
     */
    public URLToSOAP() 
    {
        oBIBusNamespace = DocumentHelper.createNamespace(sBIBUS_PREFIX, sDEFAULT_NAMESPACE);
    }
    
    /**
     * @return the name of the method for which the body was generated.
     */
    public String getMethodName() {
        return methodName;
    }
    
    /**
     * Parse a parameter list and return a SOAP document ready
     * for sending over the wire.
     * @param paramList ParameterList the parsed input parameters.
     * @return Document an XML document suitable for XPath operations.
     */
    public Document parse( ParameterList paramList) throws Url2SOAPParseException 
    {
    	webCompress = checkIfSearchPathIsWeb64Encoded(paramList);
        // The parameter list is kept in the paramIterator field
        paramIterator = paramList.listIterator();
        
        // The document we're creating.
        Document  oDocument = DocumentHelper.createDocument();
        
        // The first parameter names the method.
        InputStruct oInputStruct = paramIterator.next(); 
        
        methodName = oInputStruct.getValue();
        Element oRoot = DocumentHelper.createElement(
            DocumentHelper.createQName(methodName, oBIBusNamespace ));
        oRoot.addNamespace("xsi", sXSI_NAMESPACE);
        oDocument.add( oRoot );			
                    
        while (paramIterator.hasNext()) 
        {
            // oInputStruct contains a single parameter. 
            oInputStruct = paramIterator.next();
            
            // Check for terminating condition.
            if (oInputStruct.getName().equals(sEND_METHOD)) 
            {
                // That's all there is!
                break; 
            }
            
            // Switch on the type of the parameter
            else if (oInputStruct.getName().equals(sSTART_ARRAY))
            {
                oRoot.add( processArray( oInputStruct));
            } 
            else if (oInputStruct.getName().equals(sSTART_STRUCTURE)) 
            {
                oRoot.add( processStructure( oInputStruct));
	    } 
            else if (oInputStruct.getName().equals(sSEARCH)) 
            {
                // For a query, check whether the search path refers to an
                // output entry.
                if ("query".equals(methodName)) {
                    checkForSMEMOutput(oInputStruct.getValue());
                }
            	if (webCompress) {
            		oInputStruct.setValue(decodeDecompressSearchPath(oInputStruct.getValue()));
            	}
                oRoot.add( addNode(oInputStruct) );
            }
            else if (oInputStruct.getName().equals(sWEB_COMPRESSED)) 
            {
            	//Ignore, we have already read this token
            }
            else if (oInputStruct.getName().equals(sDOWNLOAD)) {
                download = true;
            }
            else
            {
                oRoot.add( addNode(oInputStruct) );
            } 
        }
        
        return oDocument;
    }
    
	/**
     * Decode and decompress a web64 encoded, compressed search path.
     * On failure the input is returned unchanged.
     */
    private String decodeDecompressSearchPath(String zippedExpression) 
    {
    	GzippedSearchPathExpander pathExpander = new GzippedSearchPathExpander(zippedExpression);
    	try {
    		return pathExpander.getSearchPath();
    	} catch( Exception e) {
    		cat.error("Failed to Web64 decode and decompress search item: " + zippedExpression, e);
    		return zippedExpression;
    	}
    }

	private boolean checkIfSearchPathIsWeb64Encoded(ParameterList paramList) 
	{
		ListIterator<InputStruct> aParamIterator = paramList.listIterator();
		while(aParamIterator.hasNext()) 
		{
			InputStruct oInputStruct = aParamIterator.next();
			if (oInputStruct.getName().equals(sWEB_COMPRESSED)) {
				return Boolean.parseBoolean(oInputStruct.getValue());
			}
		}
		return false;
	}

    /**
     * Accept a token representing the start of an array and process the
     * contained parameters.
     * @param p_oInputStruct InputStruct the start array token.  This always
     * contains two parts: a name and a type name.
     * @return Element the array node created.
     */
    private Element processArray(InputStruct p_oInputStruct) 
    {
        // Always contains two parts, the first is a name.
        InputStruct oInputStruct = p_oInputStruct;
        
        Element oElement = DocumentHelper.createElement(oInputStruct.getValue());
        String arrayType = oInputStruct.getType();
        if (arrayType != null && !"".equals(arrayType)) {
            oElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, 
                fixNamespaceHack(arrayType) );
        }
        oElement.addAttribute(SOAPEnvelope.XSI_TYPE, "SOAP-ENC:Array" );
                
        oInputStruct = paramIterator.next();
        while (true)
        {
            // Stop at the end of the array.
            if (oInputStruct.getName().equals(sEND_ARRAY))
                return oElement; 

            // Switch on the type, we have subtypes
            if (oInputStruct.getName().equals(sSTART_STRUCTURE)) {
                oElement.add( processStructure(oInputStruct));
            }
            else if (oInputStruct.getName().equals(sSTART_ARRAY)) {
                oElement.add( processArray(oInputStruct));
            } 
            else {
                oElement.add( processArrayItem(oInputStruct));
            }
                                
            if (!paramIterator.hasNext())
                break;
            // Get the next
            oInputStruct = paramIterator.next(); 
        } 
        
        return oElement; 
    }    
    
    /**
     * In the case of Array types, we need to construct an element for it.  
     * Those types coming from the server look like: xsd:string.  However, 
     * we don't know when that type of value is passed but just always
     * use the 'bus' namespace instead.  Therefore we need to compensate
     * for this.
     * @param dataType the type of the data stored in the array
     * @return the namespace translated value.
     */
    private String fixNamespaceHack(String dataType) {
        if (dataType.startsWith("int") || 
            dataType.startsWith("string") || 
            dataType.startsWith("boolean")) 
        {
            return "xsd:" + dataType;
        }
        return sBIBUS_PREFIX + ":" + dataType;
    }
        
    /**
     * Create an element for a single array item.
     * @param p_oInputStruct the InputStruct entry
     */
    private Element processArrayItem(InputStruct p_oInputStruct) 
    {

        InputStruct oInputStruct = p_oInputStruct;
        
        Element oElement = DocumentHelper.createElement( sARRAY_ELEMENT_NAME);

        String type = oInputStruct.getType();
        if (type != null && !"".equals(type)) {
            oElement.addAttribute( SOAPEnvelope.XSI_TYPE, fixNamespaceHack(type));
        }
        oElement.addText(oInputStruct.getValue());
        
        return oElement;
    }

    /**
     * Create an element for a single structure item.
     * @param p_oInputStruct the InputStruct entry
     */
    private Element processStructure(InputStruct p_oInputStruct) 
    {
        // Working variables...
        InputStruct oInputStruct = p_oInputStruct;

        // Always contains two parts, the first is a name.
        Element oElement = DocumentHelper.createElement(
            DocumentHelper.createQName(oInputStruct.getValue()) );

        // The second part is the type namespace local name.  It may be
        // NULL in which case we omit it.
        String type = oInputStruct.getType();
        if (type != null && !"".equals(type)) {
        	oElement.addAttribute( SOAPEnvelope.XSI_TYPE, fixNamespaceHack(type));
        }

        oInputStruct = paramIterator.next(); 
        while (true) {
            // Find the END ES (i.e. </structName>)
            if (oInputStruct.getName().equals( sEND_STRUCTURE)) {
                break; 
            }
                
            if (oInputStruct.getName().equals(sSTART_STRUCTURE)) {
                oElement.add( processStructure( oInputStruct));                        
            } 
            else if (oInputStruct.getName().equals(sSTART_ARRAY)) {
                oElement.add( processArray( oInputStruct));
            }
            else if (oInputStruct.getName().equals(sNULL)) {
                // A nil structure carries only the xsi:nil attribute
                List<?> attributeList = oElement.attributes();
                attributeList.clear();
                oElement.addAttribute( SOAPEnvelope.XSI_NIL, "true");
            }
            else {
                oElement.add( addNode(oInputStruct));
            }                                                
                        
            if (!paramIterator.hasNext())
                break;
            // Get the next in line..
            oInputStruct = paramIterator.next(); 
        }

        return oElement; 
    }
    
    /**
     * Add a single node value to the document.  Consists of a name value
     * pair.
     * @param p_oInputStruct the node value.
     */
    private Element addNode(InputStruct p_oInputStruct) 
    {
        // Working variables...
        InputStruct oInputStruct = p_oInputStruct;
        String structName = oInputStruct.getName();
        
        Element oElement = DocumentHelper.createElement( structName);
        oElement.addText( oInputStruct.getValue()); 
        return oElement;
    }

    /**
     * Check the input search path.  This looks to see if the search path
     * denotes an output entry and sets the SMEMOutput flag accordingly.
     */
    private void checkForSMEMOutput(String searchPath) 
    {
        // The search path is path/entry so check both.
        if (searchPath.startsWith("defaultOutput") ||
            searchPath.startsWith("URLID")) {
            SMEMOutput = true;
        } else {
            // Now check the last part of the path...
            int lastSlashPosition = searchPath.lastIndexOf('/');
            if (searchPath.startsWith("output", lastSlashPosition+1)) {
                SMEMOutput = true;
            } else {
                SMEMOutput = false;
            } 
        }
    }

    /**
     * @return true if the search path references "defaultOutput" or
     * "URLID" or if the report path refers to an output entry.
     */
    public boolean isSMEMOutput() 
    {
        return SMEMOutput;
    }

    /**
     * @return true if the parameters contained a "download" entry.
     */
    public boolean isDownload() 
    {
        return download;
    }
}
