/*
 * Handles job creation over HTTP. A GET on "/" redirects to a start page, "/list" lists tickets
 * from the jobcreation temp area, and other GETs go to the base servlet's generic handler. A POST
 * names a ticket in its path; HandleJobCreation loads that ticket, checks the content type,
 * gathers the posted files into a list and hands them to CreateJob. The creation method, direct
 * RPC or task, is fixed per instance in the constructor and also decides whether the posted files
 * are deleted afterwards.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class
W_TServletEC
extends W_TBaseServlet
{
  private static Logger sLogger = Logger.getLogger(W_TServletEC.class);

  // One of 'D':direct or 'T':task based
  private static final String sMethTask   = "T";
  private static final String sMethDirect = "D";

  private static final String sTmpSubDir = "jobcreation";

  /**
   * Holds sMethTask or sMethDirect; it is set once in the constructor and read by CreateJob and by
   * the cleanup in HandleJobCreation.
   */
  private String iMeth;
 
  /*..........................................................................*/

  
  public 
  W_TServletEC()
  {
    super(sLogger);
    // Only the exact value "T", or an unset web.ec.jcmeth property, selects the task method; any
    // other value, such as "t" or "D", selects direct.
    iMeth = 
      sMethTask.equals(System.getProperty("web.ec.jcmeth",sMethTask)) ?
      sMethTask : sMethDirect;
  }

  /*..........................................................................*/

  public String
  getServletInfo()
  {
    return("W_TServletEC");
  }


  public void
  doGet(HttpServletRequest pRequest,
	HttpServletResponse pResponse)
  throws IOException, ServletException
  {
    sLogger.debug("doGet");

    String pi = pRequest.getPathInfo();
    
    if ("/".equals(pi))
    {
      pResponse.sendRedirect("../job1.html");
    }
    else
    if ("/list".equals(pi))
    {
	HandleListTickets(
	  pResponse,sTmpSubDir,"tickets", "ticket");
    }
    else
    {
      doGetGen(pRequest,pResponse);
    }
  }

  public void
  doPost(HttpServletRequest pRequest,
	 HttpServletResponse pResponse)
  throws IOException, ServletException
  {
    sLogger.debug("doPost");

    String pi = pRequest.getPathInfo();
    try
    {
      // Special case, just a debugging tool...
      	if ("/DEBUGDUMP".equals(pi))
	{
	  // Special case, just dump the posted content into the response:
	  DumpPost(
	    pRequest.getInputStream(),
	    pResponse.getWriter(),
	    getTempFile(sTmpSubDir,""));
	  return;
	}

	// A null path or a bare "/" names no ticket, so it is refused with 501 before any ticket
	// lookup.
	if ((pi == null) || (pi.length() <= 1))
	{
	  pResponse.sendError(
	    HttpServletResponse.SC_NOT_IMPLEMENTED,
	    "Unsupported Path(workflow):<" + pi + ">");
	  return;
	  }

	// Strip leading '/':
	pResponse.setContentType("application/xml; charset=UTF-8");
	HandleJobCreation(
	  pRequest,
	  pResponse,
	  pi.substring(1));
    }
    catch (Throwable x_NEB_x)
    {
      // Any failure, from ticket loading through job creation, becomes a 500 carrying the
      // exception text.
      pResponse.sendError(
	HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
	"Problem handling jobcreation-request:" + x_NEB_x.toString());
    }
  }

  /*..........................................................................*/

  private void
  HandleJobCreation(HttpServletRequest pRequest,
		    HttpServletResponse pResponse,
		    String pResource)
  throws Exception
  {
    // Each step below records its outcome in this handler, and the method returns as soon as
    // isContinue() turns false.
    TResponseHandler respHandler = new TResponseHandler(pResponse);

    // Reading ticket info:
    AT_TTicket ticket = LoadTicket("jobcreation/"+pResource,respHandler);
    if (!respHandler.isContinue())
    {
      return;
    }

    // Now check the content type...
    String ct = CheckContentType(pRequest,respHandler);
    if (!respHandler.isContinue())
    {
      return;
    }
    // Now retrieve the sent files
    ArrayList info = null;
    // A multipart body is split into files under the jobcreation temp folder, and the first
    // element of the parse result is that file list. Any other content type is written whole to
    // one .xml temp file, which gives a one-element list.
    if (ct.startsWith("multipart/"))
    {
      Object[] parsedMultiPart =
	ParseMultipartStream(
	  pRequest,respHandler,getTempFile(sTmpSubDir,""));
      if (!respHandler.isContinue() || parsedMultiPart == null)
      {
	return;
      }
      info = (ArrayList) parsedMultiPart[0];
    }
    else
    {
      File f = getTempFile(sTmpSubDir,".xml");
      info = new ArrayList(2);
      info.add(f);
      DumpPostedIntoFile(f,pRequest.getInputStream());
    }
    // Now we launch the job:
    try
    {
      CreateJob(respHandler,ticket,info);
    }
    finally
    {
      // Runs even when CreateJob throws; posted files are deleted only for the direct method with
      // debug logging off.
      if (sMethDirect.equals(iMeth) && !sLogger.isDebugEnabled())
      {
	// Now cleanup:
	Iterator it = info.iterator();
	while (it.hasNext())
	{
	  File f = (File) it.next();
	  f.delete();
	}
      }
    }
  }

  /*..........................................................................*/

  private void
  CreateJob(TResponseHandler pRespHandler,
	    AT_TTicket pTicket,
	    ArrayList pInfo)
  throws Exception
  {
    if (sMethDirect.equals(iMeth))
    {
      CreateJobDirectly(pRespHandler,pTicket,pInfo);
    }
    else
    {
      CreateJobViaTask(pRespHandler,pTicket,pInfo);
    }
  }

  /*..........................................................................*/
  
  private void
  CreateJobViaTask(TResponseHandler pRespHandler,
		   AT_TTicket pTicket,
		   ArrayList pInfo)
  throws Exception
  {
    // The returned task id is stored in the handler, which then builds the response from it; the
    // debug flag is passed through as an argument.
    String taskid =
      LaunchTask(
	pTicket,
	0,null,null,null,null,
	pInfo,
	!sLogger.isDebugEnabled(),
	false);
    pRespHandler.setTaskId(taskid);
    pRespHandler.HandleTaskResponse();
  }

  /*..........................................................................*/

  private void
  CreateJobDirectly(TResponseHandler pRespHandler,
		    AT_TTicket pTicket,
		    ArrayList pInfo)
  throws Exception
  {
    // The RPC is described by a table of element type, method name and two positional parameters.
    // An exception from DoDirectRPC propagates to doPost; otherwise code 0 with "OK" is written.
    Hashtable h = new Hashtable(5);
    h.put("ElemType","Tasks");
    h.put("M","CreaJobFromXML");
    h.put("P1",pTicket);
    h.put("P2",pInfo);
    getELMPlugin().DoDirectRPC(h);
    writeResponse(pRespHandler,0,"OK");
  }
}
