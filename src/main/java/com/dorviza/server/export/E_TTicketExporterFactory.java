package com.dorviza.server.export;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

/**
 * Gathers what a ticket export needs (the servers, the helpers, the version of the master) and
 * makes the exporters; the export's files go to DATAROOT/Tmp/export.
 */
public class E_TTicketExporterFactory
{
   private String iMaster;
   private String iServerVersion;
   private String iBuildDate;
   private String iBuildNumber;
   private AT_TProxy iATProxy;
   private CFS_TProxy iCFSProxy;
   private J_TProxy iJProxy;
   private AT_ISWFTPPHelperFactory iSWFTHelperFactory;
   private E_IPaffer iPaffer;
   private DocumentBuilder iXMLParser;

   public void setMaster(String aMaster)
   {
      iMaster= aMaster;
   }

   public void setServerVersion(String aServerVersion)
   {
      iServerVersion= aServerVersion;
   }

   public void setBuildDate(String aBuildDate)
   {
      iBuildDate= aBuildDate;
   }

   public void setBuildNumber(String aBuildNumber)
   {
      iBuildNumber= aBuildNumber;
   }

   public void setATProxy(AT_TProxy aATProxy)
   {
      iATProxy= aATProxy;
   }

   public void setCFSProxy(CFS_TProxy aCFSProxy)
   {
      iCFSProxy= aCFSProxy;
   }

   public void setJProxy(J_TProxy aJProxy)
   {
      iJProxy= aJProxy;
   }

   public void setSWFTHelperFactory(AT_ISWFTPPHelperFactory aSWFTHelperFactory)
   {
      iSWFTHelperFactory= aSWFTHelperFactory;
   }

   public void setPaffer(E_IPaffer aPaffer)
   {
      iPaffer= aPaffer;
   }

   public void setXMLParser(DocumentBuilder aXMLParser)
   {
      iXMLParser= aXMLParser;
   }

   /**
    * The folder of the export's files, DATAROOT/Tmp/export (the working folder without DATAROOT).
    */
   private static File ExportFolder()
   {
      String lRoot= System.getProperty("DATAROOT");
      File lDir= new File(new File(lRoot != null ? lRoot : ".", "Tmp"), "export");
      lDir.mkdirs();
      return lDir;
   }

   /**
    * A new (empty) file for the zip of an export.
    */
   public File generateTempFile() throws IOException
   {
      return File.createTempFile("tickets_", ".zip", ExportFolder());
   }

   /**
    * A new folder name for the files of an export, made when aCreate is set.
    */
   public File generateTempFolder(boolean aCreate) throws IOException
   {
      File lFile= File.createTempFile("export_", "", ExportFolder());
      lFile.delete();
      if (aCreate && !lFile.mkdirs())
      {
         throw new IOException("Can't create " + lFile);
      }
      return lFile;
   }

   /**
    * An exporter with the settings of this factory.
    */
   public E_TTicketExporter createTicketExporter()
   {
      E_TTicketExporter lExp= new E_TTicketExporter(iATProxy, iSWFTHelperFactory, iXMLParser);
      lExp.setVersionInfo(iMaster, iServerVersion, iBuildDate, iBuildNumber);
      return lExp;
   }

   /**
    * Deletes a file or a folder with all it holds; null is ignored.
    * @return whether it is gone
    */
   public static boolean DeleteFile(File aFile)
   {
      if (aFile == null)
      {
         return true;
      }
      File[] lFiles= aFile.listFiles();
      if (lFiles != null)
      {
         for (int i= 0; i < lFiles.length; i++)
         {
            DeleteFile(lFiles[i]);
         }
      }
      return aFile.delete() || !aFile.exists();
   }
}
