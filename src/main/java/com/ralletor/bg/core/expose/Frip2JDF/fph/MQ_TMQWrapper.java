/*
 * Holds one record of thirty-three settings (text, numbers, a date and Y/N strings) and tracks
 * which fields changed since the last clear in two bit-mask words. Each setter truncates text to a
 * per-column limit from the static sLengths table, or compares numbers within a tolerance, and
 * stores and flags a value only when it really differs. GetColsToUpd turns the flagged fields into
 * a Hashtable keyed by names from PL_IIF.sMQsCols, while ToDict copies every non-null field under
 * the same keys. BG_Pack and BG_UnPack move the whole record, flags included, through a versioned
 * stream, and BG_WriteTo prints it as labelled text.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

/**
 * Equality and hashing use only the name, so two wrappers with different settings but the same
 * name count as equal in a Hashtable or set.
 */
public final class MQ_TMQWrapper
	implements Cloneable, BG_IPackable, BG_IHumanReadable
{
	/**
	 * Stream format versions: BG_Pack always writes sVersion6, and BG_UnPack compares the version
	 * it reads with the lower ones to decide which trailing field groups are present.
	 */
	private	static final			Short		sVersion1 = Short.valueOf((short) 1);
	private	static final			Short		sVersion2 = Short.valueOf((short) 2);
	private	static final			Short		sVersion3 = Short.valueOf((short) 3);
	private	static final			Short		sVersion4 = Short.valueOf((short) 4);
	private	static final			Short		sVersion5 = Short.valueOf((short) 5);
	private	static final			Short		sVersion6 = Short.valueOf((short) 6);

	/**
	 * Maximum text length per column, indexed by the column's position in PL_IIF.sMQsCols (name 0,
	 * plate type 1, output ticket 2 and so on). It is static, so one table governs every instance,
	 * and a negative entry means no truncation.
	 */
	private	static					int[]		sLengths;
	private	static					short[]		sCacheIdxs;

	/**
	 * Bits of iDirtyFlags1, one per field in declaration order, each a distinct power of two so
	 * several can be or-ed into one mask; for example sFPaused | sFMinFill = 8 + 32 = 40 marks
	 * both fields.
	 */
	public	static final			int			sFName = 1;
	public	static final			int			sFPlateType = 2;
	public	static final			int			sFOutputTicket = 4;
	public	static final			int			sFPaused = 8;
	public	static final			int			sFRotation = 16;
	public	static final			int			sFMinFill = 32;
	public	static final			int			sFDueDateAlarm = 64;
	public	static final			int			sFCreationDate = 128;
	public	static final			int			sFAutoplaceMode = 256;
	public	static final			int			sFTimeout1 = 512;
	public	static final			int			sFImgFrameTop = 1024;
	public	static final			int			sFImgFrameLeft = 2048;
	public	static final			int			sFImgFrameBottom = 4096;
	public	static final			int			sFImgFrameRight = 8192;
	public	static final			int			sFCutMarkMode = 16384;
	public	static final			int			sFPidFrame = 32768;
	public	static final			int			sFPidClipTxt = 65536;
	public	static final			int			sFPidExtendImg = 131072;
	public	static final			int			sFSolventSaver = 262144;
	public	static final			int			sFSolSavMargin = 524288;
	public	static final			int			sFSolSavFill = 1048576;
	public	static final			int			sFSolSavCellWidth = 2097152;
	public	static final			int			sFSolSavCellHeight = 4194304;
	public	static final			int			sFSolSavCellGap = 8388608;
	public	static final			int			sFKeepTogether = 16777216;
	/**
	 * Bits of iDirtyFlags2 for the image-mask group. They restart at 1 because they live in a
	 * separate word, so they must only be tested against iDirtyFlags2; sIMask and sFName are both
	 * 1.
	 */
	public	static final			int			sIMask  = 1;
	public	static final			int			sIMaskBorder  = 2;
	public	static final			int			sIMaskResolution  = 4;
	public	static final			int			sIMaskTiffOutput  = 8;
	public	static final			int			sIMaskMirrored  = 16;
	public	static final			int			sIMaskApplyToWhite  = 32;
	public	static final			int			sIMaskCompression  = 64;
	public	static final			int			sIMaskNegative  = 128;
	

	/**
	 * Hashtable keys used by GetColsToUpd, read from PL_IIF.sMQsCols when the class is
	 * initialised; the other columns are looked up by index where they are used.
	 */
	public	static final			String		sDueDateAlarm = PL_IIF.sMQsCols[6];
	public	static final			String		sMinFill = PL_IIF.sMQsCols[5];
	public	static final			String		sPaused = PL_IIF.sMQsCols[3];
	public	static final			String		sOutputTicket = PL_IIF.sMQsCols[2];
	public	static final			String		sRotation = PL_IIF.sMQsCols[4];
	public	static final			String		sAutoplaceMode = PL_IIF.sMQsCols[8];
	public	static final			String		sTimeout1= PL_IIF.sMQsCols[9];


	/**
	 * Record fields. Null means the field was never set or was not present in the stream. Y/N
	 * options are kept as the strings Y and N, and the getters supply defaults for null.
	 */
	private					String		iName;
	private					String		iPlateType;
	private					String		iOutputTicket;
	private					String		iPaused;
	private					String		iRotation;
	private					String		iAutoplaceMode;
	private					Double		iMinFill;
	private					Integer		iDueDateAlarm;
	private					Date		iCreationDate;
	private					Integer		iTimeout1;
	private					Double		iImgFrameTop;
	private					Double		iImgFrameLeft;
	private					Double		iImgFrameBottom;
	private					Double		iImgFrameRight;
	private					String		iCutMarkMode;
	private					Double		iPidFrame;
	private					String		iPidClipTxt;
	private					String		iPidExtendImg;
	private					String		iSolventSaver;
	private					Double		iSolSavMargin;
	private					String		iSolSavFill;
	private					Double		iSolSavCellWidth;
	private					Double		iSolSavCellHeight;
	private					Double		iSolSavCellGap;
	private					String		iKeepTogether;
	private					String		iIMask;
	private					Double		iIMaskBorder;
	private					Double		iIMaskResolution;
	private					String		iIMaskTiffOutput;
	private					String		iIMaskMirrored;
	private					String		iIMaskApplyToWhite;
	private					String		iIMaskCompression;
	private					String		iIMaskNegative;


	/**
	 * Change masks. A bit is set when a setter stores a different value, overwritten as a whole by
	 * BG_UnPack, and cleared only by the ClearDirty methods.
	 */
	private					int			iDirtyFlags1	= 0;
	private					int			iDirtyFlags2	= 0;
	
	/**
	 * Until SetLengths runs, every limit is -1, so Truncate leaves text unchanged. The array is
	 * sized to the column list so its indices line up with PL_IIF.sMQsCols.
	 */
	static
	{
		sLengths	= new int[PL_IIF.sMQsCols.length];
		for (int i=0; i<sLengths.length; i++)
		{
			sLengths[i]						= -1;
		}
		sCacheIdxs	= new short[PL_IIF.sMQsCols.length];
		for (short i=0; i<sCacheIdxs.length; i++)
		{
			sCacheIdxs[i]	= i;
		}
	}

	/**
	 * Replaces the shared limit table for all instances. The caller's array is kept by reference,
	 * so later changes to it take effect. It needs an entry at every index the setters use, up to
	 * 32 for IMaskCompression, or those setters throw ArrayIndexOutOfBoundsException.
	 */
	public static void SetLengths(int[] pLengths) 
	{
		sLengths = pLengths;
	}

/**
 * Two wrappers are equal only when this name is non-null and equals the other's name. A wrapper
 * whose name is null is unequal to everything, itself included.
 */
public boolean equals(Object pObject)
	{
		boolean result = false;

		if ((iName != null) && (pObject != null) && (pObject instanceof MQ_TMQWrapper))
		{
			result	= iName.equals(((MQ_TMQWrapper) pObject).getName());
		}

		return(result);
	}

	/**
	 * Hash code of the name, consistent with equals.
	 */
	public int hashCode()
	{
		return (iName != null) ? iName.hashCode() : 0;
	}

	/**
	 * Object.clone copies the fields as they are, so the copy starts with the same dirty flags and
	 * shares the same Date instance for the creation date. Strings and boxed numbers cannot
	 * change, so the Date is the only state shared mutably.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return((MQ_TMQWrapper) super.clone());
	}


	public String getName()
	{
		return iName;
	}

	public String getPlateType()
	{
		return iPlateType;
	}

	public String getOutputTicket()
	{
		return iOutputTicket;
	}

	public String getRotation()
	{
		return iRotation;
	}

	public String getAutoplaceMode()
	{
		return iAutoplaceMode;
	}

	public String getCutMarkMode()
	{
		return iCutMarkMode;
	}

	public String getSolventSaver()
	{
		return iSolventSaver;
	}
	
	public String getSolSavFill()
	{
		return iSolSavFill;
	}
	

	/**
	 * Returns the stored Date itself, so changing it alters this record without raising any dirty
	 * bit.
	 */
	public Date getCreationDate()
	{
		return iCreationDate;
	}

	/**
	 * Defaults for unset numbers differ: -1.0 here and for the solvent-saver and mask sizes, 0 for
	 * the alarm and timeout, 0.0 for the image and PID frames. The setters compare against these
	 * defaults, so setting a null field to its default stores nothing.
	 */
	public double getMinFill()
	{
		return iMinFill != null ? iMinFill.doubleValue() : -1.0;
	}

	public int getDueDateAlarm()
	{
		return iDueDateAlarm != null ? iDueDateAlarm.intValue() : 0;
	}

	public int getTimeout1()
	{
		return iTimeout1 != null ? iTimeout1.intValue() : 0;
	}

	public double getImgFrameTop()
	{
		return iImgFrameTop != null ? iImgFrameTop.doubleValue() : 0.0;
	}

	public double getImgFrameLeft()
	{
		return iImgFrameLeft != null ? iImgFrameLeft.doubleValue() : 0.0;
	}
	
	public double getImgFrameBottom()
	{
		return iImgFrameBottom != null ? iImgFrameBottom.doubleValue() : 0.0;
	}

	public double getImgFrameRight()
	{
		return iImgFrameRight != null ? iImgFrameRight.doubleValue() : 0.0;
	}

	public double getPidFrame()
	{
		return iPidFrame != null ? iPidFrame.doubleValue() : 0.0;
	}

	public double getSolSavMargin()
	{
		return iSolSavMargin != null ? iSolSavMargin.doubleValue() : -1.0;
	}

	public double getSolSavCellWidth()
	{
		return iSolSavCellWidth != null ? iSolSavCellWidth.doubleValue() : -1.0;
	}

	public double getSolSavCellHeight()
	{
		return iSolSavCellHeight != null ? iSolSavCellHeight.doubleValue() : -1.0;
	}

	public double getSolSavCellGap()
	{
		return iSolSavCellGap != null ? iSolSavCellGap.doubleValue() : -1.0;
	}

	/**
	 * Only the exact string Y counts as true; null, N or any other text reads as false.
	 */
	public boolean isPaused()
	{
		return "Y".equals(iPaused);
	}

	public boolean isPidClipTxt()
	{
        // NOTE: this is contrary to handling of other boolean fields that
        // are stored using text fields.  We default this to Yes if anything other
        // than "N" is found in the field.
		return !"N".equals(iPidClipTxt);
	}

	/**
	 * As in isPidClipTxt, null or any text other than N reads as true.
	 */
	public boolean isPidExtendImg()
	{
		return !"N".equals(iPidExtendImg);
	}

	public boolean isKeepTogether()
	{
		return "Y".equals(iKeepTogether);
	}

	public String getIMask()
	{
		return iIMask;
	}

	public double getIMaskBorder()
	{
		return iIMaskBorder != null ? iIMaskBorder.doubleValue() : -1.0;
	}

	public double getIMaskResolution()
	{
		return iIMaskResolution != null ? iIMaskResolution.doubleValue() : -1.0;
	}

	/**
	 * Each mask option reads true only for the exact string Y, so null reads as false.
	 */
	public boolean getIMaskTiffOutput()
	{
		return "Y".equals(iIMaskTiffOutput);
	}
	public boolean getIMaskMirrored()
	{
		return "Y".equals(iIMaskMirrored);
	}

	public boolean getIMaskApplyToWhite()
	{
		return "Y".equals(iIMaskApplyToWhite);
	}

	public boolean getIMaskNegative()
	{
		return "Y".equals(iIMaskNegative);
	}

	/**
	 * Returns the empty string instead of null when no compression was stored.
	 */
	public String getIMaskCompression()
	{
		return iIMaskCompression != null ? iIMaskCompression : "";	
	}


	/**
	 * Truncates to the limit at index 0, then compares null-aware with the stored name, and only a
	 * real change stores the value and raises sFName. For example, with a limit of 4,
	 * setName('ABCDEFG') stores 'ABCD'; a later setName('ABCDXYZ') truncates to the same text and
	 * raises nothing.
	 */
	public void setName(String pName)
	{
		String tmp = Truncate(pName, sLengths[0]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iName);
		}
		else
		{
			if (iName == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iName = tmp;
			iDirtyFlags1 |= sFName;
		}
	}

	/**
	 * Same pattern as setName, using the limit at index 1 and bit sFPlateType.
	 */
	public void setPlateType(String pPlateType)
	{
		String tmp = Truncate(pPlateType, sLengths[1]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iPlateType);
		}
		else
		{
			if (iPlateType == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iPlateType = tmp;
			iDirtyFlags1 |= sFPlateType;
		}
	}

	/**
	 * Same pattern, using the limit at index 2 and bit sFOutputTicket; passing null over a stored
	 * value stores null and raises the bit.
	 */
	public void setOutputTicket(String pOutputTicket)
	{
		String tmp = Truncate(pOutputTicket, sLengths[2]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iOutputTicket);
		}
		else
		{
			if (iOutputTicket == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iOutputTicket = tmp;
			iDirtyFlags1 |= sFOutputTicket;
		}
	}

	/**
	 * Uses the limit at index 4, the rotation column's position. Index 3 belongs to the paused
	 * column, whose setter takes a boolean and applies no limit.
	 */
	public void setRotation(String pRotation)
	{
		String tmp = Truncate(pRotation, sLengths[4]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iRotation);
		}
		else
		{
			if (iRotation == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iRotation = tmp;
			iDirtyFlags1 |= sFRotation;
		}
	}

	/**
	 * Same pattern, using the limit at index 8 and bit sFAutoplaceMode.
	 */
	public void setAutoplaceMode(String pAutoplaceMode)
	{
		String tmp = Truncate(pAutoplaceMode, sLengths[8]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iAutoplaceMode);
		}
		else
		{
			if (iAutoplaceMode == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iAutoplaceMode = tmp;
			iDirtyFlags1 |= sFAutoplaceMode;
		}
	}

	/**
	 * Same pattern, using the limit at index 14 and bit sFCutMarkMode.
	 */
	public void setCutMarkMode(String pCutMarkMode)
	{
		String tmp = Truncate(pCutMarkMode, sLengths[14]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iCutMarkMode);
		}
		else
		{
			if (iCutMarkMode == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iCutMarkMode = tmp;
			iDirtyFlags1 |= sFCutMarkMode;
		}
	}

	/**
	 * Compares within 1E-06 against getMinFill, which reads -1.0 when unset. So setMinFill(-1.0)
	 * on a fresh wrapper leaves the field null and raises no bit, and changing 0.5 to 0.5000005 is
	 * treated as no change.
	 */
	public void setMinFill(double pMinFill)
	{
		if (Math.abs(getMinFill() - pMinFill) > 1E-06)
		{
			iMinFill = pMinFill;
			iDirtyFlags1 |= sFMinFill;
		}
	}

	/**
	 * Compares Dates with equals, that is by their millisecond value. The caller's Date object is
	 * stored by reference, so changing it afterwards alters this record without raising the flag.
	 */
	public void setCreationDate(Date pCreationDate)
	{
		boolean isSame = false;
		if (pCreationDate != null)
		{
			isSame = pCreationDate.equals(iCreationDate);
		}
		else
		{
			if (iCreationDate == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iCreationDate = pCreationDate;
			iDirtyFlags1 |= sFCreationDate;
		}
	}

	/**
	 * Compares with getDueDateAlarm, whose default is 0, so setting 0 on an unset field stores
	 * nothing. In int arithmetic the difference is zero only when both values are equal, even if
	 * the subtraction overflows.
	 */
	public void setDueDateAlarm(int pDueDateAlarm)
	{
		if (getDueDateAlarm() - pDueDateAlarm != 0)
		{
			iDueDateAlarm = pDueDateAlarm;
			iDirtyFlags1 |= sFDueDateAlarm;
		}
	}

	/**
	 * Same rule as setDueDateAlarm: default 0, bit sFTimeout1.
	 */
	public void setTimeout1(int pTimeout1)
	{
		if (getTimeout1() - pTimeout1 != 0)
		{
			iTimeout1 = pTimeout1;
			iDirtyFlags1 |= sFTimeout1;
		}
	}

	/**
	 * Raises the flag when the stored value is Y and false is requested, or when it is not Y and
	 * true is requested. So setPaused(false) on a null field stores nothing, while setPaused(true)
	 * stores Y.
	 */
	public void setPaused(boolean pPaused)
	{
		if ("Y".equals(iPaused) ? !pPaused : pPaused)
		{
			iPaused = pPaused ? "Y" : "N";
			iDirtyFlags1 |= sFPaused;
		}
	}

	/**
	 * The frame setters compare within 1E-06 against a default of 0.0, so setting 0.0 on an unset
	 * frame leaves it null and unflagged.
	 */
	public void setImgFrameTop(double pImgFrameTop)
	{
		if (Math.abs(getImgFrameTop() - pImgFrameTop) > 1E-06)
		{
			iImgFrameTop = pImgFrameTop;
			iDirtyFlags1 |= sFImgFrameTop;
		}
	}

	public void setImgFrameLeft(double pImgFrameLeft)
	{
		if (Math.abs(getImgFrameLeft() - pImgFrameLeft) > 1E-06)
		{
			iImgFrameLeft = pImgFrameLeft;
			iDirtyFlags1 |= sFImgFrameLeft;
		}
	}

	public void setImgFrameBottom(double pImgFrameBottom)
	{
		if (Math.abs(getImgFrameBottom() - pImgFrameBottom) > 1E-06)
		{
			iImgFrameBottom = pImgFrameBottom;
			iDirtyFlags1 |= sFImgFrameBottom;
		}
	}

	public void setImgFrameRight(double pImgFrameRight)
	{
		if (Math.abs(getImgFrameRight() - pImgFrameRight) > 1E-06)
		{
			iImgFrameRight = pImgFrameRight;
			iDirtyFlags1 |= sFImgFrameRight;
		}
	}

	/**
	 * Default 0.0 and tolerance 1E-06, like the frame edges.
	 */
	public void setPidFrame(double pPidFrame)
	{
		if (Math.abs(getPidFrame() - pPidFrame) > 1E-06)
		{
			iPidFrame = pPidFrame;
			iDirtyFlags1 |= sFPidFrame;
		}
	}

	/**
	 * Goes through isPidClipTxt, where null reads as true. So setPidClipTxt(true) on an unset
	 * field stores nothing, while setPidClipTxt(false) stores N and raises the bit.
	 */
	public void setPidClipTxt(boolean pPidClipTxt)
	{
		if (isPidClipTxt() != pPidClipTxt)
		{
			iPidClipTxt = pPidClipTxt ? "Y" : "N";
			iDirtyFlags1 |= sFPidClipTxt;
		}
	}

	/**
	 * KeepTogether reads false when null, the reverse of PidClipTxt, so setting false on an unset
	 * field stores nothing.
	 */
	public void setKeepTogether(boolean pKeepTogether)
	{
		if (isKeepTogether() != pKeepTogether)
		{
			iKeepTogether = pKeepTogether ? "Y" : "N";
			iDirtyFlags1 |= sFKeepTogether;
		}
	}

	/**
	 * Same default-true rule as setPidClipTxt.
	 */
	public void setPidExtendImg(boolean pPidExtendImg)
	{
		if (isPidExtendImg() != pPidExtendImg)
		{
			iPidExtendImg = pPidExtendImg ? "Y" : "N";
			iDirtyFlags1 |= sFPidExtendImg;
		}
	}

	/**
	 * Same text pattern, using the limit at index 18 and bit sFSolventSaver.
	 */
	public void setSolventSaver(String pSolventSaver)
	{
		String tmp = Truncate(pSolventSaver, sLengths[18]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iSolventSaver);
		}
		else
		{
			if (iSolventSaver == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iSolventSaver = tmp;
			iDirtyFlags1 |= sFSolventSaver;
		}
	}

	/**
	 * Default -1.0 and tolerance 1E-06, so setting -1.0 on an unset margin stores nothing.
	 */
	public void setSolSavMargin(double pSolSavMargin)
	{
		if (Math.abs(getSolSavMargin() - pSolSavMargin) > 1E-06)
		{
			iSolSavMargin = pSolSavMargin;
			iDirtyFlags1 |= sFSolSavMargin;
		}
	}

	/**
	 * Same text pattern, using the limit at index 20 and bit sFSolSavFill.
	 */
	public void setSolSavFill(String pSolSavFill)
	{
		String tmp = Truncate(pSolSavFill, sLengths[20]);
		boolean isSame = false;
		if (tmp != null)
		{
			isSame = tmp.equals(iSolSavFill);
		}
		else
		{
			if (iSolSavFill == null)
			{
				isSame = true;
			}
		}
		if (!isSame)
		{
			iSolSavFill = tmp;
			iDirtyFlags1 |= sFSolSavFill;
		}
	}
	
	
	
	/**
	 * The three cell sizes all default to -1.0 and compare within 1E-06.
	 */
	public void setSolSavCellWidth(double pSolSavCellWidth)
	{
		if (Math.abs(getSolSavCellWidth() - pSolSavCellWidth) > 1E-06)
		{
			iSolSavCellWidth = pSolSavCellWidth;
			iDirtyFlags1 |= sFSolSavCellWidth;
		}
	}

	public void setSolSavCellHeight(double pSolSavCellHeight)
	{
		if (Math.abs(getSolSavCellHeight() - pSolSavCellHeight) > 1E-06)
		{
			iSolSavCellHeight = pSolSavCellHeight;
			iDirtyFlags1 |= sFSolSavCellHeight;
		}
	}

	public void setSolSavCellGap(double pSolSavCellGap)
	{
		if (Math.abs(getSolSavCellGap() - pSolSavCellGap) > 1E-06)
		{
			iSolSavCellGap = pSolSavCellGap;
			iDirtyFlags1 |= sFSolSavCellGap;
		}
	}


	/**
	 * Uses the limit at index 25 and raises sIMask in the second flag word, not the first.
	 */
	public void setIMask(String pIMask)
	{
		String tmp = Truncate(pIMask, sLengths[25]);
		boolean isSame = false;
		if (tmp != null)
			isSame = tmp.equals(iIMask);
		else
		{
			if (iIMask == null)
				isSame = true;
		}		
		
		if (!isSame)
		{
			iIMask = tmp;
			iDirtyFlags2 |= sIMask;	
		}
		
	}
	/**
	 * Default -1.0 and tolerance 1E-06; the flag goes into iDirtyFlags2.
	 */
	public void setIMaskBorder(double pIMaskBorder)
	{
		if (Math.abs(getIMaskBorder() - pIMaskBorder) > 1E-06)
		{
			iIMaskBorder = pIMaskBorder;
			iDirtyFlags2 |= sIMaskBorder;	
		}
		
	}
	public void setIMaskResolution(double pIMaskResolution)
	{
		if (Math.abs(getIMaskResolution() - pIMaskResolution) > 1E-06)
		{
			iIMaskResolution = pIMaskResolution;
			iDirtyFlags2 |= sIMaskResolution;	
		}
	}
	/**
	 * Null reads as false, so on an unset field only setting true stores a value and raises the
	 * bit.
	 */
	public void setIMaskTiffOutput(boolean pIMaskTiffOutput)
	{
		if (getIMaskTiffOutput() != pIMaskTiffOutput)
		{
			iIMaskTiffOutput = pIMaskTiffOutput ? "Y" : "N";
			iDirtyFlags2 |= sIMaskTiffOutput;
		}
	}
	public void setIMaskMirrored(boolean pIMaskMirrored)
	{
		
		if (getIMaskMirrored() != pIMaskMirrored)
		{
			iIMaskMirrored = pIMaskMirrored ? "Y" : "N";
			iDirtyFlags2 |= sIMaskMirrored;
		}
	}
	public void setIMaskApplyToWhite(boolean pIMaskApplyToWhite)
	{
		if (getIMaskApplyToWhite() != pIMaskApplyToWhite)
		{
			iIMaskApplyToWhite = pIMaskApplyToWhite ? "Y" : "N";
			iDirtyFlags2 |= sIMaskApplyToWhite;
		}
	}
	
	public void setIMaskNegative(boolean pIMaskNegative)
	{
		if (getIMaskNegative() != pIMaskNegative)
		{
			iIMaskNegative = pIMaskNegative ? "Y" : "N";
			iDirtyFlags2 |= sIMaskNegative;
		}
	}


	
	
	/**
	 * Uses the limit at index 32 and bit sIMaskCompression in the second word. The getter turns
	 * null into the empty string, but this comparison uses the raw field, so setting the empty
	 * string on an unset field does store it and raises the bit.
	 */
	public void setIMaskCompression(String pIMaskCompression)
	{
		String tmp = Truncate(pIMaskCompression, sLengths[32]);
		boolean isSame = false;
		if (tmp != null) 
		{
			isSame = tmp.equals(iIMaskCompression);
		}
		else
		{
			if (iIMaskCompression == null)
				isSame = true;
		}		
		
		if (!isSame)
		{
			iIMaskCompression = tmp;
			iDirtyFlags2 |= sIMaskCompression;	
		}
		
	}

	
	
	
	/**
	 * True if any bit of pMask is set in the first word. For example, with flags 40, IsDirty1(8)
	 * and IsDirty1(32) are true and IsDirty1(1) is false.
	 */
	private boolean IsDirty1(int pMask)
	{
		return (iDirtyFlags1 & pMask) != 0;
	}

	private boolean IsDirty2(int pMask)
	{
		return (iDirtyFlags2 & pMask) != 0;
	}

	/**
	 * The method ClearDirtyFlags sets all dirty bits to 0
	 *
	 */
	public void ClearDirtyFlags()
	{
		iDirtyFlags1	= 0;
		iDirtyFlags2	= 0;
	}

	/**
	 * Clears only the given bits. For example, flags 40 with pFlags 8 become 32, so MinFill is
	 * still marked.
	 */
	public void ClearDirtyFlag1(int pFlags)
	{
		iDirtyFlags1	&= ~pFlags;
	}

	public void ClearDirtyFlag2(int pFlags)
	{
		iDirtyFlags2	&= ~pFlags;
	}

	/**
	 * The method BG_Pack Function serializes Class content to pOutputStream
	 *
	 */
	public final void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
	{
		// Always writes the newest layout: version 6, both flag words, then every field in a fixed
		// order that BG_UnPack must read back in the same order. Null fields are passed to
		// WriteObject as they are.
		pOutputStream.WriteObject(sVersion6);
		pOutputStream.PushBG_TInt32(iDirtyFlags1);
		pOutputStream.PushBG_TInt32(iDirtyFlags2);



		pOutputStream.WriteObject(iName);
		pOutputStream.WriteObject(iPlateType);
		pOutputStream.WriteObject(iOutputTicket);
		pOutputStream.WriteObject(iPaused);
		pOutputStream.WriteObject(iRotation);
		pOutputStream.WriteObject(iMinFill);
		pOutputStream.WriteObject(iDueDateAlarm);
		pOutputStream.WriteObject(iCreationDate);
		pOutputStream.WriteObject(iAutoplaceMode);
		pOutputStream.WriteObject(iTimeout1);
		pOutputStream.WriteObject(iImgFrameTop);
		pOutputStream.WriteObject(iImgFrameLeft);
		pOutputStream.WriteObject(iImgFrameBottom);
		pOutputStream.WriteObject(iImgFrameRight);
		pOutputStream.WriteObject(iCutMarkMode);
		pOutputStream.WriteObject(iPidFrame);
		pOutputStream.WriteObject(iPidClipTxt);
		pOutputStream.WriteObject(iPidExtendImg);
		pOutputStream.WriteObject(iSolventSaver);
		pOutputStream.WriteObject(iSolSavMargin);
		pOutputStream.WriteObject(iSolSavFill);
		pOutputStream.WriteObject(iSolSavCellWidth);
		pOutputStream.WriteObject(iSolSavCellHeight);
		pOutputStream.WriteObject(iSolSavCellGap);
		pOutputStream.WriteObject(iKeepTogether);

		// The image-mask group comes last, and BG_UnPack reads it only for versions above 5. Any
		// further field has to follow it under a higher version so that older streams still parse.
		pOutputStream.WriteObject(iIMask);
		pOutputStream.WriteObject(iIMaskBorder);
		pOutputStream.WriteObject(iIMaskResolution);
		pOutputStream.WriteObject(iIMaskTiffOutput);
		pOutputStream.WriteObject(iIMaskMirrored);
		pOutputStream.WriteObject(iIMaskApplyToWhite);
		pOutputStream.WriteObject(iIMaskCompression);
		pOutputStream.WriteObject(iIMaskNegative);

	}

	/**
	 * The method BG_UnPack Function is used to deserialize MQ_TMQWrapper data from pInputStream
	 *
	 */
	public final void BG_UnPack(BG_IInputStream pInputStream) throws IOException
	{
		// Reads the version first. The second flag word exists only from version 6, so for older
		// streams iDirtyFlags2 keeps whatever value this object already held.
		Short vers = (Short) pInputStream.ReadObject();
		iDirtyFlags1 = pInputStream.PullBG_TInt32();

		if (vers.shortValue() > sVersion5.shortValue())
		{
			iDirtyFlags2 = pInputStream.PullBG_TInt32();
		}

		// Name, plate type, paused, min fill and creation date are cast directly: a null in the
		// stream stores null, and an object of another type throws ClassCastException. The other
		// fields are assigned only when the object has the expected type; otherwise the previous
		// value stays.
		iName = (String) pInputStream.ReadObject();
		iPlateType = (String) pInputStream.ReadObject();

		Object lObject = pInputStream.ReadObject();
		if (lObject instanceof String)
		{
			iOutputTicket = (String) lObject;
		}

		iPaused = (String) pInputStream.ReadObject();

		lObject = pInputStream.ReadObject();
		if (lObject instanceof String)
		{
			iRotation = (String) lObject;
		}

		iMinFill = (Double) pInputStream.ReadObject();

		lObject = pInputStream.ReadObject();
		if (lObject instanceof Integer)
		{
			iDueDateAlarm = (Integer) lObject;
		}

		iCreationDate = (Date) pInputStream.ReadObject();

		lObject = pInputStream.ReadObject();
		if (lObject instanceof String)
		{
			iAutoplaceMode = (String) lObject;
		}

		lObject = pInputStream.ReadObject();
		if (lObject instanceof Integer)
		{
			iTimeout1 = (Integer) lObject;
		}

		lObject = pInputStream.ReadObject();
		if (lObject instanceof Double)
		{
			iImgFrameTop = (Double) lObject;
		}

		lObject = pInputStream.ReadObject();
		if (lObject instanceof Double)
		{
			iImgFrameLeft = (Double) lObject;
		}

		lObject = pInputStream.ReadObject();
		if (lObject instanceof Double)
		{
			iImgFrameBottom = (Double) lObject;
		}

		lObject = pInputStream.ReadObject();
		if (lObject instanceof Double)
		{
			iImgFrameRight = (Double) lObject;
		}

		lObject = pInputStream.ReadObject();
		if (lObject instanceof String)
		{
			iCutMarkMode = (String) lObject;
		}

		// Each block below is read only when the version exceeds its threshold. Version 1 ends
		// after CutMarkMode; version 2 adds the PID fields, 3 the solvent saver and margin, 4 the
		// fill and cell sizes, 5 KeepTogether and 6 the mask group. A version 3 stream therefore
		// stops after SolSavMargin, and the later fields keep their current values, so unpacking
		// into a reused object can mix old and new data.
		if (vers.shortValue() > sVersion1.shortValue())
		{
			lObject = pInputStream.ReadObject();
			if (lObject instanceof Double)
			{
				iPidFrame = (Double) lObject;
			}

			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iPidClipTxt = (String) lObject;
			}

			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iPidExtendImg = (String) lObject;
			}
		}

		if (vers.shortValue() > sVersion2.shortValue())
		{
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iSolventSaver = (String) lObject;
			}

			lObject = pInputStream.ReadObject();
			if (lObject instanceof Double)
			{
				iSolSavMargin = (Double) lObject;
			}
		}

		if (vers.shortValue() > sVersion3.shortValue())
		{
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iSolSavFill = (String) lObject;
			}
			
			lObject = pInputStream.ReadObject();
			if (lObject instanceof Double)
			{
				iSolSavCellWidth = (Double) lObject;
			}

			lObject = pInputStream.ReadObject();
			if (lObject instanceof Double)
			{
				iSolSavCellHeight = (Double) lObject;
			}

			lObject = pInputStream.ReadObject();
			if (lObject instanceof Double)
			{
				iSolSavCellGap = (Double) lObject;
			}
		}

		if (vers.shortValue() > sVersion4.shortValue())
		{
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iKeepTogether = (String) lObject;
			}
		}

		if (vers.shortValue() > sVersion5.shortValue())
		{
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iIMask = (String) lObject;
			}
			
			lObject = pInputStream.ReadObject();
			if (lObject instanceof Double)
			{
				iIMaskBorder = (Double) lObject;
			}
			
			lObject = pInputStream.ReadObject();
			if (lObject instanceof Double)
			{
				iIMaskResolution = (Double) lObject;
			}
			
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iIMaskTiffOutput = (String) lObject;
			}
			
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iIMaskMirrored = (String) lObject;
			}
			
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iIMaskApplyToWhite = (String) lObject;
			}
			
			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iIMaskCompression = (String) lObject;
			}

			lObject = pInputStream.ReadObject();
			if (lObject instanceof String)
			{
				iIMaskNegative = (String) lObject;
			}
			
		}
		
	}

	/**
	 * The method BG_WriteTo writes MQ_TMQWrapper in human readable form to pPrintWriter
	 *
	 */
	public void BG_WriteTo(PrintWriter pPrintWriter) throws IOException
	{
		// Prints one labelled line per field at the stream's current indent. The version printed
		// is always 6, matching BG_Pack.
		BG_THumanReadableOutputStream lHROutputStream = new BG_THumanReadableOutputStream(pPrintWriter);
		String	  lIndentString = lHROutputStream.IndentString(); 

		lHROutputStream.WriteRawln("");
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ Version ] = "); lHROutputStream.WriteObject(sVersion6);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ DirtyFlags1 ] = "); lHROutputStream.WriteObject(Integer.valueOf(iDirtyFlags1), true);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ DirtyFlags2 ] = "); lHROutputStream.WriteObject(Integer.valueOf(iDirtyFlags2), true);

		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ Name ] = "); lHROutputStream.WriteObject(iName);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ PlateType ] = "); lHROutputStream.WriteObject(iPlateType);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ OutputTicket ] = "); lHROutputStream.WriteObject(iOutputTicket);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ Paused ] = "); lHROutputStream.WriteObject(iPaused);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ Rotation ] = "); lHROutputStream.WriteObject(iRotation);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ MinFill ] = "); lHROutputStream.WriteObject(iMinFill);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ DueDateAlarm ] = "); lHROutputStream.WriteObject(iDueDateAlarm);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ CreationDate ] = "); lHROutputStream.WriteObject(iCreationDate);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ AutoplaceMode ] = "); lHROutputStream.WriteObject(iAutoplaceMode);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ Timeout1 ] = "); lHROutputStream.WriteObject(iTimeout1);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ ImgFrameTop ] = "); lHROutputStream.WriteObject(iImgFrameTop);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ ImgFrameLeft ] = "); lHROutputStream.WriteObject(iImgFrameLeft);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ ImgFrameBottom ] = "); lHROutputStream.WriteObject(iImgFrameBottom);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ ImgFrameRight ] = "); lHROutputStream.WriteObject(iImgFrameRight);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ CutMarkMode ] = "); lHROutputStream.WriteObject(iCutMarkMode);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ PidFrame ] = "); lHROutputStream.WriteObject(iPidFrame);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ PidClipTxt ] = "); lHROutputStream.WriteObject(iPidClipTxt);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ PidExtendImg ] = "); lHROutputStream.WriteObject(iPidExtendImg);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ SolventSaver ] = "); lHROutputStream.WriteObject(iSolventSaver);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ SolSavMargin ] = "); lHROutputStream.WriteObject(iSolSavMargin);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ SolSavFill ] = "); lHROutputStream.WriteObject(iSolSavFill);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ SolSavCellWidth ] = "); lHROutputStream.WriteObject(iSolSavCellWidth);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ SolSavCellHeight ] = "); lHROutputStream.WriteObject(iSolSavCellHeight);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ SolSavCellGap ] = "); lHROutputStream.WriteObject(iSolSavCellGap);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ KeepTogether ] = "); lHROutputStream.WriteObject(iKeepTogether);

		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMask ] = "); lHROutputStream.WriteObject(iIMask);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMaskBorder ] = "); lHROutputStream.WriteObject(iIMaskBorder);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMaskResolution ] = "); lHROutputStream.WriteObject(iIMaskResolution);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMaskTiffOutput ] = "); lHROutputStream.WriteObject(iIMaskTiffOutput);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMaskMirrored ] = "); lHROutputStream.WriteObject(iIMaskMirrored);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMaskApplyToWhite ] = "); lHROutputStream.WriteObject(iIMaskApplyToWhite);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMaskCompression ] = "); lHROutputStream.WriteObject(iIMaskCompression);
		lHROutputStream.WriteRaw(lIndentString); lHROutputStream.WriteRaw("[ IMaskNegative ] = "); lHROutputStream.WriteObject(iIMaskNegative);
	}

	/**
	 * The method BG_ReadFrom only creates the human readable input stream; no fields are read
	 *
	 */
	public void BG_ReadFrom(StreamTokenizer pStreamTokenizer) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream lHRInputStream = new BG_THumanReadableInputStream(pStreamTokenizer);
	}

	/**
	 * Returns a Hashtable holding only the dirty columns, or null if no column is dirty
	 *
	 */
	public Hashtable GetColsToUpd()
	{
		// Starts empty and adds one entry per flagged field, keyed by the column name at that
		// field's index in PL_IIF.sMQsCols. Name, plate type and creation date bits are not
		// consulted here.
		Hashtable inp = new Hashtable();

		// These puts have no null test and depend on the field being non-null whenever its bit is
		// set, because Hashtable.put throws NullPointerException on a null value. Every setter
		// that raises these bits stores a non-null value.
		if (IsDirty1(sFMinFill))
		{
			inp.put(sMinFill, iMinFill);
		}

		if (IsDirty1(sFDueDateAlarm))
		{
			inp.put(sDueDateAlarm, iDueDateAlarm);
		}

		if (IsDirty1(sFPaused))
		{
			inp.put(sPaused, iPaused);
		}

		// Text fields that may be null are skipped even when flagged. So a setter call that
		// replaced a value with null raises the bit but produces no entry here.
		if (IsDirty1(sFOutputTicket) && iOutputTicket != null)
		{
			inp.put(sOutputTicket, iOutputTicket);
		}

		if (IsDirty1(sFRotation) && iRotation != null)
		{
			inp.put(sRotation, iRotation);
		}

		if (IsDirty1(sFAutoplaceMode) && iAutoplaceMode != null)
		{
			inp.put(sAutoplaceMode, iAutoplaceMode);
		}

		if (IsDirty1(sFTimeout1))
		{
			inp.put(sTimeout1, iTimeout1);
		}

		// Columns from index 10 onward have no named key constant and are looked up by index; the
		// indices match those used in ToDict.
		if (IsDirty1(sFImgFrameTop))
		{
			inp.put(PL_IIF.sMQsCols[10], iImgFrameTop);
		}

		if (IsDirty1(sFImgFrameLeft))
		{
			inp.put(PL_IIF.sMQsCols[11], iImgFrameLeft);
		}

		if (IsDirty1(sFImgFrameBottom))
		{
			inp.put(PL_IIF.sMQsCols[12], iImgFrameBottom);
		}

		if (IsDirty1(sFImgFrameRight))
		{
			inp.put(PL_IIF.sMQsCols[13], iImgFrameRight);
		}

		if (IsDirty1(sFCutMarkMode) && iCutMarkMode != null)
		{
			inp.put(PL_IIF.sMQsCols[14], iCutMarkMode);
		}

		if (IsDirty1(sFPidFrame))
		{
			inp.put(PL_IIF.sMQsCols[15], iPidFrame);
		}

		if (IsDirty1(sFPidClipTxt))
		{
			inp.put(PL_IIF.sMQsCols[16], iPidClipTxt);
		}

		if (IsDirty1(sFPidExtendImg))
		{
			inp.put(PL_IIF.sMQsCols[17], iPidExtendImg);
		}

		if (IsDirty1(sFSolventSaver) && iSolventSaver != null)
		{
			inp.put(PL_IIF.sMQsCols[18], iSolventSaver);
		}
		
		if (IsDirty1(sFSolSavMargin))
		{
			inp.put(PL_IIF.sMQsCols[19], iSolSavMargin);
		}

		if (IsDirty1(sFSolSavFill) && iSolSavFill != null)
		{
			inp.put(PL_IIF.sMQsCols[20], iSolSavFill);
		}
		
		if (IsDirty1(sFSolSavCellWidth))
		{
			inp.put(PL_IIF.sMQsCols[21], iSolSavCellWidth);
		}
		
		if (IsDirty1(sFSolSavCellHeight))
		{
			inp.put(PL_IIF.sMQsCols[22], iSolSavCellHeight);
		}
		
		if (IsDirty1(sFSolSavCellGap))
		{
			inp.put(PL_IIF.sMQsCols[23], iSolSavCellGap);
		}

		if (IsDirty1(sFKeepTogether))
		{
			inp.put(PL_IIF.sMQsCols[24], iKeepTogether);
		}
		
		// The mask group is tested against the second flag word, with its own bit values.
		if (IsDirty2(sIMask) && iIMask != null)
		{
			inp.put(PL_IIF.sMQsCols[25], iIMask);
		}

		if (IsDirty2(sIMaskBorder))
		{
			inp.put(PL_IIF.sMQsCols[26], iIMaskBorder);
		}

		if (IsDirty2(sIMaskResolution))
		{
			inp.put(PL_IIF.sMQsCols[27], iIMaskResolution);
		}

		if (IsDirty2(sIMaskTiffOutput))
		{
			inp.put(PL_IIF.sMQsCols[28], iIMaskTiffOutput);
		}

		if (IsDirty2(sIMaskMirrored))
		{
			inp.put(PL_IIF.sMQsCols[29], iIMaskMirrored);
		}

		if (IsDirty2(sIMaskApplyToWhite))
		{
			inp.put(PL_IIF.sMQsCols[30], iIMaskApplyToWhite);
		}

		// Compression uses column index 32 and Negative uses index 31, the reverse of their
		// declaration order; ToDict uses the same pairing.
		if (IsDirty2(sIMaskCompression) && iIMaskCompression != null)
		{
			inp.put(PL_IIF.sMQsCols[32], iIMaskCompression);
		}

		if (IsDirty2(sIMaskNegative))
		{
			inp.put(PL_IIF.sMQsCols[31], iIMaskNegative);
		}
		
		// An empty table is returned as null, so callers must check for null and can skip an
		// update when nothing changed.
		if (inp.size() <= 0)
		{
			inp	= null;
		}

		return inp;
	}

	/**
	 * The method ToDict puts all non-null fields of this Wrapper into pDict
	 *
	 */
	public void ToDict(Hashtable pDict)
	{
		// Holds the lock on pDict for the whole copy, so other code synchronising on the same
		// Hashtable sees either none or all of these puts; Hashtable's own methods lock that same
		// object. Null fields are left out, so an existing entry for an unset field stays in pDict
		// rather than being removed.
		synchronized(pDict)
		{

			if (iName != null)
			{
				pDict.put(PL_IIF.sMQsCols[0], iName);
			}
			if (iPlateType != null)
			{
				pDict.put(PL_IIF.sMQsCols[1], iPlateType);
			}
			if (iOutputTicket != null)
			{
				pDict.put(PL_IIF.sMQsCols[2], iOutputTicket);
			}
			if (iPaused != null)
			{
				pDict.put(PL_IIF.sMQsCols[3], iPaused);
			}
			if (iRotation != null)
			{
				pDict.put(PL_IIF.sMQsCols[4], iRotation);
			}
			if (iMinFill != null)
			{
				pDict.put(PL_IIF.sMQsCols[5], iMinFill);
			}
			if (iDueDateAlarm != null)
			{
				pDict.put(PL_IIF.sMQsCols[6], iDueDateAlarm);
			}
			if (iCreationDate != null)
			{
				pDict.put(PL_IIF.sMQsCols[7], iCreationDate);
			}
			if (iAutoplaceMode != null)
			{
				pDict.put(PL_IIF.sMQsCols[8], iAutoplaceMode);
			}
			if (iTimeout1 != null)
			{
				pDict.put(PL_IIF.sMQsCols[9], iTimeout1);
			}
			if (iImgFrameTop != null)
			{
				pDict.put(PL_IIF.sMQsCols[10], iImgFrameTop);
			}
			if (iImgFrameLeft != null)
			{
				pDict.put(PL_IIF.sMQsCols[11], iImgFrameLeft);
			}
			if (iImgFrameBottom != null)
			{
				pDict.put(PL_IIF.sMQsCols[12], iImgFrameBottom);
			}
			if (iImgFrameRight != null)
			{
				pDict.put(PL_IIF.sMQsCols[13], iImgFrameRight);
			}
			if (iCutMarkMode != null)
			{
				pDict.put(PL_IIF.sMQsCols[14], iCutMarkMode);
			}
			
			if (iPidFrame != null)
			{
				pDict.put(PL_IIF.sMQsCols[15], iPidFrame);
			}
			if (iPidClipTxt != null)
			{
				pDict.put(PL_IIF.sMQsCols[16], iPidClipTxt);
			}
			if (iPidExtendImg != null)
			{
				pDict.put(PL_IIF.sMQsCols[17], iPidExtendImg);
			}

			if (iSolventSaver != null)
			{
				pDict.put(PL_IIF.sMQsCols[18], iSolventSaver);
			}
			if (iSolSavMargin != null)
			{
				pDict.put(PL_IIF.sMQsCols[19], iSolSavMargin);
			}

			if (iSolSavFill != null)
			{
				pDict.put(PL_IIF.sMQsCols[20], iSolSavFill);
			}
			if (iSolSavCellWidth != null)
			{
				pDict.put(PL_IIF.sMQsCols[21], iSolSavCellWidth);
			}
			if (iSolSavCellHeight != null)
			{
				pDict.put(PL_IIF.sMQsCols[22], iSolSavCellHeight);
			}
			if (iSolSavCellGap != null)
			{
				pDict.put(PL_IIF.sMQsCols[23], iSolSavCellGap);
			}

			if (iKeepTogether != null) 
			{
				pDict.put(PL_IIF.sMQsCols[24], iKeepTogether);
			}
			
			if (iIMask != null) 
			{
				pDict.put(PL_IIF.sMQsCols[25], iIMask);
			}
			
			if (iIMaskBorder != null) 
			{
				pDict.put(PL_IIF.sMQsCols[26], iIMaskBorder);
			}
			
			if (iIMaskResolution != null) 
			{
				pDict.put(PL_IIF.sMQsCols[27], iIMaskResolution);
			}
			
			if (iIMaskTiffOutput != null) 
			{
				pDict.put(PL_IIF.sMQsCols[28], iIMaskTiffOutput);
			}
			
			if (iIMaskMirrored != null) 
			{
				pDict.put(PL_IIF.sMQsCols[29], iIMaskMirrored);
			}
			
			if (iIMaskApplyToWhite != null) 
			{
				pDict.put(PL_IIF.sMQsCols[30], iIMaskApplyToWhite);
			}

			if (iIMaskCompression != null) 
			{
				pDict.put(PL_IIF.sMQsCols[32], iIMaskCompression);
			}
			
			if (iIMaskNegative != null) 
			{
				pDict.put(PL_IIF.sMQsCols[31], iIMaskNegative);
			}
		}
	}


	/**
	 * The method Truncate cuts pStr to pLen characters unless pLen is negative
	 *
	 */
	private final static String Truncate(String pStr, int pLen)
	{
		// Null passes through so that setters can store null. For example, Truncate('ABCDEFG', 4)
		// returns 'ABCD'; with a limit of 7 or more, or -1, the string comes back unchanged, and a
		// limit of 0 gives the empty string.
		if (pStr == null)
		{
			return pStr;
		}

		if (pLen < 0)
		{
			return pStr;
		}

		if (pStr.length() < pLen)
		{
			return pStr;
		}

		return pStr.substring(0, pLen);
	}
	
	
}
