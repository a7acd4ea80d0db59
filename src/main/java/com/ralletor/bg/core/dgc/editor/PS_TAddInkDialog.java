/*
 * Wraps the ink-selection panel in an option dialog with its Yes and Cancel buttons shown, and
 * hands back the ink the panel builds from its current selections.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.SwingUtilities;

public class PS_TAddInkDialog extends BG_TOptionDialog
{

	 private PS_TAddInkPanel mInksPanel;

  public PS_TAddInkDialog ( Component parent, PS_TCMSProxy proxy )
  {
  	// The window holding parent must be a Dialog, otherwise this cast throws ClassCastException.
  	super( (Dialog)SwingUtilities.getWindowAncestor( parent ) );
  	setTitle( Loc.translate( "presssynccalc.setup.spotcolors.chooseink" ) );
  	setDefaultCloseOperation( DISPOSE_ON_CLOSE );
  	getYesButton().setVisible( true );
  	getCancelButton().setVisible( true );
  	
  	mInksPanel = new PS_TAddInkPanel( proxy );
  	setContent( mInksPanel );
  	
  	pack();
  }
    
  /**
   * Reads the panel's selection at call time; it does not check which button closed the dialog.
   */
  public PSC_TInk getInk()
	{
		return mInksPanel.getSelectedInk();
	}
  

}
