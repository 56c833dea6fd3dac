/*
 * Holds one dump file whose path is resolved through the configuration factory. getStream lazily
 * opens a buffered writer and reuses it until close drops it, so the next getStream opens the file
 * again. isOverLimit compares the file's size on disk with a limit.
 */
package com.norbevia.pogo.monitoring.jmx.dump;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.RollingFileAppender;

public class OutputFile
{
    private File outputFile;
    private BufferedWriter outputWriter;
    private String path;
    private RollingFileAppender rollingFileAppender;

    public OutputFile(String filename) {

        path = CCLConfigurationFactory.getInstance().resolveEffectivePath(filename);
        outputFile = new File(path);
        rollingFileAppender = new OutputRollingFileAppender();
    }


    public synchronized BufferedWriter getStream() 
            throws IOException 
    {
        if(outputWriter == null)
        {
            // FileWriter without the append flag truncates, so each reopen starts an empty file.
            outputWriter = new BufferedWriter(new FileWriter(outputFile));
        }
        
        return outputWriter;
    }


    public void close() 
        throws IOException 
    {
        if(outputWriter != null)
            outputWriter.close();
        outputWriter = null;
    }


    public long length() {
        return outputFile.length();
    }


    public boolean isOverLimit(long maxFilesize) {
        long filelength = outputFile.length();
        // A limit of 0 disables the check. With a limit of 1000, a file of exactly 1000 bytes
        // counts as over.
        if(0 != maxFilesize && filelength >= maxFilesize)
            return true;
            
        return false;
    }


    public void doRollover(long rolloverLimit) {
        // The long limit is narrowed to int by the cast.
        rollingFileAppender.setMaxBackupIndex((int) rolloverLimit);
    }




    private final class OutputRollingFileAppender extends RollingFileAppender
    {
        public OutputRollingFileAppender()
        {
            setupLogging();
        }

        private void setupLogging()
        {
        }
    }
}
