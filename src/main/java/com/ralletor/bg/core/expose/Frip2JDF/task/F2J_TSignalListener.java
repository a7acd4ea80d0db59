/*
 * Forwards a JMF signal to the BGM_IHandler when the HTTP path has the form
 * /Signal/<rpc>/<method>. The method goes in M, the whole message as a string in P1, and the query
 * string, if any, in P2. The rpc segment is not checked and no file is fetched. Exceptions are
 * logged and rethrown as JDF_ENotSupportedException; otherwise handle returns null.
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.dorviza.jdf.core.JDF_ENotSupportedException;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * T-Marshall SignalListener  make message handler for F2J_TReturnQEFactory task
 ******************************************************************************/
class F2J_TSignalListener extends JMF_IMessageHandler
  {
  private static Logger sLogger=Logger.getLogger(F2J_TSignalListener.class);

  private final static String sBackToSenderPrefix="/Signal/";
  private BGM_IHandler iBGMIHandler;

  F2J_TSignalListener(JDFPMessage msg)
    {
    setMessage(msg);
    }

  void setBGMIHandler(BGM_IHandler bgmihandler){iBGMIHandler=bgmihandler;}

  /**
   * pass the signal message on to the handler for Execution..
   * @return response
   */
  public JDFPResponse handle()
    {
    String sPathInfo = (String)GetContextObj("Http.PathInfo");
    sLogger.debug("handling:"+sPathInfo);
    try
      {
      if (sPathInfo != null && sPathInfo.startsWith(sBackToSenderPrefix))
        {
        String sRest = sPathInfo.substring(sBackToSenderPrefix.length());
        // A remainder without '/' makes substring throw, which surfaces as
        // JDF_ENotSupportedException.
        int idx = sRest.indexOf('/');
        String sRPCUnique = sRest.substring(0, idx);
        String sMeth = sRest.substring(idx + 1);
        if (sLogger.isDebugEnabled())
          sLogger.debug("RPC:" + sRPCUnique + " meth:" + sMeth + " path:" + sPathInfo);
        String sQS = (String)GetContextObj("Http.QueryString");

        Hashtable ht = new Hashtable(5);
        ht.put("M", sMeth);
        ht.put("P1", getMessage().write2String());
        if (sQS != null)
          ht.put("P2", sQS);

        if (iBGMIHandler!=null)
          iBGMIHandler.Process((BGM_TServer)null, ht);
        }
      }
    catch (Exception ex)
      {
      sLogger.error(ex);
      throw new JDF_ENotSupportedException(ex);
      }
    return null;
    }
  }
