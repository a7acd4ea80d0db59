/*
 * Client proxy that turns each request into a Hashtable, with the operation name under "M" and
 * arguments under "P1".."P5", sends it through one BGM_TClient RPC call and casts the answer.
 * Uploads, downloads and FTP work go instead over a dedicated connection opened by
 * SetupConnection2. The nested link object receives either a SocketChannel or an Exception through
 * its Observer update, and callers block in WaitUntilConnected or WaitUntilDone until one arrives.
 * The link then exchanges serialized request tables keyed by "cmd", plus raw file bytes, and
 * reports every state change and error to a caller-supplied Observer rather than throwing. The
 * upload chunk size and the sCBvE table are static, so all proxies in the JVM share them.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class NTF_TProxy implements M_IMailSender
{
   public static final String sDefaultMailTemplate = "default_mail";

   /**
    * Every RPC method and every link setup in this proxy goes through this one client, built with
    * the connection address and the name "JNotify".
    */
   private BGM_TClient iBGMClient;

   /**
    * Shared by all proxies; it stays null until SetCBvE is called or the first SendMail creates an
    * empty table.
    */
   private static Hashtable sCBvE = null;

   /**
    * Read at the start of each file's transfer loop and multiplied by 1024*1024 to cap one
    * transferTo call; the default 32 gives 33,554,432 bytes per call.
    */
   private static int       sUplChunkSize = 32; // In MB.

   static
   {
      try
      {
         // Integer.getInteger returns the default 32 when the system property is absent or not a
         // number; any Throwable, such as a security refusal to read properties, is swallowed, so
         // the default stays.
         sUplChunkSize = Integer.getInteger("upload.chunksize", 32).intValue();
      }
      catch(Throwable t)
      {}
   }

   public static void SetUploadChunkSize(int
   pChunkSize)
   {
      // Static, so the new size applies to every proxy and to the next file any link starts
      // sending, including links already open.
      sUplChunkSize = pChunkSize;
   }
   public static int GetUploadChunkSize()
   {
      return sUplChunkSize;
   }

   public NTF_TProxy(String pConAddr) throws Exception
   {
      iBGMClient = new BGM_TClient(pConAddr, "JNotify");
   }

   public NTF_TProxy(String pConAddr, boolean pUseNotifConFlag) throws Exception
   {
      if(pUseNotifConFlag)
      {
         iBGMClient = new BGM_TClient(pConAddr, "JNotify");
      }
      else
      {
         // Both branches give the client the same address and name; the false branch builds it
         // through the no-argument constructor and sets the address afterwards.
         iBGMClient = new BGM_TClient();
         iBGMClient.SetConnectionAddress(pConAddr, "JNotify");
      }
   }

   public void CancelConnection()
   {
      iBGMClient.CancelConnection();
   }

   public BGM_TClient GetBGMClient()
   {
      return iBGMClient;
   }

   void StopIt() throws Exception
   {
      Hashtable vParams = new Hashtable(1);
      vParams.put("M", "stopit");
      // Uses the RPC overload without a time allowance, unlike the other calls in this class.
      iBGMClient.RPC(vParams);
   }

   public void Reconfigure(BG_TTree pConfig, BG_TTree pSec) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "Reconfigure");
      // Hashtable.put throws NullPointerException on a null value, so absent arguments are left
      // out and the server sees a missing key instead; the same pattern recurs throughout this
      // class.
      if(pConfig != null)
      {
         vParams.put("P1", pConfig);
      }
      if(pSec != null)
      {
         vParams.put("P2", pSec);
      }

      // The first RPC argument is the time allowance granted to the call; Reconfigure variants get
      // more than the resource calls further down.
      iBGMClient.RPC(30000, vParams);
   }

   public void ReconfigAH() throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "ReconfigAH");

      iBGMClient.RPC(30000, vParams);
   }

   public void Reconfigure() throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      // Same server method as the two-argument form, but with neither P1 nor P2, so the server
      // receives no new tree.
      vParams.put("M", "Reconfigure");

      iBGMClient.RPC(45000, vParams); // Letting more time to reconfigure ...
   }

   public void TestEMail(final String pFrom, 
                         final String pTo, 
                         final String pCC)
   throws Exception
   {
      // Template and header are passed as null, so only P1 to P3 reach the server.
      this.TestEMail(null, pFrom, pTo, pCC, null);
   }

   /**
    ** @param pTemplate the template to use, or null.
    **/
   public void TestEMail(String pTemplate, 
                         String pFrom, 
                         String pTo, 
                         String pCC, 
                         BG_TTree pHeader)
   throws Exception
   {
      Hashtable vParams = new Hashtable(4);

      vParams.put("M", "TestEMail");
      // pFrom is put unconditionally, so a null sender makes Hashtable.put throw
      // NullPointerException before any RPC is sent.
      vParams.put("P1", pFrom);
      if(pTo != null)
      {
         vParams.put("P2", pTo);
      }
      if(pCC != null)
      {
         vParams.put("P3", pCC);
      }
      if(pTemplate != null)
      {
         vParams.put("P4", pTemplate);
      }
      if(pHeader != null)
      {
         vParams.put("P5", pHeader);
      }

      iBGMClient.RPC(90000, vParams); // Letting more time for this kind of
                                      // things ...
   }

   public String[] GetXMPBlocks(final BG_TURL pXML) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "XMPFetch");
      vParams.put("P1", pXML);

      Vector vBlocks = (Vector) iBGMClient.RPC(90000, vParams); // Letting more
                                                                // time for
                                                                // patient .. ;-)
      String[] vAnsw = null;
      // A null answer or an empty Vector both yield null rather than an empty array, so callers
      // must test for null; toArray would throw ArrayStoreException if an element were not a
      // String.
      if(vBlocks != null && vBlocks.size() > 0)
      {
         vAnsw = new String[vBlocks.size()];
         vBlocks.toArray(vAnsw);
      }

      return vAnsw;
   }

   public String XMPXPath(final BG_TURL pXML, String pPath) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "XMPXPath");
      vParams.put("P1", pXML);
      vParams.put("P2", pPath);

      // The answer is cast straight to String; XPath below differs only in the method name it
      // sends.
      return (String) iBGMClient.RPC(90000, vParams); // Letting more time for
                                                      // the patience .. ;-)
   }

   public String XPath(final BG_TURL pXML, String pPath) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "XPath");
      vParams.put("P1", pXML);
      vParams.put("P2", pPath);

      return (String) iBGMClient.RPC(90000, vParams); // Letting more time for
                                                      // the patience .. ;-)
   }

   public String FetchTemplate(String pTemplateId) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "FetchTempl");
      vParams.put("P1", pTemplateId);

      // The answer is cast straight to String, so a null answer comes back as null.
      return (String) iBGMClient.RPC(45000, vParams); // Letting more time for
                                                      // parsing this thingy.
   }

   /**
   ** @throws NTF_ETemplParseException as reported by the server.
   **/
   public boolean AddTemplate(String pTemplateId, String pTemplate)
   throws NTF_ETemplParseException, Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "AddTempl");
      vParams.put("P1", pTemplateId);
      vParams.put("P2", pTemplate);

      // The answer is unboxed directly, so the server must reply with a Boolean; a null reply
      // would throw NullPointerException here.
      return ((Boolean) iBGMClient.RPC(45000, vParams)).booleanValue(); // Letting
                                                                        // more
                                                                        // time
                                                                        // for
                                                                        // parsing
                                                                        // this
                                                                        // thingy.
   }

   /**
   ** @throws NTF_ETemplParseException as reported by the server.
   **/
   public boolean ModifyTemplate(String pTemplateId, String pTemplate)
   throws NTF_ETemplParseException, Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "MdfTempl");
      vParams.put("P1", pTemplateId);
      vParams.put("P2", pTemplate);

      // Same request shape and Boolean answer as AddTemplate, under a different method name.
      return ((Boolean) iBGMClient.RPC(45000, vParams)).booleanValue(); // Letting
                                                                        // more
                                                                        // time
                                                                        // for
                                                                        // parsing
                                                                        // this
                                                                        // thingy.
   }

   public String[] ListTemplates() throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "ListTemplates");

      Vector vTempls = (Vector) iBGMClient.RPC(45000, vParams); // Letting more
                                                                // time for
                                                                // parsing this
                                                                // thingy.
      String[] vAnsw = new String[vTempls.size()];
      // Unlike GetXMPBlocks, an empty answer gives an empty array, not null; the answer must be a
      // non-null Vector of Strings for copyInto to succeed.
      vTempls.copyInto(vAnsw);

      return vAnsw;
   }

   public boolean DeleteTemplate(String pTemplateId) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "DelTempl");
      vParams.put("P1", pTemplateId);

      // The Boolean answer is unboxed directly, as in AddTemplate.
      return ((Boolean) iBGMClient.RPC(45000, vParams)).booleanValue(); // Letting
                                                                        // more
                                                                        // time
                                                                        // for
                                                                        // parsing
                                                                        // this
                                                                        // thingy.
   }

   /**
    ** Sets the table sent along with every mail by SendMail; its "Subject"
    ** entry is overwritten there.
    **/
   public static void SetCBvE(final Hashtable pCBvE)
   {
      // Stored by reference in a static field, so every proxy sends this same table and SendMail's
      // put changes the caller's own table.
      sCBvE = pCBvE;
   }

   @Override
   public void SetAuthentication(String pUserid, String pPwd)
   {
      // Not Yet Implemented
   }

   public BG_TURL ProduceXMLNotif(final AT_TTicket pTicket, 
                                  final String pTempl, 
                                  final String pTo) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      // Ticket, template and recipient are all put unconditionally, so none of them may be null.
      vParams.put("M", "PrXML");
      vParams.put("P1", pTicket);
      vParams.put("P2", pTempl);
      vParams.put("P3", pTo);

      Object vAnsw = iBGMClient.RPC(85000, vParams); // Letting more time to do
                                                     // the whole job ...
      BG_TURL vResult = null;
      // Any answer that is not a BG_TURL, including null, yields null.
      if(vAnsw != null && vAnsw instanceof BG_TURL)
      {
         vResult = (BG_TURL) vAnsw;
      }

      return vResult;
   }

   @Override
   public void SendMail(M_TMsg pMail) throws Exception
   {
      // The table is created lazily and then given the same "Subject" on every call, so any
      // subject the caller stored there is replaced before it is sent as P2.
      if(sCBvE == null)
      {
         sCBvE = new Hashtable(1);
      }
      sCBvE.put("Subject", "Send Mail Problem."); //:-(
      
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "SendEMail");
      vParams.put("P1", pMail);
      vParams.put("P2", sCBvE);

      iBGMClient.RPC(45000, vParams); // Letting more time for sending mails :-)
   }

   @Override
   public void SetDebug(int pLevel)
   {
   // Not Yet Implemented
   }

   /**
   ** Checks if files on the server in the specified location would
   ** be overwritten if uploaded.
   **
   ** @param pDestis the location on the server to upload to.
   **
   ** @param pFiles a list of Files to copy into DESTI like a directory or
   **        a couple of files or both;
   **
   ** @return the server's answer on the files that would be overwritten,
   **         or null.
   **/
   public Vector VerifyUploadOverwrite(final BG_TURL pDestis, final File[] pFiles) throws Exception
   {
      // Only the last path element of each File is sent, so the server compares bare names against
      // pDestis; two local files with the same name in different folders appear twice.
      Vector vLoF = new Vector(pFiles.length);
      synchronized(vLoF)
      {
         for(int i=0; i<pFiles.length; i++)
         {
            vLoF.addElement(pFiles[i].getName());
         }
      }

      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "VUOW");
      vParams.put("P1", pDestis);
      vParams.put("P2", vLoF);

      Object vAnsw = iBGMClient.RPC(85000, vParams); // Letting more time to do
                                                     // the whole job ...
      Vector vResult = null;
      // A null answer or one of any other type gives null, which callers cannot tell apart from a
      // server that found nothing.
      if(vAnsw != null && vAnsw instanceof Vector)
      {
         vResult = (Vector) vAnsw;
      }

      return vResult;
   }

   /**
   ** Copy  a given set of FILEs towards the specified location.
   ** This operation is done synchronously;
   **
   ** @param pDestis the location on the server to upload to.
   **
   ** @param pFiles a list of Files to copy into DESTI like a directory or
   **        a couple of files or both;
   ** @param pMonitor receives the progress and error feedback.
   **/
   void UploadFiles(final File[] pFiles, final BG_TURL pDestis, final Observer pMonitor) throws Exception
   {
      // This flag is always false here, so UploadFiles always blocks until the push finishes or
      // the connection fails.
      boolean vCreateTransactionAthubVAR = false;
      
      TFilePusher vPusher = new TFilePusher(pMonitor);

      // In push-on-connect mode the whole transfer runs inside the pusher's update callback, so
      // destination and files must be set before SetupConnection2 is called.
      vPusher.SetPushOnConnected(true);
      vPusher.SetDestination(pDestis);
      // When every file is unreadable, SetFiles returns false, no connection is opened and the
      // method returns without error; the skipped files are reported only to pMonitor.
      if(vPusher.SetFiles(pFiles))
      {
         iBGMClient.SetupConnection2(vPusher, NTF_IIF.sUploadFiles);
         if(!vCreateTransactionAthubVAR)
         {
            // Returns once FlagAsDone runs in update's finally block or the connection is flagged
            // unconnectable, whichever comes first.
            vPusher.WaitUntilDone();
         }
      }
   }

   public NTF_IUploadLink GetUploadLink(final Observer pMonitor) throws Exception
   {
      TFilePusher vPusher = new TFilePusher(pMonitor);
      // Push-on-connect stays false, so connecting only sets the channel and flags; the caller
      // then drives PushFile, Push1File or PullFile.
      iBGMClient.SetupConnection2(vPusher, NTF_IIF.sUploadFiles);
      // Also returns when the connection failed; the link is returned anyway, its operations then
      // return 0 or null, and the failure has already gone to pMonitor.
      vPusher.WaitUntilConnected();
      
      return (NTF_IUploadLink) vPusher;
   }

   public NTF_IFtpLink GetFtpLink(final Observer pMonitor) throws Exception
   {
      // Same connect-and-wait sequence as GetUploadLink, but on the FTP endpoint and with a
      // TFtpLink.
      TFtpLink vFtpLink = new TFtpLink(pMonitor);
      iBGMClient.SetupConnection2(vFtpLink, NTF_IIF.sUploadFtpFiles);
      vFtpLink.WaitUntilConnected();
      
      return (NTF_IFtpLink) vFtpLink;
   }

   /**
    * Collects only the most recent Throwable, whether it arrives alone or inside the three-element
    * array GiveFeedBack builds; all other feedback is ignored.
    */
   private static class TSimpleDownloadMonitor implements Observer
   {
      private Throwable iLastExc;
      
      @Override
      public void update(Observable pObs, Object pArg)
      {
         if(pArg instanceof Throwable)
         {
            iLastExc = (Throwable) pArg;
         }
         else if(pArg instanceof Object[])
         {
            Object[] vArgs = (Object[]) pArg;
            // Any slot may hold the error: GiveFeedBack puts it in the third slot, but a server
            // exception can also arrive as info.
            for(int vI=0; vI<vArgs.length; vI++)
            {
               if(vArgs[vI] instanceof Throwable)
               {
                  iLastExc = (Throwable) vArgs[vI];
               }
            }
         }
      }

      Throwable getLastException()
      {
         return iLastExc;
      }
   }

   /**
   ** To ZIP the the given set of tickets into a .zip File located at the
   ** specified destination Meaning the zipping is done and the resulting
   ** file is being downloaded.
   **/
   public Hashtable<String, Object> ZipTickets(final Object pTickets, final File pDestis) throws Exception
   {
      // "Started" is put before the server's command info is merged, so a "Started" key in that
      // info would replace it.
      Hashtable<String, Object> vAnsw = new Hashtable<String, Object>(10);
      vAnsw.put("Started", new Date());

      Hashtable vParams = new Hashtable(3);
      vParams.put("M", "ZipT");
      vParams.put("P1", pTickets);

      // The server builds the zip before answering, hence the very large time allowance; its table
      // must contain "OutputURL" as a BG_TURL.
      Hashtable vCmdInfo = (Hashtable)iBGMClient.RPC(99999999, vParams); // Letting more time for a zip file generation.
      vAnsw.putAll(vCmdInfo);
      
      //////////////////////////////////////
      // *PHASE* #2:
      // Downloading the .zip :

      BG_TURL vOutputURL = (BG_TURL)vCmdInfo.get("OutputURL");
      // PullFile names the local copy after the source's FileName() inside the given folder, so
      // this path matches exactly where the download lands, next to pDestis.
      File vTmpFile = new File(pDestis.getParent(), vOutputURL.FileName());

      TSimpleDownloadMonitor vMon0 = new TSimpleDownloadMonitor();
      NTF_IUploadLink vUpLink = this.GetUploadLink(vMon0);

      // Bail out if the link could not be established.
      if(vMon0.getLastException() != null)
      {
         // GetUploadLink returns even after a failed connection; the monitor then holds the
         // exception from update, which is chained here.
         throw new Exception("Problem establishing a download link.", vMon0.getLastException());
      }

      // PullFile reports failures to the monitor rather than throwing, so success is judged by
      // its result and by whether the file exists afterwards.
      int vPulled = vUpLink.PullFile(vOutputURL, vTmpFile.getParentFile());
      vUpLink.Close();

      // PullFile returns 1 only when every announced byte was written; checking the file as well
      // guards against a result of 1 with no file present.
      if(vPulled != 1 || !vTmpFile.exists())
      {
         Throwable vThrowable = vMon0.getLastException();
         String vStr4Mess = "Problem downloading .zip into " + vTmpFile;

         if(vThrowable == null)
         {
            throw new Exception(vStr4Mess);
         }
         throw new Exception(vStr4Mess, vThrowable);
      }

      // Deleting the generated file on the server
      try
      {
         // A failed server-side delete is only printed, because the zip is already local and the
         // download should still succeed.
         this.DeleteFile(vOutputURL);
      }
      catch(Throwable t)
      {
         // Keep calm and don't panic!
         t.printStackTrace();
      }

      // Any existing destination is removed first, since File.renameTo may fail on some platforms
      // when the target exists.
      if(pDestis.exists()) {pDestis.delete();}
      if(!vTmpFile.renameTo(pDestis))
      {
         // Problem moving the downloaded file to its destination ...
         throw new Exception("Problem moving "+vTmpFile+" towards "+pDestis);
      }
      
      // On success the answer holds "Started", the server's info, "Result" with the destination
      // path, and "Stopped".
      vAnsw.put("Result", pDestis.toString());
      vAnsw.put("Stopped", new Date());

      return vAnsw;
   }

   public boolean DeleteFile(final BG_TURL pFile) throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "DF");
      vParams.put("P1", pFile);

      Object vAnsw = iBGMClient.RPC(85000, vParams);
      Boolean vResult = Boolean.FALSE;
      // Any non-Boolean answer, including null, counts as false.
      if(vAnsw != null && vAnsw instanceof Boolean)
      {
         vResult = (Boolean) vAnsw;
      }

      return vResult.booleanValue();
   }

   public BG_TURL ImportUploadFolder() throws Exception
   {
      Hashtable vParams = new Hashtable(3);

      vParams.put("M", "IUF");

      // Uses a much shorter time allowance than the other RPC calls; any answer that is not a
      // BG_TURL yields null.
      Object vAnsw = iBGMClient.RPC(8000, vParams);
      BG_TURL vResult = null;
      if(vAnsw != null && vAnsw instanceof BG_TURL)
      {
         vResult = (BG_TURL) vAnsw;
      }

      return vResult;
   }

   /**
    * Base for links that own a dedicated socket. SetupConnection2 reports through update either
    * the SocketChannel or an Exception. Commands are then serialized request tables, each answered
    * by one object read back with ReadObj.
    */
   private static class TSrvLink implements Observer
   {
      // Members
      protected Observer iMonitor;

      /**
       * When set, it is added as "uid" to every request this link sends, including the closing
       * "stp".
       */
      protected String iUserId; 

      /**
       * One table reused for every command; each command clears it before filling, so keys from an
       * earlier command never reach the server.
       */
      protected Hashtable iReq;
      protected BGM_TByteArrayOutputStream iBuf;
      protected byte[] iInpBuffer;
      protected SocketChannel iSockCh;

      /**
       * iUnConnectable ends both wait loops, so callers are not blocked forever after a failed
       * connect. iCanceled is set only by Cancel and is checked before each command and inside
       * transfer loops.
       */
      protected boolean iUnConnectable = false;
      protected boolean iConnected = false;
      protected boolean iCanceled = false;
      protected boolean iDone = false;

      TSrvLink(final Observer pMoni)
      {
         iReq = new Hashtable(4);
         iMonitor = pMoni;
      }

      public Observer GetMonitor()
      {
         return iMonitor;
      }
      public void SetMonitor(final Observer pMoni)
      {
         iMonitor = pMoni;
      }

      synchronized void WaitUntilDone()
      {
         // The condition is rechecked after every wake-up; an interrupt is printed and waiting
         // continues, so this returns only on done or unconnectable.
         while(!iDone && !iUnConnectable)
         {
            try
            {
               wait();
            }
            catch(Throwable t)
            {
               t.printStackTrace();
            }
         }
      }
      synchronized void FlagAsDone()
      {
         iDone = true;
         // notifyAll wakes WaitUntilConnected waiters too; each rechecks its own condition and
         // goes back to waiting if it is unmet.
         notifyAll();
      }

      synchronized void WaitUntilConnected()
      {
         while(!iConnected && !iUnConnectable)
         {
            try
            {
               wait();
            }
            catch(Throwable t)
            {
               t.printStackTrace();
            }
         }
      }
      synchronized void FlagAsConnected()
      {
         iConnected = true;
         this.notifyAll();
      }

      synchronized void FlagAsUnConnectable()
      {
         iUnConnectable = true;
         this.notifyAll();
      }

      protected void WriteObj(final Object pData) throws Exception
      {
         // The buffer is created lazily and DoClose drops it, so it is rebuilt on the first write
         // after a close.
         if(iBuf == null) {iBuf = new BGM_TByteArrayOutputStream(2048);}
         
         if(iSockCh != null)
         {
            try
            {
               BGM_TSupport.WriteBlock(iSockCh.socket(), iBuf, pData);
            }
            catch(java.io.IOException e)
            {
               // The channel is dropped only when the socket is actually disconnected; later
               // writes and reads then fail at once with "Connection lost."
               if(!iSockCh.isConnected())
               {
                  iSockCh = null;
               }
               throw e;
            }
         }
         else
         {
            throw new IOException("Connection lost.");
         }
      }

      protected Object ReadObj() throws Exception
      {
         Object vAnsw = null;
         if(iSockCh != null)
         {
            byte[] vByAr;
            try
            {
               // Reads one length-delimited block; the server's errors come back as Exception
               // objects inside that block, not as thrown exceptions, so callers check the decoded
               // type.
               vByAr = com.ralletor.bg.core.server.bgmware.BGM_TSupport.ReadBlock(iSockCh.socket());
            }
            catch(java.io.IOException e)
            {
               if(!iSockCh.isConnected())
               {
                  iSockCh = null;
               }
               throw e;
            }
            ByteArrayInputStream vByStr = new ByteArrayInputStream(vByAr);
            BG_TInputStream vInStr = new BG_TInputStream(vByStr);
            vAnsw = vInStr.ReadObject();
         }
         else
         {
            throw new IOException("Connection lost.");
         }
         return vAnsw;
      }

      @Override
      public void update(Observable pObs, Object pArg)
      {
         if(pArg != null && pArg instanceof Exception)
         {
            // Flagged before the feedback call, so threads in a wait loop are released even if the
            // monitor's update throws.
            this.FlagAsUnConnectable();

            Exception vExc = (Exception) pArg;
            boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrUnConnectable, null, vExc);
            if(!vGiven) {vExc.printStackTrace();}
         }
         else
         {
            try
            {
               iSockCh = (SocketChannel) pArg;
               // The monitor hears sStateConnected before waiting threads are released; an
               // argument that is not a SocketChannel throws ClassCastException and is reported as
               // sErrUploading.
               GiveFeedBack(NTF_IUploadLink.sStateConnected, null, null);
               this.FlagAsConnected();
            }
            catch(Exception e)
            {
               boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrUploading, null, e);
               if(!vGiven) {e.printStackTrace();}
            }
         }
      }

      public void SetUserId(final String pId)
      {
         iUserId = pId;
      }

      public void Cancel()
      {
         // Only sets a flag; a transfer already running stops at its next check, and the socket
         // stays open until Close.
         iCanceled = true;
      }

      public void Close()
      {
         // Guarding here means Close on an already closed link does nothing, whereas DoClose would
         // report sErrIsClosed.
         if(iSockCh != null)
         {
            this.DoClose(true);
         }
      }

      protected void DoClose(boolean pGracefull) 
      {
         if(iSockCh != null)
         {
            try
            {
               GiveFeedBack(NTF_IUploadLink.sStateClosing, null, null);
               // The graceful path first sends an "stp" command so the server can end its side;
               // the forced path only closes the socket.
               if(pGracefull)
               {
                  iReq.clear();
                  iReq.put("cmd", "stp");
                  if(iUserId != null) {iReq.put("uid", iUserId);}

                  this.WriteObj(iReq);
               }

               // Ok, let's close it ...
               if(iSockCh != null)
               {
                  iSockCh.socket().close();
               }

               GiveFeedBack(NTF_IUploadLink.sStateClosed, null, null);
            }
            catch(Exception e)
            {
               boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrClosing, null, e);
               if(!vGiven) {e.printStackTrace();}
            }
            finally
            {
               // The finally block runs even after a failed close, so the link always ends without
               // channel or buffer and with iConnected false; iCanceled and iDone are left as they
               // were.
               iSockCh = null;
               iBuf=null;

               iConnected = false; // So that others may check it and know when
                                   // it's been closed or not.
            }
         }
         else
         {
            GiveFeedBack(NTF_IUploadLink.sErrIsClosed, null, null);
         }
      }

      /**
       * Returns false only when there is no monitor, which callers use to fall back to printing
       * the stack trace.
       */
      protected boolean GiveFeedBack(final Object pFBType, final Object pInfo, final Object pMore)
      {
         boolean vAnsw = true;
         if(iMonitor != null)
         {
            // With extras the monitor gets a three-element array {type, info, more}, otherwise the
            // bare type: GiveFeedBack(sErrUploading, f, e) sends {sErrUploading, f, e}, while
            // GiveFeedBack(sStateConnected, null, null) sends sStateConnected alone.
            if(pInfo != null || pMore != null)
            {
               Object[] vArr = new Object[3];
               vArr[0] = pFBType;
               vArr[1] = pInfo;
               vArr[2] = pMore;

               iMonitor.update(null, vArr);
            }
            else
            {
               iMonitor.update(null, pFBType);
            }
         }
         else
         {
            vAnsw = false;
         }
         
         return vAnsw;
      }
   }

   /**
    * Used in two ways: in batch mode, files set beforehand are pushed as soon as the connection
    * arrives; in link mode, the caller issues PushFile, Push1File and PullFile itself.
    */
   private static class TFilePusher extends TSrvLink implements NTF_IUploadLink
   {
      private File[] iFiles;
      private BG_TURL iDest;

      /**
       * True only in batch mode; it makes update push every file in iFiles and then close.
       */
      private boolean iPushOnConnected = false;

      TFilePusher(final Observer pMoni)
      {
         super(pMoni);
      }
      
      void SetDestination(final BG_TURL pDest)
      {
         iDest = pDest;
      }
      void SetPushOnConnected(boolean pPushOnConnected)
      {
         iPushOnConnected = pPushOnConnected;
      }

      @Override
      public void update(Observable pObs, Object pArg)
      {
         if(pArg != null && pArg instanceof Exception)
         {
            this.FlagAsUnConnectable();

            Exception vExc = (Exception) pArg;
            boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrUnConnectable, null, vExc);
            if(!vGiven) {vExc.printStackTrace();}
         }
         else
         {
            try
            {
               iSockCh = (SocketChannel) pArg;
               GiveFeedBack(NTF_IUploadLink.sStateConnected, null, null);
               this.FlagAsConnected();

               // Per-file counts are discarded and failures reach the monitor only as feedback, so
               // sStateCompleted does not mean that every file arrived.
               if(iPushOnConnected)
               {
                  for(int i=0; i<iFiles.length; i++)
                  {
                     this.PushFile(iFiles[i], iDest);
                  }

                  // Close sends "stp" and closes the socket before sStateCompleted is reported.
                  this.Close();

                  GiveFeedBack(NTF_IUploadLink.sStateCompleted, null, null);
               }
            }
            catch(Exception e)
            {
               boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrUploading, null, e);
               if(!vGiven) {e.printStackTrace();}
            }
            finally
            {
               // Done is flagged even after an exception so that WaitUntilDone in UploadFiles
               // returns; a failed connection releases it through iUnConnectable instead.
               if(iPushOnConnected)
               {
                  this.FlagAsDone();
               }
            }
         }
      }

      @Override
      public int PushFile(final File pFile, final BG_TURL pDestis)
      {
         // A null destination name keeps each file's own name; directories are walked recursively.
         return this.DoPushFile(pFile, pDestis, null);
      }
      /**
      ** Diff from "PushFile": here we take the name used on DESTI.
      **/
      @Override
      public int Push1File(final File pFile, final BG_TURL pDestis, 
                                             final String pDestiName)
      {
         // A missing file or a directory gives 0 without any feedback to the monitor.
         int vAnsw = 0;
         
         if(pFile.exists() && !pFile.isDirectory()) // A directory is not pushed here.
         {
            vAnsw = DoPushFile(pFile, pDestis, pDestiName);
         }

         return vAnsw;
      }

      /** 
      ** @param pDestiName the name to use at the destination, or null to
      **        keep the file's own name.
      **/
      private int DoPushFile(final File pFile, 
                             final BG_TURL pDestis, 
                             final String pDestiName)
      {
         // Returns the number of files uploaded, summed over a whole directory tree; when canceled
         // or unconnectable it returns 0 silently.
         int vCount = 0;
         
         if(!iCanceled && !iUnConnectable) // In this way we make sure that
                                           // we'll exit ...
         {
            if(iSockCh == null) // Server dropped me ...
                                // We're not usefull anymore.
            {
               GiveFeedBack(NTF_IUploadLink.sErrIsClosed, null, null);
            }
            else
            {
               if(pFile.isDirectory())
               {
                  vCount = this.DoPush1Dir(pFile, pDestis);
               }
               else
               {
                  vCount = this.DoPush1File(pFile, pDestis, pDestiName);
               }
            }
         }
         
         return vCount;
      }

      private int DoPush1Dir(final File pDir, 
                             final BG_TURL pDestis)
      {
         // The count covers uploaded files only; directories created with RemoteMkdir add nothing
         // to it.
         int vSubCount = 0;
         
         if(iCanceled)
         {
            return vSubCount;
         }
         
         GiveFeedBack(NTF_IUploadLink.sStateDirUploading, pDir, null);
      
         try
         {
            // The remote directory is the destination URL extended by the local directory's name.
            BG_TURL vDesti = new BG_TURL(pDestis, pDir.getName());
            File[] vFiles = pDir.listFiles();
         
            // First Check if probably there will be some files uploaded
            // Inside this local fodler. If so continue but if not mkdir is needed.
            for(int i=0; !iCanceled && i<vFiles.length; i++)
            {
               vSubCount += this.PushFile(vFiles[i], vDesti);
            }

            // Directories without any uploaded file get an explicit "md". For a folder a holding
            // only an empty folder b, b is created first, then a, which sees a count of 0 as well.
            if(vSubCount <= 0)
            {
               // We'll need to sent a Request to create this remote Directory.
               this.RemoteMkdir(vDesti, pDir);
            }
         }
         catch(Throwable t)
         {
            // listFiles returns null for an unreadable directory; the loop then throws, the
            // Throwable is printed, and sStateDirUploaded is still reported.
            t.printStackTrace();
         }

         GiveFeedBack(NTF_IUploadLink.sStateDirUploaded, pDir, null);
         
         return vSubCount;
      }

      private boolean RemoteMkdir(final BG_TURL pDestis, final File pDir)
      {
         boolean vAnsw = false;

         try
         {
            iReq.clear();
            iReq.put("cmd", "md");
            iReq.put("dest", pDestis);

            if(iUserId != null) {iReq.put("uid", iUserId);}

            if(iSockCh != null)
            {
               // Locking the channel keeps the request and its answer together when several
               // threads use the link; the fields are checked again inside the lock.
               synchronized(iSockCh)
               {
                  if(iSockCh != null && !iCanceled)
                  {
                     this.WriteObj(iReq);
            
                     Object vObj = this.ReadObj();
                     // True is reported as sStateMkdired, false returns silently, and any other
                     // answer, such as a server exception, is reported as sErrUplSrvExc.
                     if(vObj instanceof Boolean)
                     {
                        vAnsw = ((Boolean) vObj).booleanValue();
                        if(vAnsw)
                        {
                           GiveFeedBack(NTF_IUploadLink.sStateMkdired, pDir, "");
                        }
                     }
                     else
                     {
                        GiveFeedBack(NTF_IUploadLink.sErrUplSrvExc, pDir, vObj);
                     }
                  }
               }
            }
         }
         catch(Exception e)
         {
            boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrUploading, 
                                          pDir, e);
            if(!vGiven) {e.printStackTrace();}
         }
         
         return vAnsw;
      }

      private int DoPush1File(final File pFile, 
                              final BG_TURL pDestis, 
                              final String pDestiName)
      {
         int vAnsw = 0;

         if(iCanceled)
         {
            return vAnsw;
         }

         RandomAccessFile vRAFil = null;
         FileChannel vFileChannel = null;
         FileLock vLock = null;
         boolean vUpByLen = false;
         try
         {
            try
            {
               // First we'll try to lock the file ahead of uploading it!
               vRAFil = new RandomAccessFile(pFile, "rw");
            }
            catch(Throwable t)
            {
               System.out.println("Trying uploading without file lock(1) ..."+pFile.getName());
               vRAFil = new RandomAccessFile(pFile, "r");
               vUpByLen = true;
            }

            vFileChannel = vRAFil.getChannel();

            if(!vUpByLen)
            {
               try
               {
                  // tryLock returns null when another program holds an overlapping lock; that case
                  // skips the upload with sErrUplNoLock, while an exception here lets the upload
                  // go on unlocked.
                  vLock = vFileChannel.tryLock();
               }
               catch(Exception x)
               {
                  System.out.println("Trying uploading without file lock(2) ..."+pFile.getName());
                  vUpByLen = true;
               }
            }
            
            if(vUpByLen || vLock != null) // Maybe Locking didn't Work !?! ..
            {
               // The length is read once and sent in the request, and exactly that many raw bytes
               // follow on the socket right after the serialized table.
               long vSize = vFileChannel.size();
               iReq.clear();
               iReq.put("cmd", "upl");
               iReq.put("dest", pDestis);
               iReq.put("file", pDestiName == null? pFile.getName(): pDestiName);
               iReq.put("len", new Long(vSize));

               if(iUserId != null) {iReq.put("uid", iUserId);}

               if(iSockCh != null)
               {
                  synchronized(iSockCh)
                  {
                     if(iSockCh != null && !iCanceled)
                     {
                        GiveFeedBack(NTF_IUploadLink.sStateUploading, pFile, null);
                        this.WriteObj(iReq);
            
                        long vChunkSz = NTF_TProxy.sUplChunkSize
                                           *1024L // KiloBytes
                                           *1024L; // MegaBytes
         
                        long vByteSent = 0; // We trust on the future to be positive! :-)
                        // transferTo may move fewer bytes than asked, so the loop advances by the
                        // actual count; a 70 MB file with 32 MB chunks is asked for 32, 32 and 6
                        // MB when each call sends everything.
                        while(vByteSent < vSize)
                        {
                           long vByteReming = vSize - vByteSent;
                           if(vByteReming > vChunkSz)
                           {
                              vByteReming = vChunkSz;
                           }
         
                           long vTransfered = vFileChannel.transferTo(vByteSent, vByteReming, iSockCh);
         
                           if(vTransfered < 0)
                           {
                              throw new IOException();
                           }
         
                           vByteSent += vTransfered;

                           // Progress feedback carries the running byte total as a Long in the
                           // third slot.
                           GiveFeedBack(NTF_IUploadLink.sStateUploading, pFile, vByteSent);
                        } // While end
         
                        Object vObj = this.ReadObj();
                        // The server acknowledges with a Long byte count; only that counts as one
                        // uploaded file, and any other object is reported as a server exception.
                        if(vObj instanceof Long)
                        {
                           vAnsw = 1;
                           String vInfo = " ("+vObj+" bytes)";
                           GiveFeedBack(NTF_IUploadLink.sStateUploaded, pFile, vInfo);
                        }
                        else
                        {
                           GiveFeedBack(NTF_IUploadLink.sErrUplSrvExc, pFile, vObj);
                        }
                     }
                  }
               }
            }
            else // Lock required but not obtained
            {
               GiveFeedBack(NTF_IUploadLink.sErrUplNoLock, pFile, null);
            } 
         }
         catch(Exception e) // Any exception will lead to non-uploaded file.
         {
            boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrUploading, pFile, e);
            if(!vGiven) {e.printStackTrace();}
         }
         finally
         {
            try
            {
               // Release and close failures are ignored so that one does not stop the other; the
               // file is closed after every path, including a skipped upload.
               if(vLock != null) {vLock.release();}
            }
            catch(java.io.IOException e)
            {
               // Ignored.
            } 
            
            try
            {
               if(vRAFil != null) {vRAFil.close();}
            }
            catch(java.io.IOException e)
            {
               // Ignored.
            } 
            finally
            {
               vLock = null;
               vFileChannel = null;
               vFileChannel = null;
            }
         }
         
         return vAnsw;
      }

      @Override
      public int PullFile(final BG_TURL pSource, final File pDestis)
      {
         int vAnsw = 0; // Let's say it didn't go that well ...

         // When canceled or unconnectable, this returns 0 without feedback.
         if(iCanceled || iUnConnectable) // In this way we make sure that
                                         // we'll exit ...
         {}
         else if(iSockCh == null)
         {
            GiveFeedBack(NTF_IUploadLink.sErrIsClosed, null, null);
         }
         else
         {
            FileOutputStream vOutStr = null;
            try
            {
               if(!pDestis.exists())
               {
                  // pDestis is a folder; it is created with its parents when missing, and the file
                  // inside is named after the source and overwritten if present.
                  pDestis.mkdirs();
               }
               if(!pDestis.exists())
               {
                  throw new Exception("Problem with writing on folder:"+pDestis);
               }
               
               String vDestiName = pSource.FileName();
               vOutStr = new FileOutputStream(new File(pDestis, vDestiName));
               vAnsw = this.PullFile(pSource, vOutStr);
            }
            catch(Exception e)
            {
               boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrDownloading, pDestis, e);
               if(!vGiven) {e.printStackTrace();}
            }
            finally
            {
               // The stream is closed even when the pull fails, which may leave a partial file
               // behind; ZipTickets checks the result for this reason.
               try
               {
                  if(vOutStr != null)
                  {
                     vOutStr.close();
                  }
               }
               catch(Throwable t)
               {
                  // Ignored.
               }
               finally
               {
                  vOutStr = null;
               }
            }
         }
         
         return vAnsw;
      }

      /**
       ** Doing the pulling.
       ** Deals with all exceptions itself by informing Observers.
       ** 
       ** @return 0 if NON-OK, 1 if OK.
       **/
      @Override
      public int PullFile(final BG_TURL pSource, final OutputStream pDestis)
      {
         int vAnsw = 0; // Let's say it didn't go that well ...

         // Protocol: send "downl", receive either a Hashtable with "len" or an Exception object,
         // reply TRUE to accept the bytes or FALSE to refuse, then read exactly len raw bytes.
         if(iCanceled)
         {
            return vAnsw; // let's not care anymore ... :-)
         }

         try
         {
            iReq.clear();
            iReq.put("cmd", "downl");
            iReq.put("src", pSource);
            if(iUserId != null) {iReq.put("uid", iUserId);}

            if(iSockCh != null)
            {
               synchronized(iSockCh)
               {
                  if(iSockCh != null && !iCanceled)
                  {
                     GiveFeedBack(NTF_IUploadLink.sStateDownloading, pSource, null);
                     this.WriteObj(iReq);

                     Object vObj = this.ReadObj();
                     if(vObj instanceof Hashtable)
                     {
                        Hashtable vDownlInfo = (Hashtable) vObj;

                        // "len" must be a Long; otherwise the cast or unboxing throws and is
                        // reported as sErrDownloading.
                        long vSize = ((Long) vDownlInfo.get("len")).longValue();

                        long vTransfered = 0;
      
                        if(iInpBuffer == null)
                        {
                           iInpBuffer = new byte[2048];
                        }
      
                        long vOutCount = 0;
                        String vInfo;
                        // A null stream is treated like a cancel: the server is told FALSE and the
                        // result is 0.
                        if(!iCanceled && pDestis != null)
                        {
                           this.WriteObj(Boolean.TRUE); // Ok go ahead, we'r
                                                        // still there ... :-)
                           while(!iCanceled && vTransfered < vSize)
                           {
                              long vByteRem = vSize - vTransfered;
                              // Reads go in pieces of at most the 2048-byte buffer; a length of
                              // 5000 is read as 2048, 2048 and 904.
                              if(vByteRem > iInpBuffer.length) // Is the
                                                               // buffer big
                                                               // enough to
                                                               // jump one
                                                               // round ?
                              {
                                 vByteRem = iInpBuffer.length; // Saturating.
                              }
      
                              BGM_TSupport.ReadBytes(iSockCh.socket(), iInpBuffer, (int) vByteRem);
                              vTransfered += vByteRem;

                              // A failed local write is reported but reading goes on, so the
                              // announced bytes are still consumed; the written count then falls
                              // short and the result is 0.
                              try
                              {
                                 pDestis.write(iInpBuffer, 0, (int) vByteRem);
                                 vOutCount += vByteRem;
                              }
                              catch(Exception e)
                              {
                                 boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrDownloading, "", e);
                                 if(!vGiven) {e.printStackTrace();}
                              }
                           } // While end
                     
                           vInfo = " ("+vOutCount+" bytes)";
                           // 1 only when every announced byte was written; a cancel in the middle
                           // of the loop also leaves the count short.
                           vAnsw = (vOutCount == vSize)? 1: 0;
                        }
                        else // Canceled
                        {
                           vInfo = "Canceled.";
                           this.WriteObj(Boolean.FALSE); // Ok please stop
                                                         // sending data up
                                                         // the frickin pipe!!!
                        }

                        GiveFeedBack(NTF_IUploadLink.sStateDownloaded, "", vInfo); // Summarizing it all
                     }
                     else if(vObj instanceof Exception)
                     {
                        Exception e = (Exception) vObj;
                        boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrDownloading, "", e);
                        // A server-side failure arrives as an Exception object and is only
                        // reported; the result stays 0.
                        if(!vGiven) {e.printStackTrace();}
                     }
                  }
               }
            }
         }
         catch(Exception e)
         {
            boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrDownloading, "", e);
            if(!vGiven) {e.printStackTrace();}
         }

         // The end ...
         return vAnsw;
      }

      /** 
       ** Copies the given directories and readable files into the list to push;
       ** files that can't be opened are reported to the monitor and skipped.
       ** 
       ** @return Whether any files left ...
       **/
      boolean SetFiles(final File[] pFiles)
      {
         // Files [folder, missing.txt, ok.txt] leave [folder, ok.txt] and return true, with
         // missing.txt reported as sErrSourceUnAccessible; directories are kept without a check.
         ArrayList vByeList = new ArrayList(pFiles.length);

         File vItem;
         for(int i=0; i<pFiles.length; i++)
         {
            vItem = pFiles[i];
            
            if(vItem.isDirectory())
            {
               vByeList.add(vItem);
            }
            else // It's a file ...
            {
               try
               {
                  (new RandomAccessFile(vItem, "r")).close();
                  vByeList.add(vItem);
               }
               catch(Exception e)
               {
                  boolean vGiven = GiveFeedBack(NTF_IUploadLink.sErrSourceUnAccessible, vItem, e);
                  if(!vGiven) {e.printStackTrace();}
               }
            }
         }
         
         // Replaces any earlier list entirely; update reads this array when pushing on connect.
         iFiles = new File[vByeList.size()];
         vByeList.toArray(iFiles);
         
         return iFiles.length > 0;
      }
   }

   private static class TFtpLink extends TSrvLink implements NTF_IFtpLink
   {
      /**
       * Reset to sReady after every GetFile; sUnInitialized holds only before the first one, and
       * IsFtpGetting tells only whether the state is sFtpGetting.
       */
      private static final int sUnInitialized = 0;
      private static final int sReady = 1;
      private static final int sFtpGetting = 2;
      /**
      ** Somehow trying some kind of STATE MACHINE.
      **/
      private BG_TUInt8 iState = new BG_TUInt8(sUnInitialized);

      /**
       * State is read and written under iState's own monitor, not the channel's, so Close can
       * query it without waiting for a GetFile that holds the channel lock.
       */
      private void SetState(final int pState)
      {
         synchronized(iState)
         {
            iState.setValue(pState);
         }
      }

      private boolean IsFtpGetting()
      {
         boolean vAnsw = true;
         synchronized(iState)
         {
            vAnsw = (iState.intValue() == sFtpGetting);
         }

         return vAnsw;
      }
      
      private TFtpLink(final Observer pMoni)
      {
         super(pMoni);
      }

      @Override
      public void Close()
      {
         // A GetFile whose channel was closed this way fails at its next ReadObj, which is
         // reported as sErrFtpGetting and returns what was collected so far.
         if(iSockCh != null)
         {
           // While an FTP get is running, close without sending the stop command.
           this.DoClose(!this.IsFtpGetting());
         }
      }

      @Override
      public String ConnectFtp(final Hashtable pArgs)
      {
         String vAnsw = "/";
         boolean vOK = false;

         // pArgs is dereferenced before the try, so a null table throws to the caller; HOST is
         // used only in feedback, and the whole table is sent as "dest".
         String vHost = (String) pArgs.get("HOST");

         try
         {
            GiveFeedBack(NTF_IFtpLink.sStateFtpConnecting, vHost, null);

            iReq.clear();
            iReq.put("cmd", "ftpcon");
            iReq.put("dest", pArgs);
            if(iUserId != null) {iReq.put("uid", iUserId);}

            if(iSockCh != null)
            {
               synchronized(iSockCh)
               {
                  if(iSockCh != null && !iCanceled)
                  {
                     this.WriteObj(iReq);
            
                     Object vObj = this.ReadObj();
                     // A String answer counts as success and becomes the result; a bare TRUE gives
                     // "/", FALSE gives null without feedback, and any other object is reported as
                     // sErrConnSrvExc.
                     if(vObj instanceof String)
                     {
                        vAnsw = (String) vObj;
                        vObj = Boolean.TRUE;
                     }
                     if(vObj instanceof Boolean)
                     {
                        vOK = ((Boolean) vObj).booleanValue();
                        if(vOK)
                        {
                           GiveFeedBack(NTF_IFtpLink.sStateFtpConnected, vHost, null);
                        }
                     }
                     else
                     {
                        GiveFeedBack(NTF_IFtpLink.sErrConnSrvExc, pArgs, vObj);
                     }

                  }
               }
            }
         }
         catch(Exception e)
         {
            boolean vGiven = GiveFeedBack(NTF_IFtpLink.sErrConnSrvExc, pArgs, e);
            if(!vGiven)
            {
               e.printStackTrace();
            }
         }
         
         return vOK? vAnsw: null;
      }

      /**
      ** Fetches the given FTP file(s) into the destination and returns the
      ** URLs of what was downloaded.
      **/
      @Override
      public BG_TURL[] GetFile(final NTF_TFTPFile pSource, 
                               final BG_TURL pDestis, 
                               final boolean pDeleteRemoteFile,
                               final BG_TURL pBackUpLocation)
      {
         // Returns null only when already canceled; in every other case an array comes back, empty
         // when nothing was fetched.
         ArrayList vResults = new ArrayList(50);

         if(iCanceled)
         {
            return null;
         }

         try
         {
            iReq.clear();
            // The caller's source object is changed here before being sent as "file".
            pSource.SetFlag(2);
            iReq.put("cmd", "ftpget");
            iReq.put("dest", pDestis);
            iReq.put("file", pSource);
            iReq.put("delfil", pDeleteRemoteFile? Boolean.TRUE: Boolean.FALSE);
            if(pBackUpLocation != null) {iReq.put("bu", pBackUpLocation);}
            if(iUserId != null) {iReq.put("uid", iUserId);}

            if(iSockCh != null)
            {
               synchronized(iSockCh)
               {
                  if(iSockCh != null && !iCanceled)
                  {
                     this.SetState(sFtpGetting);

                     this.WriteObj(iReq);

                     NTF_TFTPFile vSourceResult = null;
                     Object vObj;
                     // The server sends one NTF_TFTPFile per file it starts and expects a Boolean
                     // after each, where TRUE asks it to stop; a file's URL is recorded when the
                     // next one starts or when "DOWNLOAD_DONE" arrives.
                     while(true)
                     {
                        vObj = this.ReadObj();
                        // For F1, F2, "DOWNLOAD_DONE" the results are F1's URL then F2's URL, each
                        // reported as sStateFtpGetted just before being replaced or at the end.
                        if(vObj instanceof NTF_TFTPFile)
                        {
                           if(vSourceResult != null)
                           {
                              vResults.add(vSourceResult.GetDownLoadedURL());
                              GiveFeedBack(NTF_IFtpLink.sStateFtpGetted, vSourceResult, null);
                           }

                           vSourceResult = (NTF_TFTPFile) vObj;
                           GiveFeedBack(NTF_IFtpLink.sStateFtpGetting, vSourceResult, null);

                           // Telling the server whether to stop.
                           this.WriteObj(iCanceled? Boolean.TRUE: Boolean.FALSE);
                        }
                        else if(vObj instanceof String)
                        {
                           // Strings other than "DOWNLOAD_DONE" are ignored and reading continues.
                           if(((String) vObj).equals("DOWNLOAD_DONE"))
                           {
                              if(vSourceResult != null)
                              {
                                 vResults.add(vSourceResult.GetDownLoadedURL());
                                 GiveFeedBack(NTF_IFtpLink.sStateFtpGetted, vSourceResult, null);
                                 vSourceResult = null;
                              }

                              break;
                           }
                        }
                        else // -> Exception !?!
                        {
                           // Any other object ends the loop; the file in progress at that point is
                           // not added to the results.
                           GiveFeedBack(NTF_IFtpLink.sErrFtpGetSrvExc, pSource, vObj);
                           break;
                        }
                     } // while end
                  }
               }
            }
         }
         catch(Exception e)
         {
            boolean vGiven = GiveFeedBack(NTF_IFtpLink.sErrFtpGetting, pSource, e);
            if(!vGiven) {e.printStackTrace();}
         }
         finally
         {
            // Runs after errors too, so the next Close sends "stp" again.
            this.SetState(sReady); // Ready for the next job.
         }

         BG_TURL[] vAnsw = new BG_TURL[vResults.size()];
         vResults.toArray(vAnsw);
         
         return vAnsw;
      }

   /**
   ** Asks the FTP server for the directories (and optionally the files)
   ** of the given location.
   **/
      @Override
      public NTF_TFTPFile[][] List(final String pFile, final boolean pInclFiles)
      {
         // Stays null when canceled, on a server exception or on an I/O error; pInclFiles is sent
         // only as "inclf".
         NTF_TFTPFile[][] vAnsw = null;
         if(iCanceled)
         {
            return vAnsw;
         }

         try
         {
            iReq.clear();
            iReq.put("cmd", "ftpdir");
            iReq.put("file", pFile);
            iReq.put("inclf", pInclFiles? Boolean.TRUE: Boolean.FALSE);
            if(iUserId != null) {iReq.put("uid", iUserId);}

            if(iSockCh != null)
            {
               synchronized(iSockCh)
               {
                  if(iSockCh != null && !iCanceled)
                  {
                     GiveFeedBack(NTF_IFtpLink.sStateFtpDiring, pFile, null);
                     this.WriteObj(iReq);

                     Object vObj = this.ReadObj();
                     if(vObj instanceof NTF_TFTPFile)
                     {
                        NTF_TFTPFile vAccFile = (NTF_TFTPFile) vObj;
                        // Row 0 holds the directories and row 1 the files taken from the single
                        // NTF_TFTPFile answer.
                        vAnsw = new NTF_TFTPFile[2][];
                        vAnsw[0] = vAccFile.GetDirs();
                        vAnsw[1] = vAccFile.GetFiles();
                        GiveFeedBack(NTF_IFtpLink.sStateFtpDired, vObj, null);
                     }
                     else
                     {
                        GiveFeedBack(NTF_IFtpLink.sErrFtpDirSrvExc, pFile, vObj);
                     }
                  }
               }
            }
         }
         catch(Exception e)
         {
            boolean vGiven = GiveFeedBack(NTF_IFtpLink.sErrFtpDiring, pFile, e);
            if(!vGiven) {e.printStackTrace();}
         }

         return vAnsw;
      }
   }

   public Vector<String> ListResources(String group) throws Exception
   {
      Hashtable req = new Hashtable(3);
      req.put("M", "RSCList");
      req.put("P1", group);
      // The answer is returned as it comes, unchecked; a null answer gives null.
      return (Vector<String>) iBGMClient.RPC(25000, req);
   }

   public boolean SaveResource(String group, String name, byte data[]) throws Exception
   {
      Hashtable req = new Hashtable(3);
      req.put("M", "RSCSave");
      req.put("P1", group);
      req.put("P2", name);
      // The bytes are wrapped in a BG_TDataBlock; Boolean.TRUE.equals turns null or any
      // non-Boolean answer into false without throwing.
      req.put("P3", new BG_TDataBlock(data));
      return Boolean.TRUE.equals(iBGMClient.RPC(25000, req));
   }

   public byte[] LoadResource(String group, String name) throws Exception
   {
      Hashtable req = new Hashtable(4);
      req.put("M", "RSCLoad");
      req.put("P1", group);
      req.put("P2", name);
      // The request also carries PZIPPED set to TRUE; the answer must be a BG_TDataBlock, and a
      // null answer throws NullPointerException at GetData.
      req.put("PZIPPED", Boolean.TRUE);
      BG_TDataBlock db = (BG_TDataBlock) iBGMClient.RPC(25000, req);
      return db.GetData();
   }

   public boolean RemoveResource(String group, String name) throws Exception
   {
      Hashtable req = new Hashtable(3);
      req.put("M", "RSCDel");
      req.put("P1", group);
      req.put("P2", name);
      // True only for a Boolean TRUE answer; any other answer gives false.
      return Boolean.TRUE.equals(iBGMClient.RPC(25000, req));
   }

   public boolean ExistsResource(String group, String name) throws Exception
   {
      Hashtable req = new Hashtable(3);
      req.put("M", "RSCExists");
      req.put("P1", group);
      req.put("P2", name);
      // Same rule as RemoveResource: only a Boolean TRUE answer reports that the resource exists.
      return Boolean.TRUE.equals(iBGMClient.RPC(25000, req));
   }
}
