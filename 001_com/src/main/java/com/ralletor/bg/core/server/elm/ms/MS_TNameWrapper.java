/*
 * Holds one named definition (name, type, usage bits, nickname, color, icon, comments) and records
 * which fields changed since the last ClearDirtyFlags. Each setter normalizes its value and sets
 * one bit in iDirtyFlags. GetColsToUpd turns only those bits into a table keyed by
 * MS_IIF.sMSNCols, so a store can update just the changed columns. The same fields are packed to a
 * binary stream in version 2 format, read back from version 1 or 2, and written as labeled text.
 * Static helpers load an icon file as a 14 by 14 PNG and convert colors to and from a
 * space-separated RGB string.
 */
package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

public final class MS_TNameWrapper implements BG_IPackable, BG_IHumanReadable
{
	/**
	 * Usage values are bit masks tested by UsageMatches; a usage of 3 matches both 1 and 2.
	 */
	public static final short sMilestoneUsage = 1;
	public static final short sProductUsage   = 2;

	/**
	 * Format markers: BG_Pack always writes version 2, and BG_UnPack reads the extra fields only
	 * when the stream says version 2.
	 */
	private static final Short sVersion1 = new Short((short)1);
	private static final Short sVersion2 = new Short((short)2);

	/**
	 * Maximum lengths for the string columns, indexed like MS_IIF.sMSNCols and shared by every
	 * instance; -1 makes Truncate a no-op until SetLengths installs real limits.
	 */
	private static int[] sLengths = new int[MS_IIF.sMSNCols.length];
	static
	{
		for (int i=0; i<sLengths.length; i++)
		{
			sLengths[i] = -1;
		}
	}

	/**
	 * Replaces the array rather than copying it; the setters read indexes 0, 3 and 6, so the array
	 * needs at least seven entries.
	 */
	static void SetLengths(int[] aLengths) { sLengths = aLengths; }

	/**
	 * One bit per field in iDirtyFlags, each a distinct power of two so the flags combine with OR.
	 */
	private static final int sFNam   =  1;
	private static final int sFTyp   =  2;
	private static final int sFUsage =  4;
	private static final int sFNick  =  8;
	private static final int sFColor = 16;
	private static final int sFIcon  = 32;
	private static final int sFComm  = 64;

	// private member variables
	private String  iName;
	private short   iType;
	private short   iUsage;
	private String  iNickname;
	private String  iColor;
	private byte[]  iIcon;
	private String  iComments;
	private int     iDirtyFlags = 0;

	public static final int sIconWidth = 14;
	public static final int sIconHeight = 14;

	/**
	 * Returns null when ImageIO cannot decode the file.
	 */
	public static byte[] readIconBytes(File aFile) throws IOException
	{
		byte[] rIcon = null;

		BufferedImage lIconImage = MS_TNameWrapper.readIconImage(aFile);
		if (lIconImage != null)
		{
			ByteArrayOutputStream rBaos = new ByteArrayOutputStream();
			ImageIO.write(lIconImage, "png", rBaos);

			rIcon = rBaos.toByteArray();
		}

		return rIcon;
	}

	/**
	 * Returns null when ImageIO finds no reader for the file, otherwise an image that is exactly
	 * 14 by 14.
	 */
	public static BufferedImage readIconImage(File aFile) throws IOException
	{
		BufferedImage rIconImage = ImageIO.read(aFile);
		if (rIconImage == null)
		{
			return null;
		}

		if (rIconImage.getWidth() != sIconWidth || rIconImage.getHeight() != sIconHeight)
		{
			// fix icon size
			int lDstWidth = rIconImage.getWidth() > sIconWidth ? sIconWidth : rIconImage.getWidth();
			int lDstHeight = rIconImage.getHeight() > sIconHeight ? sIconHeight : rIconImage.getHeight();

			int lDstX = 0;
			int lDstY = 0;

			if (lDstWidth < sIconWidth)
			{
				lDstX = (sIconWidth - lDstWidth) / 2;
			}

			if (lDstHeight < sIconHeight)
			{
				lDstY = (sIconHeight - lDstHeight) / 2;
			}

			// ARGB starts fully transparent, so the padding around a centered image stays clear.
			BufferedImage lFixedIcon = new BufferedImage(sIconWidth, sIconHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D)lFixedIcon.getGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2.drawImage(rIconImage, lDstX, lDstY, lDstWidth, lDstHeight, null);
			g2.dispose();
			g2 = null;

			rIconImage = lFixedIcon;
		}
		return rIconImage;
	}

	/**
	 * Only name and type decide equality. A wrapper with a null name equals nothing, itself
	 * included.
	 */
	public boolean equals(Object aO)
	{
		boolean rEqual = false;
		if (iName != null && aO != null && aO instanceof MS_TNameWrapper)
		{
			if (iName.equals(((MS_TNameWrapper)aO).getName()))
			{
				rEqual = iType == ((MS_TNameWrapper)aO).getType();
			}
		}
		return rEqual;
	}

