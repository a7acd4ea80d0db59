/*
 * Launches workflows from HTTP requests. A GET on "/" redirects to a start page, "/list" lists
 * tickets of the swft area, and any other GET goes to the generic handler. A POST path names a
 * workflow. HandleLaunchWF reads an optional priority and user from the request parameters. It
 * passes them, with the "swft/" ticket path, the source type, the path info and a fresh temp file,
 * to the base servlet's generic task launch. The response handler then answers with the task
 * result.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class
W_TServletWF
extends W_TBaseServlet
{
  private static Logger sLogger = 
    Logger.getLogger(W_TServletWF.class);

  private static final String
  sTmpSubDir  = "HTTP-POSTED";

  private final static String
  sSourceType = "Elem-Web";

  /*..........................................................................*/

  
  public 
  W_TServletWF()
  {
    super(sLogger);
  }

  /*..........................................................................*/

  public String
  getServletInfo()
  {
    return("W_TServletWF");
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
      pResponse.sendRedirect("../wf1.html");
    }
    else
    if ("/list".equals(pi))
    {
	HandleListTickets(
	  pResponse,"swft","workflows", "workflow");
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

	// A null path or a bare "/" names no workflow and is refused with 501.
	if ((pi == null) || (pi.length() <= 1))
	{
	  pResponse.sendError(
	    HttpServletResponse.SC_NOT_IMPLEMENTED,
	    "Unsupported Path(workflow):<" + pi + ">");
	  return;
	  }

	// Strip leading '/':
	pResponse.setContentType("application/xml; charset=UTF-8");
	HandleLaunchWF(
	  pRequest,
	  pResponse,
	  pi.substring(1));
    }
    catch (Throwable x_NEB_x)
    {
      // Failures anywhere in the launch end here as a 500 carrying the exception text.
      pResponse.sendError(
	HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
	"Problem handling launchwf-request:" + x_NEB_x.toString());
    }
  }

  /*..........................................................................*/

  private void
  HandleLaunchWF(HttpServletRequest pRequest,
		 HttpServletResponse pResponse,
		 String pResource)
  throws Exception
  {
    int prio    = 0;
    BG_TUserInfo usr = null;
    TResponseHandler respHandler = new TResponseHandler(pResponse);

    String x = null;
    // A non-numeric task.prio, such as "high", only logs a warning and keeps priority 0; the
    // launch still goes ahead.
    try {x = pRequest.getParameter("task.prio");
	 if (x != null)
	 {
	   prio = Integer.parseInt(x);
	 }
    } catch (Throwable x_NEB_x)
    {
      sLogger.warn("Problem parsing task.prio request parameter: " + x,x_NEB_x);
    }

    try {
      // A task.usr value that FromString rejects likewise only logs a warning and leaves the user
      // null instead of failing the request.
      x = pRequest.getParameter("task.usr");
      if (x != null)
      {
	usr = BG_TUserInfo.FromString(x);
      }
    } catch (Throwable x_NEB_x)
    {
      sLogger.warn("Problem parsing task.usr request parameter: " + x,x_NEB_x);
    }

    // The ticket path is "swft/" plus the path without its leading slash; for example, "/daily"
    // gives "swft/daily".
    HandleGenericTaskLaunch(
      pRequest,
      respHandler,
      "swft/"+pResource,
      prio,usr,
      sSourceType,pRequest.getPathInfo(),
      getTempFile(sTmpSubDir,""),
      false);
    
    respHandler.HandleTaskResponse();
  }
}
