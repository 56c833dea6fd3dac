package com.norbevia.pogo.transport.url2soap;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class URLToSOAP {

  public static final String sARRAY_ELEMENT_NAME = "item";
  public static final String sXSI_TYPE = "xsi:type";
  public static final String sBIBUS_PREFIX = "bus";
  public static final String sNULL = "NULL";
  public static final String sSTART_METHOD = "SM";
  public static final String sEND_METHOD = "EM";
  public static final String sSTART_STRUCTURE = "SS";
  public static final String sEND_STRUCTURE = "ES";
  public static final String sSTART_ARRAY = "SA";
  public static final String sEND_ARRAY = "EA";
  public static final String sDEFAULT_NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/";

  private Namespace oBIBusNamespace = null;
  private ListIterator paramIterator;
  private String methodName;
  private boolean SMEMOutput;

  public URLToSOAP() {
    super();
    oBIBusNamespace = DocumentHelper.createNamespace(sBIBUS_PREFIX, sDEFAULT_NAMESPACE);
  }

  public String getMethodName(){
    return methodName;
  }

  /**
   * The first token's value names the root element in the bus namespace; its name is not checked.
   * Parsing stops at EM or at the end of the list. An empty list makes the first next() throw.
   */
  public Document parse(ParameterList paramList) throws Url2SOAPParseException{

    paramIterator = paramList.listIterator();
    Document oDocument = DocumentHelper.createDocument();

    // Create the method element.
    InputStruct oInputStruct = (InputStruct) paramIterator.next();
    methodName = oInputStruct.getValue();
    Element oRoot =
      oDocument.addElement(
        DocumentHelper.createQName(methodName, oBIBusNamespace));

    // Loop through the complex object, parse it and add it to the root xml document.
    while(paramIterator.hasNext()){
      oInputStruct = (InputStruct) paramIterator.next();

      // Check for End Method
      if(oInputStruct.getName().equals(sEND_METHOD)){
        break;
      }
      else if(oInputStruct.getName().equals(sSTART_ARRAY)) {
          oRoot.add(processArray(oInputStruct));
      }
      else if(oInputStruct.getName().equals(sSTART_STRUCTURE)){
        oRoot.add(processStructure(oInputStruct));
      }
      // The search path is inspected so the form output URL2SOAP case can be detected
      else if(oInputStruct.getName().equals("search")){
        //If we are executing a 'query' call... look for an SMEM reference
        if("query".equals(methodName)){
           // The SMEM flag is set only for a query's search token. Otherwise it keeps its value
           // from an earlier parse on this instance.
           checkForSMEMOutput(oInputStruct.getValue());
        }
        oRoot.add(addNode(oInputStruct));
      }
      else{
        oRoot.add(addNode(oInputStruct));
      }
    }

    return oDocument;
  }

  /**
   * An SA token without a type gets no arrayType attribute. Example:
   * "SA=list,string" gives arrayType "xsd:string".
   */
  private Element processArray(InputStruct inputStruct){
    InputStruct oInputStruct = inputStruct;
    Element oElement = DocumentHelper.createElement(oInputStruct.getValue());

    oElement.addAttribute(sXSI_TYPE, "SOAP-ENC:Array");

    String dataType = oInputStruct.getType();
    if (dataType!=null && !"".equals(dataType)) {
      oElement.addAttribute("SOAP-ENC:arrayType", fixNamespaceHack(dataType) + ":" + dataType);
    }

    //Look for the End Array
    oInputStruct = (InputStruct)paramIterator.next();
    // The closing EA is consumed here, so the caller resumes after it. Nested SA/SS tokens consume
    // their own closing tokens.
    while(!oInputStruct.getName().equals(sEND_ARRAY)){
      // This is now the same as any other element - add it to the parent node.
      if(oInputStruct.getName().equals(sSTART_STRUCTURE)){
        oElement.add(processStructure(oInputStruct));
      }
      else if(oInputStruct.getName().equals(sSTART_ARRAY)) {
          oElement.add(processArray(oInputStruct));
      }
      else{
        oElement.add(processArrayItem(oInputStruct));
      }

      if(!paramIterator.hasNext()){
        break;
      }
      oInputStruct = (InputStruct) paramIterator.next();
    }
    
    return oElement;
  }
  
  /**
   * This is a prefix match, so "integer" or "stringList" also map to "xsd".
   */
  private String fixNamespaceHack(String dataType) {
    // simple types use the xsd prefix, all other types the bus prefix
    if (dataType.startsWith("int") || dataType.startsWith("string") || dataType.startsWith("boolean")) {
      return "xsd";
    } else {
      return "bus";
    }
  }

  private Element processArrayItem(InputStruct inputStruct){
    InputStruct oInputStruct = inputStruct;
    Element oElement = DocumentHelper.createElement(sARRAY_ELEMENT_NAME);

    String type = oInputStruct.getType();
    // An item token without a type gets no xsi:type attribute.
    if (type!=null && !"".equals(type)) {
      oElement.addAttribute(sXSI_TYPE, fixNamespaceHack(type) + ":" + type);
    }
    // grab the value
    oElement.addText(oInputStruct.getValue());

    return oElement;
  }

  private Element processStructure(InputStruct inputStruct){
    InputStruct oInputStruct = inputStruct;
    Element oElement =
      DocumentHelper.createElement(
        DocumentHelper.createQName(oInputStruct.getValue()));

    String type = oInputStruct.getType();
    if(type != null && !"".equals(type))
      oElement.addAttribute(sXSI_TYPE, fixNamespaceHack(type)+ ":" + type);

    // Look for the End Structure tag.
    oInputStruct = (InputStruct) paramIterator.next();
    while(!oInputStruct.getName().equals(sEND_STRUCTURE)){
      // This is now the same as any other element - add it to the parent node.
      if(oInputStruct.getName().equals(sSTART_STRUCTURE)){
        oElement.add(processStructure(oInputStruct));
      }
      else if(oInputStruct.getName().equals(sSTART_ARRAY)) {
          oElement.add(processArray(oInputStruct));
      }
      else if( oInputStruct.getName().equals(sNULL) ){
        //Found a null tag - this means we need to remove all attributes
        List attributeList = oElement.attributes();
        attributeList.clear();
        oElement.addAttribute("xsi:nil", "true");
      }
      else{
        oElement.add(addNode(oInputStruct));
      }

      if(!paramIterator.hasNext()){
        break;
      }
      oInputStruct = (InputStruct) paramIterator.next();
    }
    
    return oElement;    
  }

  private Element addNode(InputStruct inputStruct){
    InputStruct oInputStruct = inputStruct;
    //Add the element to the root plus the value to the element.
    String structName = oInputStruct.getName();
    // Plain name/value tokens become unqualified elements whose text is the value.
    Element oElement = DocumentHelper.createElement(structName);
    oElement.addText(oInputStruct.getValue());
    return oElement;
  }


/**
 * Only the last path step is tested. Example: "/content/report/outputVersion" sets true. With no
 * '/', lastIndexOf gives -1, so the check starts at index 0.
 */
private void checkForSMEMOutput(String searchPath) {
  if(searchPath.startsWith("defaultOutput") || searchPath.startsWith("URLID")){
    SMEMOutput = true;
    return;
  }

  //Check for an SMEM node
  int lastSlashPosition = searchPath.lastIndexOf( '/' );
  if(searchPath.startsWith("output",lastSlashPosition+1)) {
    SMEMOutput = true;
  } else {
    SMEMOutput =  false;
  }
  return;

}

  public boolean isSMEMOutput(){
    return SMEMOutput;
  }
}
