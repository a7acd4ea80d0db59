/*
 * Exchanges resources as MIME multipart messages. A POST body goes to a MIME input parser, which
 * unpacks parts into a temp folder and passes them to consumers from the repository kept in the
 * servlet context under "EA_RCR". A GET looks up a producer for its path in the repository under
 * "EA_RPR" and turns the request into properties. It then builds a mixed multipart whose first
 * part holds those properties and whose remaining parts hold the producer's content, and streams
 * that back. Both repositories must be in the servlet context before requests arrive; a missing
 * one makes the request fail with 500.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.dorviza.server.sync.base.S_IResourceProducer;
import com.dorviza.server.sync.base.S_TDataSource;
import com.dorviza.server.sync.base.S_TMimeInputParser;
import com.dorviza.server.sync.base.S_TMimeResourceHandler;
import com.dorviza.server.sync.base.S_TResourceConsumerRepository;
import com.dorviza.server.sync.base.S_TResourceProducerRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;

public class
W_TServletSync
extends W_TBaseServlet
{
  private static Logger sLogger =
    Logger.getLogger(W_TServletSync.class);

  /*..........................................................................*/


  public
  W_TServletSync()
  {
    super(sLogger);
  }

  /*..........................................................................*/


  public String
  getServletInfo()
  {
    return("W_TServletSync");
  }

  /*..........................................................................*/

  public void
  doPost(HttpServletRequest pRequest,
	 HttpServletResponse pResponse)
  throws IOException, ServletException
  {
    // The posted MIME body is parsed; each body-part is dispatched to the
    // appropriate consumer.
    sLogger.info("doPost");
    
    S_TResourceConsumerRepository rcRepo = 
      (S_TResourceConsumerRepository)
      getServletContext().getAttribute("EA_RCR");

    if (rcRepo == null)
    {
      pResponse.sendError(
	HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
	"No ResourceConsumer Repository in place.");
      return;
    }

    DocumentBuilder xmlParser =
      getXMLParser();

    // Parts are unpacked into a w_tservletsync folder under the temp folder, the same folder that
    // GET uses for producer requests.
    File xxml = new File(getTempFolder(),"w_tservletsync");
    if (!xxml.exists()) xxml.mkdirs();

    S_TMimeResourceHandler h = new S_TMimeResourceHandler();
    h.setResourceConsumerRepository(rcRepo);
    S_TMimeInputParser p = new S_TMimeInputParser();
    p.setResourceHandler(h);
    p.setUnPackDir(xxml);
    p.setXMLParser(xmlParser);
    try
    {
      // Parse errors of any kind are logged and answered with 500; on success this method writes
      // nothing to the response.
      p.Parse(pRequest.getInputStream());
    }
    catch (Throwable x_NEB_x)
    {
      String msg =
	"Problem parsing posted data:" + x_NEB_x.getMessage();
      sLogger.error(msg,x_NEB_x);
      pResponse.sendError(
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        msg);
    }
  }

  public void
  doGet(HttpServletRequest pRequest,
	HttpServletResponse pResponse)
  throws IOException, ServletException
  {
    // We always require that the GET is requesting a resource.
    // java mail will be used to compose the msg.
    sLogger.info("doGet");

    S_TResourceProducerRepository rpRepo =
      (S_TResourceProducerRepository)
      getServletContext().getAttribute("EA_RPR");

    if (rpRepo == null)
    {
      pResponse.sendError(
	HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
	"No ResourceProducer Repository in place.");
      return;
    }

    String pi = pRequest.getPathInfo();
    // Only "/" redirects; any other path, null included, is used as the producer lookup key.
    if ("/".equals(pi))
    {
      pResponse.sendRedirect("../sync1.html");
      return;
    }
    
    S_IResourceProducer rp;
    // A failing lookup is rethrown as ServletException, while a null producer is answered with 501
    // further down.
    try { rp = rpRepo.getResourceProducer(pi); }
    catch (Exception x_NEB_x) { throw new ServletException(x_NEB_x); }
 
    if (rp == null)
    {
      // Return nice error message!
      pResponse.sendError(
	HttpServletResponse.SC_NOT_IMPLEMENTED,
	"No producer for ResourceType in place:" + pi);
      return;
    }
    
    Properties reqProps = Request2Properties(pRequest);
    // Now we create the args for the producer...
    MimeMultipart out =
      new MimeMultipart("mixed");

    try
    {
      // First part: the request properties
      out.addBodyPart(S_IResourceProducer.CreateRequestPart(reqProps));
    }
    catch (Throwable x_NEB_x)
    {
      String msg = "Problem generating content(1)";
      sLogger.error(msg,x_NEB_x);
      pResponse.sendError(
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        msg);
      return;
    }

    // prod stays null until its request object is built, which is why the error paths check it
    // before cleaning up.
    S_IResourceProducer.TRequest prod = null;
    File dirx = new File(getTempFolder(),"w_tservletsync");
    if (!dirx.exists()) dirx.mkdirs();
    try
    {
      ArrayList content;
      try
      {
	// For a path beginning "/job", the job id must arrive as request parameter jid, which
	// Request2Properties stores as Parameter_jid; for example ?jid=7 gives "7".
	boolean job = pi.startsWith("/job");

	prod =
	  new S_IResourceProducer.TRequest(reqProps,dirx);

	if (job)
	{
	  // Prepare the job and pass its info on as the "Resource" property.
	  String jid = reqProps.getProperty("Parameter_jid");
	  if (jid == null)
	  {
	    throw new Exception("No jobid specified in URL.");
	  }
	  ELM_IPlugIn iELM = getELMPlugin();
	  Hashtable h = new Hashtable(5);
	  h.put("ElemType","job");
	  h.put("M","prepcpjob");
	  h.put("P1",jid);
	  // The prepare RPC must return Boolean true and the job info must be non-null. Either
	  // failure, or a non-Boolean result, throws and is reported as a 500 by the catch below.
	  boolean prepRes =
	    ((Boolean)iELM.DoDirectRPC(h)).booleanValue();

	  if (!prepRes)
	  {
	    throw new Exception("Problem preparing(1) job for downloading:" + jid);
	  }

	  Object o = iELM.GetJobInfo(jid);
	  if (o == null)
	  {
	    throw new Exception("Problem preparing(2) job for downloading:" + jid);
	  }

	  // put is used instead of setProperty because the job info is an arbitrary object, not a
	  // string.
	  reqProps.put("Resource",o);
	}

	// Let the producer build the content:
	content = rp.getResource(prod);
      }
      catch (Throwable x_NEB_x)
      {
	String msg =
	  "Problem generating content by " + rp.getClass();
	sLogger.error(msg,x_NEB_x);
	pResponse.sendError(
	  HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
	  msg);
	if (prod != null) prod.CleanUp();
	return;
      }

      // A producer that returns null still gets a well-formed reply: one string part named
      // "error".
      if (content == null)
      {
	String msg = "exception";
	content = new ArrayList(1);
	content.add(new S_TDataSource.TString("error",msg));
      }

      S_IResourceProducer.BuildUpMultipart(out,content);
    }
    catch (Throwable x_NEB_x)
    {
      String msg = "Problem generating content(3)";
      sLogger.error(msg,x_NEB_x);
      pResponse.sendError(
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        msg);
      if (prod != null) prod.CleanUp();
      return;
    }

    pResponse.setContentType("multipart/mixed");
        
    try
    {
      S_IResourceProducer.StreamMultipart(out,pResponse.getOutputStream(),true);
    }
    catch (Throwable x_NEB_x)
    {
      String msg = "Problem streaming content";
      sLogger.error(msg,x_NEB_x);
      pResponse.sendError(
        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        msg);
      prod.CleanUp();
      return;
    }

    // The producer's temporary data is released only after streaming has finished, on this path
    // and on the streaming-failure path alike.
    prod.CleanUp();
  }

  /**
   * Collects server info, request paths and the first value of each
   * request parameter.
   */
  protected Properties
  Request2Properties(HttpServletRequest pRequest)
  {
    Properties h = new Properties();

    // Add as initial parameters:
    h.setProperty("Server",getServletContext().getServerInfo());
    h.setProperty("Servlet",getClass().getName());

    String x;
    x = pRequest.getContextPath();
    if (x != null)
    {
      h.setProperty("ContextPath",x);
    }

    x = pRequest.getPathInfo();
    if (x != null)
    {
      h.setProperty("PathInfo",x);
    }

    x = pRequest.getQueryString();
    if (x != null)
    {
      h.setProperty("QueryString",x);
    }

    // Extract request parameters only:
    Enumeration e = pRequest.getParameterNames();

    while (e.hasMoreElements())
    {
      String pn = (String)e.nextElement();
      String[] pvs = pRequest.getParameterValues(pn);
      // Only the first value of a repeated parameter is kept; for ?a=1&a=2, Parameter_a is "1".
      // The prefix keeps parameter names from overwriting the fixed keys set above.
      h.setProperty("Parameter_" + pn,pvs[0]);
    }

    return(h);
  }
}
