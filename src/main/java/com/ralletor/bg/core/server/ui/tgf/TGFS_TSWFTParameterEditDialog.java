/*
 * Edits a workflow parameter in a modal dialog, or creates one. editParameter blocks until the
 * dialog closes and returns the resulting parameter only if the user confirmed. When an existing
 * parameter is edited, its name is shown read-only and only the value changes. When a parameter is
 * created, yes rejects names containing reserved path characters. It also asks before replacing a
 * parameter that the model already holds with the same path and name.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TParameterPath;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;

import javax.swing.JLabel;

public class TGFS_TSWFTParameterEditDialog extends BG_TOptionDialog {
	private String iWorkflowPath;
    private String iWorkflowName;	
	private TGFS_TSWFTParametersModel iParametersModel;
	private TGFS_TSWFTParameter iOriginalParameter;
	private TGFS_TSWFTParameter iParameter;
	private BG_TTextField iName;
	private BG_TTextField iValue;
		
	/**
	 * Exposes a modal dialog to the user to edit a workflow parameter.
	 * <p>
	 * If <code>anOriginalParameter</code> is null then a new
	 * workflow parameter will be created. Otherwise a copy of
	 * <code>anOriginalParameter</code> with the new value is returned.
	 */
	public static TGFS_TSWFTParameter editParameter(
		Window aOwner,
		TGFS_TSWFTParametersModel aParametersModel,
		String aWorkflowPath,
		String aWorkflowName,
		TGFS_TSWFTParameter anOriginalParameter)
	{
		TGFS_TSWFTParameterEditDialog dialog =
			new TGFS_TSWFTParameterEditDialog(
				aOwner, aParametersModel, aWorkflowPath, aWorkflowName, anOriginalParameter);
		
		// The constructor makes the dialog modal, so this call returns only after the dialog
		// closes.
		dialog.setVisible(true);
		
		// Any option other than YES, such as cancel, yields null.
		if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
			return dialog.getParameter();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the workflow parameter created or updated by the dialog.
	 */
	public TGFS_TSWFTParameter getParameter() {
		return iParameter;
	}
	
	/**
	 * Returning without calling super.yes keeps the dialog open, so the user can correct the
	 * input.
	 */
	public void yes() {
		// create or update the workflow parameter.
		if (iOriginalParameter != null) {
			// withValue keeps path, workflow name, name, referenced value, XML flag and token
			// parameter; only the value changes.
			iParameter =
				iOriginalParameter.withValue(iValue.getText());
		} else {
			if(!isAllowedWorkflowParameterName(iName.getText())){
				// delim is empty before the first character and ", " afterwards, so the listed
				// characters have no leading separator.
				String delim = "";
				  StringBuilder builder = new StringBuilder(10);
				  for (char reservedChar : AT_TParameterPath.ReservedChars) {
				    builder.append(delim);
				    builder.append(reservedChar);
				    delim = ", ";
				  }
				  String reservedChars = new String(builder);
					
				Msg.err(
					this,
					Loc.translate("tgf.wfp.wfparam.illegalcharacters.message", iName.getText()),
					Loc.translate("tgf.wfp.wfparam.illegalcharacters.info", reservedChars)
				);				
				return;
			}
			// A new parameter has a null referenced value, so isReferenced and isEdited are false
			// for it.
			iParameter =
				new TGFS_TSWFTParameter(
					iWorkflowPath, iWorkflowName, iName.getText(), iValue.getText(), null);
		}
		
		// always accept a workflow parameter which has been set already.
		if ( iOriginalParameter != null 
		     && iOriginalParameter.equals(iParameter) ) {
			super.yes();
		}
		
		// if any other parameter already exists, ask the user if it should be replaced.
		else if ( !iParametersModel.getParameters().contains(iParameter)
				  || Msg.yesc(
					this,
					Loc.translate("tgf.wfp.wfparam.alreadyexists.message", iName.getText()),
					Loc.translate("tgf.wfp.wfparam.alreadyexists.info"),
					Loc.translate("tgf.wfp.wfparam.alreadyexists.replace")
				  ) != 2 )
		{
			super.yes();
		}
	}
	
	private TGFS_TSWFTParameterEditDialog(
		Window aOwner,
		TGFS_TSWFTParametersModel aParametersModel,
		String aWorkflowPath,
		String aWorkflowName,
		TGFS_TSWFTParameter anOriginalParameter)
	{
		super(aOwner);
		
		// Modality is what makes setVisible in editParameter block until the user answers.
		setModal(true);
		
		iParametersModel = aParametersModel;
		iWorkflowPath = aWorkflowPath;
		iWorkflowName = aWorkflowName;
		iOriginalParameter = anOriginalParameter;
		
		if (anOriginalParameter != null) {
			setTitle(anOriginalParameter.getName());
		} else {
			setTitle(Loc.translate("tgf.wfp.wfparam"));
		}
		
		iName = new BG_TTextField(25);
		iValue = new BG_TTextField(25);
		if (anOriginalParameter != null) {
			iName.setText(anOriginalParameter.getName());
			iValue.setText(anOriginalParameter.getValue());
		}
		
		BG_TLabel fixedName = null;

		// When editing, a value label takes the name field's place in the layout, so the name
		// cannot be changed.
		if (anOriginalParameter != null) {
			iName.setEnabled(false);

			fixedName = BG_TLabel.createValueLabel();
		}
		
		BG_TParameterGroup parameters = new BG_TParameterGroup(true);
		BG_TPageBox page = new BG_TPageBox();
		
		if (fixedName != null) {
			page.add(new BG_TParameterContainer(
				parameters, fixedName, new JLabel(Loc.translate("tgf.wfp.wfparam.edit.name"))));
		} else {
			page.add(new BG_TParameterContainer(
				parameters, iName, new JLabel(Loc.translate("tgf.wfp.wfparam.edit.name")), 1));
		}
		
		page.add(new BG_TParameterContainer(
			parameters, iValue, new JLabel(Loc.translate("tgf.wfp.wfparam.edit.value")), 1));
		
		setContent(page);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		
		pack();
		setMinimumSize(getPreferredSize());
		
		// The label text is set after pack and setMinimumSize, so the minimum size is measured
		// with the label still empty.
		if (fixedName != null) {
			fixedName.setText(anOriginalParameter.getName());
		}
				
		// Passing null centres the dialog on the screen rather than on the owner.
		setLocationRelativeTo(null);
	}

	/**
	 * Returns false at the first reserved character found in the name. A name with none, including
	 * an empty one, is allowed.
	 */
	private static boolean isAllowedWorkflowParameterName(String aWorkflowParameterName) {
	  for (char reservedChar : AT_TParameterPath.ReservedChars) {
		  if(aWorkflowParameterName.indexOf(reservedChar)!=-1){
			  return false;
		  }
	  }
	  return true;
	}
  
}
