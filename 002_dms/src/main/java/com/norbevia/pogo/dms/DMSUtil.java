/*
 * Static helpers for the DMS handler. They run the Cleanable items stored under a MessageContext
 * property, quote strings for the local shell, read dms.properties and the process environment,
 * and copy missing namespace declarations into a dom4j tree. The rest read named options from the
 * options element of the request envelope's body. The typed option getters all go through
 * getRequestOption and only differ in how they convert its text and in their fallback value.
 * Methods keep no data between calls, and most of them write diagnostics to DMSHandler.logger
 * rather than to a logger passed in.
 */
package com.norbevia.pogo.dms;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Utility functions
 */
public class DMSUtil
{
	//---------------------------- Methods -----------------------------

	/**
	 * Perform final cleanup of the cleanup list
	 *
	 * @param  mc
	 *            The MessageContext from which the cleanup list shall be removed
	 * @param  cn_cleanup_list
	 *            The name of the cleanup list.
	 * @param  logger
	 *            The logger to which diagnostics shall be written
	 */
	public static void doCleanup(MessageContext mc, String cn_cleanup_list, Logger logger)
	{
		final String thisMethod = "DMSUtil.doCleanup";

		// The property must hold a List of Cleanable objects; any other element type fails the
		// cast below. A missing property means there is nothing to clean.
		List cleanables = (List) mc.getProperty(cn_cleanup_list);

		if (cleanables != null)
		{
			int cleanablesSize = cleanables.size();

			if (logger.isDebugEnabled())
				logger.debug(new StringBuffer().append(thisMethod).append(" cleanup called.  There are ").append(cleanablesSize).append(" items to be cleaned").toString());

			// Items are cleaned in list order. If one clean call throws, the later items are not
			// cleaned and the list is not cleared, because the exception leaves the method.
			for (int i = 0; i < cleanablesSize; i++)
			{
				Cleanable c = (Cleanable) cleanables.get(i);
				c.clean(mc);
			}

			// The list is emptied but stays stored under cn_cleanup_list, so a second call finds
			// zero items and does nothing.
			cleanables.clear();
		}
	}

	public static String UNIX_LINE_SEPARATOR = "\n";
	public static String WINDOWS_LINE_SEPARATOR = "\r\n";

	/**
	 * Checks whether the runtime is Windows.
	 *
	 * @return <code>boolean</code> <code>true</code> if running on a Windows
	 *         system, <code>false</code> if running on a non-Windows system.
	 */
	public static boolean osIsWindows()
	{
		// The os.name value is upper-cased first, so any case of the letters WIN anywhere in the
		// name counts as Windows.
		if (System.getProperty("os.name").toUpperCase().indexOf("WIN") == -1)
			return false;

		return true;
	}

	/**
	 * Wrap a String in quotes and escape any quotes that are already in the String.
	 * The way the string is wrapped and escaped depends on the O/S.
	 *
	 * @param in
	 *            <code>String</code> The String to wrap.
	 * @return <code>String</code> The wrapped String.
	 */
	public static String wrapQuotes(String in)
	{
		// The Windows form follows the usual Windows command-line argument rules: backslashes
		// directly before a quote are doubled and the quote gets its own backslash. Example: a\"b
		// becomes "a\\\"b". Backslashes at the end are doubled before the closing quote; other
		// backslashes not followed by a quote are copied as they are.
		StringBuffer inBuf = new StringBuffer(in);
		StringBuffer outBuf = new StringBuffer();

		// The branch is chosen at run time from os.name, so the same input gives different quoting
		// on Windows and on other systems.
		if (osIsWindows())
		{
			outBuf.append('"');
			for (int i = 0; i < inBuf.length(); i++)
			{
				char inChar = inBuf.charAt(i);
				if (inChar == '"')
				{
					// Need to escape all the slashes first
					for (int j = i - 1; j > -1 && inBuf.charAt(j) == '\\'; j--)
						outBuf.append('\\');

					outBuf.append('\\');
				}
				outBuf.append(inChar);
			}
			// Trailing backslashes are doubled so that the last one does not escape the closing
			// quote added next. For example, a\ becomes "a\\".
			for (int j = inBuf.length() - 1; j > -1 && inBuf.charAt(j) == '\\'; j--)
				outBuf.append('\\');
			outBuf.append('"');
		} else
		{
			// On other systems the text is wrapped in single quotes, and each single quote inside
			// becomes '\'' (close, escaped quote, reopen). For example, it's becomes 'it'\''s'.
			outBuf.append('\'');
			for (int i = 0; i < inBuf.length(); i++)
			{
				char inChar = inBuf.charAt(i);
				if (inChar == '\'')
				{
					outBuf.append('\'');
					outBuf.append('\\');
					outBuf.append('\'');
				}

				outBuf.append(inChar);
			}
			outBuf.append('\'');
		}

		return outBuf.toString();
	}

