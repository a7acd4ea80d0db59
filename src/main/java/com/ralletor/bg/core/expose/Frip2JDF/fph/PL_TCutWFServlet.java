/*
 * Answers HTTP requests for cutting workflow updates. GET on the root redirects to /INFO/ and any
 * other GET path gets 404. POST on /MP/<id> passes the id and a state to the cut workflow handler
 * of the PL_TReporter stored in the servlet context. The state comes from a State query parameter,
 * a JSON body or an XML body, tried in that order. A null handler result means success (200), any
 * other string becomes a 400 with a numbered error type, and any throwable is logged and answered
 * with an empty 500.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** the PL_TCutWFServlet receives cutting commands and states via HTTP */
public class PL_TCutWFServlet extends HttpServlet{
  private static Logger sLogger = Logger.getLogger (PL_TCutWFServlet.class);

  /** return class name */
  public String getServletInfo(){
    return("PL_TCutWFServlet");
  }

  //==================================================== GET ====================================================

  /** redirects the root to /INFO/, anything else is not found */
  public void doGet(HttpServletRequest iReq, HttpServletResponse iResp) throws IOException, ServletException{
    String path = iReq.getPathInfo() ;
    try{
      // Covers a missing path info, "/" and an empty string; any other path, such as "/foo", gets
      // 404.
      if (path == null || path.equals("/") || path.length() <= 0)
        iResp.sendRedirect("/INFO/");
      else
        iResp.sendError(HttpServletResponse.SC_NOT_FOUND, "PL_TCutWFServlet-GET: " + path);
    } // try
    catch(Throwable ex){
      sLogger.error ("Problem handling HTTP-GET for " + path, ex);
      iResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "");
    }
  };

  //==================================================== POST ====================================================

  static final String sContentTypeXML   = "application/xml" ;
  static final String sContentTypeJson  = "application/json" ;

  /** returns the media type of a content type header without its parameters */
  private static String mediaType(String contentType){
    if (contentType == null)
      return null;
    int semi = contentType.indexOf(';');
    // For example, "application/json; charset=UTF-8" gives "application/json". The later matching
    // is case-sensitive, so "Application/JSON" falls through to the unsupported branch.
    return (semi < 0 ? contentType : contentType.substring(0, semi)).trim();
  }

  /** resolves every external entity and external DTD to empty content */
  private static final EntityResolver sNoExternalEntities = new EntityResolver(){
    public InputSource resolveEntity(String publicId, String systemId){
      // Returning empty content makes the parser read nothing for any external entity or DTD
      // instead of opening its system id.
      return new InputSource(new StringReader(""));
    }
  };
  
  /** handles the cutting responses posted on /MP/<flexoid> */
  public void doPost(HttpServletRequest iReq, HttpServletResponse iResp) throws IOException, ServletException{
    String path = iReq.getPathInfo() ;
    try{
      ServletContext context = getServletContext();
      // Both objects are shared across requests through the servlet context. The parser is needed
      // only on the XML branch.
      DocumentBuilder parser = (DocumentBuilder)context.getAttribute ("XMLPARSER");
      PL_TReporter reporter = (PL_TReporter)context.getAttribute("REPORTER");

      //-----------------------------------------------------------------------------------------
      // POST formatting for MP: /MP/POC-xyz and /MP/POC-xyz?State=xxx
      //-----------------------------------------------------------------------------------------
      final String pathPOST = "/MP/" ;
      if (path != null && path.startsWith(pathPOST)){
        String flexoId = path.substring(pathPOST.length());
        // A path of exactly "/MP/" leaves an empty id and ends in 404.
        if (flexoId!=null && flexoId.length() > 0){
          sLogger.info("POST received for " + flexoId);
          // The reporter is checked before any branch, so a missing REPORTER attribute turns every
          // /MP/ post into a 500.
          if (reporter == null)
            throw new Exception("Missing attribute REPORTER");
          String errMsg = null ;
          int errType = 0 ;
          {
            String state = iReq.getParameter("State");
            // A State parameter wins over any body. errType records the branch taken (1 parameter,
            // 2 JSON, 3 XML, 4 unsupported type) and appears in the 400 message.
            if (state != null){
              errType = 1 ;
              errMsg = reporter.iCutWFHandler.ProcessCuttingResponse(flexoId, state);
            }
            else if (sContentTypeJson.equals(mediaType(iReq.getContentType()))){
              errType = 2 ;
              ObjectMapper objectmapper = new ObjectMapper();
              // Unknown JSON properties are ignored instead of failing the read, and the whole
              // tree is handed to the handler.
              objectmapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
              JsonNode node = objectmapper.readTree (iReq.getInputStream());
              errMsg = reporter.iCutWFHandler.ProcessCuttingResponse(flexoId, node);
          }
            else if (sContentTypeXML.equals(mediaType(iReq.getContentType()))){
              // parse xml
              errType = 3 ;
                // Only one request at a time uses the shared DocumentBuilder. The resolver is set
                // again on each call because the instance is shared. A missing XMLPARSER attribute
                // makes the synchronized block throw, which ends in a 500.
                Document doc = null ; synchronized(parser){
                parser.setEntityResolver(sNoExternalEntities);
                doc = parser.parse(iReq.getInputStream());
                errMsg = reporter.iCutWFHandler.ProcessCuttingResponse(flexoId, doc);
              }
            }else{
              errType = 4 ;
              errMsg = "no State parameter supplied/Content-Type not supported: " + iReq.getContentType();
            }
          }
          // A null from the handler means the response was accepted.
          if (errMsg == null)
            iResp.setStatus(HttpServletResponse.SC_OK);
          else
            // 400 Bad Request
            iResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Problem(" + errType + ") processing POST on " + path + " : " + errMsg);
        } // if (flexoId!=null...)
        else
          iResp.sendError(HttpServletResponse.SC_NOT_FOUND, "PL_TCutWFServlet-POST: no flexoid specified in " + path);
      } // if (path.startsWith(pathPOST))
      else
        iResp.sendError(HttpServletResponse.SC_NOT_FOUND, "PL_TCutWFServlet-POST: unsupported path " + path);
    } // try
    catch(Throwable ex){
      sLogger.error ("Problem handling HTTP-POST for " + path, ex);
      // The client gets no detail; the cause appears only in the log.
      iResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "");
    }
  };

}
