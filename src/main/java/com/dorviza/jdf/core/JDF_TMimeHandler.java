package com.dorviza.jdf.core;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.cip4.jdflib.util.MimeUtil;

/**
 * Unpacks a MIME package (multipart/related, e.g. an .mjm file or a MIME JMF post) into a
 * folder: one file per part, named by the part's file name or else by its content id.
 */
public class JDF_TMimeHandler
{
	private static Logger sLogger = Logger.getLogger(JDF_TMimeHandler.class);

	/** Folder the parts are written to. */
	private File iUnPackDir;

	public JDF_TMimeHandler()
	{
	}

	/**
	 * @param aDir folder the parts are written to (created when missing)
	 */
	public void SetUnPackDir(File aDir)
	{
		iUnPackDir = aDir;
	}

	public File GetUnPackDir()
	{
		if (iUnPackDir == null)
			iUnPackDir = new File(System.getProperty("java.io.tmpdir"));
		return iUnPackDir;
	}

	/**
	 * Unpacks a MIME package.
	 * @param aIn the package
	 * @param aContentType its content type with the boundary (from the HTTP header), or null
	 *        when the stream starts with its own MIME headers (a file)
	 * @return one Object[] {File part, String content id (without "cid:" and brackets, may be
	 *         null)} per part, in the order of the package; empty for no package
	 */
	public Object[] Parse(InputStream aIn, String aContentType) throws Exception
	{
		Multipart vMulti;
		if (aContentType != null)
			vMulti = new MimeMultipart(new ByteArrayDataSource(aIn, aContentType));
		else
			vMulti = MimeUtil.getMultiPart(aIn);
		if (vMulti == null)
			return new Object[0];

		File vDir = GetUnPackDir();
		if (!vDir.exists())
			vDir.mkdirs();
		ArrayList<Object[]> vParts = new ArrayList<Object[]>();
		for (int i = 0; i < vMulti.getCount(); i++)
		{
			BodyPart vPart = vMulti.getBodyPart(i);
			String vCid = MimeUtil.getContentID(vPart);
			if (vCid != null)
			{
				if (vCid.startsWith("<") && vCid.endsWith(">"))
					vCid = vCid.substring(1, vCid.length() - 1);
				if (vCid.startsWith("cid:"))
					vCid = vCid.substring(4);
			}
			String vName = MimeUtil.getFileName(vPart);
			if (vName != null)
				vName = new File(vName.replace('\\', '/')).getName();
			if (vName == null || vName.length() == 0)
				vName = (vCid != null ? vCid : "part" + i).replaceAll("[\\\\/:*?\"<>|]", "_");
			if ((vName.indexOf('.') < 0) && MimeUtil.isJDFMimeType(vPart.getContentType()))
				vName += vPart.getContentType().indexOf("jmf") >= 0 ? ".jmf" : ".jdf";
			File vFile = new File(vDir, vName);
			for (int n = 1; vFile.exists(); n++)
				vFile = new File(vDir, n + "_" + vName);
			JDF_TUtl.Stream2File(vPart.getInputStream(), vFile);
			sLogger.debug("unpacked " + vFile + " cid:" + vCid);
			vParts.add(new Object[] {vFile, vCid});
		}
		return vParts.toArray();
	}
}