	/**
	 * Get a key-value pair from the DMS properties file.
	 * 
	 * @param sName
	 *            Name of the key in the key-value pair.
	 * @param sDefault
	 *            If the key is not in the file, return this value.
	 * @return The value of the key.  If the key is not in the file, 
	 *         return sDefault.
	 */
	public static String getDMSProperty(String sName, String sDefault)
	{

		// --------------------------------------------------------------------------------
		// Purpose: Gets a key-value pair from the dms.properties file.
		// --------------------------------------------------------------------------------

		final String thisMethod = "DMSHandler.getDMSProperty: ";
		File dmsPropertiesFile;
		Properties dmsProperties = new Properties();

		try
		{
			// Try to find the dms.properties file
			dmsPropertiesFile = new File(System.getProperty("user.dir") + "//..//bin//" + "dms.properties");

			FileInputStream in = new FileInputStream(dmsPropertiesFile);
			try
			{
				// The stream is closed in the finally block even when parsing fails. A failed load
				// or close still reaches the catch below and gives the default.
				dmsProperties.load(in);
			} finally
			{
				in.close();
			}
		} catch (Exception e)
		{
			// Can't find the properties file, so just return the default value
			return sDefault;
		}

		// The default covers both a readable file that lacks the key and, above, any failure to
		// open or load the file.
		return dmsProperties.getProperty(sName, sDefault);
	}

	/**
	 * Runs the platform's set or env command and returns its output lines, one name=value entry
	 * per element. The result is null when the command cannot be started, and the array may be
	 * shorter than the real environment.
	 */
	public static String[] getEnv()
	{

        // --------------------------------------------------------------------------------
        // Purpose: Builds an array of strings in the form name=value
        //          corresponding to the shell variables
        // --------------------------------------------------------------------------------


        String str = null;
        String[] env = null;
        Process nativeProcess = null;

        try
        {
            // This test needs os.name to start with Windows, which differs from the broader check
            // in osIsWindows.
            if ( System.getProperty("os.name").startsWith("Windows"))
            {
                nativeProcess = Runtime.getRuntime().exec(new String[] { "cmd", "/c", "set" });
            }
            else
            {
                nativeProcess = Runtime.getRuntime().exec("env");
            }
        }
        catch (Exception e)
        {
            return env;
        }

        if ( nativeProcess == null )
        {
            return env;
        }

        // The lines are collected in a buffer that starts at 100 slots and grows as needed, then
        // copied into an array of exactly size entries.
        String [] env1 = new String[100];
        int size = 0;

        try
        {
            BufferedReader aReader = new BufferedReader ( new InputStreamReader ( nativeProcess.getInputStream() ) );

            try
            {
                while ( (str = aReader.readLine()) != null)
                {

                    // Reading ends at the first empty line, so entries after one are dropped.
                    if ( str.length() == 0 )
                    {
                        // stop at the first empty line
                        break;
                    }

                    if ( size == env1.length )
                    {
                        String [] grown = new String[size * 2];
                        System.arraycopy(env1, 0, grown, 0, size);
                        env1 = grown;
                    }
                    env1[size++] = str;
                }
            }
            catch (Exception e)
            {
                // ignore
            }

            aReader.close();

            // The error stream is closed unread. Only standard output supplies the entries.
            nativeProcess.getErrorStream().close();

            env = new String[size];
            for ( int i=0; i < size; i++)
            {
                env[i] = env1[i];
            }

        }
        catch (Exception e)
        {
            // If closing or copying fails after env was assigned, that array is returned.
            // Otherwise null is returned.
            return env;
        }

        return env;

    }