	// public readers
	public String getName() { return iName; }
	public short getType() { return iType; }
	public short getUsage() { return iUsage; }
	public String getNickname() { return iNickname; }
	/**
	 * Parses the stored text on each call, so each call yields a new Color, or null when no color
	 * is set or the text is not three numbers.
	 */
	public Color getColor() { return StringToColor(iColor); }
	public byte[] getIcon() { return iIcon; }
	public String getComments() { return iComments; }

	String getColorAsString() { return iColor; }
	
	// The nickname when defined, otherwise the translated name.
	public String getDisplayName()
	{
		String rDisplayName = getNickname();
		// An empty nickname counts as undefined, just like null.
		if (rDisplayName == null || rDisplayName.length() <= 0) 
		{
			// translate full name.
			rDisplayName = Loc.translate(getName());
		}
		return rDisplayName;
	}

	/**
	 * True when the two masks share any bit; a zero mask on either side never matches.
	 */
	public boolean UsageMatches(short aUsage)
	{
		return (aUsage & iUsage) != 0;
	}

	public boolean IsSystem()
	{
		return iType == 0;
	}

	// public writers
	// BE AWARE: writers affect the dirty flags!!!

	public void setName(String aName)
	{
		// Trimming comes before truncation, so the limit in sLengths[0] applies to the trimmed
		// text; null stays null and still marks the field dirty.
		if (aName != null) aName = aName.trim();

		iName = Truncate(aName, sLengths[0]);

		iDirtyFlags |= sFNam;
	}

	public void setType(short aType)
	{
		iType = aType;

		iDirtyFlags |= sFTyp;
	}

	public void setUsage(short aUsage)
	{
		// After this setter the usage is at least 1.
		if (aUsage <= 0)
		{
			// NULL usage results in this valiue
			aUsage = sMilestoneUsage;
		}

		iUsage = aUsage;

		iDirtyFlags |= sFUsage;
	}

	public void setNickname(String aValue)
	{
		if (aValue != null) aValue = aValue.trim();

		iNickname = Truncate(aValue, sLengths[3]);

		iDirtyFlags |= sFNick;
	}

	public void setColor(Color aValue)
	{
		iColor = ColorToString(aValue);

		iDirtyFlags |= sFColor;
	}

	/**
	 * Stores the text as given; text that is not three numbers makes getColor return null.
	 */
	void setColorAsString(String aValue)
	{
		iColor = aValue;

		iDirtyFlags |= sFColor;
	}

	public void setIcon(byte[] aValue)
	{
		// Keeps the caller's array, so later changes to it show through getIcon and packing.
		iIcon = aValue;

		iDirtyFlags |= sFIcon;
	}

	public void setComments(String aValue)
	{
		if (aValue != null) aValue = aValue.trim();

		iComments = Truncate(aValue, sLengths[6]);

		iDirtyFlags |= sFComm;
	}

	// dirty flag management
	//

	private boolean IsDirty(int aFlag)
	{
		return (iDirtyFlags & aFlag) != 0;
	}

	void ClearDirtyFlags()
	{
		iDirtyFlags = 0;
	}

	/**
	 * Maps each dirty field's column name from MS_IIF.sMSNCols to its value. Hashtable rejects
	 * null values, so cleared fields are sent as BG_TAnyNull.sInstance. Returns null instead of an
	 * empty table when nothing is dirty. Flags are not cleared here.
	 */
	Hashtable<String, Serializable> GetColsToUpd()
	{
		Hashtable<String, Serializable> rColsToUpd = new Hashtable<String, Serializable>(5);
		if (IsDirty(sFNam))
		{
			rColsToUpd.put(MS_IIF.sMSNCols[0], iName);
		}
		if (IsDirty(sFTyp))
		{
			rColsToUpd.put(MS_IIF.sMSNCols[1], new Short(iType));
		}
		if (IsDirty(sFUsage))
		{
			rColsToUpd.put(MS_IIF.sMSNCols[2], new Short(iUsage));
		}
		if (IsDirty(sFNick))
		{
			rColsToUpd.put(MS_IIF.sMSNCols[3], iNickname == null ? BG_TAnyNull.sInstance : iNickname);
		}
		if (IsDirty(sFColor))
		{
			rColsToUpd.put(MS_IIF.sMSNCols[4], iColor == null ? BG_TAnyNull.sInstance : iColor);
		}
		if (IsDirty(sFComm))
		{
			rColsToUpd.put(MS_IIF.sMSNCols[6], iComments == null ? BG_TAnyNull.sInstance : iComments);
		}
		if (IsDirty(sFIcon))
		{
			// An empty icon array is treated like null and clears the column.
			if (iIcon != null && iIcon.length > 0)
			{
				BG_TDataBlock lIcon = new BG_TDataBlock();
				lIcon.SetData(iIcon);
				rColsToUpd.put(MS_IIF.sMSNCols[5], lIcon);
			}
			else
			{
				rColsToUpd.put(MS_IIF.sMSNCols[5], BG_TAnyNull.sInstance);
			}
		}

		if (rColsToUpd.size() <= 0)
		{
			rColsToUpd = null;
		}

		return rColsToUpd;
	}

