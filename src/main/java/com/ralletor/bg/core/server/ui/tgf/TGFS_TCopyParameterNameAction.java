package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Context menu action of a ticket editor component: copies the name of the option the component
 * edits to the system clipboard (TGFS_TCopyParameterValueAction copies its value).
 */
public class TGFS_TCopyParameterNameAction extends AbstractAction{

	private TGF_IOptions mModel;
	private String mOption;
	
	public TGFS_TCopyParameterNameAction(TGF_IOptions aModel, String aOption){
		mModel = aModel;
		mOption= aOption;
		putValue(Action.NAME, Loc.translate("tgf.mi.copyparametername"));
	}
	/**
	 * A null option name leaves the clipboard as it was.
	 */
	public void actionPerformed(ActionEvent e){
		if( mOption != null )
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard(); 
			StringSelection ss = new StringSelection( mOption );
			clipboard.setContents(ss, null);
		}
	}
}
