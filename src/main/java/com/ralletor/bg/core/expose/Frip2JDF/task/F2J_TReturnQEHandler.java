/*
 * Handles a ReturnQueueEntry JMF message in two steps: it resolves the entry's URL to a local
 * file, then passes the method, file path and query string on as a parameter table. The second
 * step happens only when the HTTP path has the form /Return/Frip2JDF/<method>. cid references are
 * looked up among the message's related files, file URLs are mapped directly, and http or ftp URLs
 * are downloaded into a temporary folder named by the message ID. Resolution failures are only
 * logged; the method is still dispatched, just without P1.
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.io.File;
import java.net.URI;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.cip4.jdflib.jmf.JDFMessage;

/**
 * T-Marshall ReturnQueueEntry make message handler for F2J_TReturnQEFactory task
 ******************************************************************************/
class F2J_TReturnQEHandler extends JMF_IMessageHandler
  {
  private static Logger sLogger=Logger.getLogger(F2J_TReturnQEHandler.class);

  private final static String sBackToSenderPrefix="/Return/";
  final static String sReturnQueueEntry= "ReturnQueueEntry";
  private BGM_IHandler iBGMIHandler;


  F2J_TReturnQEHandler(JDFPMessage msg)
    {
    setMessage(msg);
    }
  void setBGMIHandler(BGM_IHandler bgmihandler){iBGMIHandler=bgmihandler;}

  /**
   * retrieve file and pass on HTP_Request for Execution..
   * @return response
   */
  public JDFPResponse handle()
    {
    String sMsgType = getMessage().getType();
    if (!sReturnQueueEntry.equals(sMsgType))//Validating the return type
      return null;
    File fFile = null;
    String sReqID = null;
    int rc=0;
    JDFMessage jdfmsg=getMessage().getMessage();
    // Only the URL of the first ReturnQueueEntryParams element is used.
    String sFileRef=jdfmsg.getReturnQueueEntryParams(0).getURL();

    sLogger.debug("handle for "+sMsgType+" URL:"+sFileRef);
    if (sFileRef != null && sFileRef.length()>0)
      {
      // resolve the URL and retrieve the file, no protocol means a cid
      String sPrefix;
      try
        {
        int idx = sFileRef.indexOf(':');
        sPrefix = idx <= 0 ? "cid:" : sFileRef.substring(0, idx + 1);
        if ("cid:".equals(sPrefix))
          fFile = JDF_TUtl.CidURL2File(sFileRef, getRelatedFiles());
        else if ("file:".equals(sPrefix))
          fFile = JDF_TUtl.FileURL2File(sFileRef);
        else if ("http:".equals(sPrefix) || "ftp:".equals(sPrefix))
          {
          File destDirParent = GetTempDir();
          File fDestDir = JDF_TUtl.CreaTempDir(destDirParent, jdfmsg.getID(), true);
          sReqID = jdfmsg.getID();
          int ipos = sFileRef.lastIndexOf('/');
          if ((ipos > 0) && (ipos < sFileRef.length() - 1))
            sReqID = sFileRef.substring(ipos + 1);
          fFile = new File(fDestDir, sReqID);
          boolean rslt = false;
          if ("http:".equals(sPrefix))
            rslt = JDF_TUtl.HttpURL2File(sFileRef, fFile);
          else if ("ftp:".equals(sPrefix))
            rslt = JDF_TUtl.FtpURL2File(new URI(sFileRef), fFile);
          // A failed download removes the partial file and any empty folders, so that P1 is left
          // out below.
          if (!rslt)
            {
            fFile.delete();
            JDF_TUtl.DeleteEmptyDirs(fDestDir);
            fFile = null;
            }
          }
        else
          sLogger.error("Received ReturnQueueEntry message with unsupported protocol "+sPrefix);
        }
      catch (Throwable th)
        {
        sLogger.error("Fetching URL of ReturnQueueEntry message failed for " + sFileRef,th);
        }
      if (fFile == null)
        {
        sLogger.error("Resolving failed for " + sFileRef);
        }
      }
    else
      {
      sFileRef=null;
      sLogger.error("Received a ReturnQueueEntry without URL=");
      }

    String sPathInfo=(String)GetContextObj("Http.PathInfo");

    if (sPathInfo==null || !sPathInfo.startsWith(sBackToSenderPrefix))
      {
      sLogger.error("ReturnQueueEntry unexpected pathInfo:" + sPathInfo);
      }
    else
      try
        {
        // For example, "/Return/Frip2JDF/Done" yields sRPCUnique "Frip2JDF" and sMeth "Done"; a
        // path without a second '/' makes substring throw, which the catch below logs.
        String sRest=sPathInfo.substring(sBackToSenderPrefix.length());
        int idx=sRest.indexOf('/');
        String sRPCUnique=sRest.substring(0,idx);
        String sMeth=sRest.substring(idx+1);
        String sQS=(String)GetContextObj("Http.QueryString");

        if ("Frip2JDF".equals(sRPCUnique))
          {
          sLogger.debug("Received ReturnQueueEntry message:"+fFile);
          //handle this ourself, re-marshall
          Hashtable ht=new Hashtable(5);
          ht.put("M", sMeth);
          if (fFile!=null)
            ht.put("P1", fFile.toString()); // "P1" should receive the FName
          if (sQS!=null)
            ht.put("P2", sQS);
          // The handler receiving this table is told that empty directories may be deleted.
          ht.put("DeleteEmptyDir", Boolean.TRUE);

          // Without a handler set, the message is dropped after the debug log.
          if (iBGMIHandler!=null)
            {
            iBGMIHandler.Process((BGM_TServer)null, ht);
            }

          }
        else // has to be to another machine
          {
          sLogger.error("No support to act as forwarder (RPC:"+sRPCUnique+" meth:"+sMeth+" "+sQS+")");
          }
        }
      catch (Throwable th)
        {
        sLogger.error("Failed forwarding to " + sPathInfo,th);
        }
    return getResponse();
    }
  }
