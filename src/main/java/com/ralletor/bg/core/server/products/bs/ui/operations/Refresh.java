package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;

import java.awt.event.ActionEvent;

/**
 * Operation that is enabled whatever the selection. When used, it asks the parent panel of its
 * manager to refresh.
 */
public class Refresh extends BaseOperation
{
	/*-------------------------------------------------------------------------------------------
	  C o n s t r u c t o r s
	-------------------------------------------------------------------------------------------*/

	public Refresh(BSOperationManager aManager)
	{
		super(aManager) ;

		setName(Loc.translate("BSProducts.Operation.Refresh")) ;
		setActionCommand("refresh") ;
	}

	/*-------------------------------------------------------------------------------------------
	  O v e r r i d e n   m e t h o d s   f r o m   B a s e O p e r a t i o n
	-------------------------------------------------------------------------------------------*/
	
	public void update()
	{ setEnabled(true) ; }
	
	public void actionPerformedImpl(ActionEvent anEvent) throws Exception
	{ getManager().getParentPanel().refresh() ; }
}