	// BG_IPackable methods
	//
	public final void BG_Pack(BG_IOutputStream aStream) throws IOException
	{
		// The write order is the stream format; BG_UnPack reads the same sequence, so both must
		// change together. The dirty flags travel with the object.
		aStream.WriteObject(sVersion2);
		aStream.WriteObject(iName);
		aStream.PushBG_TInt32(iType);
		aStream.PushBG_TInt32(iUsage);
		aStream.PushBG_TInt32(iDirtyFlags);

		// new in version 2
		BG_TDataBlock iconDB = new BG_TDataBlock();
		if (iIcon != null && iIcon.length > 0)
		{
			iconDB.SetData(iIcon);
		}

		aStream.WriteObject(iNickname);
		aStream.WriteObject(iColor);
		aStream.WriteObject(iconDB);
		aStream.WriteObject(iComments);
	}

	public final void BG_UnPack(BG_IInputStream aStream) throws IOException
	{
		// Version 1 streams hold only the first five items, so nickname, color, icon and comments
		// keep whatever values this object already had.
		Short lVersion = (Short)aStream.ReadObject();
		iName = (String)aStream.ReadObject();
		iType = (short)aStream.PullBG_TInt32();
		iUsage = (short)aStream.PullBG_TInt32();
		iDirtyFlags = aStream.PullBG_TInt32();

		if (lVersion.equals(sVersion2))
		{
			iNickname = (String)aStream.ReadObject();
			iColor = (String)aStream.ReadObject();
			iIcon = null;

			BG_TDataBlock iconDB = (BG_TDataBlock)aStream.ReadObject();
			if (iconDB.GetSize() > 0)
			{
				iIcon = iconDB.GetData();
			}

			iComments = (String)aStream.ReadObject();
		}
	}

	// BG_IHumanReadable methods
	//
	public void BG_WriteTo(PrintWriter aWriter) throws IOException
	{
		// Each field is written after the stream's indent string and its label, starting with a
		// blank line; the icon goes out as a data block.
		BG_THumanReadableOutputStream lStream = new BG_THumanReadableOutputStream(aWriter);

		BG_TDataBlock lIconDB = new BG_TDataBlock();
		if (iIcon != null && iIcon.length > 0)
		{
			lIconDB.SetData(iIcon);
		}

		String lIndent = lStream.IndentString();

		lStream.WriteRawln("");
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Version ] = "); lStream.WriteObject(sVersion2);
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Name ] = "); lStream.WriteObject(iName);
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Type ] = "); lStream.WriteObject(new Integer(iType));
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Usage ] = "); lStream.WriteObject(new Integer(iUsage));
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Nickname ] = "); lStream.WriteObject(iNickname);
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Color ] = "); lStream.WriteObject(iColor);
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Icon ] = "); lStream.WriteObject(lIconDB);
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ Comments ] = "); lStream.WriteObject(iComments);
		lStream.WriteRaw(lIndent); lStream.WriteRaw("[ DirtyFlags ] = "); lStream.WriteObject(new Integer(iDirtyFlags));
	}

	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream lStream = new BG_THumanReadableInputStream(aTokenizer);

		// we dont use the input stream on this class
	}

	// -----------------------------------------------------------------
	// Internal utils

	private static final String Truncate(String aString, int aMaxLength)
	{
		// Returns the input unchanged when it is null, when the limit is negative (the -1
		// default), or when it is shorter than the limit. For "Approved" with limit 5 the result
		// is "Appro".
		if (aString == null) return aString;
		if (aMaxLength < 0) return aString;
		if (aString.length() < aMaxLength) return aString;

		return aString.substring(0, aMaxLength);
	}

	/**
	 * Components are cut, not rounded, to four decimals and joined by spaces, and alpha is
	 * dropped. Color(128, 64, 0) gives 0.50196 -> 0.5019 and 0.25098 -> 0.2509, so "0.5019 0.2509
	 * 0.0".
	 */
	private static final String ColorToString(Color aColor)
	{
		if (aColor == null) return null;

		String rColorString = "";
		float[] lComponents = aColor.getRGBColorComponents(null);
		for (float lComponent : lComponents)
		{
			lComponent = (float)((int)(lComponent * 10000f)) / 10000f;
			rColorString += String.valueOf(lComponent) + " ";
		}
		return rColorString.trim();
	}

	/**
	 * Needs exactly three space-separated floats from 0 to 1. "0.5019 0.2509 0.0" maps back to
	 * 128, 64, 0 because Color rounds each component times 255. Any other token count or a
	 * non-number gives null.
	 */
	private static final Color StringToColor(String aColor)
	{
		if (aColor == null) return null;

		aColor = aColor.trim();

		StringTokenizer lTokenizer = new StringTokenizer(aColor, " ");
		if (lTokenizer.countTokens() != 3)
		{
			return null;
		}

		Color rColor = null;

		try
		{
			float lComponents[] = new float[3];
			for (int i=0; lTokenizer.hasMoreTokens(); i++)
			{
				lComponents[i] = Float.valueOf(lTokenizer.nextToken()).floatValue();
			}

			rColor = new Color(lComponents[0], lComponents[1], lComponents[2]);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}

		return rColor;
	}
}
