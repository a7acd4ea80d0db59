/*
 * Adapts an ink selection to the generic key/value options interface, so callers can read and
 * write its settings by string key. getOption and setOption share one dispatch. Fixed keys and
 * three keys supplied at construction each go to the matching getter or setter on the wrapped
 * selection. Any other key is forwarded to the nested options model of a TGC_TDefaultInkSelection.
 * The public parameters model and the two persistence flags are delegated straight to the
 * selection.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * TGC_TInkOptionsModel exposes the settings of an ink selection as options under
 * their option keys.
 *
 */

class TGC_TInkOptionsModel implements TGF_IOptions
{
	/**
	 * Every option call and query in this class is delegated to this selection.
	 */
	private TGC_IInkSelection iInkSelection;
	/**
	 * Keys chosen by the creator. Any of them may be null, and then that setting is never matched
	 * by getOption or setOption.
	 */
	private String iKeyInkSelection;
	private String iKeyPrefBook;
	private String iKeyOnlyBook;

	TGC_TInkOptionsModel(TGC_IInkSelection inkSelection, String keyInkSelection,
                        String keyPrefBook, String keyOnlyBook)
	{
		iInkSelection = inkSelection;
		iKeyInkSelection = keyInkSelection;
		iKeyPrefBook = keyPrefBook;
		iKeyOnlyBook = keyOnlyBook;
	}

	TGC_IInkSelection getInkSelection()
	{
		return iInkSelection;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getOption(java.lang.String)
	 */
	public Object getOption(String key)
	{
		// Keys are tested in a fixed order and the first match wins, so a constructor key equal to
		// a fixed key such as HideTechs is shadowed by it. A null or unknown key returns null
		// unless the fallback below answers it.
		Object value = null;
		if ("HideTechs".equals(key))
		{
			value = iInkSelection.getHideTechs();
		}
		else if ("HideVarnish".equals(key))
		{
			value = iInkSelection.getHideVarnish();
		}
		else if ("tocmyk".equals(key))
		{
			value = iInkSelection.getToCMYK();
		}

		else if ("CommonOnTop".equals(key))
		{
			value = iInkSelection.getCommonOnTop();
		}
		else if("InksOnSeparateFilms".equals(key))
		{
			value = iInkSelection.getInksOnSeparateFilms();
		}

		else if (iKeyPrefBook != null && iKeyPrefBook.equals(key))
		{
			value = iInkSelection.getPreferredInkBook();
		}

		else if (iKeyOnlyBook != null && iKeyOnlyBook.equals(key))
		{
			value = iInkSelection.getOnlySearchInPrefInkBook();
		}

		else if ("HighlightChanges".equals(key))
		{
			value = iInkSelection.getHighlightChanges();
		}

		else if (iKeyInkSelection != null && iKeyInkSelection.equals(key))
		{
			value = iInkSelection.getInkSelection();
		}

		else if ("InkRemapInfo".equals(key))
		{
			value = iInkSelection.getInkRemapInfo();
		}
		//if not one of the above, then assume that it's some kind of "additional"
		//option
		else 
		{
			// Only the default selection type carries a nested model for extra options, so for any
			// other selection an unknown key yields null.
			if (iInkSelection instanceof TGC_TDefaultInkSelection)
			{
				value =  ((TGC_TDefaultInkSelection)iInkSelection).getModel().getOption(key);
			}
		}

		return value;
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getPublicParametersModel()
	 */
	public TGFS_TPublicParametersModel getPublicParametersModel()
	{
		return iInkSelection.getInksPublicParametersModel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#setOption(java.lang.String,
	 *      java.lang.Object)
	 */
	public Object setOption(String key, Object value)
	{
		// Each value is cast to the type its setter takes, so a wrong type, for example a String
		// for HideTechs, throws ClassCastException. Whatever the setter returns is passed back to
		// the caller.
		Object retVal = null;
		if ("HideTechs".equals(key))
		{
			retVal = iInkSelection.setHideTechs((Boolean) value);
		}
		else if ("HideVarnish".equals(key))
		{
			retVal = iInkSelection.setHideVarnish((Boolean) value);
		}
		else if ("tocmyk".equals(key))
		{
			retVal = iInkSelection.setToCMYK((Boolean) value);
		}

		else if ("CommonOnTop".equals(key))
		{
			retVal = iInkSelection.setCommonOnTop((Boolean) value);
		}
		
		else if("InksOnSeparateFilms".equals(key))
		{
			retVal = iInkSelection.setInksOnSeparateFilms((Boolean) value);
		}
		
		else if (iKeyPrefBook != null && iKeyPrefBook.equals(key))
		{
			retVal = iInkSelection.setPreferredInkBook((String) value);
		}

		else if (iKeyOnlyBook != null && iKeyOnlyBook.equals(key))
		{
			retVal = iInkSelection.setOnlySearchInPrefInkBook((Boolean) value);
		}

		else if ("HighlightChanges".equals(key))
		{
			retVal = iInkSelection.setHighlightChanges((Boolean) value);
		}

		else if (iKeyInkSelection != null && iKeyInkSelection.equals(key))
		{
			// The ink selection key is the one setting whose value is passed through without a
			// cast.
			retVal = iInkSelection.setInkSelection(value);
		}

		else if ("InkRemapInfo".equals(key))
		{
			// The value must be a Vector, or the cast throws.
			retVal = iInkSelection.setInkRemapInfo((Vector)value);
		}
		//if not one of the above, then assume that it's some kind of "additional"
		//option
		else
		{
			// Unknown keys on a selection that is not the default type are ignored and return
			// null.
			if (iInkSelection instanceof TGC_TDefaultInkSelection)
			{
				retVal = ((TGC_TDefaultInkSelection)iInkSelection).getModel().setOption(key, value);
			}
		}
		return retVal;
	}
	
	public boolean isPersistingTicket()
	{		
		return iInkSelection.isPersistingTicket();
	}
	
	public boolean isPersistedTicket()
	{			
		return iInkSelection.isPersistedTicket();
	}

}
