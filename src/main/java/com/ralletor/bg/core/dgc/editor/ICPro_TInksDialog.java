package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.SwingUtilities;

public class ICPro_TInksDialog extends BG_TOptionDialog
{
	private ICPro_TInksPanel mInksPanel;
	
	/**
	 * @param parent   component from which a window will be searched (via SwingUtilities.getWindowAncestor) 
	 * @param infoProvider  provides information about available inks
	 * @param includeOtherInks  Defines if other inks are shown
	 */

	public ICPro_TInksDialog(Component parent, ICPro_IInkInfo infoProvider, boolean includeOtherInks)
	{
		// The window holding parent must be a Dialog, or the cast throws ClassCastException. A
		// null parent, or one not yet in a window, gives an ownerless dialog.
		super ( parent==null ? null : (Dialog)SwingUtilities.getWindowAncestor(parent) );
		
		setTitle(Loc.translate("dgceditor.prsync.setup.spotcolors.chooseink"));
      
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// replace yes/no by OK/Cancel
		getYesButton().setText(Loc.translate("dgceditor.label.OK"));
		getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
			
      mInksPanel = new ICPro_TInksPanel(infoProvider, includeOtherInks);
			
		setContent(mInksPanel);
      // Packed after setContent so the size fits the inks panel.
      pack();
	}

	/**
	 * Check if the panel selection is valid.
	 * This is called when OK button is pressed, or double-click in list.
	 * if doesn't do anything if the test fails.
	 */
	@Override
	public void yes()
	{
		// An invalid selection leaves the dialog open.
		if(mInksPanel.testValidSelection(this))
			super.yes();
	}

	public Cms_TInk getInk()
	{
		return mInksPanel.getSelectedInk();	
	}
	
	public boolean setSelectedInk( Cms_TInk ink )
	{
		return mInksPanel.setSelectedInk( ink );	
	}

} // ICPro_TInksDialog
