/*
 * Modal dialog that creates or edits a single product parameter by name and value. The static
 * editParameter shows it, blocks until it closes, and returns a new ProductParameter only when it
 * closes with Yes, otherwise null. yes validates the name: more than 64 characters or disallowed
 * characters show an error and keep the dialog open, and a new name that matches an existing one
 * case-insensitively asks whether to replace it. The passed list is only read, never changed.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNStringUtils;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JLabel;

public class ProductParameterEditDialog extends BG_TOptionDialog
{
	private ArrayList<ProductParameter> iParameters;
	private ProductParameter iOriginalParameter;
	private ProductParameter iParameter;
	private BG_TTextField iName;
	private BG_TTextField iValue;
	
	public static ProductParameter editParameter(Window aOwner, ArrayList<ProductParameter> aParameters, ProductParameter aProductParameter)
	{
		ProductParameterEditDialog dialog = new ProductParameterEditDialog(aOwner, aParameters, aProductParameter);
		dialog.setVisible(true);
		// setVisible on a modal dialog returns only after the dialog is closed.
		if (dialog.getOption().equals(BG_TOptionPane.Option.YES))
		{
			return dialog.getParameter();
		}
		return null;
	}
	
	public ProductParameter getParameter()
	{
		return iParameter;
	}
	
	public void yes()
	{
		String name = iName.getText();
		String value = iValue.getText();
		// A 64-character name passes; a 65-character name is rejected and the dialog stays open.
		if (name.length() > 64)
		{
			Msg.err(this,
					Loc.translate("BSProducts.Dialog.Product.Parameter.NameTooLong.Msg", name),
					Loc.translate("BSProducts.Dialog.Product.Parameter.NameTooLong.Info"));
		}
		else if (!PL_TSNStringUtils.isAllowed(name))
		{
			Msg.err(this,
					Loc.translate("BSProducts.Dialog.Product.Parameter.IllegalCharacters.Msg", name),
					Loc.translate("BSProducts.Dialog.Product.Parameter.IllegalCharacters.Info"));
		}
		else
		{
			// The result is built before the duplicate check; if the user declines to replace, the
			// method returns without super.yes and the dialog stays open.
			iParameter = new ProductParameter(name, value);

			// Runs for a new parameter or a changed name; the name field is disabled while
			// editing, so in practice it runs when adding.
			if ((iOriginalParameter == null) 
				|| (!iOriginalParameter.getName().equals(iParameter.getName())))
			{
				ProductParameter parameter = getProductParameterByName(name);
				// A prompt result of 2 leaves the dialog open; any other result continues to
				// super.yes.
				if ((parameter != null)
					&& (Msg.yesc(this,
									Loc.translate("BSProducts.Dialog.Product.Parameter.AlreadyExists.Msg", name),
									Loc.translate("BSProducts.Dialog.Product.Parameter.AlreadyExists.Info"),
									Loc.translate("BSProducts.Dialog.Product.Parameter.AlreadyExists.Replace")) == 2))
				{
					return;
				}
			}
			
			super.yes();
		}
	}

	private ProductParameter getProductParameterByName(String aName)
	{
		ProductParameter parameter = null;
		for (ProductParameter tmp : iParameters)
		{
			// Case-insensitive, so "Color" matches an existing "color".
			if (tmp.getName().equalsIgnoreCase(aName))
			{
				parameter = tmp;
				break;
			}
		}
		return parameter;
	}
	
	private ProductParameterEditDialog(Window aOwner, ArrayList<ProductParameter> aParameters, ProductParameter aProductParameter)
	{
		super(aOwner);
		this.setModal(true);
		this.setTitle(getTitle(aProductParameter));

		iParameters = aParameters;
		iOriginalParameter = aProductParameter;
		iName = new BG_TTextField(20);
		iValue = new BG_TTextField(20);

		if (iOriginalParameter != null)
		{
			iName.setText(aProductParameter.getName());
			iValue.setText(aProductParameter.getValue());
		}

		// The name cannot be changed when editing an existing parameter.
		if (aProductParameter != null)
		{
			iName.setEnabled(false);
		}

		// Content.
		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
		BG_TPageBox parameterPanel = new BG_TPageBox();
		parameterPanel.add(new BG_TParameterContainer(parameterGroup, iName, new JLabel(Loc.translate("BSProducts.Dialog.Product.Parameter.Edit.Name")), 1));
		parameterPanel.add(new BG_TParameterContainer(parameterGroup, iValue, new JLabel(Loc.translate("BSProducts.Dialog.Product.Parameter.Edit.Value")), 1));

		setContent(parameterPanel);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		// The packed size becomes the minimum, so the dialog cannot shrink below its fields.
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);
	}

	private static String getTitle(ProductParameter aProductParameter)
	{
		if (aProductParameter != null)
		{
			return aProductParameter.getName();
		}

		return Loc.translate("BSProducts.Dialog.Product.Parameter");
	}
}
