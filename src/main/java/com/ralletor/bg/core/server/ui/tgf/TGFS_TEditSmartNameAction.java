/*
 * Wraps a smart name editor in a Swing action for one option of a TGF_IOptions model. An option
 * counts as a smart name when its value is a String whose T_TName dependencies hold exactly one
 * entry, and that entry is the name passed to the editor. The constructor decides the enabled
 * state once, from the editor, its model and the option value. At click time, actionPerformed
 * repeats the editor checks before opening the editor.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * This class is responsible for invoking the registered SmartName editor
 * from the WindowModel.
 * 
 * The action is disabled if there's no editor or if the model is not editable
 * 
 */
public class TGFS_TEditSmartNameAction extends AbstractAction
{
	/**
	 * True when the option yields a single smart name, whether or not any editor exists.
	 */
	static public boolean isSmartNameValue(TGF_IOptions pModel, String pOptionName)
	{
		return getSmartNameValue(pModel, pOptionName) != null;
	}
	
	static private String getSmartNameValue(TGF_IOptions pModel, String pOptionName)
	{
		Object model = pModel.getOption(pOptionName);
		// Values that are not strings, null included, never count as smart names.
		if ((model instanceof String) == false)
		{
			return null;
		}
		Vector links = T_TName.GetDependencies((String)model);
		// A value with no dependencies, or with two or more, yields null; only a single link names
		// the smart name to edit.
		if (links == null  ||  links.size() != 1)
		{
			return null;
		}
		String smartName = (String)links.get(0);
		return smartName;
	}
	
	/**
	 * The checks run in order: an editor is present, the editor accepts the model, the option
	 * yields a smart name, and the editor accepts that name. Any failing step returns false.
	 */
	static private boolean isSmartNameEditable(TGF_IOptions pModel, String pOptionName, SN_TModel pSmartNameModel, SN_ISmartNameEditor pSmartNameEditor)
	{
		if (pSmartNameEditor == null)
		{
			return false;
		}
		if (pSmartNameEditor.isEditable(pSmartNameModel) == false)
		{
			return false;
		}
		String smartName = getSmartNameValue(pModel, pOptionName);
		if (smartName == null)
		{
			return false;
		}
		if (pSmartNameEditor.isSmartNameEditable(smartName, pSmartNameModel) == false)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Repeats the checks at click time, because the enabled flag is set only once in the
	 * constructor while the option value may have changed since.
	 */
	static private void editSmartName(Window pOwner, TGF_IOptions pModel, String pOptionName, SN_TModel pSmartNameModel, SN_ISmartNameEditor pSmartNameEditor)
	{
		if (pSmartNameEditor == null)
		{
			return;
		}
		if (pSmartNameEditor.isEditable(pSmartNameModel) == false)
		{
			return;
		}
		String smartName = getSmartNameValue(pModel, pOptionName);
		if (pSmartNameEditor.isSmartNameEditable(smartName, pSmartNameModel) == false)
		{
			return;
		}
		pSmartNameEditor.editSmartName(pOwner, smartName, pSmartNameModel, null);
	}
	
	private Window iOwner;
	private TGF_IOptions iModel;
	private String iOptionName;
	private SN_TModel iSmartNameModel;
	private SN_ISmartNameEditor iSmartNameEditor;

	public TGFS_TEditSmartNameAction(Window pOwner, TGF_IOptions pModel, String pOptionName, SN_TModel pSmartNameModel, SN_ISmartNameEditor pSmartNameEditor)
	{
		// The action's label comes from the localization key.
		putValue(Action.NAME, Loc.translate("templates.action.editsmartname"));
		
		iOwner = pOwner;
		iModel = pModel;
		iOptionName = pOptionName;
		iSmartNameModel = pSmartNameModel;
		iSmartNameEditor = pSmartNameEditor;
		
		// Enable/disabled based on editing context
		setEnabled(isSmartNameEditable(iModel, iOptionName, iSmartNameModel, iSmartNameEditor));
	}
	
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		editSmartName(iOwner, iModel, iOptionName, iSmartNameModel, iSmartNameEditor);
	}
}
