/*
 * Creates a product from files the user selects, then lets the user edit its properties before it
 * is stored. addProduct is shared with subclasses. It sets the parent job chosen in the file
 * dialog, adds the product through the ProductManager, and links it to the current job when no job
 * was chosen. It then saves barcodes for the new parts and hides the properties dialog. Product
 * errors get a translated message, and other errors go to the generic handler.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.ProductPropertiesDlg;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.SelectFilesDlg;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Operation to create a product.
 */
public class CreateProduct extends BaseOperation
{

	/**
	 * Constructor CreateProduct
	 * 
	 * @param iOpMgr
	 *            the operation manager
	 */
	public CreateProduct(BSOperationManager iOpMgr)
	{
		super(iOpMgr);
		setName(Loc.translate("BSProducts.Operation.Create"));
		setTooltip(Loc.translate("BSProducts.Operation.CreateNewProduct"));
		setActionCommand("CreateProduct");
	}

	@Override
	public EMenuType getMenuType()
	{
		return EMenuType.PRODUCT;
	}

	@Override
	public int getMenuPosition()
	{
		return 0;
	}

	public void update()
	{
		// Always enabled, whatever the selection; isPopupMenuItem limits the popup entry to an
		// empty selection.
		setEnabled(true);
	}

	@Override
	public boolean isPopupMenuItem()
	{
		return (getSelection() == null || getSelection().length == 0) ? true : false;
	}

	public void actionPerformedImpl(ActionEvent e)
	{
		J_TJobWrapper jw = null;
		if (getJobId() != null)
			try
			{
				// A lookup failure is only logged, and the file dialog then gets a null job.
				jw = Finder.getJobServer().GetJob(getJobId());
			}
			catch (Exception ex)
			{
				ProductLog.error(ex);
			}
		SelectFilesDlg t1 = new SelectFilesDlg(getFrame(), Loc.translate("BSProducts.Dialog.CreateProduct"), jw, false);
		t1.setModal(true);
		t1.setVisible(true);

		if (BG_TOptionPane.Option.YES.equals(t1.getOption()))
		{
			Product p = null;
			try
			{
				// Any failure while building the product or showing the dialog is only logged,
				// with no message to the user.
				p = t1.getProduct(((BSProducts) getProducts()).getProductManager());
				CreateProductDlg dlg = new CreateProductDlg(getFrame(), p, (BSProducts) getProducts(), jw, false, t1.getJobId());
				dlg.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
				dlg.setModal(true);
				dlg.setVisible(true);
				dlg.dispose();
			}
			catch (Exception pe)
			{
				ProductLog.error(pe);
			}
		}
	}

	private class CreateProductDlg extends ProductPropertiesDlg
	{

		private Product iProduct;
		private String iJobID;

		public CreateProductDlg(Frame iParent, Product iProduct, BSProducts iProducts, J_TJobWrapper iJob, boolean iModal, String iJobID)
		{
			super(iParent, iProduct, iProducts, iJob, iModal);
			this.iProduct = iProduct;
			this.iJobID = iJobID;
		}

		/**
		 * Returns false; addProduct hides the dialog only when the product was stored.
		 */
		protected boolean yesSelf()
		{
			CreateProduct.this.addProduct(iProduct, iJobID, this);
			return false;
		}
	}

	protected void addProduct(Product iProduct, String iJobID, ProductPropertiesDlg iPropertiesDialog)
	{
		try
		{
			ProductManager pm = ((BSProducts) getProducts()).getProductManager();
			if (iJobID != null)
			{
				J_TJobWrapper jw = Finder.getJobServer().GetJob(iJobID);
				Job j = new Job(jw.getJID(), jw.getName());
				j.setURL(jw.getUrl());
				// When a job was chosen in the file dialog, the product is created under that job,
				// and no separate link to the current job is made below.
				iProduct.setParentJob(j);
			}
			try
			{
				iProduct = pm.addProduct(iProduct, false);
			}
			catch (ProductException.NestedDataZones e)
			{
				// If the first attempt throws NestedDataZones, the user is warned with both zones
				// and both part names, and the add is retried with the flag set to true.
				Msg.warning(iPropertiesDialog, "BSProducts.Exception.NestedDataZones", new Object[] { (e.getContainingDataZone()).toString2(), e.getContainingPartName(), (e
						.getContainedDataZone()).toString2(), e.getContainedPartName() });
				iProduct = pm.addProduct(iProduct, true);
			}
			// CreateLocal passes a null job id, so its products take this path and are linked to
			// the current job if one exists.
			if (iJobID == null && getJobId() != null)
			{
				pm.linkProduct(iProduct.getId(), getJobId());
			}
			// Barcodes are saved against the part ids of the product returned by the
			// ProductManager, not the one passed in.
			Vector<String> partIDs = new Vector<String>(iProduct.getParts().size());
			for (ProductPart pp : iProduct.getParts())
				partIDs.add(pp.getPart().getId());
			iPropertiesDialog.saveBarcodes(partIDs, false);
			iPropertiesDialog.setVisible(false);
		}
		catch (ProductException exce)
		{
			handleProductsExceptions(exce);
		}
		catch (Exception exc)
		{
			PD_ExceptionHandler.handleException(getFrame(), exc);
		}
	}

}
