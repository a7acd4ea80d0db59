package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;

/**
 * Base of the servlets of the element Web. The plug-in (W_TPlugIn) puts into each servlet context:
 * EA_ELM (the plug-in), EA_ELMFW (the framework), EA_TMPDIR (the base temp folder) and
 * EA_XMLPARSER. Answers of the servlets are small XML documents with a return code and a message
 * (writeResponse); task launches answer with the id of the task created at the TaskManager.
 */
public abstract class W_TBaseServlet extends HttpServlet
{
  protected static final int sErrNoTicket       = -200;
  protected static final int sErrNoContentType  = -201;
  protected static final int sErrBadContent     = -202;
  protected static final int sErrLaunch         = -210;

  protected Logger iLogger;

  protected W_TBaseServlet(Logger pLogger)
  {
    iLogger = pLogger;
  }

  //
  //  Injected context objects
  //
  protected ELM_IPlugIn getELMPlugin()
  {
    return (ELM_IPlugIn) getServletContext().getAttribute("EA_ELM");
  }

  protected ELM_TFW getELMFW()
  {
    return (ELM_TFW) getServletContext().getAttribute("EA_ELMFW");
  }

  protected DocumentBuilder getXMLParser()
  {
    return (DocumentBuilder) getServletContext().getAttribute("EA_XMLPARSER");
  }

  protected File getTempFolder()
  {
    return (File) getServletContext().getAttribute("EA_TMPDIR");
  }

  /**
   * A new, not yet existing name in the sub folder pSubDir of the temp folder (made if missing).
   * Callers use it as a file or as a folder of their own.
   */
  protected File getTempFile(String pSubDir, String pSuffix)
  {
    File dir = new File(getTempFolder(), pSubDir);
    dir.mkdirs();
    synchronized (W_TBaseServlet.class)
    {
      File f;
      do
      {
        f = new File(dir, "w" + Long.toString(System.nanoTime(), 36) + pSuffix);
      }
      while (f.exists());
      return f;
    }
  }

  //
  //  Answers
  //
  protected static void writeResponse(PrintWriter pOut, int pRC, String pMsg)
  {
    writeResponse(pOut, pRC, pMsg, null, null);
  }

  private static void writeResponse(PrintWriter pOut, int pRC, String pMsg, String pTaskId, List<String> pRemarks)
  {
    pOut.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    pOut.println("<response>");
    pOut.println("  <rc>" + pRC + "</rc>");
    pOut.println("  <message>" + XMLEscape(pMsg) + "</message>");
    if (pTaskId != null)
    {
      pOut.println("  <taskid>" + XMLEscape(pTaskId) + "</taskid>");
    }
    if (pRemarks != null)
    {
      for (String r : pRemarks)
      {
        pOut.println("  <remark>" + XMLEscape(r) + "</remark>");
      }
    }
    pOut.println("</response>");
    pOut.flush();
  }

  /** Answers at once; nothing more is answered through the handler afterwards. */
  protected static void writeResponse(TResponseHandler pHandler, int pRC, String pMsg) throws IOException
  {
    pHandler.iAnswered = true;
    pHandler.iContinue = false;
    writeResponse(pHandler.iResponse.getWriter(), pRC, pMsg, pHandler.iTaskId, pHandler.iRemarks);
  }

