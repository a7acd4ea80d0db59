/*
 * A menu action that copies the current value of one named option to the system clipboard. It does
 * so only when the value is a String.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TGFS_TCopyParameterValueAction extends AbstractAction{

	private TGF_IOptions mModel;
	private String mOption;
	
	public TGFS_TCopyParameterValueAction(TGF_IOptions aModel, String aOption){
		mModel = aModel;
		mOption= aOption;
		putValue(Action.NAME, Loc.translate("tgf.mi.copyparametervalue"));
	}
	public void actionPerformed(ActionEvent e){
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard(); 
		// A null or non-String value leaves the clipboard unchanged, without any message.
		Object oValue = mModel.getOption(mOption);
		if( oValue instanceof String )
		{
			StringSelection ss = new StringSelection( (String) oValue );
			// No clipboard owner is given, so nothing is notified when another application
			// replaces the contents.
			clipboard.setContents(ss, null);
		}
	}
}
