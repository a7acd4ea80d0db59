/*
 * Wraps a named byte array as a read-only mail attachment source. The activation framework reads
 * the bytes through getInputStream, and CreateMimeBodyPart wraps this object in a base64 MIME part
 * whose file name is the stored name. BG_Pack and BG_UnPack write and read the name first and then
 * the data block, so the two methods must keep the same order.
 */
package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.MimeBodyPart;

public class M_TBytesDataSource implements DataSource, Serializable, BG_IPackable
{
   private String iName;
   private byte[] iData;

   /**
    * Leaves name and data null until BG_UnPack fills them.
    */
   public M_TBytesDataSource()
   {
      super();
   }

   public M_TBytesDataSource(String pName, byte[] pData)
   {
      super();
      iName = pName;
      iData = pData;
   }

   public String getName()
   {
      return iName;
   }

   /**
    * The type is fixed and does not depend on the file name's extension.
    */
   public String getContentType()
   {
      return "application/octet-stream";
   }

   public OutputStream getOutputStream() throws IOException
   {
      throw new IOException("unsupported");
   }

   /**
    * Each call returns a fresh stream over the same array, so the data can be read more than once.
    */
   public InputStream getInputStream() throws IOException
   {
      return new ByteArrayInputStream(iData);
   }

   MimeBodyPart CreateMimeBodyPart() throws Exception
   {
      MimeBodyPart attachment;

      attachment = new MimeBodyPart();
      attachment.setFileName(iName);
      attachment.setDataHandler(new DataHandler(this));
      attachment.setHeader("Content-Transfer-Encoding", "base64");
      return attachment;
   }

   public final void BG_Pack(BG_IOutputStream pOs) throws IOException
   {
      pOs.WriteObject(iName);
      pOs.WriteObject(new BG_TDataBlock(iData));
   }

   /**
    * Reads in the order BG_Pack writes; a stream holding other types fails with a
    * ClassCastException.
    */
   public final void BG_UnPack(BG_IInputStream pIs) throws IOException
   {
      iName = (String) pIs.ReadObject();

      BG_TDataBlock db = (BG_TDataBlock) pIs.ReadObject();
      iData = db.GetData();
   }
}
