package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS;

/**
 * One ink of a job or of a proofer's ink set: its name (the color book entry), its color book and,
 * for job inks, its color type (Normal, Transparent, Opaque, Background, Knife, ...).
 */
public class Ink
{
	private String iInkName;
	private String iBookName;
	private String iColorType;

	public Ink(String aInkName, String aBookName)
	{
		this(aInkName, aBookName, null);
	}

	public Ink(String aInkName, String aBookName, String aColorType)
	{
		iInkName = aInkName;
		iBookName = aBookName;
		iColorType = aColorType;
	}

	public String getInkName()
	{
		return iInkName;
	}

	public String getBookName()
	{
		return iBookName;
	}

	public String getColorType()
	{
		return iColorType;
	}

	/**
	 * A technical ink (a knife or technical color type) is no printing ink: it gets no patch in a
	 * verification strip.
	 */
	public static boolean isTechnicalInk(Ink aInk)
	{
		String lType = aInk.getColorType();
		return "Technical".equalsIgnoreCase(lType) || "Knife".equalsIgnoreCase(lType);
	}

	public String toString()
	{
		return iInkName + " (" + iBookName + ")";
	}
}