	/**
	 * Doubles every double-quote character. For example, say "hi" becomes say ""hi"". When inStr
	 * has no double quote, the same String object is returned rather than a copy.
	 */
	public static String quoteDblQuote(String inStr)
	{
		int bufLength = 0;
		StringBuffer buf = null;
		StringBuffer tgtBuf = null;

		buf = new StringBuffer(inStr);
		tgtBuf = new StringBuffer();

		boolean isModified = false;

		bufLength = buf.length();

		for (int idx = 0; idx < bufLength; idx++)
		{
			if (buf.charAt(idx) == '"')
			{
				// add escaped quote to target buffer
				tgtBuf.append('"');
				isModified = true;
			}
			// always move the character over
			tgtBuf.append(buf.charAt(idx));

		}

		if (isModified)
		{
			String replacement = tgtBuf.toString();
			// if we get here, then we quoted double quotes at least
			// once.
			return replacement;

		}
		else
		{
			return inStr;
		}

	}

	/**
	 * Reads bytes up to and including the next line feed or end of stream, and appends each one to
	 * readSoFar as a char. It returns true when the line held nothing but carriage returns, so
	 * both \r\n and an immediate end of stream give true, while " \n" gives false.
	 */
	public static boolean isEmptyLineAfterRead(InputStream inStream, StringBuffer readSoFar) throws IOException
	{

		boolean isEmptyLine = true;


		if ( readSoFar == null )
		{
			// When the caller passes null, a local buffer is used, and the bytes read are not
			// visible to the caller.
			readSoFar = new StringBuffer();
		}

		do {

			// Each byte is cast straight to a char with no character decoding, so multi-byte
			// characters are appended as separate chars.
			int aByte = inStream.read();
			readSoFar.append((char)aByte);
			if (aByte == '\r')
			{
				// ignore
			}
			else if (aByte == '\n' || aByte == -1)
			{
				// stop reading when next character is EOL or EOF
				return isEmptyLine;
			}
			else
			{
				isEmptyLine = false;
			}

		} while ( true );

	}

