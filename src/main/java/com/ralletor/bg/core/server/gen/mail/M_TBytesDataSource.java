/*
 * Wraps a name and an in-memory byte array as a read-only activation DataSource for mail
 * attachments, and packs both fields for the BG stream format. CreateMimeBodyPart turns it into a
 * base64 attachment part named after the stored name, whose content is read through
 * getInputStream. BG_Pack writes the name and then the data block, and BG_UnPack reads them back
 * in that same order, so the two must change together. The no-argument constructor leaves both
 * fields null until BG_UnPack fills them.
 */
package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.internet.MimeBodyPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class M_TBytesDataSource implements DataSource, Serializable, BG_IPackable {
	private String iName;
	private byte[] iData;
	
	public M_TBytesDataSource() {
	}

	public M_TBytesDataSource(String pName, byte[] pData) {
		iName = pName;
		iData = pData;
	}

	@Override
	public String getName() {
		return iName;
	}

	@Override
	public String getContentType() {
		return "application/octet-stream"; // TODO : use file types to determine mime type
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("unsupported");
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Each call gives a fresh stream over the same array, so the data can be read more than
		// once.
		return new ByteArrayInputStream(iData);
	}

	MimeBodyPart CreateMimeBodyPart() throws Exception {
		MimeBodyPart vMBP = new MimeBodyPart();
		vMBP.setFileName(iName);
		vMBP.setDataHandler(new DataHandler(this));
		vMBP.setHeader("Content-Transfer-Encoding","base64");
		return vMBP;
	}

	@Override
	public final void BG_Pack(BG_IOutputStream pBG_OutputStream) throws IOException {
		pBG_OutputStream.WriteObject(iName);
		pBG_OutputStream.WriteObject(new BG_TDataBlock(iData));
	}

	@Override
	public final void BG_UnPack(BG_IInputStream pBG_InputStream) throws IOException {
		iName = (String) pBG_InputStream.ReadObject();
		iData = ((BG_TDataBlock) pBG_InputStream.ReadObject()).GetData();
	}
}
