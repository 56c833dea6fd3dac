package com.norbevia.pogo.contentmanager.coordinator;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.util.DomUtils;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Wraps functionality needed to interpret CM responses. 
 *
 */
public class CMUtils {

	static PogoLogger logger = PogoLogger.getLogger();
	
	/**
	 * Returns the text between the first and second double quote of the first messageString that
	 * begins with a listed CM-REQ code. For example, 'CM-REQ-4016 class "x" ...' yields "x". Any
	 * other fault, including a missing one, rethrows the original exception.
	 */
	public static String getInvalidService(SoapFaultException sfe) throws SoapFaultException {
		try{
			Element fault = sfe.getFault();		
			List messageNodes = DomUtils.selectNodes(fault, "//messageString");

			for (Iterator iterator = messageNodes.iterator(); iterator.hasNext();) {
				Node node = (Node) iterator.next();	
				String messageString = node.getText();
				if (messageStringStartsWithErrorNumber(messageString)) {
					StringTokenizer tokenizer = new StringTokenizer(messageString, "\"");
					//Burn first token which is the message
					tokenizer.nextToken();
					//Second token is the class in question
					String invalidClass = tokenizer.nextToken();
					logger.debug("Found invalid class = ", invalidClass);
					return invalidClass;
				}
			}
			//this is not the message I am looking for, move along
			throw sfe;				
		} catch(NoSuchElementException nsee){
			throw sfe;
		} catch(NullPointerException npe){
			throw sfe;
		}		
	}
	/**
	 * Compares the message string to the error numbers listed below
	 * @param messageString
	 * @return
	 */
	private static boolean messageStringStartsWithErrorNumber(
			String messageString) {
		// The codes are matched as case-sensitive prefixes of the message.
		String[] messageNumbers = new String[] {
			"CM-REQ-4016",
			"CM-REQ-4235",
			"CM-REQ-4010"
		};
		for (int i = 0; i < messageNumbers.length; i++) {
			if(messageString.startsWith(messageNumbers[i])){
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Joins every messageString, each followed by a space. A fault with none gives an empty
	 * string, and a null fault rethrows.
	 */
	public static String getMessageStrings(SoapFaultException soapFaultException) throws SoapFaultException {
		Element fault = soapFaultException.getFault();		
		if(fault == null){
			throw soapFaultException;
		}		
		StringBuilder builder = new StringBuilder();
		List messageNodes = DomUtils.selectNodes(fault, "//messageString");
		for (Iterator iterator = messageNodes.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			builder.append(node.getText()).append(" ");
		}
		return builder.toString();
	}

}
