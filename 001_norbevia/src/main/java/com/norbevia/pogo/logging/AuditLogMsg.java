/*
 * Collects the pieces of one audit log entry and copies them into a log indication when it is
 * logged. Subclasses set the level in their constructor and pick the indication type through
 * getIndication, and generateIndication then fills it in. Log data builds up by appending and
 * error messages by adding to a list, so repeated calls add to earlier ones rather than replace
 * them. Object type, path, status and error messages are copied only when the realm returns an
 * access indication.
 */
package com.norbevia.pogo.logging;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.p2pd.util.DOMWriter;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.pdk.common.BodyFaultMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class AuditLogMsg
{

	private Level level;

	private String objectType;
	private String objectPath; 
	private String status;
	private String operation; 
	private ArrayList<String> errorMessages;
	/**
	 * Created on the first append; if no log data was ever set it stays null, and closeLogData
	 * turns that into an empty string.
	 */
	private StringBuffer sbLogData;

	private StringBuffer getLogDataSB()
	{
		if (sbLogData == null)
			sbLogData = new StringBuffer();
		
		return sbLogData;
	}

	private String closeLogData()
	{
		if (sbLogData != null)
			return sbLogData.toString();

		return "";
	}

	private ArrayList<String> getErrorMessages()
	{
		if (errorMessages==null)
			errorMessages = new ArrayList();

		return errorMessages;
	}

	public AuditLogMsg(Level level)
	{
		this.level = level;
	}

	protected abstract LogAuditIndication getIndication(LoggingRealm realm);

	/**
	 * Called by Slogger.log: the subclass returns an indication the realm has already filled with
	 * component and thread context, and this adds the message content.
	 */
	LogAuditIndication generateIndication(LoggingRealm realm)
	{
		LogAuditIndication ind = getIndication(realm);
		prepareIndication(ind);
		return ind;
	}

	protected void prepareIndication(LogAuditIndication ind)
	{
		ind.setLevel(getLevel().toInt());
		ind.setLogData(closeLogData());
		ind.setOperation(operation);

		// A plain audit indication carries only level, log data and operation, so the access-only
		// fields are dropped for it.
		if (ind instanceof LogAuditAccessIndication)
		{
			LogAuditAccessIndication accind = (LogAuditAccessIndication) ind;
			accind.setErrorMessage(formatErrorMessages());
			accind.setObjectType(objectType);
			accind.setObjectPath(objectPath);
			accind.setStatus(status);
		}
	}

	/**
	 * Gives an empty string when no message was added; otherwise, for messages a and b (before
	 * normalization), it gives
	 * <messages><message><messageString>a</messageString></message><message><messageString>b</messageString></message></messages>.
	 */
	private String formatErrorMessages()
	{
		if (errorMessages == null || errorMessages.size()==0)
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append("<messages>");
		
	
		for(int i=0;i<errorMessages.size();i++)
		{
			sb.append("<message>");
			sb.append("<messageString>");
			sb.append(DOMWriter.normalize(errorMessages.get(i), true));
			sb.append("</messageString>");
			sb.append("</message>");
		}
		sb.append("</messages>");
		return sb.toString();
	}


	/**
	 * primary log data
	 * @param logData
	 */
	public void setLogData(String logData)
	{
		StringBuffer sb = getLogDataSB();
		sb.append(logData);
	}

	/**
	 * adds an error message
	 */
	public void setErrorMessage(String msg)
	{
		// Despite the setter name, this adds to the list and keeps earlier messages.
		addErrorMessage(msg);
	}

	public void addErrorMessage(String msg)
	{
		if (msg!=null)
			getErrorMessages().add(msg);
	}

	public void addErrorMessage(Throwable x)
	{
		// Only the localized message becomes an error message; the message line and every
		// stack-trace line go to the log data in order, and the tokenizer drops their newlines.
		getErrorMessages().add(x.getLocalizedMessage());

		// append the stack trace
		StackTraceIterator sti = new StackTraceIterator(x);
		while(sti.hasNext())
		{
			setLogData((String)sti.next());
		}

	}

	public void setObjectPath(String objectPath)
	{
		this.objectPath = objectPath;
	}


	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}


	public void setOperation(String operation)
	{
		this.operation = operation;
	}


	public void setStatus(String status)
	{
		this.status = status;
	}

	public Level getLevel()
	{
		return level;
	}


	protected void setLevel(Level level)
	{
		this.level = level;
	}

	class StackTraceIterator implements Iterator
	{
		private StringTokenizer tokenizer = null;

		public StackTraceIterator(Throwable x)
		{
			// For a null throwable the tokenizer stays null, so hasNext returns false and the
			// iteration is empty.
			if (x == null)
				return;				
			
			StringWriter sw = new StringWriter(); // no need to close
			PrintWriter w = new PrintWriter(sw);
			w.println(x.getMessage());
			x.printStackTrace(w);
			w.close();

			tokenizer = new StringTokenizer(sw.toString(), "\n");
		}

		public boolean hasNext()
		{
			return tokenizer != null && tokenizer.hasMoreTokens();
		}

		public String nextToken()
		{
			return tokenizer.nextToken();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		public Object next()
		{
			return tokenizer.nextElement();
		}		
	}
	
	/**
	 * Goes through every message of every exception: the first message overall becomes an error
	 * message and the later ones go to the log data. A null first message still uses up that first
	 * slot, because the counter goes up before the null check.
	 */
	protected void harvestMessages(BodyFaultDetail bodyFaultDetail)
	{
		int messageCount = 0;
		List<BodyFaultException> exceptions = bodyFaultDetail.getExceptions();
		for (BodyFaultException bodyFaultException : exceptions)
		{
			List<BodyFaultMessage> messages = bodyFaultException.getMessages();
			for (BodyFaultMessage bodyFaultMessage : messages)
			{
				String message = bodyFaultMessage.getMessageString();
				
				if(messageCount ++ == 0)
				{
					// only take first message for error message
					if(message != null)
						addErrorMessage(message);
				}
				else
				{
					if(message != null)
						setLogData(message);
				}
			}
		}
	}
	

	private String getMessageFromElement(Node node)
	{
		if(node instanceof Element)
		{
			Element msg = (Element)node;
			return msg.getStringValue();
		}
		return null;
	}
	
}
