/*
 * Writes a PPML XML file from a sequence of consumer callbacks. Options must run first to record
 * the output path, and StartJob then opens the file and writes the header with the page trim box.
 * Page, reusable-object and mark calls append elements to the shared writer, and EndJob writes the
 * closing tags and releases it. Sizes and positions arrive in thousandths of an inch and are
 * converted to points, and every failure reaches the caller as a PPML_Exception.
 */
package com.ralletor.bg.core.frip.vardata.ppmllibj;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;

public class PPML_TVarDataConsumer implements IVarDataConsumer
{
	public static final String sPPMLLIBCREATOR = "CVarDataConsumerPPML";
	/**
	 * Formatted with %.2f, so the header's Creator attribute reads CVarDataConsumerPPML:1.01.
	 */
	public static final double sPPMLLIBVERSION = 1.01;

	/**
	 * A null locale makes printf apply no localization, so %.3f always writes '.' as the decimal
	 * separator, as the XML attributes need.
	 */
	private final static Locale L = null;

	/**
	 * Set by StartJob and cleared by EndJob; any write while it is null raises a
	 * NullPointerException, which is then wrapped.
	 */
	protected PrintWriter iOutput;

	/**
	 * Last ID handed out by GetNewID; it counts per instance, so the first reusable object gets 1.
	 */
	protected int iID = 0;
	protected String iOutputFileName;
	protected double iJobWidth;
	protected double iJobHeight;

	@Override
	public void Options(Hashtable aProperties)
		throws Exception
	{
		iOutputFileName = (String)aProperties.get("JD_OutputFile");
		if (iOutputFileName == null)
		{
			throw new PPML_Exception("Missing JD_OUTPUTFILE parameter.");
		}
		// Backslashes become forward slashes before the path reaches File in StartJob.
		iOutputFileName = iOutputFileName.replace('\\', '/');
	}