  private static String XMLEscape(String pText)
  {
    if (pText == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder(pText.length() + 16);
    for (int i = 0; i < pText.length(); i++)
    {
      char c = pText.charAt(i);
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Collects the answer of a request that launches a task: an error found on the way (the first
   * one wins) or the id of the task, with remarks.
   */
  protected static class TResponseHandler
  {
    HttpServletResponse iResponse;
    String iTaskId;
    private boolean iContinue = true;
    private boolean iAnswered = false;
    private int iRC = 0;
    private String iMsg = "OK";
    private List<String> iRemarks;

    protected TResponseHandler(HttpServletResponse pResponse)
    {
      iResponse = pResponse;
    }

    public boolean isContinue()
    {
      return iContinue;
    }

    public void setTaskId(String pTaskId)
    {
      iTaskId = pTaskId;
    }

    public void addRemark(String pRemark)
    {
      if (iRemarks == null)
      {
        iRemarks = new ArrayList<String>(3);
      }
      iRemarks.add(pRemark);
    }

    void setError(int pRC, String pMsg)
    {
      if (iContinue)
      {
        iRC = pRC;
        iMsg = pMsg;
        iContinue = false;
      }
    }

    public void HandleTaskResponse() throws IOException
    {
      if (iAnswered)
      {
        return;
      }
      iAnswered = true;
      writeResponse(iResponse.getWriter(), iRC, iMsg, iTaskId, iRemarks);
    }
  }

  //
  //  Generic handling
  //

  /** GETs that a servlet does not handle itself. */
  protected void doGetGen(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
  {
    pResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
      "Unsupported Path(" + getServletInfo() + "):<" + pRequest.getPathInfo() + ">");
  }

  /** The first value of each request parameter. */
  protected Hashtable<String, String> ExtractRequestParameters(HttpServletRequest pRequest)
  {
    Hashtable<String, String> result = new Hashtable<String, String>();
    Enumeration<String> e = pRequest.getParameterNames();
    while (e.hasMoreElements())
    {
      String n = e.nextElement();
      String v = pRequest.getParameter(n);
      if (v != null)
      {
        result.put(n, v);
      }
    }
    return result;
  }

  /** The tickets of a task, as &lt;pListTag&gt;&lt;pItemTag&gt;name&lt;/pItemTag&gt;...&lt;/pListTag&gt;. */
  protected void HandleListTickets(HttpServletResponse pResponse, String pTask, String pListTag, String pItemTag) throws IOException
  {
    BG_TList<String> names;
    try
    {
      names = getELMFW().GetATProxy().TicketsAt(pTask);
    }
    catch (Throwable x)
    {
      iLogger.debug("", x);
      pResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Problem listing tickets of " + pTask + ": " + x.toString());
      return;
    }
    pResponse.setContentType("application/xml; charset=UTF-8");
    PrintWriter pw = pResponse.getWriter();
    pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    pw.println("<" + pListTag + ">");
    if (names != null)
    {
      for (Object n : names)
      {
        pw.println("  <" + pItemTag + ">" + XMLEscape(String.valueOf(n)) + "</" + pItemTag + ">");
      }
    }
    pw.println("</" + pListTag + ">");
    pw.flush();
  }

  /** Hands the request on to the servlet of the context pContextPath, for the path pPath there. */
  protected void HandleInContext(HttpServletRequest pRequest, HttpServletResponse pResponse, String pContextPath, String pPath) throws Exception
  {
    ServletContext ctx = getServletContext().getContext(pContextPath);
    if (ctx == null)
    {
      pResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "No context " + pContextPath + " for " + pPath);
      return;
    }
    ctx.getRequestDispatcher(pPath).forward(pRequest, pResponse);
  }

  /** Loads the ticket pTicSpec ("task/folder/name") from the ticket server. */
  protected AT_TTicket LoadTicket(String pTicSpec, TResponseHandler pHandler) throws IOException
  {
    AT_TTicket result = null;
    try
    {
      result = getELMFW().GlobalTicRef2Ticket(pTicSpec);
    }
    catch (Throwable x)
    {
      iLogger.debug("", x);
    }
    if (result == null)
    {
      writeResponse(pHandler, sErrNoTicket, "Problem loading ticket " + pTicSpec);
    }
    return result;
  }

  protected String CheckContentType(HttpServletRequest pRequest, TResponseHandler pHandler) throws IOException
  {
    String ct = pRequest.getContentType();
    if (ct == null)
    {
      writeResponse(pHandler, sErrNoContentType, "No content type specified.");
    }
    return ct;
  }

  protected void DumpPostedIntoFile(File pFile, InputStream pIn) throws IOException
  {
    pFile.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(pFile);
    try
    {
      pIn.transferTo(out);
    }
    finally
    {
      out.close();
    }
  }

  /** Keeps the posted content in pFile and writes it back as text. */
  protected void DumpPost(InputStream pIn, PrintWriter pOut, File pFile) throws IOException
  {
    DumpPostedIntoFile(pFile, pIn);
    pOut.println("Posted content, " + pFile.length() + " bytes, kept in " + pFile + ":");
    InputStream in = new FileInputStream(pFile);
    try
    {
      pOut.println(new String(in.readAllBytes(), "UTF-8"));
    }
    finally
    {
      in.close();
    }
    pOut.flush();
  }

  /**
   * Stores the files of a posted multipart body in the folder pDir.
   * @return {ArrayList of the files, Hashtable of the other (form) parts by name}, or null after an
   * error answered through pHandler
   */
  protected Object[] ParseMultipartStream(HttpServletRequest pRequest, TResponseHandler pHandler, File pDir) throws IOException
  {
    ArrayList<File> files = new ArrayList<File>(3);
    Hashtable<String, String> fields = new Hashtable<String, String>();
    try
    {
      MimeMultipart mp = new MimeMultipart(new TRequestDataSource(pRequest));
      pDir.mkdirs();
      for (int i = 0; i < mp.getCount(); i++)
      {
        BodyPart bp = mp.getBodyPart(i);
        String fn = bp.getFileName();
        if (fn != null && new File(fn).getName().length() == 0)
        {
          continue;
        }
        if (fn != null)
        {
          File f = new File(pDir, new File(fn).getName());
          InputStream in = bp.getInputStream();
          try
          {
            DumpPostedIntoFile(f, in);
          }
          finally
          {
            in.close();
          }
          files.add(f);
        }
        else
        {
          String[] cd = bp.getHeader("Content-Disposition");
          String name = cd != null ? new ContentDisposition(cd[0]).getParameter("name") : null;
          InputStream in = bp.getInputStream();
          try
          {
            fields.put(name != null ? name : "part" + i, new String(in.readAllBytes(), "UTF-8"));
          }
          finally
          {
            in.close();
          }
        }
      }
    }
    catch (Throwable x)
    {
      iLogger.debug("", x);
      writeResponse(pHandler, sErrBadContent, "Problem parsing posted multipart content: " + x.toString());
      return null;
    }
    return new Object[] { files, fields };
  }

  private static class TRequestDataSource implements DataSource
  {
    private HttpServletRequest iRequest;

    TRequestDataSource(HttpServletRequest pRequest)
    {
      iRequest = pRequest;
    }

    public String getContentType()
    {
      return iRequest.getContentType();
    }

    public InputStream getInputStream() throws IOException
    {
      return iRequest.getInputStream();
    }

    public String getName()
    {
      return "request";
    }

    public OutputStream getOutputStream() throws IOException
    {
      throw new IOException("read only");
    }
  }

  /**
   * Launches a task of the ticket pTicSpec with the posted content as inputs (kept in the folder
   * pTmp: the files of a multipart body, else the body as one file named by the request parameter
   * "filename"), the request parameters as public parameter values. The task id or the error goes
   * into pHandler; the caller answers with pHandler.HandleTaskResponse().
   */
  protected void HandleGenericTaskLaunch(HttpServletRequest pRequest, TResponseHandler pHandler, String pTicSpec, int pPrio,
    BG_TUserInfo pUser, String pSourceType, String pSource, File pTmp, boolean pSync) throws IOException
  {
    AT_TTicket ticket = LoadTicket(pTicSpec, pHandler);
    if (!pHandler.isContinue())
    {
      return;
    }
    ArrayList<File> inputs = new ArrayList<File>(3);
    if (pRequest.getContentLength() != 0 && !"GET".equals(pRequest.getMethod()))
    {
      String ct = CheckContentType(pRequest, pHandler);
      if (!pHandler.isContinue())
      {
        return;
      }
      if (ct.startsWith("multipart/"))
      {
        Object[] parsed = ParseMultipartStream(pRequest, pHandler, pTmp);
        if (parsed == null || !pHandler.isContinue())
        {
          return;
        }
        inputs.addAll((ArrayList<File>) parsed[0]);
      }
      else
      {
        String fn = pRequest.getParameter("filename");
        File f = new File(pTmp, fn != null ? new File(fn).getName() : "posted.dat");
        DumpPostedIntoFile(f, pRequest.getInputStream());
        inputs.add(f);
      }
    }
    try
    {
      pHandler.setTaskId(LaunchTask(ticket, pPrio, pUser, pSourceType, pSource, ExtractRequestParameters(pRequest), inputs, true, pSync));
    }
    catch (Throwable x)
    {
      iLogger.error("Problem launching task of " + pTicSpec, x);
      pHandler.setError(sErrLaunch, "Problem launching task of " + pTicSpec + ": " + x.toString());
    }
  }

  /**
   * Creates a task of pTicket at the TaskManager with the files pInputs as inputs.
   * @param pPPValues public parameter values of the ticket, or null
   * @param pTempInputs the inputs are registered as temporary files of the task (removed with it)
   * @param pSync the caller waits for the task: the inputs are registered as known to the user
   * @return the id of the task
   */
  protected String LaunchTask(AT_TTicket pTicket, int pPrio, BG_TUserInfo pUser, String pSourceType, String pSource,
    Hashtable pPPValues, ArrayList pInputs, boolean pTempInputs, boolean pSync) throws Exception
  {
    if (pPrio != 0)
    {
      pTicket.SetPriority(pPrio);
    }
    if (pUser != null)
    {
      pTicket.SetUserName(pUser);
    }
    if (pSourceType != null)
    {
      pTicket.SetSourceType(pSourceType, pSource);
    }
    ArrayList<BG_TURL> urls = new ArrayList<BG_TURL>(pInputs.size() + 1);
    for (Object f : pInputs)
    {
      urls.add(BG_TURL.LocalToBG_TURL(((File) f).getAbsolutePath()));
    }
    if (urls.size() > 0)
    {
      pTicket.SetInputs(urls);
    }
    TM_TProxy tm = getELMFW().GetTMProxy();
    String id;
    if (pPPValues != null && pPPValues.size() > 0)
    {
      id = tm.CreateTaskPP(pTicket, new BG_TList(), false, pPPValues);
    }
    else
    {
      id = tm.CreateTask(pTicket, new BG_TList(), false);
    }
    iLogger.info("Launched task " + id + " (" + urls.size() + " inputs)");
    if (pTempInputs)
    {
      for (BG_TURL u : urls)
      {
        tm.RegisterTempFile(id, u, pSync);
      }
    }
    return id;
  }
}
