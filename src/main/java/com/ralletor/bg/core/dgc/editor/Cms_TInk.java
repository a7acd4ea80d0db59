package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.color.cms.cmsjni.CmsJni;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;

import java.awt.Color;
import java.text.Collator;

// Keeps the information of an ink.
class Cms_TInk implements Comparable<Cms_TInk>
{
	private String mBGInkBookName;
	private String mUIInkBookName;
	private String mBGInkName;
	private String mUIInkName;

	boolean mIsRegistered;

	private double [] mPreviewRGB;

	private Collator mCollator = Collator.getInstance();

	public Cms_TInk( long _inkId, String _intent)
	{
		setCMSInkFromID(_inkId, _intent);
	}

	public Cms_TInk(String bookName, String inkName)
	{
		setUnregisteredInk(bookName,inkName);
	}

	public  Cms_TInk(PSC_TInk _inkPtr, String _intent) 
	{
		this(true, _inkPtr.getInkBook(), _inkPtr.getName(), _intent);
	}

	public Cms_TInk(boolean bgName, String bookName, String inkName, String _intent)
	{
		mCollator.setStrength(Collator.TERTIARY);

		if("Other Inks".equalsIgnoreCase(inkName))
		{
			mIsRegistered   = false;
			mBGInkBookName  = "";
			mUIInkBookName  = "";
			mBGInkName      = "Other Inks";
			mUIInkName      = ICPro_IInkInfo.sOtherInksUI;
		}
		else
		{
			long inkId;
			if( bgName )
			{
				inkId = CmsJni.TIDB_GetInkFromBGName(bookName,inkName);
			}
			else
			{
				inkId = CmsJni.TIDB_GetInk(bookName,inkName);
			}

			if( inkId != 0 )
			{
				setCMSInkFromID(inkId, _intent);	
			}
			else
			{
				setUnregisteredInk(bookName, inkName);			
			}

			CmsJni.TInk_Kill(inkId);
		}
	}

	public boolean isRegistered()
	{
		return(mIsRegistered);
	}

	public boolean isOtherInks()
	{
		return(("Other Inks".equalsIgnoreCase(mBGInkName)));
	}

	public boolean isProcessInk()
	{
		return("process".equalsIgnoreCase(mBGInkBookName));
	}

	public String getBGInkBookName()
	{
		return(mBGInkBookName);
	}

	public String getUIInkBookName()
	{
		return(mUIInkBookName);
	}

	public String getBGInkName()
	{
		return(mBGInkName);
	}

	public String getUIInkName()
	{
		return(mUIInkName);
	}

	public String getCapitalizedUIInkName()
	{
		return( mUIInkName.substring(0,1).toUpperCase()+mUIInkName.substring(1));
	}

	public String toString()
	{
		return( getCapitalizedUIInkName() );
	}

	public Color getColor()
	{
		if(isRegistered())
		{
			assert(mPreviewRGB != null);
			return( new Color((float)mPreviewRGB[0],(float)mPreviewRGB[1],(float)mPreviewRGB[2]) );
		}
		else if(isOtherInks())
			return( Color.LIGHT_GRAY );

		return( Color.PINK );
	} 

	public String getUniqueName()
	{
		return( mBGInkBookName + "\u000b" + mBGInkName + "\u000b" + mBGInkName);
	}
	
	
	public int hashCode()
	{
		return( getUniqueName().hashCode() );
	}

	public boolean equals(Object _otherInk)
	{
		if( _otherInk instanceof Cms_TInk == false )
			return( false );

		String ownName   = getUniqueName();
		String otherName = ((Cms_TInk)_otherInk).getUniqueName();
		return(mCollator.equals(ownName, otherName));
	}

	public int compareTo(Cms_TInk _otherInk)
	{
		String ownName   = getUniqueName();
		String otherName = _otherInk.getUniqueName();

		return( mCollator.compare(ownName,otherName) );
	}

	private void setCMSInkFromID(long _inkId, String _intent)
	{
		assert(_inkId != 0);

		mIsRegistered  = true;

		mBGInkBookName = CmsJni.TInk_GetBGBook(_inkId);
		mUIInkBookName = CmsJni.TIDB_BGNameToGUINameOfBook(mBGInkBookName);

		mBGInkName     =  CmsJni.TInk_GetBGName(_inkId);
		mUIInkName     =  CmsJni.TIDB_BGNameToGUINameOfInk(mBGInkBookName,mBGInkName);

		mPreviewRGB = CmsJni.TInk_GetValue(_inkId, _intent, CmsJni.TCMS_SAPP_MATCH, CmsJni.TCMS_DONT_KMAP);
	}

	private void setUnregisteredInk(String bookName, String inkName)
	{
		mIsRegistered   = false;
		mBGInkBookName  = bookName;
		mUIInkBookName  = bookName;
		mBGInkName      = inkName;
		mUIInkName      = inkName;

		mPreviewRGB = null;
	}
}
