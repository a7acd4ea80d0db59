/*
 * Turns tickets into a zip written to the caller's stream. The tickets come either by name from
 * the ticket server or as a single given ticket. For each swft ticket the tickets it refers to are
 * fetched through a helper and added. Every ticket is first written in human-readable form to a
 * file in a folder, then an export.xml manifest is written, and the manifest and ticket files are
 * zipped. Problems with a single ticket or reference become remarks and the export goes on, while
 * a failure while writing ends it with "Exception" in the report. setVersionInfo and setTempFolder
 * are optional: unset version values are left out of the manifest, and an unset folder means a
 * temporary one.
 */
package com.dorviza.server.export;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports tickets into a zip: each ticket, in its human-readable form, under tickets/<ticket
 * name>, with the tickets a workflow ticket (swft) refers to, and export.xml naming them with the
 * master and its version. Made by E_TTicketExporterFactory. The report: "Dependencies" ->
 * "Tickets" (ticket name -> zip entry), "Remarks" (ticket name -> Vector of [text, arguments...])
 * for what could not be exported, "Exception" when the export failed.
 */
public class E_TTicketExporter
{
   private static Logger sLogger= Logger.getLogger(E_TTicketExporter.class);

   static final String sManifest= "export.xml";
   static final String sTicketsFolder= "tickets";

   private final AT_TProxy iATProxy;
   /**
    * When the factory is null, no references are followed.
    */
   private final AT_ISWFTPPHelperFactory iSWFTHelperFactory;
   /**
    * When the parser is null, WriteManifest builds a default one.
    */
   private final DocumentBuilder iXMLParser;
   private String iMaster;
   private String iServerVersion;
   private String iBuildDate;
   private String iBuildNumber;
   /**
    * When null, each export makes its own temporary directory and deletes it afterwards; a folder
    * set here is left with its files.
    */
   private File iTempFolder;

   E_TTicketExporter(AT_TProxy aATProxy, AT_ISWFTPPHelperFactory aSWFTHelperFactory, DocumentBuilder aXMLParser)
   {
      iATProxy= aATProxy;
      iSWFTHelperFactory= aSWFTHelperFactory;
      iXMLParser= aXMLParser;
   }

   void setVersionInfo(String aMaster, String aServerVersion, String aBuildDate, String aBuildNumber)
   {
      iMaster= aMaster;
      iServerVersion= aServerVersion;
      iBuildDate= aBuildDate;
      iBuildNumber= aBuildNumber;
   }

   /**
    * The folder where the files of the zip are gathered.
    */
   public void setTempFolder(File aTempFolder)
   {
      iTempFolder= aTempFolder;
   }

   /**
    * Exports the tickets of the given names, read from the ticket server.
    */
   public Hashtable ExportTickets(Vector<String> aNames, OutputStream aOut)
   {
      // Insertion order follows the requested names, and a name given twice is kept once.
      Map<String, AT_TTicket> lTickets= new LinkedHashMap<String, AT_TTicket>();
      Hashtable<String, Vector<Vector<String>>> lRemarks= new Hashtable<String, Vector<Vector<String>>>();
      for (Iterator<String> it= aNames.iterator(); it.hasNext();)
      {
         String lName= it.next();
         try
         {
            // A ticket that fails to load is left out and only remarked on.
            lTickets.put(lName, iATProxy.Load(lName));
         }
         catch (Exception ex)
         {
            sLogger.warn("Can't load ticket " + lName, ex);
            Remark(lRemarks, lName, ex);
         }
      }
      return Export(lTickets, lRemarks, aOut);
   }

   /**
    * Exports the given ticket.
    */
   public Hashtable ExportTicket(AT_TTicket aTicket, OutputStream aOut)
   {
      Map<String, AT_TTicket> lTickets= new LinkedHashMap<String, AT_TTicket>();
      // A ticket without a name is stored and exported as "ticket".
      lTickets.put(aTicket.Name() != null ? aTicket.Name() : "ticket", aTicket);
      return Export(lTickets, new Hashtable<String, Vector<Vector<String>>>(), aOut);
   }

