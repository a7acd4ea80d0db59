/*
 * Holds one milestone definition record (name, type, usage bits, nickname, colour, icon and
 * comments) and records which fields were set since the last clear. GetColsToUpd uses that record
 * to hand over only the changed columns, keyed by MS_IIF.sMSNCols, and ClearDirtyFlags resets it.
 * String setters trim their value and cut it to the per-column limits installed through
 * SetLengths. BG_Pack and BG_UnPack write and read the fields in one fixed order, and a leading
 * version tag decides whether the later fields follow. Colours are kept as a space-separated RGB
 * float string, and the icon helpers load an image file and fit it to 14 by 14 pixels.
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

public final class MS_TNameWrapper implements BG_IPackable, BG_IHumanReadable {
	/**
	 *  Usage flag for milestone names used for milestones.
	 */
	public static final short sMilestoneUsage = (short) 1;
	/**
	 *  Usage flag for milestone names used for products.
	 */
	public static final short sProductUsage = (short) 2;
	
	/**
	 * Version tags written first by BG_Pack; a version 1 stream carries only name, type, usage and
	 * dirty flags.
	 */
	private static final Short sVersion1 = new Short((short) 1);
	private static final Short sVersion2 = new Short((short) 2);
	
	/**
	 * Indexed like MS_IIF.sMSNCols, and -1 means no limit; the setters read index 0 for the name,
	 * 3 for the nickname and 6 for the comments.
	 */
	private static int[] sLengths =
		new int[MS_IIF.sMSNCols.length];
	static
	{
		for (int i = 0; i < sLengths.length; i++)
		{
			sLengths[i] = -1;
		}
	}
	/**
	 * Replaces the whole array, so the new one needs at least seven entries or setComments fails
	 * on index 6.
	 */
	static void SetLengths(int[] pLengths)
	{
		sLengths = pLengths;
	}
	
	/**
	 * Yields null when ImageIO cannot decode the file; otherwise the fitted image is re-encoded as
	 * PNG bytes.
	 */
	public static byte[] readIconBytes(File file) throws IOException {
		byte[] iconBytes = null;
		BufferedImage image = readIconImage(file);
		
		if (image != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos );
			iconBytes = baos.toByteArray();
		}
		return iconBytes;
	}
	
	public static BufferedImage readIconImage(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if ( image == null)
		{
			return null; 
		}

		// drawImage with a target size scales rather than crops: a 20x10 image gives width 14,
		// height 10, x 0, y 2, so it is squeezed to 14x10 and centred vertically on a transparent
		// 14x14 canvas.
		if ( (image.getWidth() != MS_TNameWrapper.sIconWidth) || 
				(image.getHeight() != MS_TNameWrapper.sIconHeight) ) {
			// resize to fit the Milestone ICON size
			int cropedWidth = (image.getWidth() > MS_TNameWrapper.sIconWidth ? MS_TNameWrapper.sIconWidth : image.getWidth());
			int cropedHeight = (image.getHeight() > MS_TNameWrapper.sIconHeight ? MS_TNameWrapper.sIconHeight : image.getHeight());
			int cropedX = 0;
			int cropedY = 0;
			
			if (cropedWidth < MS_TNameWrapper.sIconWidth ) {
				cropedX = (MS_TNameWrapper.sIconWidth - cropedWidth) / 2;
			}
			if (cropedHeight < MS_TNameWrapper.sIconHeight) {
				cropedY = (MS_TNameWrapper.sIconHeight - cropedHeight) / 2;
			}
			
			BufferedImage rescaled = new BufferedImage(MS_TNameWrapper.sIconWidth, MS_TNameWrapper.sIconHeight, BufferedImage.TYPE_INT_ARGB);
			
	        Graphics2D g = (Graphics2D) rescaled.getGraphics();
	        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	        g.drawImage(image, cropedX, cropedY, cropedWidth, cropedHeight, null);
	        g.dispose();
	        
	        image = rescaled;
		}
		
		return image;
	}
	
	@Override
	public boolean equals(Object pOther)
	{
		boolean result = false;
		// Equality uses only name and type, and it is false whenever this object's name is null.
		if (   (iName != null)
			&& (pOther != null)
			&& (pOther instanceof MS_TNameWrapper)
			&& iName.equals(((MS_TNameWrapper) pOther).getName()) )
		{
			result = (iType == ((MS_TNameWrapper) pOther).getType());
		}
		
		return result;
	}//	equals

	@Override
	public int hashCode()
	{
		// Built from the same two fields as equals, e.g. name hash h with type 2 gives h*31+2.
		return (((iName != null) ? iName.hashCode() : 0) * 31) + iType;
	}//	hashCode

	public String getName()
	{
		return iName;
	}

	public short getType()
	{
		return iType;
	}
	
	public short getUsage()
	{
		return iUsage;
	}

	public String getNickname()
	{
		return iNickname;
	}
	
	public Color getColor()
	{
		// Parses the stored string on each call, so it returns null when no colour is set or the
		// string is not three numbers.
		return StringToColor(iColor);
	}

	public byte[] getIcon()
	{
		return iIcon;
	}

	public String getComments()
	{
		return iComments;
	}
	
	String getColorAsString()
	{
		return iColor;
	}
	
	public String getDisplayName() {
		String displayName = getNickname();
		// A null or empty nickname falls back to the localized form of the name.
		if ( ((displayName == null) || (displayName.length() <= 0)) ) {
			displayName = Loc.translate(getName());
		}
		return displayName;
	}

	public boolean UsageMatches(short pUsage)
    {
        // True when any bit is shared, so a query of 3 matches both milestone (1) and product (2)
        // definitions.
        return (0 != (pUsage & iUsage));
    }//UsageMatches

	public boolean IsSystem()
	{
		// Type 0 marks a system definition.
		return (0 == iType);
	}

	public void setName(String pName)
	{
		if (pName != null)
		{
			// Trimming happens before truncation, so surrounding blanks do not use up the column
			// limit.
			pName = pName.trim();
		}
		iName = Truncate(pName, sLengths[0]);
		iDirtyFlags |= sFNam;
	}

	public void setType(short pType)
	{
		iType = pType;
		iDirtyFlags |= sFTyp;
	}

	public void setUsage(short pUsage)
	{
	    // Zero or negative usage is replaced by milestone usage, so a stored definition always has
	    // a positive usage.
	    if (0 >= pUsage)
	    {
	        pUsage = sMilestoneUsage;
	    }
	    
		iUsage = pUsage;
		iDirtyFlags |= sFUsage;
	}
	
	public void setNickname(String pNick)
	{
		if (pNick != null)
		{
			pNick = pNick.trim();
		}
		iNickname = Truncate(pNick, sLengths[3]);
		iDirtyFlags |= sFNick;
	}

	public void setColor(Color pColor)
	{
		iColor = ColorToString(pColor);
		iDirtyFlags |= sFColor;
	}

	void setColorAsString(String pColor)
	{
		// Stored verbatim with no parsing, unlike setColor.
		iColor = pColor;
		iDirtyFlags |= sFColor;
	}

	public void setIcon(byte[] pIcon)
	{
		iIcon = pIcon;
		iDirtyFlags |= sFIcon;
	}

	public void setComments(String pComments)
	{
		if (pComments != null)
		{
			pComments = pComments.trim();
		}
		iComments = Truncate(pComments, sLengths[6]);
		iDirtyFlags |= sFComm;
	}

	private boolean IsDirty(int pFlag)
	{
		return (0 != (pFlag & iDirtyFlags));
	}
	
	void ClearDirtyFlags()
	{
		iDirtyFlags = 0;
	}
	
	Hashtable<String, Serializable> GetColsToUpd()
	{
		Hashtable<String, Serializable> result =
			new Hashtable<>(5);

		// Null field values are sent as BG_TAnyNull.sInstance because a Hashtable cannot hold null
		// values.
		if (IsDirty(sFNam))
		{
			result.put(MS_IIF.sMSNCols[0], iName);
		}
		if (IsDirty(sFTyp))
		{
			result.put(MS_IIF.sMSNCols[1], new Short(iType));
		}
		if (IsDirty(sFUsage))
        {
            result.put(MS_IIF.sMSNCols[2], new Short(iUsage));
        }
		if (IsDirty(sFNick))
		{
			result.put(MS_IIF.sMSNCols[3],
					   (iNickname != null)
					     ? (Serializable) iNickname
						 : (Serializable) BG_TAnyNull.sInstance);
		}
		if (IsDirty(sFColor))
		{
			result.put(MS_IIF.sMSNCols[4],
					   (iColor != null)
					     ? (Serializable) iColor
						 : (Serializable) BG_TAnyNull.sInstance);
		}
		if (IsDirty(sFComm))
		{
			result.put(MS_IIF.sMSNCols[6],
					   (iComments != null)
					     ? (Serializable) iComments
						 : (Serializable) BG_TAnyNull.sInstance);
		}
		if (IsDirty(sFIcon))
		{
			// An empty icon array is sent the same way as no icon.
			if ((iIcon != null) && (iIcon.length > 0))
			{
				BG_TDataBlock dbicon = new BG_TDataBlock();
				dbicon.SetData(iIcon);
				result.put(MS_IIF.sMSNCols[5], dbicon);
			}
			else
			{
				result.put(MS_IIF.sMSNCols[5], BG_TAnyNull.sInstance);
			}
		}
	
		// Null instead of an empty table lets the caller skip the update when nothing changed.
		if (result.size() <= 0)
		{
			result = null;
		}
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void BG_Pack(BG_IOutputStream pOstream) throws IOException
	{
		// The write order here must match the read order in BG_UnPack exactly.
		pOstream.WriteObject(sVersion2);
		pOstream.WriteObject(iName);
		pOstream.PushBG_TInt32(iType);
		pOstream.PushBG_TInt32(iUsage);
		// Dirty flags travel with the object, so the receiver sees which fields are still pending.
		pOstream.PushBG_TInt32(iDirtyFlags);
		
		// A data block is always written, empty when there is no icon, so the reader can always
		// read one.
		BG_TDataBlock dbicon = new BG_TDataBlock();
		if ((iIcon != null) && (iIcon.length > 0))
		{
			dbicon.SetData(iIcon);
		}
		pOstream.WriteObject(iNickname);
		pOstream.WriteObject(iColor);
		pOstream.WriteObject(dbicon);
		pOstream.WriteObject(iComments);
	}//pack()

	/**
	 * {@inheritDoc}
	 */
	public final void BG_UnPack(BG_IInputStream pIstream) throws IOException
	{
		Short version = (Short) pIstream.ReadObject();
		iName = (String) pIstream.ReadObject();
		iType = (short) pIstream.PullBG_TInt32();
		iUsage = (short) pIstream.PullBG_TInt32();
		iDirtyFlags = pIstream.PullBG_TInt32();
		
		// For a version 1 stream the later fields are not read and keep whatever values this
		// object already had.
		if (version.equals(sVersion2))
		{
			iNickname = (String) pIstream.ReadObject();
			iColor = (String) pIstream.ReadObject();
			
			iIcon = null;
			BG_TDataBlock dbicon =
				(BG_TDataBlock) pIstream.ReadObject();
			// An empty block leaves iIcon null, so an empty icon and a missing icon both read back
			// as null.
			if (dbicon.GetSize() > 0)
			{
				iIcon = dbicon.GetData();
			}
			iComments = (String) pIstream.ReadObject();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void BG_WriteTo(PrintWriter pOstream)
		throws IOException
	{
		BG_THumanReadableOutputStream ostream =
			new BG_THumanReadableOutputStream(pOstream);

		BG_TDataBlock dbicon = new BG_TDataBlock();
		if ((iIcon != null) && (iIcon.length > 0))
		{
			dbicon.SetData(iIcon);
		}
		
		String indentStr = ostream.IndentString();
		
		ostream.WriteRawln("");
		
		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Version ] = ");
		// The dump always reports version 2, matching what BG_Pack writes.
		ostream.WriteObject(sVersion2);

		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Name ] = ");
		ostream.WriteObject(iName);
		
		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Type ] = ");
		ostream.WriteObject(new Integer(iType));

		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Usage ] = ");
		ostream.WriteObject(new Integer(iUsage));
		
		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Nickname ] = ");
		ostream.WriteObject(iNickname);

		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Color ] = ");
		ostream.WriteObject(iColor);

		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Icon ] = ");
		ostream.WriteObject(dbicon);
		
		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ Comments ] = ");
		ostream.WriteObject(iComments);
	
		ostream.WriteRaw(indentStr);
		ostream.WriteRaw("[ DirtyFlags ] = ");
		ostream.WriteObject(new Integer(iDirtyFlags));
	}//BG_WriteTo (HRO)
	
	/**
	 * {@inheritDoc}
	 * 
	 * Not implemented; does nothing.
	 */
	public void BG_ReadFrom(StreamTokenizer pIstream)
		throws IOException, BG_EHRSyntaxError
	{
	}//BG_ReadFrom (HRO)

	private static final String Truncate(String pStr, int pLength)
	{
		if ( pStr == null )
		{
			return pStr;
		}
		else if (pLength < 0)
		{
			return pStr;
		}

		// Example: "abcdef" with limit 4 gives "abcd"; a string exactly at the limit is returned
		// with the same content.
		if (  pStr.length() < pLength )
		{
			return pStr;
		}
		else
		{
			return pStr.substring(0, pLength);
		}
	}//Truncate

	private static final String ColorToString(Color pColor)
	{
		if (pColor == null)
		{
			return null;
		}

		String result = "";
		float[] colValues =
			pColor.getRGBColorComponents(null);
		for (int i = 0, limit = colValues.length; i < limit; i++)
		{
			// Chop off every digit after the 4th decimal place.
			int IntPart = (int) (colValues[i] * 10000);
			float NewValue = (float)IntPart/(float)10000;

			result += ( String.valueOf(NewValue) + " ");
		}

		return result.trim();
	}//ColorToString
	
	private static final Color StringToColor(String pStr)
	{
		if (pStr == null)
		{
			return null;
		}
		
		pStr = pStr.trim();
		StringTokenizer myToks = new StringTokenizer(pStr, " ");
		int numElems = myToks.countTokens();
		// Exactly three tokens are required, matching the three components written by
		// ColorToString.
		if (numElems != 3)
		{
			return null;
		}
		
		Color result = null;
		try
		{
			float[] elements = new float[3];
			int i = 0;
			while (myToks.hasMoreTokens())
			{
				elements[i] = Float.valueOf(myToks.nextToken()).floatValue();
				i++;
			}
		
			result = new Color(elements[0], elements[1], elements[2]);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
			
		return result;
	}//StringToColor

  public static final int sIconWidth = 14;
  public static final int sIconHeight = 14;

	/**
	 * One bit per field, set by the setters and tested by IsDirty when GetColsToUpd builds its
	 * table.
	 */
	private static final int sFNam = 0x0001; 
	private static final int sFTyp = 0x0002; 
	private static final int sFUsage = 0x0004; 
	private static final int sFNick = 0x0008; 
	private static final int sFColor = 0x0010;
	private static final int sFIcon = 0x0020;
	private static final int sFComm = 0x0040;

	private String iName;
	private short iType;
	private short iUsage;
	private String iNickname;
	private String iColor;
	private byte[] iIcon;
	private String iComments;

	/**
	 * Starts at zero, so a fresh object reports no changed columns until a setter runs.
	 */
	private int iDirtyFlags = 0;
}
