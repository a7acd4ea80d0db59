/*
 * Modal OK/Cancel dialog that wraps a PartPropertiesPanel. The panel is built with no part and is
 * then given a start URL and, through the second constructor, a part. Pressing Yes saves the panel
 * first and closes through the base dialog only when yesSelf returns true, which subclasses can
 * override to keep the dialog open.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JPanel;

public class PartPropertiesDlg extends BG_TOptionDialog
{
	/**
	 * Index of the id slot in the array built by getProductPartInfo.
	 */
	public static final int ID = 0;

	private PartPropertiesPanel iPartPanel;

	public static Object[] getProductPartInfo(ProductPart aProductPart)
	{
		Object[] objs = new Object[1];
		objs[ID] = aProductPart.getId();
		return objs;
	}
	
	public PartPropertiesDlg(Window aOwner, BSProducts aProducts, boolean aCreateDedicatedPart, String aTitle, BG_TURL aPartURL)
	{
		super(aOwner, aTitle != null ? aTitle : Loc.translate("BSProducts.Dialog.PartProperties"));
		initialize(aCreateDedicatedPart, aProducts);
		iPartPanel.setStartUrl(aPartURL, null);
	}
	
	public PartPropertiesDlg(Window aOwner, BSProducts aProducts, Part aPart, boolean aCreateDedicatedPart)
	{
		// Passes false as the panel's construction flag; the caller's aCreateDedicatedPart is used
		// only in setPart, which runs after the start URL is set.
		this(aOwner, aProducts, false, null, aPart.getURL());
		iPartPanel.setPart(aPart, aCreateDedicatedPart);
	}

	public Part getPart()
	{
		return iPartPanel.getPart();
	}
	
	public void saveBarcode()
	{
		iPartPanel.save();
	}

	public void yes()
	{
		// Save runs before the yesSelf check, so it happens even when the dialog stays open.
		iPartPanel.save();
		if (yesSelf())
		{
			super.yes();
		}
	}

	protected boolean yesSelf()
	{
		return true;
	}
	
	private void initialize(boolean aLinkedAsNode, BSProducts aProducts)
	{
		setModal(true);
		JPanel panel = createPartPanel(aLinkedAsNode, aProducts);
		setContent(panel);

		// Reduce the content insets on Mac OS X.
		if (BG_TSystem.MAC_OS_X)
		{
			Insets insets = getContentInsets();
			insets.top -= 3;
			insets.left -= 6;
			insets.bottom -= 6;
			insets.right -= 6;
			setContentInsets(insets);
		}
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		
		pack();
		
		// A null reference centres the dialog on the screen.
		setLocationRelativeTo(null);
	}
	
	private JPanel createPartPanel(boolean aCreateDedicatedPart, BSProducts aProducts)
	{
		JPanel panel = new JPanel(new BorderLayout());
		iPartPanel = new PartPropertiesPanel(aCreateDedicatedPart, aProducts);
		// The panel starts without a part; the constructors fill it in afterwards.
		iPartPanel.setPart(null, false);
		panel.add(iPartPanel, BorderLayout.CENTER);
		return panel;
	}
}