   /**
    * Each problem becomes a one-element Vector holding its message, or toString() when the message
    * is null, in a list kept per ticket name.
    */
   private static void Remark(Hashtable<String, Vector<Vector<String>>> aRemarks, String aName, Throwable aProblem)
   {
      Vector<Vector<String>> lList= aRemarks.get(aName);
      if (lList == null)
      {
         lList= new Vector<Vector<String>>(2);
         aRemarks.put(aName, lList);
      }
      Vector<String> lRemark= new Vector<String>(1);
      lRemark.addElement(aProblem.getMessage() != null ? aProblem.getMessage() : aProblem.toString());
      lList.addElement(lRemark);
   }

   /**
    * The tickets a workflow ticket refers to, by name; none for other tickets.
    */
   private Map<String, AT_TTicket> RefTickets(String aName, AT_TTicket aTicket, Hashtable<String, Vector<Vector<String>>> aRemarks)
   {
      Map<String, AT_TTicket> lRes= new LinkedHashMap<String, AT_TTicket>();
      // Only swft tickets are searched, and only when a helper factory was given.
      if (!"swft".equals(aTicket.TaskName()) || iSWFTHelperFactory == null)
      {
         return lRes;
      }
      try
      {
         AT_ISWFTPPHelper lHelper= iSWFTHelperFactory.MakeSWFTPPHelper();
         lHelper.setSWFTTicket(aTicket);
         try
         {
            Vector<String> lRefs= lHelper.ListRefResources();
            for (int i= 0; lRefs != null && i < lRefs.size(); i++)
            {
               String lRef= lRefs.elementAt(i);
               try
               {
                  // A null fetch result is skipped without a remark, while a reference that throws
                  // is remarked under the referring ticket and the loop goes on.
                  AT_TTicket lRefTic= lHelper.FetchResource(lRef);
                  if (lRefTic != null)
                  {
                     lRes.put(lRef, lRefTic);
                  }
               }
               catch (Exception ex)
               {
                  Remark(aRemarks, aName, ex);
               }
            }
         }
         finally
         {
            // The ticket is unset in finally, so the helper is released even when listing the
            // references fails.
            lHelper.unsetSWFTTicket();
         }
      }
      catch (Exception ex)
      {
         Remark(aRemarks, aName, ex);
      }
      return lRes;
   }

   /**
    * The zip entry of a ticket name: tickets/<name>, without leading separators or "..".
    */
   private static String EntryName(String aName)
   {
      // Backslashes become slashes, "..", becomes "_" and leading slashes are dropped: "..\a\b"
      // gives "tickets/_/a/b", "/x" gives "tickets/x", and "//" gives "tickets/ticket".
      String lName= aName.replace('\\', '/').replace("..", "_");
      while (lName.startsWith("/"))
      {
         lName= lName.substring(1);
      }
      return sTicketsFolder + "/" + (lName.length() > 0 ? lName : "ticket");
   }

