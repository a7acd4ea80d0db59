/*
 * Answers plain-text GET queries for a setup root, a host, a port and a client version string.
 * Both proxies are created on the first GET and reused afterwards; a failed creation only prints
 * the stack trace, so the next GET tries again. Host and port come from the licensing subtree of
 * the configuration store through getFromCFS, and the setup root from its parent "Resources/gv".
 * Any other path goes to the base servlet's generic handler.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class
W_TServletGV
extends W_TBaseServlet
{
  private static Logger sLogger = 
    Logger.getLogger(W_TServletWF.class);

  private static final String CFS_PATH = "Resources/gv/licensing";

  private static final String KEY_HOST       = "gv.Host";
  private static final String KEY_PORT       = "gv.Port";
  private static final String KEY_SETUP_ROOT = "gv.SetupRoot";

  private CFS_TProxy mCFSProxy;

  private Logon_TProxy mLogonProxy;

  /*..........................................................................*/


  public
  W_TServletGV()
  {
    super(sLogger);
  }

  /*..........................................................................*/


  public String
  getServletInfo()
  {
    return("W_TServletGV");
  }

  /*..........................................................................*/

  public void
  doGet(HttpServletRequest pRequest,
	HttpServletResponse pResponse)
  throws IOException, ServletException
  {
    if (mCFSProxy == null)
    {
      try
      {
	mCFSProxy = getELMFW().GetCFSProxy();
      }
      catch (Throwable x_NEB_x)
      {
	x_NEB_x.printStackTrace();
      }
    }

    if (mLogonProxy == null)
    {
      try
      {
	mLogonProxy = new Logon_TProxy(System.getProperty("bg.server","localhost"));
      }
      catch (Throwable x_NEB_x)
      {
	x_NEB_x.printStackTrace();
      }
    }

    sLogger.debug("doGet");
    String pi = pRequest.getPathInfo();
    String result = null;
    try
    {
      if ("/setuproot".equals(pi))
      {
	Object res = getAttribute((BG_TTree)mCFSProxy.Get("Resources/gv"),KEY_SETUP_ROOT);
	// A stored URL object is returned as is. A string starting with "@CUSTOMROOT/" is resolved
	// against the bg_data_custom root directory, and any other string is converted as a local
	// path. For example, "@CUSTOMROOT/setup" becomes a URL built from that root and "setup".
	if (res instanceof BG_TURL)
	{
	  result = ((BG_TURL) res).toString();
	}
	else
	{
	  String sur = (String)res;
	  if (sur.startsWith("@CUSTOMROOT/"))
	  {
	    sur =
	      new BG_TURL(
		mCFSProxy.GetRootDirectory("bg_data_custom"),
		sur.replace("@CUSTOMROOT/","")).toString();
	  }
	  else
	  {
	    sur =
	      BG_TURL.LocalToBG_TURL(sur).toString();
	  }
	  result = sur;
	}
      }
      else
      if ("/port".equals(pi))
      {
	result = getFromCFS(KEY_PORT);
      }
      else
      if ("/host".equals(pi))
      {
	result = getFromCFS(KEY_HOST);
	// When the store has no host entry, the bg.server system property is used, or an empty string
	// if that is unset too.
	if (result == null)
	{
	  result = System.getProperty("bg.server","");
	}
      }
      else
      if ("/ae_version".equals(pi))
      {
	result = mLogonProxy.GetVersionInfoForClient();
      }
      else
      {
	doGetGen(pRequest,pResponse);
	return;
      }
      // Only the four known paths reach this point. The value is written as a single line, so a
      // null result prints the text "null".
      pResponse.setContentType("text/plain; charset=UTF-8");
      PrintWriter pw = pResponse.getWriter();
      pw.println(result);
      pw.flush();
    }
    catch (Exception x_NEB_x)
    {
      // Proxy and cast failures end here as a 500 carrying the exception text.
      pResponse.sendError(
	HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
	"Problem handling request:" + x_NEB_x.toString());
    }
  }

  /*..........................................................................*/

  private String
  getFromCFS(String pKey)
  throws Exception
  {
    BG_TTree tree =
      (BG_TTree)mCFSProxy.Get(CFS_PATH);
    return (String) getAttribute(tree,pKey);
  }

  /**
   * Catches Throwable, so even a null section prints a stack trace and yields null; callers cannot
   * tell a missing value from an unreadable one.
   */
  private static Object
  getAttribute(BG_TTree pSection,
	       String pAttrName)
  {
    // Returns the data of the named child node, or null if absent or unreadable.
    try
    {
      BG_TTree node = pSection.GetChild(pAttrName,0x2F);
      if (node == null)
      {
        return(null);
      }
      return node.GetData();
    }
    catch (Throwable x_NEB_x)
    {
      x_NEB_x.printStackTrace();
      return(null);
    }
  }

}
