package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/*
 * JF Reference
 * and
 * toString(),
 * which translates NULL and ":" names to displayable names.
 */
public final class BG_TJFRef
{
	/**
	 * Type values double as indexes into sNoJFSelected: 0 selects the template caption, 1 the job
	 * folder caption.
	 */
	public static final Short sTypeJFT = (short) 0;
	public static final Short sTypeJF = (short) 1;
	public static final int sJFLength = 5;
	public static final int sName = 0;
	public static final int sURL = 1;
	public static final int sType = 2;
	public static final int sJID = 3;
	public static final int sWhatEver = 4;
	public static final String sNoJF = ":";
	/**
	 * Translated once, on the first toString call of any instance.
	 */
	private static String[] sNoJFSelected = null;
	//
	private Object[] values = new Object[sJFLength];

	public BG_TJFRef()
	{

	}

	/**
	 * Only the element references are copied; the two refs share the element objects.
	 */
	public BG_TJFRef(BG_TJFRef aCopy)
	{
		SetRef(aCopy);
	}

	public BG_TJFRef(Object[] aJF)
	{
		SetRef(aJF);
	}

	@Override
	public String toString()
	{
		if (sNoJFSelected == null)
		{
			sNoJFSelected = new String[2];
			sNoJFSelected[0] = Loc.translate("jm.cap.notempl");
			sNoJFSelected[1] = Loc.translate("jm.cap.nojf");

		}
		String ret = (String) values[sName];
		if (ret == null || sNoJF.equals(ret))
		{
			// For a null or ":" name, a null type selects the job folder caption. Any other type
			// must be 0 or 1. Otherwise array indexing throws.
			Short type = GetType();
			ret = sNoJFSelected[(type != null ? type : sTypeJF).shortValue()];
		}
		return ret;
	}

	/*
	 * ID
	 * {
	 * JF.Name(), JF.URL(), JF.JFType(), JF.JID(), JF.WhatEver()
	 * }
	 */
	public boolean SetRef(Object[] aJF)
	{
		return NewJobFolder(aJF, values);
	}

	public boolean SetRef(BG_TJFRef jFRef)
	{
		return NewJobFolder(jFRef.values, values);
	}

	public String Name()
	{
		String name = (String) values[sName];
		// A blank name is reported as null.
		if (name != null && name.trim().length() <= 0)
		{
			name = null;
		}
		return name;
	}

	/**
	 * The ":" placeholder name is cleared together with the JID. URL, type and the last slot stay.
	 */
	public void Normalize()
	{
		if (sNoJF.equals(values[sName]))
		{
			values[sName] = null;
			values[sJID] = null;
		}
	}

	public BG_TURL GetUrl()
	{
		return (BG_TURL) values[sURL];
	}

	public Short GetType()
	{
		return (Short) values[sType];
	}

	public String GetJID()
	{
		return (String) values[sJID];
	}

	public Object GetWhatEver()
	{
		return values[sWhatEver];
	}

	public boolean IsTemplate()
	{
		boolean isTemplate = false;
		if (values != null)
		{
			isTemplate = sTypeJFT.equals(values[sType]);
		}
		return isTemplate;
	}

	/**
	 * Updates the old reference with the data of the new reference; the name is trimmed.
	 * If the new reference is null the old reference is cleared.
	 *
	 * @param aJFNew
	 * @param aJFOld
	 * @return True if the name or type of the reference changed
	 */
	private static boolean NewJobFolder(Object[] aJFNew, Object[] aJFOld)
	{
		// A wrong length is only printed. The copy loop runs over the old array's length, so a
		// shorter new array throws.
		if (aJFNew != null && aJFNew.length != BG_TJFRef.sJFLength)
			System.out.println("BG_TJFRef:JID(n) missing.");
		if (aJFOld != null && aJFOld.length != BG_TJFRef.sJFLength)
			System.out.println("BG_TJFRef:JID(o) missing.");
		boolean invalidateChild = false;
		if (aJFNew == null)
		{
			// Clearing counts as a change only if the old name was non-blank.
			if (aJFOld[BG_TJFRef.sName] != null && ((String) aJFOld[BG_TJFRef.sName]).trim().length() > 0)
				invalidateChild = true;
			for (int j = 0; j < aJFOld.length; j++)
			{ // Invalidate old ref
				aJFOld[j] = null;
			}
		}
		else
		{
			// Check if new ref differs from old ref
			if (aJFNew[BG_TJFRef.sName] != null)
			{
				if (aJFOld[BG_TJFRef.sName] == null)
				{ // New ref encountered -> invalidate
					invalidateChild = true;
				}
				else
				{
					// The new name is compared untrimmed against the stored trimmed name, so " A"
					// against "A" counts as a change.
					invalidateChild = (!aJFNew[BG_TJFRef.sName].equals(aJFOld[BG_TJFRef.sName]));
					if (!invalidateChild)
					{ // Names may be the same, but type
						// The old type must be non-null here.
						invalidateChild = (!aJFOld[BG_TJFRef.sType].equals(aJFNew[BG_TJFRef.sType]));
					}
				}
			}
			else if (aJFOld[BG_TJFRef.sName] != null && ((String) aJFOld[BG_TJFRef.sName]).trim().length() > 0) // Remove old ref
				invalidateChild = true;
			for (int j = 0; j < aJFOld.length; j++)
			{ // Update old ref
				aJFOld[j] = aJFNew[j];
			}
			// The name is trimmed after copying, and a blank name is stored as null.
			if (aJFOld[BG_TJFRef.sName] != null)
			{
				aJFOld[BG_TJFRef.sName] = ((String) aJFOld[BG_TJFRef.sName]).trim();
				if (((String) aJFOld[BG_TJFRef.sName]).length() <= 0)
				{
					aJFOld[BG_TJFRef.sName] = null;
				}
			}
		}
		return invalidateChild;
	}

}
