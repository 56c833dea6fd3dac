/*
 * Used once per request. The constructor reads the download flag from the envelope's SMEMinput
 * value. createHeaders must run before setHeader: it records the content type, checks for viewer
 * input and, if there is any, builds the disposition from the report name in the envelope body.
 * setHeader writes Cache-Control and Content-Disposition only when that check passed; otherwise it
 * does nothing.
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.ContentTypeFileExtensions;
import com.norbevia.pogo.util.PogoLogger;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
  * Creates and sets the Content-Disposition headers for viewer requests.
  */

public class SoapEncodingHeaderProcessor {

    private static final PogoLogger log = PogoLogger.getLogger();
    private final BIBusEnvelope envelope;
    private boolean hasHeader=false;
    /**
     * Stays empty until createHeaders finds viewer input.
     */
    private String contentDisposition="";
    private static final ContentTypeFileExtensions defaultContentTypeFileExtensions = new ContentTypeFileExtensions();
    private ContentTypeFileExtensions contentTypeFileExtensions=null;
    private boolean forceAttachmentDisposition;
    private String contentType;
    /**
     * Key searched for in SMEMinput by getDownload.
     */
    private String sDownload="download=";

    public SoapEncodingHeaderProcessor(BIBusEnvelope busEnvelope)
    {
        this(busEnvelope,defaultContentTypeFileExtensions);
    }
    public SoapEncodingHeaderProcessor(BIBusEnvelope busEnvelope, ContentTypeFileExtensions contentTypeFileExtensions)
    {
        this.envelope=busEnvelope;
        this.contentTypeFileExtensions=contentTypeFileExtensions;
        forceAttachmentDisposition=getDownload(busEnvelope);
    }

    /**
     * "SM=query&download=true&SA=x" finds "download=", stops at the next '&' and parses "true",
     * giving true. Any value other than true, ignoring case, gives false, as does an absent key or
     * an SMEMinput of null.
     */
    protected boolean getDownload(BIBusEnvelope requestEnvelope){
      String smemString=SoapEncodingUtils.getSMEMinput(requestEnvelope);
      if(smemString==null){
        return false;
      }
      int indexDownload=smemString.indexOf(sDownload);
      if(indexDownload!=-1){
        int indexEnd=smemString.indexOf('&',indexDownload+1);
        // the download parameter may be the last one in the input
        if(indexEnd==-1){
          indexEnd=smemString.length();
        }
        return Boolean.parseBoolean(smemString.substring(indexDownload+sDownload.length(),indexEnd));
      }
      return false;
    }
    
    public void createHeaders(String contentType, String userAgent){
          this.contentType=contentType;
          // Worked out again on every call, so only the latest call decides what setHeader does.
          hasHeader=SoapEncodingUtils.hasValidViewerInput(envelope);
          if(hasHeader){
              createContentDispositionForContentType(contentType,userAgent);
          }
    }

    public void setHeader(HttpServletResponse response){
        if(hasHeader){
            ServletHeaderSetter httpServletHeader=new HttpServletHeader(response);
            ContentDispositionCreator.addHeaders(httpServletHeader,contentDisposition);
        }
    }

    /**
     * Uses the type from the last createHeaders; before any call it is null and the result is
     * false.
     */
    public boolean isExcelType(){
      return ContentDispositionCreator.isExcel2007(contentType)||ContentDispositionCreator.isExcel(contentType);
    }
    
    private void createContentDispositionForContentType(String contentType, String userAgent){
        ContentDispositionCreator contentDispositionCreator = new ContentDispositionCreator(contentType,
                        getReportName(),contentTypeFileExtensions,forceAttachmentDisposition);
        contentDisposition = contentDispositionCreator.createContentDisposition(userAgent);
        log.debug("Content disposition decoded as: ",contentDisposition);
    }

    private String getReportName(){
      Element body = envelope.getBody();
      // The body is handed to ReportNameExtractor, which searches it for returns/item/queryResult
      // items.
      log.debug("query response is: ",body.asXML());
      ReportNameExtractor reportNameExtractor = new ReportNameExtractor(body);
      return reportNameExtractor.getReportName();
    }
}
