/*
 * Builds an options panel on its base panel, adds a "Sheets" tab, and forwards update and launch
 * to the base class first, then to the sheet selector; any Throwable is printed and not rethrown.
 */
package com.ralletor.bg.print.jdfi2native.panel;

import com.ralletor.bg.core.server.ui.psin.PSIn_TOptionsPanel;

public class JDFI2NATIVE_TOptionsPanel extends PSIn_TOptionsPanel
{
	private JDFI2NATIVE_TOptionsModel iModel;
	private JDFI2NATIVE_TSheetSelector iSheetSelector;

	public JDFI2NATIVE_TOptionsPanel () throws Exception
	{
		super (new JDFI2NATIVE_TOptionsModel ());
		iModel = (JDFI2NATIVE_TOptionsModel) getModel ();
		iSheetSelector = new JDFI2NATIVE_TSheetSelector (iModel);

		//	now add jdfi2native own tab to tabbed pane defined in the
		//	base class
		this.getTabbedPane ().addTab ("Sheets", iSheetSelector);
	}

	public void update ()
	{
		try
		{
			super.update ();
			// Runs only if the base update succeeds, so a failure there also skips the sheet
			// refresh.
			iSheetSelector.update ();
		}
		catch (Throwable tr)
		{
			tr.printStackTrace ();
		}
	}

	public void launch ()
	{
		try
		{
			super.launch ();
			iSheetSelector.launch ();
		}
		catch (Throwable tr)
		{
			tr.printStackTrace ();
		}
	}
}

// EOF
