/*
 * Lets the user pick existing products in a dialog and links each chosen one to the job of the
 * current operation manager. The action is enabled only when nothing is selected and a job id is
 * available. When the dialog returns YES, products are linked one at a time through the
 * ProductManager, so a failure on one product is reported and the loop moves on to the next.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.AddProductDlg;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.event.ActionEvent;

public class AddProduct extends BaseOperation
{

	/**
	 * Constructor AddProduct
	 * 
	 * @param iMgr
	 *            a variable of type BSOperationManager
	 */
	public AddProduct(BSOperationManager iMgr)
	{
		super(iMgr);
		setName(Loc.translate("BSProducts.Operation.Select"));
		setActionCommand("AddProduct");
	}

	@Override
	public EMenuType getMenuType()
	{
		return EMenuType.PRODUCT;
	}

	@Override
	public int getMenuPosition()
	{
		return 3;
	}

	public void update()
	{
		// Both conditions must hold: a null or empty selection and a non-null job id, because the
		// job id is the link target.
		setEnabled((getSelection() == null || getSelection().length == 0) && getJobId() != null);
	}

	public void actionPerformedImpl(ActionEvent e)
	{
		BSMainPanel panel = (BSMainPanel) getManager().getParentPanel();
		P_ThumbnailProxy tp = panel.getThumbnailFactory();
		AddProductDlg dlg = new AddProductDlg(getFrame(), Loc.translate("BSProducts.Dialog.Select"), panel.getFrameContext(), tp);
		dlg.setVisible(true);
		if (BG_TOptionPane.Option.YES.equals(dlg.getOption()))
		{
			try
			{
				ProductManager pm = ((BSProducts) getProducts()).getProductManager();
				for (IProduct iProduct : dlg.getSelectedProducts())
				{
					try
					{
						pm.linkProduct(iProduct.getId(), getJobId());
					}
					catch (ProductException ex)
					{
						// The error is reported for this product only, and the remaining selected
						// products are still linked.
						handleProductsExceptions(ex);
					}
				}
			}
			catch (Exception pe)
			{
				// Any other exception, including one from getting the ProductManager, ends the
				// whole loop.
				PD_ExceptionHandler.handleException(getFrame(), pe);
			}
		}
	}

}
