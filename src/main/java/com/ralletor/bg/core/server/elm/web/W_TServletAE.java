/*
 * Servlet for the Web element that routes GET requests by path info. The root path redirects to a
 * start page, /pilot runs a remote-control command, /echoRequest writes back the request, and any
 * other path goes to doGetGen in the base class. POST, PUT and DELETE handle /echoRequest
 * themselves and pass every other path to the base class. A pilot command finds a job through the
 * plug-in from getELMPlugin, by job id or by order id and optional sub-order id. If the job has a
 * URL, it broadcasts an event through getELMFW that tells the named workstation to set its context
 * to that file.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * HTTP Servlet for element Web
 *
 */
public class W_TServletAE extends W_TBaseServlet
{
  private static Logger sLogger = Logger.getLogger(W_TServletAE.class);
  
  // Errors of pilot commands
  private static final int sErrCmdPilotUnknownCmd        = -110; // Unknown command
  /**
   * Pilot errors use negative codes; success is reported as code 0 with the message OK.
   */
  private static final int sErrCmdPilotBadParams         = -115; // Missing parameters
  private static final int sErrCmdPilotJobNotFound       = -120; // job not found
  private static final int sErrCmdPilotJobWithoutFold    = -121; // job has only an uri but no url
  
  public W_TServletAE()
  {
    super(sLogger);
  }

  public String getServletInfo()
  {
    return "W_TServletAE";
  }
  
  @Override
  public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException
  {
    String lPi = aRequest.getPathInfo();

    // Path info is compared exactly, so /pilot/ or a path in different case falls through to
    // doGetGen.
    if ("/".equals(lPi))
    {
      //  The root address redirect to ae1.html
      aResponse.sendRedirect("../ae1.html");
    } 
    else if ("/pilot".equals(lPi))
    {
      // The content type is set before getWriter is called, so the writer uses UTF-8.
      aResponse.setContentType("application/xml; charset=UTF-8");
      Hashtable lParam = ExtractRequestParameters(aRequest);
      try
      {
        HandlePilotRequest(aResponse.getWriter(), lParam);  
      } catch (Throwable e)
      {
        // Exceptions, including the context injection failures, become an HTTP 500 whose message
        // holds the exception text.
        aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Problem handling pilot-request:" + e.toString());
      }
    }
    else if ("/echoRequest".equals(lPi))
    {
      doEchoRequest(aRequest, aResponse);
    }
    else
    {
      doGetGen(aRequest, aResponse);
    }
  }
  
  @Override
  public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException
  {
    if ("/echoRequest".equals(aRequest.getPathInfo()))
    {
      doEchoRequest(aRequest, aResponse);
    }
    else
    {
      super.doPost(aRequest, aResponse);
    }
  }