	/**
	 * Finds the namespace bound to prefix on element or its nearest ancestor that declares it. The
	 * first match while walking toward the root wins, and null means no element up to the root
	 * binds the prefix.
	 */
	private static Namespace getNamespaceForPrefix(Element element, String prefix)
	{
		final String thisMethod = "DMSAsyncService.getNamespacesForPrefix: ";

		DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" looking for namespace for prefix ").append(prefix).toString());
		
		while (element != null)
		{
			Namespace ns = element.getNamespaceForPrefix(prefix);
			if (ns != null)
			{
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" found namespace ").append(ns.getStringValue()).toString());				
				return ns;
			}				
			element = element.getParent();
		}		
		
		return null;
	}
	
	/**
	 * Declares on targetRoot every namespace prefix that appears inside attribute values of the
	 * target tree, is not already in scope where it is used, and can be resolved from requestElem
	 * or its ancestors. The declarations are added only after the whole tree is scanned.
	 */
	public static void sortNamespaces(Element requestElem, Element targetRoot)
	{
		final String thisMethod = "DMSUtil.sortNamespaces: ";
		
		// The map is keyed by prefix, so a prefix used many times is declared once. Every lookup
		// starts from the same requestElem, so repeated puts store the same URI.
		HashMap nsMap = new HashMap();
		sortNamespacesRecursive(nsMap, requestElem, targetRoot, targetRoot );

		Set nsSet = nsMap.keySet();
		Iterator it = nsSet.iterator();
		while (it.hasNext())
		{
			String prefix = (String)it.next();			
			String ns =  (String)nsMap.get(prefix);
			
			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" adding prefix ").append(prefix).append(" for ns ").append(ns).toString());
			targetRoot.addNamespace(prefix, ns);
		}
						
	}
	
	/**
	 * Depth-first walk over target and all its descendant elements that fills nsMap. Only
	 * attribute values are examined, not element or attribute names.
	 */
	private static void sortNamespacesRecursive(HashMap nsMap, Element requestElem, Element targetRoot, Element target)
	{
		final String thisMethod = "DMSUtil.sortNamespacesRecursive: ";

		Iterator attributeIter = target.attributeIterator();
		while (attributeIter.hasNext())
		{		
			Attribute attr = (Attribute)attributeIter.next();
			String value = attr.getValue();
	
			// The text before the first colon is taken as the prefix. For example, xs:string gives
			// xs, while a value that begins with a colon or has none is skipped.
			int prefixEndIndex = value.indexOf(":");
			if (prefixEndIndex > 0)
			{			
				String namePrefix = value.substring(0, prefixEndIndex);
				
				// The scope check starts at the element holding the attribute, so a prefix
				// declared on it or on any ancestor is not added again.
				if ( getNamespaceForPrefix(target, namePrefix) == null )
				{					
					// The lookup walks up from requestElem through its ancestors only. A prefix
					// declared only below requestElem is not found and is left out of the map.
					Namespace namespace = getNamespaceForPrefix(requestElem, namePrefix);				
					if (namespace != null)
					{
						DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" addNamespace ").append(namePrefix).append(" ").append(namespace.getURI()).toString());										
	
						nsMap.put(namePrefix, namespace.getURI());
					}				
				}
			}
		}		
				
		Iterator childElementIterator = target.elementIterator();
		while (childElementIterator.hasNext())
		{
			sortNamespacesRecursive(nsMap, requestElem, targetRoot, (Element)childElementIterator.next() );			
		}

	}	
	
	//--------------------------------------------------------------------------------
	// Purpose: Gets a request option as a boolean, or default value if not set
	// --------------------------------------------------------------------------------
	// Comments: Gets alwaysIncludePrimaryRequest from the options
	// --------------------------------------------------------------------------------
	
	public static boolean getAlwaysIncludePrimaryRequestOption(boolean defaultValue, MessageContext mc)
	{
		final String thisMethod = "DMSUtil.getalwaysIncludePrimaryRequestOption ";

		boolean boolOptionValue = defaultValue;
		
		String optionValue = getRequestOption("alwaysIncludePrimaryRequest", mc);
		
		if (optionValue != null)
		{
			try
			{
				// Boolean.valueOf does not throw on any string. Text other than true in any case
				// gives false rather than defaultValue, so defaultValue applies only when the
				// option is absent.
				boolOptionValue = Boolean.valueOf(optionValue).booleanValue();
			} catch (Throwable t)
			{
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("Error parsing int from option ").append("alwaysIncludePrimaryRequest").append(" with string value ").append(optionValue).append(" : ").append(t
						.getMessage()).toString());
			}
		}
		
		return boolOptionValue;
	}			
	
	//--------------------------------------------------------------------------------
	// Purpose: Gets a request option as a boolean
	//--------------------------------------------------------------------------------
	public static boolean getBoolRequestOption(String optionName, boolean defaultValue, MessageContext mc)
	{
		final String thisMethod = "DMSUtil.getBoolRequestOption ";

		boolean boolOptionValue = defaultValue;
		
		String optionValue = getRequestOption(optionName, mc);
		
		if (optionValue != null)
		{
			try
			{
				boolOptionValue = Boolean.valueOf(optionValue).booleanValue();
			} catch (Throwable t)
			{
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("Error parsing int from option ").append(optionName).append(" with string value ").append(optionValue).append(" : ").append(t
						.getMessage()).toString());
			}
		}
		
		return boolOptionValue;
	}			
				
	
	//--------------------------------------------------------------------------------
	// Purpose: Gets a request option as an int
	//--------------------------------------------------------------------------------
	public static int getIntRequestOption(String optionName, MessageContext mc)
	{
		final String thisMethod = "DMSUtil.getIntRequestOption ";

		int intOptionValue= -1;
		
		String optionValue = getRequestOption(optionName, mc);
		
		if (optionValue != null)
		{
			try
			{
				intOptionValue = Integer.parseInt(optionValue);
			} catch (Throwable t)
			{
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("Error parsing int from option ").append(optionName).append(" with string value ").append(optionValue).append(" : ").append(t
						.getMessage()).toString());
			}
		}
		
		return intOptionValue;
	}	
	
	//--------------------------------------------------------------------------------
	// Purpose: Gets a request option
	//--------------------------------------------------------------------------------
	public static String getRequestOption(String optionName, MessageContext mc)
	{
		final String thisMethod = "DMSUtil.getRequestOption ";

		String optionStringValue = null;

		try
		{

			// The envelope must already be stored in the MessageContext under request.envelope
			// before any option can be read.
			BIBusEnvelope biBusEnv = (BIBusEnvelope)mc.getProperty("request.envelope");
		
			Element body = biBusEnv.getBody();
			
			// The options element is matched by local name, so any namespace prefix works. The
			// first such element in document order is used.
			final String optionsExpr = "//*[local-name()='options']";

			Element options = (Element)body.selectSingleNode(optionsExpr);
			
			if (options == null)
			{
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("Request does not contain any options, unable to retrieve option ").append(optionName).toString());
				return optionStringValue;
			}
			
			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("\nxpath=").append(optionsExpr).append("\nelement name ").append(options.getName()).append("\nelement path ").append(options.getPath()).toString());
			
			Iterator itemElems = options.elementIterator();

			while (itemElems.hasNext())
			{
				Element itemElement = (Element)itemElems.next();
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" next item ").append(itemElement.getName()).toString());
				if ( itemElement.getName().equals("item"))
				{

					Iterator iElems = itemElement.elementIterator();

					boolean prim = false;

					while (iElems.hasNext())
					{
						Element iElement = (Element)iElems.next();

						DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" next sub item ").append(iElement.getName()).toString());
						// Any child whose text equals the option name arms the match, whatever
						// that child's element name. The first value element at or after it then
						// supplies the result, for example 50 from an item holding maxRows and a
						// value of " 50 ".
						if ( iElement.getText().equals(optionName) )
						{
							prim = true;
						}
						if (prim && iElement.getName().equals("value"))
						{
							DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" getUniquePath ").append(iElement.getUniquePath()).toString());

							prim = false;
							
							optionStringValue = iElement.getText();
							DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" ").append(optionName).append(" text [").append(optionStringValue).append("]").toString());
							// The untrimmed text is only logged. The trimmed text is what gets
							// returned.
							optionStringValue = iElement.getTextTrim();
							DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" ").append(optionName).append(" text trim [").append(optionStringValue).append("]").toString());
							break;
						}
					} // end while loop

					if ( prim )
					{
						break;
					}
				}
			}

		} catch (Exception e)
		{
			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" Error retrieving option ").append(optionName).append(" : ").append(e.toString()).toString());
		} catch (Throwable t)
		{
			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" Error retrieving threhold value. ").append(optionName).append(" : ").append(t.getMessage()).toString());
		}
		return optionStringValue;
	}
	//--------------------------------------------------------------------------------
	// Purpose: Gets the history location from the request.
	// --------------------------------------------------------------------------------
	public static String getHistoryLocation(MessageContext mc)
	{
		final String thisMethod = "DMSUtil.getHistoryLocation ";

		String historyLocation = null;

		try
		{

			BIBusEnvelope biBusEnv = (BIBusEnvelope)mc.getProperty("request.envelope");

			Element body = biBusEnv.getBody();

			final String optionsExpr = "//*[local-name()='options']";
			
			Element options = (Element)body.selectSingleNode(optionsExpr);
			
			if (options != null)
			{
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("\nxpath=").append(optionsExpr).append("\nelement name ").append(options.getName()).append("\nelement path ").append(options.getPath()).toString());
			}
			
			Iterator itemElems = options.elementIterator();

			while (itemElems.hasNext())
			{
				Element itemElement = (Element)itemElems.next();
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" next item ").append(itemElement.getName()).toString());
				if ( itemElement.getName().equals("item"))
				{

					Iterator iElems = itemElement.elementIterator();

					boolean prim = false;

					while (iElems.hasNext())
					{
						Element iElement = (Element)iElems.next();

						DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" next sub item ").append(iElement.getName()).toString());
						if ( iElement.getText().equals("historyLocation") )
						{
							prim = true;
						}
						if (prim && iElement.getName().equals("value"))
						{
							DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" getUniquePath ").append(iElement.getUniquePath()).toString());

							prim = false;
							
							historyLocation = iElement.getText();
							DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" historyLocation el text [").append(historyLocation).append("]").toString());
							historyLocation = iElement.getTextTrim();
							DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" historyLocation text trim [").append(historyLocation).append("]").toString());
							DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" historyLocation = ").append(historyLocation).toString());
							break;
						}
					} // end while loop

					if ( prim )
					{
						break;
					}
				}
			}

		} catch (Throwable t)
		{
			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" Error retrieving threhold value. ").append(t.getMessage()).toString());
		}
		return historyLocation;
	}

	//-----------------------------------------------------------------------------
	// Purpose:     determine if job can be run with user credentials
	//-----------------------------------------------------------------------------

	public static boolean runSpecAllowed(DMSHandler dmsHandler, MessageContext mc, AsyncContext ac)
	{
		final String thisMethod = "DMSUtil.runSpecAllowed: ";

		try
		{
			DMSCMAccess cm = new DMSCMAccess(DMSHandler.logger);

			String cmURL = dmsHandler.dmsConfig.getCmURL();
			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" cmURL = ").append(cmURL).toString());
			// A new DMSCMAccess is built and connected on every call, using the URL held in the
			// handler's dmsConfig.
			cm.connect(cmURL);

			BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");

			requestEnvelope.getPassportID();

			boolean canDoIt = cm.canUseSpecification(mc);

			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(" canUseSpecification ").append(canDoIt).toString());

			// A true answer returns straight away without setting any fault.
			if (canDoIt)
			{
				return true;
			}

			try
			{
				String msg = "Current Session capablities do not allow to run specification";
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append(msg).toString());

				// The same message serves as both the fault text and its detail. The fault is set
				// on the MessageContext and also stored through DMSContext under Fault, so code
				// holding either context can find it.
				Fault f = new Fault(msg);
				f.addDetail(msg );
				mc.setFault(f);
				DMSContext.setProperty("Fault", f, mc, ac);
			} catch (Exception e)
			{
				// A failure while storing the fault is only logged, and the method still returns
				// false.
				DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("Failed to create and store Fault ").append(e).toString());
			}

			return false;

		} catch (Exception e)
		{
			// Any failure to connect or to ask the question also gives false, but no Fault is
			// recorded in that case.
			DMSHandler.logger.debug(new StringBuffer().append(thisMethod).append("Failed to to determine canUseSpecification ").append(e).toString());
			return false;
		}

	}	

}
