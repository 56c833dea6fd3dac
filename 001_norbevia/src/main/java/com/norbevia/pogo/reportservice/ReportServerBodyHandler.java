package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.stax.StaxBodyHandler;
import com.norbevia.pogo.stax.utils.recorder.StaxRecorder;
import com.norbevia.pogo.util.PogoLogger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ReportServerBodyHandler implements StaxBodyHandler {
	private static final PogoLogger log = PogoLogger.getLogger();

    private StaxRecorder recorder = null;
    private boolean shouldRecord = true;

	// Use this constructor to turn off the recording of events.
	public ReportServerBodyHandler( boolean inShouldRecord ){
		shouldRecord = inShouldRecord;
    }
	// The default constructor always records the events
	public ReportServerBodyHandler(){
		this.shouldRecord = true;
    }
    
	@Override
    public boolean canParse( String entryName ){
        // Accepts every entry name.
        return true;
    }

	@Override
    public void parse( XMLStreamReader xsr, String entryName ) throws XMLStreamException {
    	// Create the recorder; events are only recorded when recording is on
		recorder = new StaxRecorder(xsr);
		if (shouldRecord){
			recorder.recordTo("Body");
		}
    }
    
    
	@Override
    public void writeXML( XMLStreamWriter xsw ) throws XMLStreamException {
		writeXML(xsw, true);
    }
    
    
    
	@Override
    public void writeXML( XMLStreamWriter xsw, boolean writeNamespace ) throws XMLStreamException {
		if (shouldRecord){
			// The recorder is closed after every write, whichever branch runs.
			recorder.replay( xsw );
		}else{
			recorder.transferTo(xsw, "body", "body");
		}
		recorder.close();
	}
	
	/** @return the root element of the message, 
     *          which under normal circumstances is the method name,
     *          or null if nothing was parsed.
     */
	@Override
    public String getMethodName() {
		// assume that the root element name is the method name
		String methodName = null;
		if (recorder!=null){
			methodName = recorder.getRootElementName();
		}
		return methodName;
    }

	/**
	 * Returns the report search path given in the arguments
	 * 
	 * @return the text of the first of the listed elements that is not empty,
	 * or an empty string if none is found
	 */
	@Override
    public String getReportPath() {
		String reportPath = "";
		// Order is priority. For example, an empty searchPath with a non-empty obj returns obj's
		// text.
		String argNames[] = { "searchPath", "search", "objectPath", "obj", "value"};
		for(int i=0;recorder!=null && i<argNames.length;i++){
			String argName = argNames[i];
			String result = recorder.getElementText(argName);
			if(result!=null && result.length()!=0){
				reportPath = result;
				break;
			}
		}
		return reportPath;
    }

    
	/**
	 * Get the body as XML, or null if that fails.
	 */
	@Override
    public String asXML() {
		String asXML = null;
		try{
			asXML = recorder.asXML();
		}catch(XMLStreamException xse){
			log.error(this.getClass().getName() + " asXML operation failed!", xse);
		}

		return asXML;
    }
    
    
	/**
	 * Returns true if no body was parsed or the recorded body is empty.
	 * 
	 * @see com.norbevia.pogo.pdk.stax.StaxBodyHandler#isEmpty()
	 */
	@Override
    public boolean isEmpty() {
		boolean empty = true;
		if (recorder != null){
			empty = recorder.isEmpty();
		}
		return empty;
    }
    
	
	/**
	 * Returns true;
	 */
	@Override
    public boolean isPresent(){
		return true;
    }
}