  @Override
  public void doPut(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException
  {
    if ("/echoRequest".equals(aRequest.getPathInfo()))
    {
      doEchoRequest(aRequest, aResponse);
    }
    else
    {
      super.doPut(aRequest, aResponse);
    }
  }

  @Override
  public void doDelete(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException
  {
    if ("/echoRequest".equals(aRequest.getPathInfo()))
    {
      doEchoRequest(aRequest, aResponse);
    }
    else
    {
      super.doDelete(aRequest, aResponse);
    }
  }

  private void doEchoRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
  {
    //
    // -------------------- Debug tool - returns all relevant elements of the request
    //
    aResponse.setContentType("text/plain; charset=UTF-8");
    // Uses the binary output stream, not a writer, so body bytes can be copied through unchanged
    // at the end.
    ServletOutputStream lPW = aResponse.getOutputStream();

    // -------------------- SERVER values
    lPW.println("SERVER_NAME=" + aRequest.getServerName());
    lPW.println("SERVER_ADDR=" + aRequest.getLocalAddr());
    lPW.println("SERVER_PORT=" + aRequest.getServerPort());
    lPW.println("SCHEME=" + aRequest.getScheme());

    // -------------------- REQUEST values
    lPW.println("REQUEST_METHOD=" + aRequest.getMethod());
    lPW.println("REQUEST_URI=" + aRequest.getRequestURI());
    if (aRequest.getContentType() != null) lPW.println("Content-Type=" + aRequest.getContentType());
    // getContentLength returns -1 when the length is unknown, so only a positive length is
    // printed.
    if (aRequest.getContentLength() > 0) lPW.println("Content-Length=" + aRequest.getContentLength());

    // REQUEST Headers
    Enumeration<String> lNames = aRequest.getHeaderNames();
    while (lNames.hasMoreElements())
    {
      String lName = lNames.nextElement();
      lPW.println("REQUEST_HEADER " + lName + "=" + aRequest.getHeader(lName));
    }

    // REQUEST Cookies
    if (aRequest.getCookies() != null)
    {
      for (Cookie c : aRequest.getCookies())
      {
        lPW.println("REQUEST_COOKIE " + c.getName() + "=" + c.getValue());
      }
    }

    // REQUEST Parameter
    lNames = aRequest.getParameterNames();
    while (lNames.hasMoreElements())
    {
      String lName = lNames.nextElement();
      lPW.println("REQUEST_PARAM " + lName + "=" + aRequest.getParameter(lName));
    }

    boolean lMultiPart = (aRequest.getContentType() != null) && aRequest.getContentType().startsWith("multipart/form-data");
    if (lMultiPart)
    {
      // The 9 skips the length of "boundary="; for example, "multipart/form-data; boundary=abc"
      // gives abc.
      int lBi = aRequest.getContentType().indexOf("boundary=");
      if (lBi > 0)
      {
        String lBoundary = aRequest.getContentType().substring(lBi + 9).trim();

        String lPartName = null;
        String lPartFileName = null;
        String lPartContentType = null;
        String lPartContentTransferEncoding = null;

        int      lLen;
        byte[]   lBuff   = new byte[4096];
        String   lString;

        lPW.println("BOUNDARY=" + lBoundary);

        int lPos = 0;
        // Reads the body one line at a time into the 4096-byte buffer; a longer line comes back in
        // pieces, and each piece is trimmed and tested separately.
        while ((lLen = aRequest.getInputStream().readLine(lBuff, lPos, lBuff.length)) != -1)
        {
          // Bytes are decoded with the platform default charset, and trim also removes the CRLF
          // line ending.
          lString = new String(lBuff, 0, lLen).trim();
          
          // New part
          if (lString.startsWith("--" + lBoundary))
          {
            lPartName = null;
            lPartFileName = null;

            // A delimiter line that ends in -- is the closing boundary, such as --abc-- after the
            // last part.
            if (lString.endsWith("--"))
            {
              lPW.println("END OF PARTS");
            }
            else
            {
              lPW.println("NEW PART");              
            }
          }
          
          // Content-Type
          if (lString.startsWith("Content-Type: "))
          {
            // 14 is the length of "Content-Type: ".
            String lT = lString.substring(14);
            lPartContentType = lT;
            lPW.println("PART Content-Type: " + lPartContentType);
          }
          
          // PART name and filename
          if (lString.startsWith("Content-Disposition: "))
          {
            // 21 is the length of "Content-Disposition: "; the leading space in " name=\"" keeps
            // it from matching inside filename=. For example, form-data; name="f";
            // filename="a.pdf" gives the name f and the filename a.pdf.
            String lV = lString.substring(21);

            int lBi2 = lV.indexOf(" name=\"");
            if (lBi2 > 0)
            {
              lPartName = lV.substring(lBi2 + 7, lV.indexOf('\"', lBi2 + 7));
              lPW.println("PART name: " + lPartName);
            }

            lBi2 = lV.indexOf(" filename=\"");
            if (lBi2 > 0)
            {
              lPartFileName = lV.substring(lBi2 + 11, lV.indexOf('\"', lBi2 + 11));
              lPW.println("PART filename: " + lPartFileName);
            }
          }
        }
      }
    }
    else if (aRequest.getInputStream().available() > 0)
    {
      // Reached only when available() reports bytes that can be read without blocking.
      lPW.println("BODY_DATA");
      int   lLen;
      int   lPos = 0;
      byte[] lBuff = new byte[4096];

      while ((lLen = aRequest.getInputStream().readLine(lBuff, lPos, lBuff.length)) != -1)
      {
        // Each line is copied byte for byte, with its line ending kept.
        lPW.write(lBuff, 0, lLen);
      }
    }
  }

  //
  // PILOT
  // 
  private void HandlePilotRequest(PrintWriter aOut, Hashtable<String, String> aParam) throws Exception
  {
    String lRCMsg = "OK";
    int    lRC = 0;

    // Both cmd and ws are required and are checked before the command itself is looked at.
    String lCmd = aParam.get("cmd");
    if (lCmd == null)
    {
      writeResponse(aOut, sErrCmdPilotBadParams, "No command (cmd=) specified in URL.");
      return;    
    }
    
    String lWS  = aParam.get("ws");
    if (lWS == null)
    {
      writeResponse(aOut, sErrCmdPilotBadParams, "No WorkStation (ws=) specified in URL.");
      return;    
    }
    
    if ("gtj".equals(lCmd)) // go to job
    {
      // When both jid and orderid are given, jid takes precedence and orderid is not used.
      String lJId = aParam.get("jid");
      String lOId = aParam.get("orderid");
      String lSOId;

      if (lJId == null)
      {
        if (lOId == null)
        {
          writeResponse(aOut, sErrCmdPilotBadParams, "No JobId (jid=) or OrderId (orderid=) specified in URL.");
          return;    
        }
      }
      
      ELM_IPlugIn lELM = getELMPlugin();
      if (lELM == null)
      {
        // Exceptions thrown here are turned into an HTTP 500 by doGet.
        throw new Exception("Context injection Problem (1)");
      }

      J_TJobWrapper lJob = null;

      if (lJId != null)
      {
        lJob = (J_TJobWrapper) lELM.GetJobInfo(lJId);
      }
      else
      {
        // Search OID.
        DB_TFilterSet lFS = new DB_TFilterSet();
        // Matches jobs whose column at index 1 of J_IIF.sJobCols equals the order id; the result
        // can hold several sub-orders of one order.
        lFS.Add(new DB_TFilter(J_IIF.sJobCols[1], " = ", lOId)); 

        Vector lL = lELM.QueryJobsAll(lFS, new Vector(2));
        if ((lL != null) && (lL.size() > 0))
        {
          // Loop over sub-orders
          Enumeration lEnum = lL.elements();
          J_TJobWrapper lJob2;
            
          lSOId = aParam.get("suborderid");
          
          // Stops at the first match: without suborderid the first job returned is taken,
          // otherwise the first whose sub-order id matches ignoring case. For example,
          // suborderid=b over jobs a and B selects the second.
          while ((lJob == null) && lEnum.hasMoreElements())
          {
            lJob2 = (J_TJobWrapper) lEnum.nextElement();
              
            if (lSOId == null)
            {
              // get the first..
              lJob = lJob2;
            }
            else if (lSOId.equalsIgnoreCase(lJob2.getSubOrderId()))
            {
              lJob = lJob2;
            }
          }
        }
      }

      if (lJob == null)
      {
        lRC = sErrCmdPilotJobNotFound;
        // A missing job is reported in the pilot response, not as an HTTP error; the message names
        // whichever id was used for the lookup.
        lRCMsg = "could not find job:" + (lJId != null ? lJId : lOId);  
      }
      else
      {
        ELM_TFW lElmFW = getELMFW();
        if (lElmFW == null)
        {
          throw new Exception("Context injection Problem (2)");
        }
        
        BG_TURL lURL = lJob.getUrl();
        if (lURL != null)
        {
          // The event is a map: Type identifies it, Recipients maps the workstation name to TRUE,
          // and EC carries the SetCtxForFile command with the job URL.
          Hashtable lRecipients = new Hashtable(3);
          Hashtable lEC         = new Hashtable(3);
          Hashtable lElmMsg     = new Hashtable(4);

          lElmMsg.put("Type", "Pilot_EC");
          lElmMsg.put("Recipients", lRecipients);
          lElmMsg.put("EC", lEC);

          lRecipients.put(lWS, Boolean.TRUE);
          lEC.put("CMD", "SetCtxForFile");
          lEC.put("url", lURL);
          
          lElmFW.BroadcastEvent(lElmMsg);        
        }
        else
        {
          lRC = sErrCmdPilotJobWithoutFold;
          lRCMsg = "job without url";  
        }
      }
    }
    else
    {
      lRC = sErrCmdPilotUnknownCmd;
      lRCMsg = "unknown command:" + lCmd;
    }

    // Writes the result for success and for handled errors alike; missing parameters return
    // earlier with their own response.
    writeResponse(aOut, lRC, lRCMsg);
  }
}
