package com.norbevia.pogo.logging;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.apache.log.output.io.rotate.FileStrategy;

/**
 * Logs to a file which is peridiocally rotated but only a certain number of 
 * old log files are maintained.  It's just like the DatedFileStrategy except
 * that it is capped.
 */
public class CappedDatedFileStrategy implements FileStrategy
{
	private static final Logger cat =
		Hierarchy.getDefaultHierarchy().getLoggerFor(CappedDatedFileStrategy.class.getName());
	
	private String prefix;
	private String extension;
	private File directory;
	private int maxFiles;
	private SimpleDateFormat dateFormat;
	private String suffixFormat;
	
	public CappedDatedFileStrategy( File directory,
									String prefix,
									String extension,
									String suffixFormat,
									int maxFiles )
	{
		this.directory = directory;
		this.prefix = prefix;
		this.extension = extension;
		this.maxFiles = maxFiles;
		this.suffixFormat = suffixFormat;
		
		dateFormat = new SimpleDateFormat(suffixFormat);
	}

	public File nextFile()
	{
		// Old files are pruned first to leave room for the file returned here.
		deleteOldFiles();
		return new File(directory, getFileName());
	}
	
	private String getFileName()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(prefix).append(dateFormat.format(getDate())).append(extension);
		return buffer.toString();
	}
	
	private void deleteOldFiles()
	{
		String[] existingFiles = getExistingFileNames();
		// Keeps maxFiles - 1 old files plus the new one. With maxFiles 5 and 6 matching files, the
		// 2 oldest go. With maxFiles 1 or less, every matching file is deleted.
		if (existingFiles != null && existingFiles.length >= maxFiles -1)
		{
			// By default, sort only ascending BUT dateFormat allows
			// one to sort by: YearMonth,Year, YearMonthDay, YearMonthDayHour,
			// Year Day or Month Day and an alphabetic sort would work in all
			// these cases. 
			Arrays.sort(existingFiles);
			int needToDelete = Math.min(existingFiles.length, existingFiles.length - (maxFiles -1));
			for(int i=0; i<needToDelete; i++) {
				File toDelete = new File(directory, existingFiles[i]);
				// The result of delete is ignored; a file that cannot be removed simply stays.
				toDelete.delete();
			}
		}
	}
	
	private String[] getExistingFileNames()
	{
		String[] results = directory.list (new FilenameFilter(){
			public boolean accept(File dir, String name){
				if (name.startsWith(prefix)
					&& name.endsWith(extension)
					&& name.length() == getFileNameLength()) 
				{
					return(true);
				}
				else
				{
					return(false);
				}
			}
		});
		return(results);
	}
	
	private int getFileNameLength()
	{
		return prefix.length()+extension.length()+suffixFormat.length();
	}
	
	/**
	 * Overridable to choose the timestamp used in the file name.
	 */
	protected Date getDate()
	{
		return new Date();
	}
}
