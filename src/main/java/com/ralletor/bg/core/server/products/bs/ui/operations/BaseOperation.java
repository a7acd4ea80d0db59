/*
 * Shared base for BS product operations. It resolves the current job id from the operation manager
 * and turns a ProductException into a user message. The message key is built from the exception's
 * simple class name and filled with arguments picked for each exception subtype. When no
 * translation exists, the generic exception handler is used instead.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.Message.Msg;

/**
 * Base class for all operations which can be performed in the product module.
 */
public abstract class BaseOperation extends ProductOperation
{

	/**
	 * Constructor of the class
	 * 
	 * @param iOpMgr
	 *            the operation manager
	 */
	public BaseOperation(BSOperationManager iOpMgr)
	{
		super(iOpMgr);
	}

	protected String getJobId()
	{
		// The inherited operation manager must be a BSOperationManager, or this cast fails.
		return ((BSOperationManager) iOperationManager).getJob().GetJID();
	}

	private Object[] getParams(ProductException iEx)
	{
		// Six slots are allocated but at most three are filled. Unfilled slots stay null and are
		// passed to the translation that way. A missing URL is rendered as the text "null".
		Object[] params = new Object[6];
		if (iEx instanceof ProductException.IsInJob)
		{
			ProductException.IsInJob e = (ProductException.IsInJob) iEx;
			BG_TURL url = e.getPartUrl();
			params[0] = url != null ? url.toString2() : "null";
			params[1] = e.getJobName();
			url = e.getJobUrl();
			params[2] = url != null ? url.toString2() : "null";
		}
		else if (iEx instanceof ProductException.NotInJob)
		{
			ProductException.NotInJob e = (ProductException.NotInJob) iEx;
			BG_TURL url = e.getPartUrl();
			params[0] = url != null ? url.toString2() : "null";
			params[1] = e.getJobName();
			url = e.getJobUrl();
			params[2] = url != null ? url.toString2() : "null";
		}
		else if (iEx instanceof ProductException.Linked)
		{
			ProductException.Linked e = (ProductException.Linked) iEx;
			params[0] = e.getName();
			params[1] = e.getJobName();
		}
		else if (iEx instanceof ProductException.NotLinked)
		{
			ProductException.NotLinked e = (ProductException.NotLinked) iEx;
			params[0] = e.getName();
			params[1] = e.getJobName();
		}
		else if (iEx instanceof ProductException.DuplicateUrl)
		{
			ProductException.DuplicateUrl e = (ProductException.DuplicateUrl) iEx;
			BG_TURL url = e.getURL();
			params[0] = url != null ? url.toString2() : "null";
		}
		else if (iEx instanceof ProductException.IsInDataZone)
		{
			ProductException.IsInDataZone e = (ProductException.IsInDataZone) iEx;
			BG_TURL url = e.getDataZone();
			params[0] = url != null ? url.toString2() : "null";
			url = e.getUrl();
			params[1] = url != null ? url.toString2() : "null";
		}
		else
		{
			// Any other subtype passes its generic data as the only argument.
			params[0] = iEx.getData();
		}
		return params;
	}

	public void handleProductsExceptions(ProductException iEx)
	{
		// For example, a ProductException.Linked gives the key "BSProducts.Exception.Linked",
		// because getSimpleName leaves out the enclosing class.
		String id = "BSProducts.Exception." + ((Object) iEx).getClass().getSimpleName();
		handleProductsExceptions(iEx, id, getParams(iEx));
	}

	public void handleProductsExceptions(ProductException iEx, String iTranslationId, Object[] iParams)
	{
		String m = Loc.translate(iTranslationId, iParams);
		ProductLog.error(m);
		// If the translation equals the key itself or is empty, the generic handler is used so the
		// user still sees an error. The message is logged in either case.
		if (!iTranslationId.equals(m) && m.length() > 0)
			Msg.error(getFrame(), m, new Object[0]);
		else
			PD_ExceptionHandler.handleException(getFrame(), iEx);
	}

}
