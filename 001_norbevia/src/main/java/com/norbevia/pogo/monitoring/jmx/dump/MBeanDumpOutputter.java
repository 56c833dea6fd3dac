/*
 * Abstract sink that writes a dump as text on a BufferedWriter, with subclasses supplying the
 * format through start, beginDump, putMBean, putAttribute, endDump and terminate. setFilename
 * opens an OutputFile, points the writer at its stream and calls start. closeFile calls terminate
 * before closing the file, and still closes it if terminate fails. checkRollover is meant to be
 * called after setFilename, since outputFile is null until then.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * An abstract class defining the api for an output object.
 */
public abstract class MBeanDumpOutputter
{
	private static final Logger cat = 
		Hierarchy.getDefaultHierarchy().getLoggerFor(MBeanDumpOutputter.class.getName());

	protected BufferedWriter writer;

	abstract void putMBean(ObjectName objectName)
		throws IOException;

	abstract void putAttribute(Attribute attribute)
		throws IOException;

	abstract void beginDump()
		throws IOException;

	abstract void endDump()
		throws IOException;

	public abstract void start()
		throws IOException;

	public abstract void terminate()
		throws IOException;

    public void setWriter(BufferedWriter outputStream) {
        this.writer = outputStream;
    }

    private OutputFile outputFile;

    public void setFilename(String filename) 
	{
        try 
		{
            if(outputFile != null)
			{
            	// Replacing a file first writes its closing text through terminate, so the old
            	// file ends complete.
            	closeFile();
            }
            
            outputFile = new OutputFile(filename);
            setWriter(outputFile.getStream());
            start();
        } 
        catch (IOException e) 
        {
        	cat.error("Exception setting MBeanDump filename", e);
        }   
    }

    private void closeFile() 
    throws IOException 
    {
        try
        {
            terminate();
        }
        finally
        {
            outputFile.close();
        }
    }

    public void checkRollover(long maxFilesize, long rolloverLimit)
	    throws IOException
    {
        // At the size limit, close errors are only logged so that rollover and the new file's
        // header still happen.
        if(outputFile.isOverLimit(maxFilesize))
		{
			try
			{
				closeFile();
			}
			catch(IOException e)
			{
				cat.warn("IOException closing Metric dump file ignored", e);
			}
			outputFile.doRollover(rolloverLimit);
            setWriter(outputFile.getStream());
            start();
        }   
    }

}