	@Override
	public void StartJob(Hashtable aProperties)
		throws Exception
	{
		try
		{
			// JD_PageSize must be a nested Hashtable holding Double values under JD_Width and
			// JD_Height.
			Hashtable pagesize = (Hashtable)aProperties.get("JD_PageSize");
			if (pagesize == null)
			{
				throw new PPML_Exception("Missing JD_PAGESIZE parameter.");
			}

			Double pagewidth  = (Double)pagesize.get("JD_Width");
			Double pageheight = (Double)pagesize.get("JD_Height");
			if (pagewidth == null)
			{
				throw new PPML_Exception("Missing JD_WIDTH parameter.");
			}
			else if (pageheight == null)
			{
				throw new PPML_Exception("Missing JD_HEIGHT parameter.");
			}
	
			// For example, a width of 8500 becomes 8500 * 72 / 1000 = 612 points and a height of
			// 11000 becomes 792.
			iJobWidth = mil2pt(pagewidth.doubleValue());
			iJobHeight = mil2pt(pageheight.doubleValue());
	
			// Open output file
			File f = new File(iOutputFileName);
			FileOutputStream fos = new FileOutputStream(f);
			OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(out);
			// PrintWriter records write errors instead of throwing them, so the catch blocks here
			// mostly see cast, lookup or open failures.
			iOutput = new PrintWriter(bw);
			if (iOutput == null)
			{
				throw new PPML_Exception("StartJob - Failed to open file " + iOutputFileName + " for writing.");
			}
	
			// Write document header
			iOutput.printf(L, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n");
			iOutput.printf(L, "<PPML Creator=\"%s:%.2f\">%n", sPPMLLIBCREATOR, sPPMLLIBVERSION);
			iOutput.printf(L, "  <DOCUMENT_SET>%n");
			iOutput.printf(L, "    <PAGE_DESIGN TrimBox=\"0 0 %.3f %.3f\"/>%n", iJobWidth, iJobHeight);
			iOutput.printf(L, "    <DOCUMENT>%n");
		}
		catch (Exception exc)
		{
			// Any PPML_Exception thrown above, such as a missing parameter, is caught here too and
			// wrapped a second time.
			throw new PPML_Exception(exc);
		}
	}

	@Override
	public void EndJob()
		throws Exception
	{
		try
		{
			// Write document trailer
			iOutput.printf(L, "    </DOCUMENT>%n");
			iOutput.printf(L, "  </DOCUMENT_SET>%n");
			iOutput.printf(L, "</PPML>%n");

			// Closing flushes the buffered writer; the trailer is not on disk until this runs.
			iOutput.close();
			iOutput = null;
		}
		catch (Exception exc)
		{
			throw new PPML_Exception(exc);
		}
	}

	@Override
	public void StartPage()
		throws Exception
	{
		try
		{
			iOutput.printf(L, "      <PAGE>%n");
		}
		catch (Exception exc)
		{
			throw new PPML_Exception(exc);
		}
	}

	@Override
	public void EndPage()
		throws Exception
	{
		try
		{
			iOutput.printf(L, "      </PAGE>%n");
		}
		catch (Exception exc)
		{
			throw new PPML_Exception(exc);
		}
	}

	@Override
	public int DefineReusableObject(Hashtable aProperties)
		throws Exception
	{
		try
		{
			String filename = (String)aProperties.get("JD_FileName");
			if (filename == null)
			{
				throw new PPML_Exception("Missing JD_FILENAME parameter.");
			}
	
			// JD_Format 7 maps to PDF and 8 to JLT; a missing key or any other value leaves out
			// the Format attribute.
			Integer fileformat = (Integer)aProperties.get("JD_Format");
			int fileformatint = 0;
			if (fileformat != null)
				fileformatint = fileformat.intValue();
			String format = null;
			switch (fileformatint) {
			case 7:  format = "application/pdf";	break;
			case 8:  format = "application/jlt";	break;
			}
	
			Double width  = (Double)aProperties.get("JD_Width");
			Double height = (Double)aProperties.get("JD_Height");
	
			int obj = GetNewID();
	
			iOutput.printf(L, "      <REUSABLE_OBJECT>%n");
			iOutput.printf(L, "        <OBJECT Position=\"0 0\">%n");
	
			iOutput.printf(L, "          <SOURCE");
			if (format != null)
				iOutput.printf(L, " Format=\"%s\"", format);
	
			// Dimensions is written only when both JD_Width and JD_Height are present.
			if (width != null && height != null)
				iOutput.printf(L, " Dimensions=\"%.3f %.3f\"", mil2pt(width.doubleValue()), mil2pt(height.doubleValue()));
	
			iOutput.printf(L, ">%n");
			iOutput.printf(L, "            <EXTERNAL_DATA Src=\"%s\"/>%n", getEscapeText(filename));
			iOutput.printf(L, "          </SOURCE>%n");
			iOutput.printf(L, "        </OBJECT>%n");
	
			iOutput.printf(L, "        <OCCURRENCE_LIST>%n");
			// The occurrence is named by the new ID in decimal, and the returned ID is what the ID
			// form of Mark points back to.
			iOutput.printf(L, "          <OCCURRENCE Name=\"%d\"/>%n", obj);
			iOutput.printf(L, "        </OCCURRENCE_LIST>%n");
	
			iOutput.printf(L, "      </REUSABLE_OBJECT>%n");
	
			return obj;
		}
		catch (Exception exc)
		{
			throw new PPML_Exception(exc);
		}
	}

	@Override
	public void Mark(double aXPosition, double aYPosition, int aObjectID)
		throws Exception
	{
		try
		{
			// Places an occurrence already written by DefineReusableObject, with aObjectID
			// matching its Name.
			iOutput.printf(L, "        <MARK Position=\"%.3f %.3f\">%n", mil2pt(aXPosition), mil2pt(aYPosition));

			iOutput.printf(L, "          <OCCURRENCE_REF Ref=\"%d\"/>%n", aObjectID);

			iOutput.printf(L, "        </MARK>%n");
		}
		catch (Exception exc)
		{
			throw new PPML_Exception(exc);
		}
	}

	@Override
	public void Mark(double aXPosition, double aYPosition, Hashtable aProperties)
		throws Exception
	{
		try
		{
			// Unlike the ID form of Mark, this writes the object inline inside the MARK, so it
			// gets no ID and cannot be referenced again.
			String filename = (String)aProperties.get("JD_FileName");
			if (filename == null)
			{
				throw new PPML_Exception("Missing JD_FILENAME parameter.");
			}
	
			Integer fileformat = (Integer)aProperties.get("JD_Format");
			int fileformatint = 0;
			if (fileformat != null)
				fileformatint = fileformat.intValue();
			String format = null;
			switch (fileformatint) {
			case 7:  format = "application/pdf";	break;
			case 8:  format = "application/jlt";	break;
			}
	
			Double width  = (Double)aProperties.get("JD_Width");
			Double height = (Double)aProperties.get("JD_Height");
	
			iOutput.printf(L, "        <MARK Position=\"%.3f %.3f\">%n", mil2pt(aXPosition), mil2pt(aYPosition));
	
			iOutput.printf(L, "          <OBJECT Position=\"0 0\">%n");
			iOutput.printf(L, "            <SOURCE");
			if (format != null)
				iOutput.printf(L, " Format=\"%s\"", format);
	
			if (width != null && height != null)
				iOutput.printf(L, " Dimensions=\"%.3f %.3f\"", mil2pt(width.doubleValue()), mil2pt(height.doubleValue()));
	
			iOutput.printf(L, ">%n");
			iOutput.printf(L, "              <EXTERNAL_DATA Src=\"%s\"/>%n", getEscapeText(filename));
			iOutput.printf(L, "            </SOURCE>%n");
			iOutput.printf(L, "          </OBJECT>%n");
	
			iOutput.printf(L, "        </MARK>%n");
		}
		catch (Exception exc)
		{
			throw new PPML_Exception(exc);
		}
	}

	protected double mil2pt(double aMil)
	{
		// Multiplies by 72 and divides by 1000, so 1000 becomes 72 points and 0 stays 0.
		return aMil * 72 / 1000;
	}

	protected int GetNewID()
		throws Exception
	{
		++iID;
		// The error is thrown only when the incremented counter equals 0.
		if (iID == 0)
		{
			throw new PPML_Exception("ID generator overflow");
		}
		return iID;
	}

	/**
	 * This escapes the five XML special characters and turns '\n' into the platform line
	 * separator, for example "a<b" becomes "a&lt;b". Empty input gives "", and null input throws.
	 */
	public static final String getEscapeText(String s)
	{
		StringBuffer str = new StringBuffer();

		char[] ch = s.toCharArray();
		String subst = null;

		int i, j;
		for (i = 0, j = 0; i < ch.length; ++i)
		{
			switch (ch[i])
			{
				case  60: subst = "&lt;";                                break;
				case  62: subst = "&gt;";                                break;
				case  38: subst = "&amp;";                               break;
				case  39: subst = "&apos;";                              break;
				case  34: subst = "&quot;";                              break;
				case  10: subst = System.getProperty("line.separator");  break;
			}
			if (subst != null)
			{
				// j marks the start of the run not yet copied, so the plain text before each
				// special character is flushed first; for "a<b", i = 1 appends "a" and "&lt;" and
				// sets j = 2.
				str.append(ch, j, i-j);
				str.append(subst);
				subst = null;
				j = i+1;
			}
		}
		// Copies the trailing run after the last substitution, the "b" in that example, or the
		// whole input when nothing matched.
		if (j < ch.length)
		{
			str.append(ch, j, i-j);
		}

		return str.toString();
	}
}
