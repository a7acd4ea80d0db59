package com.dorviza.jdf.clt;

import java.io.File;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.Multipart;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.XMLDoc;
import org.cip4.jdflib.jmf.JDFCommand;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.util.MimeUtil;

/**
 * Packs a JDF into a MIME package (.mjm): the JDF, optionally preceded by a SubmitQueueEntry
 * JMF that refers to it, and optionally the files it refers to by local URL (their URLs
 * become cid: references to their parts).
 */
public class JDF_TMimePacker
{
	/** The package built so far. */
	private Multipart iPackage;

	public JDF_TMimePacker()
	{
	}

	/**
	 * Adds a JDF to the package.
	 * @param aJDF the JDF (its file URLs are changed into cid: when aExtendReferenced is set)
	 * @param aExtendReferenced also pack the files the JDF refers to
	 * @param aWithSubmitJMF put a SubmitQueueEntry JMF before the JDF
	 * @param aFileName file name of the JDF part, may be null
	 */
	public void AddJDF(JDFDoc aJDF, boolean aExtendReferenced, boolean aWithSubmitJMF, String aFileName) throws Exception
	{
		if (iPackage != null)
			throw new IllegalStateException("Package holds a JDF already.");
		JDFDoc vJMF = null;
		if (aWithSubmitJMF)
		{
			JDFJMF vRoot = JDFJMF.createJMF(JDFMessage.EnumFamily.Command, JDFMessage.EnumType.SubmitQueueEntry);
			JDFCommand vCommand = (JDFCommand) vRoot.getMessageElement(JDFMessage.EnumFamily.Command, 0);
			vCommand.appendQueueSubmissionParams();
			vJMF = vRoot.getOwnerDocument_JDFElement();
		}
		iPackage = MimeUtil.buildMimePackage(vJMF, (XMLDoc) aJDF, aExtendReferenced);
		if (aFileName != null)
		{
			BodyPart vJDFPart = iPackage.getBodyPart(vJMF != null ? 1 : 0);
			MimeUtil.setFileName(vJDFPart, new File(aFileName).getName());
		}
	}

	/**
	 * Writes the package to a file.
	 */
	public void Write2File(File aFile) throws IOException
	{
		if (iPackage == null)
			throw new IOException("Nothing to write: no JDF added.");
		if (MimeUtil.writeToFile(iPackage, aFile.getAbsolutePath(), null) == null)
			throw new IOException("Cannot write " + aFile);
	}
}