   private Hashtable Export(Map<String, AT_TTicket> aTickets, Hashtable<String, Vector<Vector<String>>> aRemarks, OutputStream aOut)
   {
      Hashtable lReport= new Hashtable(5);
      Hashtable<String, String> lDone= new Hashtable<String, String>();
      File lFolder= iTempFolder;
      try
      {
         if (lFolder == null)
         {
            lFolder= Files.createTempDirectory("export").toFile();
         }
         // the tickets and those they refer to (once each)
         Map<String, AT_TTicket> lAll= new LinkedHashMap<String, AT_TTicket>(aTickets);
         for (Map.Entry<String, AT_TTicket> e : aTickets.entrySet())
         {
            for (Map.Entry<String, AT_TTicket> r : RefTickets(e.getKey(), e.getValue(), aRemarks).entrySet())
            {
               if (!lAll.containsKey(r.getKey()))
               {
                  lAll.put(r.getKey(), r.getValue());
               }
            }
         }
         for (Map.Entry<String, AT_TTicket> e : lAll.entrySet())
         {
            String lEntry= EntryName(e.getKey());
            File lFile= new File(lFolder, lEntry);
            // Entry names can contain subfolders, which must exist before the file is opened.
            lFile.getParentFile().mkdirs();
            FileOutputStream lOS= new FileOutputStream(lFile);
            try
            {
               // The writer is only flushed, and the underlying file stream is closed in finally.
               PrintWriter lPW= new PrintWriter(new OutputStreamWriter(lOS, "UTF-8"));
               new BG_THumanReadableOutputStream(lPW).WriteObject(e.getValue());
               lPW.flush();
            }
            finally
            {
               lOS.close();
            }
            // An entry is recorded only once its file is written, so after a failure the report
            // lists just the tickets finished before it.
            lDone.put(e.getKey(), lEntry);
         }
         // The manifest lists every collected ticket, but a ticket gets an entry attribute only
         // when it was written.
         WriteManifest(new File(lFolder, sManifest), lAll, lDone);

         // finish() ends the zip without closing aOut, which stays with the caller.
         ZipOutputStream lZip= new ZipOutputStream(aOut);
         AddToZip(lZip, new File(lFolder, sManifest), sManifest);
         // The manifest comes first, and the ticket entries follow in the Hashtable's iteration
         // order, not in request order.
         for (Iterator<String> it= lDone.values().iterator(); it.hasNext();)
         {
            String lEntry= it.next();
            AddToZip(lZip, new File(lFolder, lEntry), lEntry);
         }
         lZip.finish();
         lZip.flush();
      }
      catch (Throwable ex)
      {
         sLogger.error("Ticket export failed", ex);
         // The failure goes into the report instead of being thrown to the caller.
         lReport.put("Exception", BG_EException.ThrowExc(ex));
      }
      finally
      {
         // Only a folder this call created is deleted.
         if (iTempFolder == null && lFolder != null)
         {
            E_TTicketExporterFactory.DeleteFile(lFolder);
         }
      }
      // "Dependencies" is always present, even after a failure.
      Hashtable lDeps= new Hashtable(2);
      lDeps.put("Tickets", lDone);
      lReport.put("Dependencies", lDeps);
      if (aRemarks.size() > 0)
      {
         lReport.put("Remarks", aRemarks);
      }
      return lReport;
   }

   private void WriteManifest(File aFile, Map<String, AT_TTicket> aTickets, Hashtable<String, String> aEntries) throws Exception
   {
      DocumentBuilder lParser= iXMLParser;
      if (lParser == null)
      {
         lParser= DocumentBuilderFactory.newInstance().newDocumentBuilder();
      }
      Document lDoc= lParser.newDocument();
      Element lRoot= lDoc.createElement("TicketExport");
      SetAttr(lRoot, "master", iMaster);
      SetAttr(lRoot, "version", iServerVersion);
      SetAttr(lRoot, "builddate", iBuildDate);
      SetAttr(lRoot, "buildnumber", iBuildNumber);
      // Local time, without a zone.
      SetAttr(lRoot, "created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
      lDoc.appendChild(lRoot);
      for (Map.Entry<String, AT_TTicket> e : aTickets.entrySet())
      {
         Element lEl= lDoc.createElement("Ticket");
         SetAttr(lEl, "name", e.getKey());
         SetAttr(lEl, "task", e.getValue().TaskName());
         SetAttr(lEl, "entry", aEntries.get(e.getKey()));
         lRoot.appendChild(lEl);
      }
      Transformer lTr= TransformerFactory.newInstance().newTransformer();
      lTr.setOutputProperty(OutputKeys.INDENT, "yes");
      FileOutputStream lOS= new FileOutputStream(aFile);
      try
      {
         lTr.transform(new DOMSource(lDoc), new StreamResult(lOS));
      }
      finally
      {
         lOS.close();
      }
   }

   private static void SetAttr(Element aEl, String aName, String aValue)
   {
      // Null values are left out instead of being written as attributes.
      if (aValue != null)
      {
         aEl.setAttribute(aName, aValue);
      }
   }

   private static void AddToZip(ZipOutputStream aZip, File aFile, String aEntry) throws Exception
   {
      aZip.putNextEntry(new ZipEntry(aEntry));
      InputStream lIS= new FileInputStream(aFile);
      try
      {
         byte[] lBuf= new byte[8192];
         int lRead;
         // Copies in 8192-byte chunks until read() returns -1 at the end of the file.
         while ((lRead= lIS.read(lBuf)) > 0)
         {
            aZip.write(lBuf, 0, lRead);
         }
      }
      finally
      {
         lIS.close();
      }
      aZip.closeEntry();
   }
}
