/*
 * Builds the value of an HTTP Content-Disposition header for a report download and sets it,
 * together with Cache-Control, through a header setter. The disposition type is fixed at
 * construction, either passed in or derived from the content type and an advanced setting. The
 * file name is finished only when createContentDisposition runs: verifyReportName fills a blank
 * name with a timestamp, replaces colons and appends the extension mapped from the content type,
 * then the user agent type encodes the result. That call also rewrites the stored report name.
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

import com.norbevia.pogo.handlers.dispatchercache.StringHeaderBuilder;
import com.norbevia.pogo.handlers.util.AdvancedSettingParameterHandler;
import com.norbevia.pogo.util.ContentTypeFileExtensions;
import com.norbevia.pogo.util.browser.UserAgentType;

import java.util.Date;

public class ContentDispositionCreator
{
    /**
     * This advanced setting is read each time a disposition type is derived; only a value that
     * Boolean.valueOf accepts as true (case-insensitive "true") lets Excel 2007 content open
     * inline.
     */
    private static final String EXCEL_2007_USE_INLINE_PROPERTY = "Excel2007.UseInlineContentDisposition";
    private static final String EXCEL_2007_USE_INLINE_DEFAULT = "false";
    
    private static final String EXCEL_2007_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Used by the constructors that take no force flag, so they follow the plain content-type
     * rule.
     */
    private static final boolean defaultForceAttachment=false;

    public static enum DispositionType
    {
        inline, attachment
    };

    /**
     * This shared extension map is used whenever the caller supplies no map of its own.
     */
    private static final ContentTypeFileExtensions defaultContenttypeFileExtensions = new ContentTypeFileExtensions();
    private String contentType, reportName;
    /**
     * Stays null only when a caller passes null explicitly; createContentDisposition then replaces
     * it with inline.
     */
    private DispositionType dispositionType;
    private final ContentTypeFileExtensions contentTypeFileExtensions;

    public ContentDispositionCreator(String contentType, String reportName)
    {
        this.contentType = contentType;
        this.reportName = reportName;
        this.dispositionType=getMimeTypeContentDispositionType(contentType,defaultForceAttachment);
        this.contentTypeFileExtensions = defaultContenttypeFileExtensions;
    }

    public ContentDispositionCreator(String contentType, String reportName, DispositionType dispositionType)
    {
        this(contentType, reportName, dispositionType, defaultContenttypeFileExtensions);
    }

    public ContentDispositionCreator(String contentType, String reportName,
            ContentTypeFileExtensions contentTypeFileExtensions)
    {
      this(contentType, reportName, contentTypeFileExtensions, defaultForceAttachment);
      
    }
    /**
     * Derives the disposition type before delegating, so forceAttachment has no effect after
     * construction.
     */
    public ContentDispositionCreator(String contentType, String reportName,
      ContentTypeFileExtensions contentTypeFileExtensions, boolean forceAttachment)
    {
        this(contentType, reportName, getMimeTypeContentDispositionType(contentType,forceAttachment),
        contentTypeFileExtensions);
    }

    public ContentDispositionCreator(String contentType, String reportName,
            DispositionType dispositionType, ContentTypeFileExtensions contentTypeFileExtensions)
    {
        this.contentType = contentType;
        this.reportName = reportName;
        this.dispositionType = dispositionType;
        this.contentTypeFileExtensions = contentTypeFileExtensions;
    }

    /**
     * Joins the disposition type and the encoded name with "; ", e.g. "attachment; " followed by
     * the encoder's output for "Q1.xlsx"; this method adds no filename= key itself, so the
     * encoder's text is used as is.
     */
    public String createContentDisposition(String userAgent)
    {
        // Must run first: it may rewrite the stored reportName, and it supplies the
        // extension-completed name that gets encoded.
        String verifiedReportName = verifyReportName();
        UserAgentType userAgentType = UserAgentType.fromUserAgent(userAgent);
        String encodedFilename = userAgentType.getEncodedFilename(verifiedReportName);
        if (dispositionType == null)
        {
            dispositionType = getDefaultDispositionType();
        }
        StringBuffer strBuf = new StringBuffer(dispositionType.toString());
        strBuf.append("; ");
        strBuf.append(encodedFilename);
        return strBuf.toString();
    }

    private String getMimeTypeFileExtension()
    {
    	String extension=null;
        if (contentType != null)
        {
        	extension=contentTypeFileExtensions.getFileExtension(parseContentType(contentType));
        }
    	
        return extension;
    }

    /**
     * Drops any parameters so the extension lookup sees the bare media type, e.g. "text/html;
     * charset=UTF-8" becomes "text/html"; a value without a semicolon is returned unchanged, and
     * surrounding spaces are kept.
     */
    private String parseContentType(String contentType)
    {
        int indexOfSemiColon = contentType.indexOf(';');
        if (indexOfSemiColon == -1) {
          return contentType;
        }
        return contentType.substring(0, indexOfSemiColon);
    }


    /**
     * There are three outcomes. Excel 2007 with the inline setting on gives inline even when
     * forceAttachment is true. Any other content type, null included, gives inline unless forced.
     * Excel 2007 with the setting off gives attachment.
     */
    private static final DispositionType getMimeTypeContentDispositionType(String contentType, boolean forceAttachment)
    {
        boolean useInlineForExcel2007=Boolean.valueOf(AdvancedSettingParameterHandler.getValue(EXCEL_2007_USE_INLINE_PROPERTY,EXCEL_2007_USE_INLINE_DEFAULT));
        if(isExcel2007(contentType)&&useInlineForExcel2007)
        {
          return DispositionType.inline;
        }
        
        //for all mime-types but EXCEL2007 we will return inline except if forceAttachment is true
        //for EXCEL2007, we use attachment unless the inline setting is enabled.
        if(!isExcel2007(contentType) && !forceAttachment)
        {
          return DispositionType.inline;
        }
        return DispositionType.attachment;

    }
    static boolean isExcel(String contentType)
    {
      return (contentType!=null && (contentType.startsWith("application/vnd.ms-excel")));
    }
    /**
     * Matches the exact string only, so an Excel 2007 type that carries parameters is not
     * recognised, unlike the prefix test in isExcel.
     */
    static boolean isExcel2007(String contentType)
    {
      return EXCEL_2007_CONTENT_TYPE.equals(contentType);
    }

    private String verifyReportName()
    {
        // Blank or whitespace-only names become a timestamp; the format is locked because
        // SimpleDateFormat is not thread-safe and ReportNameExtractor locks the same instance.
        if (reportName == null || (reportName.trim().length() == 0))
        {
            synchronized (ReportNameExtractor.dateFormat)
            {
                reportName = ReportNameExtractor.dateFormat.format(new Date());
            }
        }
        // replace : for _ in case there is one in the filename.
        reportName = reportName.replaceAll(":", "_");

        StringBuffer sReportName = new StringBuffer(reportName);

        String extension = getMimeTypeFileExtension();
        if (extension != null)
        {
        	// A dot is prepended if missing, and the check runs on the name before appending, e.g.
        	// extension "xlsx" turns "Q1" into "Q1.xlsx" and leaves "Q1.xlsx" as is; the field
        	// never receives the extension, so repeated calls do not stack it.
        	if(!extension.startsWith(".")){
        		extension="."+extension;
        	}
        	if(!reportName.endsWith(extension)){
        		sReportName.append(extension);
        	}
        }
        return sReportName.toString();
    }

    public static void addHeaders(ServletHeaderSetter headerSetter, String contentDisposition)
    {
        // Cache-Control is set to public on every call, whatever the disposition type.
        headerSetter.setHeader("Cache-Control", "public");
        headerSetter.setHeader("Content-Disposition", contentDisposition);
    }

    private DispositionType getDefaultDispositionType()
    {
        return DispositionType.inline;
    }

    /**
     * Builds the disposition for this user agent and writes both headers into the given builder
     * through addHeaders.
     */
    public void addHeadersForUserAgent(StringHeaderBuilder headers, String userAgent)
    {
        String contentDisposition = createContentDisposition(userAgent);
        addHeaders(headers, contentDisposition);
    }
}
