/*
 * Uploads an annotations file for an existing document version by posting a multipart form to
 * UploadAnnotations.jsp under a session id. The URL, version id, file path, session and parser are
 * fixed in the constructor; only a connection configurator may be set before call(). The reply
 * must be XML, and an error code in it becomes a specific exception. A reply with no error means
 * success, and no result is stored.
 */
package com.ralletor.bg.print.publish.utils;

import com.dorviza.utl.http.H_TPoster;
import com.dorviza.utl.http.MultiPartFormOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WCRUploadAnnotationsCaller
{
   private static Logger sLogger = Logger.getLogger(WCRUploadAnnotationsCaller.class);

   private static String sJSP = "UploadAnnotations.jsp";

   private static String sUTF8 = "UTF-8";

   private final String iURL;
   private final String iDocVersionID;
   private final WCRResponseParser iParser;
   private final String iSessionID;
   private final String iAnnotationsFile;
   private final Object iLock = new Object();
   /**
    * Null by default; it is handed to the poster as it stands, whatever its value.
    */
   private H_TPoster.TConnectionConfigurator iConnectionConfigurator = null;

   public WCRUploadAnnotationsCaller(String aURL, String aDocVersionID, String aAnnotationsFile, String aSessionID, WCRResponseParser aParser)
   {
      iURL = aURL;
      iAnnotationsFile = aAnnotationsFile;
      iParser = aParser;
      iDocVersionID = aDocVersionID;
      iSessionID = aSessionID;
   }

   public String getURL()
   {
      return iURL;
   }

   public String getDocVersionID()
   {
      return iDocVersionID;
   }

   public String getSessionID()
   {
      return iSessionID;
   }

   public String getAnnotationsFile()
   {
      return iAnnotationsFile;
   }

   public void setConnectionConfigurator(H_TPoster.TConnectionConfigurator aConnectionConfigurator)
   {
      iConnectionConfigurator = aConnectionConfigurator;
   }

   /**
    * Runs one upload under iLock, so calls on the same instance happen one at a time. iSessionID
    * and iAnnotationsFile must be non-null: URLEncoder.encode and lastIndexOf throw
    * NullPointerException on null.
    */
   public void call() throws IOException, WCRExceptions.WebCenterException, WCRExceptions.LoginFailedException, WCRExceptions.MaxOpenSessionsException, WCRExceptions.DocumentNotFound, InterruptedException, WCRExceptions.DocumentNotAccessibleException
   {
      synchronized (iLock)
      {
         HttpURLConnection conn = null;
         try {
            StringBuffer lURL = new StringBuffer(80);
            lURL.append(iURL);

            if (! iURL.endsWith("/"))
            {
               lURL.append("/");
            }
            lURL.append(sJSP);

            //append the jsessionid at the end of the jsp
            lURL.append(";jsessionid=").append(URLEncoder.encode(iSessionID, sUTF8));

            String lURLStr = lURL.toString();

            //Create the poster with the configured connection settings
            H_TPoster lTPoster = new H_TPoster(new URL(lURLStr));
            lTPoster.setConnectionConfigurator(iConnectionConfigurator);

            String boundary = MultiPartFormOutputStream.createBoundary();
            String contentType = MultiPartFormOutputStream
                  .getContentType(boundary);
            conn = lTPoster.GetConnForPost(false, contentType);
            sLogger.debug("Connecting to " + lURLStr);
            conn.connect();
            sLogger.debug("Connected to " + lURLStr);

            try {
               MultiPartFormOutputStream lMPFOS = new MultiPartFormOutputStream(conn.getOutputStream(), boundary);
               lMPFOS.writeField("docversionid", iDocVersionID);

               // The content type comes from the text after the last dot. Example: "notes.XML"
               // gives "application/xml", while a name with no dot gives "application/".
               int lPointPos = iAnnotationsFile.lastIndexOf(".");
               String lExt = "";
               if (lPointPos > 0)
               {
                  lExt = iAnnotationsFile.substring(lPointPos + 1, iAnnotationsFile.length());
               }
               lExt = lExt.toLowerCase();

               // The file's bytes are always uploaded; unlike document upload, no path-only option
               // exists.
               lMPFOS.writeFile("annotationfile", "application/" + lExt, new File(iAnnotationsFile));
               lMPFOS.close();

               InputStream lInput = conn.getInputStream();
               Document lDOM = null;
               try {
                  sLogger.debug("Parsing response from " + lURLStr);
                  // The stream is parsed directly. A non-XML reply has no fallback and surfaces as
                  // a RuntimeException wrapping the SAXException.
                  lDOM = iParser.parse(lInput);
               }
               catch (SAXException e) {
                  throw new RuntimeException(e);
               }
               finally {
                  lInput.close();
               }

               // Code "004" maps to MaxOpenSessionsException here, while document upload uses
               // "006". "021" means the document was not found, and any other code becomes a
               // generic WebCenterException.
               WCRError lError = iParser.getError(lDOM);
               if (lError != null)
               {
                  if ("001".equals(lError.getCode()))
                  {
                     throw new WCRExceptions.LoginFailedException(lError.getMessage());
                  }
                  if ("004".equals(lError.getCode()))
                  {
                     throw new WCRExceptions.MaxOpenSessionsException(lError.getMessage());
                  }
                  if ("021".equals(lError.getCode()))
                  {
                     throw new WCRExceptions.DocumentNotFound(lError.getMessage());
                  }
                  if ("023".equals(lError.getCode()))
                  {
                     throw new WCRExceptions.DocumentNotAccessibleException(lError.getMessage());
                  }
                  throw new WCRExceptions.WebCenterException(lError.getCode(), lError.getMessage());
               }
            }
            catch (IOException e) {
               // IOException is rethrown unchanged; the outer finally still disconnects.
               throw e;
            }
         }
         finally {
            // Disconnects after success and after every exception, if a connection was created.
            if (conn != null) conn.disconnect();
         }
      }
   }
}
