/*
 * Supplies the Marks names for a smart combo box. The first getChoices() call fetches them from
 * the Marks server, sorts them without regard to case, puts "" in front as the none entry and
 * caches the result in this provider. getLocalizedChoices() copies that list and swaps the first
 * entry for the localized none text. The remaining methods describe the RPC source and the none
 * entry.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.marks.server.MARKS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
* A data provider for choice lists of Marks
*/
public class TGC_TMarksProvider extends TGC_TSmartCombo.TAbstractDataProvider {

	/**
	 * Cached per provider instance; null until the first getChoices() call.
	 */
	private Vector<String> mMarks; 
	
	public Vector<?> getChoices(boolean pRefresh) 
	{
		// The fetch runs only on the first call; later calls return the same vector whatever
		// pRefresh is.
		if (mMarks == null)
		{
			mMarks = new Vector<String>();
			MARKS_TProxy lProxy = null;
			try 
			{
				lProxy = new MARKS_TProxy(Finder.getHost());
				String[] tempsList = lProxy.List();
				mMarks.addAll(Arrays.asList(tempsList));
				Collections.sort(mMarks, String.CASE_INSENSITIVE_ORDER);
				mMarks.add(0, "");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Msg.error((Component) null, "tgc.msg.MARKS_EXCEPTION", new Object[] { e.toString() });	//NON-NLS
			} 
			finally
			{
				if (lProxy != null)
				{
					lProxy.CancelConnection();
				}
			}
		}
		return mMarks;
	}
	
	public String[] getLocalizedChoices(boolean pRefresh) {
		Vector<?> values = getChoices(pRefresh);
		String[] result = new String[values.size()];
		for(int i=0; i<values.size();i++) {
			result[i] = (String) values.get(i);
		}
		// the first entry is the "none" choice
		if (result.length > 0) {
			// For example ["", a, b] becomes [none text, a, b]; an empty list stays empty.
			result[0] = Loc.translate("applications.none");
		}
		return result;
	}
	
	public String getRPCServer() {
		return "MarksServer";
	}

	public String getRPCMethod() {
		return "List";
	}

	//add "none" to the list of choices.
	public boolean isAddNone() {
		return true;
	}

	public boolean isRPC() {
		return true;
	}

}
