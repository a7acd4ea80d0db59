/*
 * Serves GET requests for XML reports, where the path after the servlet picks the kind: order,
 * job, plate, or a CDI device dashboard. Report producers come from the reporter stored in the
 * servlet context under "REPORTER", which must be present before requests arrive. A document that
 * is found is streamed back as UTF-8 XML; no result gives 404, an unknown prefix gives 501, and an
 * exception gives 500. Dashboard data is read through a device proxy created on first use.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.dorviza.server.dev.clt.DEV_TProxy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PL_TReportServlet extends HttpServlet
{
  private static Logger sLogger = Logger.getLogger (PL_TReportServlet.class) ;
  static final String sContentTypeXML  = "application/xml; charset=UTF-8" ;
  private static final String sOrder = "/order/" ;
  private static final String sJob = "/job/" ;
  private static final String sMP = "/plate/" ;
  private static final String sCdi = "/cdi/" ;
  
  private DEV_TProxy iDevProxy ;

  public String getServletInfo ()
  {
    return "PL_TReportServlet" ;
  }

  public void doGet (HttpServletRequest aReq, HttpServletResponse aResp)
    throws IOException, ServletException
  {
    String aDetails = "" ;
    String aReqPath = aReq.getPathInfo () ;

    try
    {
      // A missing, empty or bare "/" path redirects to the info index page.
      if (aReqPath == null || aReqPath.equals ("/") || aReqPath.length () <= 0)
      {
        aResp.sendRedirect ("/INFO/") ;  // jump to index page
      }
      else
      {
        PL_TReporter aReporter = (PL_TReporter)getServletContext ().getAttribute ("REPORTER") ;
        PL_TReportProducer aProducer = aReporter.createReportProducer () ;
        Document aDoc = null ;
        if (aReqPath.startsWith (sOrder) || aReqPath.startsWith (sJob) 
        || aReqPath.startsWith (sMP) || aReqPath.startsWith (sCdi))
        {
          // Only the value "1" turns on grouping per set; any other value or no parameter leaves
          // it off.
          boolean aGroupPerSet = "1".equals (aReq.getParameter ("groupperset")) ;
          if (aReqPath.startsWith (sOrder))
          {
            String aOrderId = aReqPath.substring (sOrder.length ()) ;
            // generate report
            String aSubOrderId = null ;
            // "/order/123/4" gives order "123" and sub-order "4"; a slash at position 0 is not
            // taken as a separator.
            int aPos = aOrderId.indexOf ('/') ;
            if (aPos > 0)
            {
              aSubOrderId = aOrderId.substring (aPos + 1) ;
              aOrderId = aOrderId.substring (0, aPos) ;
            }
            aDoc = aProducer.ProduceJobReportViaOrderId (aGroupPerSet, aOrderId, aSubOrderId) ;
          }
          else if (aReqPath.startsWith (sJob))
          {
            String aJobName = aReqPath.substring (sJob.length ()) ;
            // generate report
            aDoc = aProducer.ProduceJobReportViaName (aGroupPerSet, aJobName) ;
          }
          else if (aReqPath.startsWith (sMP))
          {
            String aMPName = aReqPath.substring (sMP.length ()) ;
            // generate report
            aDoc = aProducer.ProducePlateReport (aMPName, null) ;
          }
          else if (aReqPath.startsWith (sCdi))
          {
            String aDeviceName = aReqPath.substring (sCdi.length ()) ;
            // "/cdi/" with nothing after it is rejected before any device lookup.
            if (aDeviceName.length () <= 0)
            {
              aResp.sendError (HttpServletResponse.SC_NOT_FOUND, "PL_TReportServlet: specify the host name of a cdi") ;
              return ;
            }
            // A dashboard failure keeps its message in aDetails, so the 404 below carries that
            // message instead of the default text.
            try
            {
              aDoc = CDIDashboardInfo2XML (aProducer, aDeviceName, getCDIDashboardInfo (aDeviceName)) ;
            }
            catch (Throwable th)
            {
              aDetails = th.getMessage () ;
              sLogger.error ("Problem composing dashboard info for " + aDeviceName, th) ;
            }
          }

          // process
          if (aDoc != null)
          {
            aResp.setContentType (sContentTypeXML) ;
            // stream on XML representation
            aProducer.streamOn (aDoc, aResp.getOutputStream ()) ;
            aResp.setStatus (HttpServletResponse.SC_OK) ;
          }
          else
          {
            // The default text is used only when nothing more specific was recorded.
            if (aDetails.length () <= 0)
            {
              aDetails = "no job/order found corresponding to given path" ;
              if (aReqPath.startsWith (sCdi))
              {
                aDetails = "no cdi found corresponding to given path" ;
              }
            }
            aResp.sendError (HttpServletResponse.SC_NOT_FOUND, "PL_TReportServlet: " + aDetails + " for " + aReqPath) ;
          }
        }
        else
        {
          aResp.sendError (HttpServletResponse.SC_NOT_IMPLEMENTED,
                           "PL_TReportServlet: Unsupported Path: " + aReqPath) ;
        }
      }
    }
    catch (Throwable aT)
    {
      sLogger.error ("Problem handling HTTP-GET for " + aReqPath, aT) ;
      // aDetails is empty here unless a CDI lookup already failed and stored its message.
      aResp.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, aDetails) ;
    }
  }  
  
  /**
   * Synchronized so concurrent requests create at most one device proxy, built from the "MASTER"
   * context attribute.
   */
  private synchronized Hashtable<String, Object> getCDIDashboardInfo (String aDeviceName) throws Exception
  {
    if (iDevProxy == null)
    {
      String aMaster = (String)getServletContext ().getAttribute ("MASTER") ;
      iDevProxy = new DEV_TProxy (aMaster) ;
    }
    return iDevProxy.getCDIDashboardInfo (aDeviceName) ;
  }
  
  /**
   * Builds a CDI root element with a device attribute and one entry per dashboard key, and TIME
   * gets a unit attribute of "sec". Hashtable enumeration order is unspecified, so the order of
   * entries in the XML can vary. A Hashtable holds no null values, so every value here is
   * non-null.
   */
  private static Document CDIDashboardInfo2XML (PL_TReportProducer aProducer, String aDeviceName, Hashtable <String, Object> aDashboardInfo) throws Exception
  {
    Element anEle = aProducer.CreateDocumentRoot ("CDI") ;
    anEle.setAttribute ("device", aDeviceName) ;
    
    Enumeration <String> anEnum = aDashboardInfo.keys () ;
    while (anEnum.hasMoreElements ())
    {
      String aName = anEnum.nextElement () ;
      Object anO = aDashboardInfo.get (aName) ;
      String aUnitAtt = null ;
      String aValue = anO.toString () ;
      String aUnit = null ;
      if ("TIME".equals (aName))
      {
        aUnitAtt = "unit" ;
        aUnit = "sec" ;
      }
      aProducer.addXMLInfo (anEle, aName, aValue, aUnitAtt, aUnit) ;
    }
    
    return anEle.getOwnerDocument () ;
  }
}
