package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.comps.StatusValueComboBox;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Laziness;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.bs.ui.ProductCategoryPane;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.PartPropertiesDlg;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.ProductPropertiesDlg;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

/**
 * Edits the properties of the selected products or parts. The selected elements are merged into
 * one product or part in which every field that differs between them holds
 * StatusValueComboBox.MULTIPLE_VALUES. The dialogs edit that merged object, and saving applies it
 * to every selected id.
 */
public class Properties extends BaseOperation implements Observer
{
	/**
	 * One info row per selected element. When several elements are saved, element 0 of each row is
	 * read as the String id. clearSelection empties it after a save or a cancel.
	 */
	private Vector<Object[]> iSelection ;
	private Product iProduct ;
	private ProductPart iProductPart ;
	private Thread iPropertiesThread ;
	
	
	/*-------------------------------------------------------------------------------------------
	  C o n s t r u c t o r s
	-------------------------------------------------------------------------------------------*/

	public Properties(BSOperationManager aManager)
	{
		super(aManager) ;
		iSelection = new Vector<Object[]>() ;
		iProduct = null ;
		iProductPart = null ;

		setName(Loc.translate("BSProducts.Operation.Properties.Product")) ;
		setActionCommand("properties") ;
	}
	
	/*-------------------------------------------------------------------------------------------
	  O v e r r i d e n   m e t h o d s   f r o m   B a s e O p e r a t i o n
	-------------------------------------------------------------------------------------------*/

	public ProductOperation.EMenuType getMenuType() { return(EMenuType.PRODUCT) ; }
	public int getMenuPosition() { return(5) ; }
	
	public void update()
	{
		Vector tSelection = getSelectedElems() ;
		
		//set the menu point text according to the type of the currently selected entity
		String tBaseId = "BSProducts.Operation.Properties" ;
		if (tSelection != null)
		{
			// Only the first element picks the label, so a mixed selection is labelled after
			// whichever type comes first.
			Object tObject = tSelection.elementAt(0) ;
			if (tObject instanceof IProductPart) tBaseId += ".Part" ;
			else tBaseId += ".Product";
		}
		setName(Loc.translate(tBaseId)) ;
		setTooltip(Loc.translate(tBaseId + ".ToolTip")) ;

		setEnabled(tSelection != null	&& (iPropertiesThread == null	|| !iPropertiesThread.isAlive())) ;
	}
	
	public void actionPerformedImpl(ActionEvent anEvent)
	{
		//first we get the selection of products or parts
		BGUtilities.setGlobalBusyOn(getFrame()) ;
		// Fills iSelection, iProduct and iProductPart through update(Observable, Object). That
		// state has to be empty beforehand, or the new selection would be merged into the previous
		// one.
		getSelectionSource().processSelection(this) ;
		BGUtilities.setGlobalBusyOff(getFrame()) ;
		if(iSelection == null)
		{
			ProductLog.trace(""+getSelection()) ;
			throw new RuntimeException("Unsupported operation for this selection!") ;
		}
		
		// iProductPart stays null unless a part was selected, so this branch covers products and
		// the empty selection.
		if(iProductPart == null)
		{
			if(iSelection.isEmpty()) return ; //nothing has been selected
			
			// Ids are set to null so that no single product is targeted. Because the materialize
			// methods require a non-null id, the lazy sets are then not loaded.
			if(iSelection.size() > 1)
			{ //ok, we just want to edit multiple products!
				//hide details that are not same to all products
				iProduct.setId(null) ;
				iProduct.setName("") ;
				iProduct.setProdid("") ;
				List<ProductPart> tParts = iProduct.getParts() ;
				if(!tParts.isEmpty())
				{
					Part tPart = tParts.get(0).getPart() ;
					tPart.setId(null) ;
					tPart.setName("") ;
					tPart.setFolder(null) ;
					tPart.setFile(null) ;
				}
			}
			
			//fully materialize the parameters
			materializeParameters(iProduct) ;
			for (ProductPart tProductPart : iProduct.getParts())
			{
				Part tPart = tProductPart.getPart() ;
				materializeParameters(tPart) ;
				materializeInks(tPart) ;
			}
			
			EditProductPropertiesDlg tProductPropertiesDlg = new EditProductPropertiesDlg(getFrame(), iSelection, iProduct, (BSProducts)getProducts(), null) ;
			tProductPropertiesDlg.setVisible(true) ;
		}
		else
		{ //we are editing single/multiple parts
			Part tPart = iProductPart.getPart() ;
			// With several parts, both the ProductPart id and the part id are cleared, and the
			// lazy sets are not loaded.
			if(iSelection.size() > 1)
			{ //multiple parts -> hide details that are not same to all parts
				iProductPart.setId(null) ;
				tPart.setId(null) ;
				tPart.setName("") ;
				tPart.setFile(null) ;
				tPart.setFolder(null) ;
			}
			else
			{ //single part -> materialize parameters and inks
				materializeParameters(tPart) ;
				materializeInks(tPart) ;
			}
			
			// The last argument hides the general group whenever several parts are edited,
			// matching the details cleared above.
			EditPartPropertiesDlg tPartPropertiesDlg = new EditPartPropertiesDlg(getFrame(), (BSProducts)getProducts(), tPart, iSelection.size() > 1) ;
			tPartPropertiesDlg.setVisible(true) ;
		}
	}
	
	/*-------------------------------------------------------------------------------------------
	  I n n e r   c l a s s e s
	-------------------------------------------------------------------------------------------*/

	private class EditProductPropertiesDlg extends ProductPropertiesDlg
	{
		/*-------------------------------------------------------------------------------------------
		  C o n s t r u c t o r s
		-------------------------------------------------------------------------------------------*/

		public EditProductPropertiesDlg(Window aParent, Vector<Object[]> aSelection, Product aProduct, BSProducts aProducts, J_TJobWrapper aJob)
		{ super(aParent, aSelection, aProduct, aProducts, aJob) ; }

		/*-------------------------------------------------------------------------------------------
		  O v e r r i d e n   m e t h o d s   f r o m   P r o d u c t P r o p e r t i e s D l g
		-------------------------------------------------------------------------------------------*/
		
		public void cancel()
		{
			// Clearing here keeps the next selection from being merged into the state left by this
			// one.
			Properties.this.clearSelection() ;
			super.cancel() ;
		}

		protected boolean yesSelf()
		{
			Product tProduct = getProduct() ;
			try
			{
				ProductManager tProductManager = ((BSProducts)Properties.this.getProducts()).getProductManager();
				
				//the changes will be done for all selected products
				if(Properties.this.iSelection.size() == 1)
				{ //single product
					try
					{
						// The first attempt passes false. If nested data zones are reported, the
						// user is warned and the save is repeated with true.
						tProduct = tProductManager.modifyProduct(tProduct, false, true) ;
					}
					catch(ProductException.NestedDataZones e)
					{ //if nested data zones occur the user is warned and the product is saved anyway
						Msg.warning(this, "BSProducts.Exception.NestedDataZones", new Object[]{e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName()}) ;
						tProduct = tProductManager.modifyProduct(tProduct, true) ;
					}
					
					// These are the ids of the parts of the product returned by modifyProduct.
					Vector<String> tBarcodes = new Vector<String>() ;
					for(ProductPart tProductPart : tProduct.getParts())
					{
						tBarcodes.add(tProductPart.getPart().getId()) ;
					}
					
					saveBarcodes(tBarcodes, Properties.this.iSelection.size() > 1) ;
				} else
				{ //multiple products are selected
					Vector<String> tIds = new Vector<String>() ;
					// Each row's first element is cast to String. A row holding another type there
					// fails the cast and reaches the generic handler below.
					for(int i = 0; i < Properties.this.iSelection.size(); i++) tIds.add((String)Properties.this.iSelection.elementAt(i)[0]) ;
					// Ids are sent in slices of at most tBunchLimit. For example, 450 ids with a
					// limit of 200 go out as 0-199, 200-399 and 400-449. The limit must be
					// positive, or the loop never advances.
					int tBunchLimit = Properties.this.getBunchLimit() ;
					//edit more than one product
					for(int i = 0; i < tIds.size(); i += tBunchLimit)
					{
						Vector<String> tIdsBunch = new Vector<String>(tIds.subList(i, Math.min(i + tBunchLimit, tIds.size()))) ;
						// A failed slice is reported and the remaining slices are still sent, and
						// the edit still counts as successful.
						try
						{
							tProductManager.modifyProducts(tIdsBunch, tProduct, StatusValueComboBox.MULTIPLE_VALUES) ;
						}
						catch(ProductException e)
						{
							Properties.this.handleProductsExceptions(e) ;
						}
					}
				}
			
				//reset the variables we use for restoring the selection
				Properties.this.clearSelection() ;
			
				//edit has been sucessful
				return(true) ;
			}
			catch(ProductException e)
			{
				// On failure the selection is kept and false is returned.
				Properties.this.handleProductsExceptions(e) ;
			}
			catch(Exception e)
			{
				PD_ExceptionHandler.handleException(Properties.this.getFrame(), e) ;
			}
			
			//edit was not successful
			return(false) ;
		}
	}

	private class EditPartPropertiesDlg extends PartPropertiesDlg
	{
		/*-------------------------------------------------------------------------------------------
		  C o n s t r u c t o r s
		-------------------------------------------------------------------------------------------*/
		
		public EditPartPropertiesDlg(Frame aParentFrame, BSProducts aProducts, Part aPart, boolean aHideGeneralGroup)
		{ super(aParentFrame, aProducts, aPart, aHideGeneralGroup) ; }
		
		/*-------------------------------------------------------------------------------------------
		  O v e r r i d e n   m e t h o d s   f r o m   P a r t P r o p e r t i e s D l g
		-------------------------------------------------------------------------------------------*/

		public void cancel()
		{
			Properties.this.clearSelection() ;
			super.cancel() ;
		}
		
		protected boolean yesSelf()
		{
			// This is a new ProductPart built from the stored one, with the part from the dialog
			// attached. iProductPart itself is not modified.
			ProductPart tProductPart = new ProductPart(Properties.this.iProductPart) ;
			tProductPart.setPart(getPart());
			try
			{
				//products manager
				ProductManager tProductManager = ((BSProducts)Properties.this.getProducts()).getProductManager();
				//if there is only one selected part
				if(Properties.this.iSelection.size() == 1)
				{
					try
					{
						// Same two-step save as for products: false first, then true after the
						// nested data zone warning.
						tProductManager.modifyProductPart(tProductPart, false);
					}
					catch(ProductException.NestedDataZones e)
					{ //if nested data zones occur the user is warned and the part is saved anyway
						Msg.warning(this, "BSProducts.Exception.NestedDataZones", new Object[]{e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName()}) ;
						tProductManager.modifyProductPart(tProductPart, true);
					}
					//saving barcode
					saveBarcode();
				}
				else
				{
					//multiple parts are selected
					Vector<String> tIds = new Vector<String>();
					for(int i = 0; i < Properties.this.iSelection.size(); i++)
					{
						tIds.add((String) Properties.this.iSelection.elementAt(i)[0]);
					}
					int tBunchLimit = Properties.this.getBunchLimit() ;
					//edit more than one part
					for(int i = 0; i < tIds.size(); i += tBunchLimit)
					{
						// Same slicing as for products: a failed slice is reported and the others
						// are still sent.
						Vector<String> tIdsBunch = new Vector<String>(tIds.subList(i, Math.min(i + tBunchLimit, tIds.size())));
						try
						{
							//modify the selected product parts
							tProductManager.modifyProductParts(tIdsBunch, tProductPart, StatusValueComboBox.MULTIPLE_VALUES) ;
						}
						catch(ProductException e)
						{
							Properties.this.handleProductsExceptions(e);
						}
					}
				}
				
				//edit has been successful
				Properties.this.clearSelection();
				return(true);
			}
			catch(ProductException e)
			{
				Properties.this.handleProductsExceptions(e);
			}
			catch(Exception e)
			{
				PD_ExceptionHandler.handleException(Properties.this.getFrame(), e);
			}
			
			//edit was not successful
			return(false) ;
		}
	}
	
	/*-------------------------------------------------------------------------------------------
	  P r i v a t e   m e t h o d s 
	-------------------------------------------------------------------------------------------*/

	private Product copyProduct(Product aSourceProduct)
	{
		// Builds new Part, ProductPart and, for a non-lazy set, ProductUsage objects that point at
		// the new product. Later merges therefore modify these objects and not the ones passed in.
		Product tProduct = new Product(aSourceProduct);
		
		//copy parts
		Vector<ProductPart> tSourceParts = new Vector<ProductPart>() ;
		List<ProductPart> tCurrentParts = aSourceProduct.getParts() ;
		for (int i = 0; i < tCurrentParts.size(); i++)
		{
			ProductPart tCurrentProductPart = tCurrentParts.get(i);
			Part tSourcePart = new Part(tCurrentProductPart.getPart()) ;
			ProductPart tSourceProductPart = new ProductPart(tCurrentProductPart) ;
			tSourceProductPart.setProduct(tProduct) ;
			tSourceProductPart.setPart(tSourcePart) ;
			tSourceParts.add(tSourceProductPart) ;
		}
		tProduct.setParts(tSourceParts) ;
			
		//copy product usages
		Set<ProductUsage> tSourceUsages ;
		Set<ProductUsage> tCurrentUsages = aSourceProduct.getProductUsage() ;
		// A lazy usage set is not iterated; the new product shares the same set object with the
		// source product.
		if(tCurrentUsages instanceof Laziness) tSourceUsages = tCurrentUsages ;
		else
		{
			tSourceUsages = new HashSet<ProductUsage>(tCurrentUsages.size()) ;
			for (ProductUsage tCurrentUsage : tCurrentUsages)
			{
				ProductUsage tSourceUsage = new ProductUsage(tCurrentUsage) ;
				tSourceUsage.setProduct(tProduct) ;
				tSourceUsages.add(tSourceUsage) ;
			}
		}
		tProduct.setProductUsage(tSourceUsages) ;
		
		return tProduct;
	}

	/**
	 * aValueA is the merged value so far. Once it is MULTIPLE_VALUES it counts as unchanged, so it
	 * is never replaced again. Null against non-null counts as changed: ("x", null) and (null,
	 * "x") both return true.
	 */
	private boolean changed(String aValueA, String aValueB)
	{
		//values are equal null
		if((aValueA == null) && (aValueB == null))
		{
			return(false) ;
		}
		//multiple values will be ignored
		else if(StatusValueComboBox.MULTIPLE_VALUES.equals(aValueA))
		{
			return(false) ;
		}
		//values are equal
		else if((aValueA != null) && aValueA.equals(aValueB))
		{
			return(false) ;
		}

		//values are not equal
		return(true) ;
	}
	
	/**
	 * A status counts as changed when its value, user or notes differ. A status whose value is
	 * already MULTIPLE_VALUES is left alone. A null status A against a non-null B counts as
	 * changed.
	 */
	private boolean changed(P_TStatus aStatusA, P_TStatus aStatusB)
	{
		//values are equal null
		if((aStatusA == null) && (aStatusB == null))
		{
			return(false) ;
		}
		else if(aStatusA == null)
		{
			return(true) ;
		}
		//multiple values will be ignored
		else if(StatusValueComboBox.MULTIPLE_VALUES.equals(aStatusA.getValue()))
		{
			return(false) ;
		}
		//value b is null, but not value a
		else if(aStatusB == null)
		{
			return(true) ;
		}
		//check whether status has changed
		else if(changed(aStatusA.getValue(), aStatusB.getValue())
		|| changed(aStatusA.getUser(), aStatusB.getUser())
		|| changed(aStatusA.getNotes(), aStatusB.getNotes()))
		{
			return(true) ;
		}

		//statuses have not been changed
		return(false) ;
	}

	/**
	 * Merges product B into the accumulated product A: each differing field becomes
	 * MULTIPLE_VALUES, and all parts of both are folded into a single part. A null A yields a copy
	 * of B, so a one-product selection keeps its own parts unmerged.
	 */
	private Product copyProduct(Product aProductA, Product aProductB)
	{
		//product A is null -> a copy of product B is returned
		if(aProductA == null) return(copyProduct(aProductB)) ;

		//check customer
		if(changed(aProductA.getCusid(), aProductB.getCusid()))
		{
			aProductA.setCustomer(new Customer(StatusValueComboBox.MULTIPLE_VALUES + "_cusid", StatusValueComboBox.MULTIPLE_VALUES));
		}

		//check order material
		if(changed(aProductA.getOrderMaterialID(), aProductB.getOrderMaterialID()))
		{
			aProductA.setOrderMaterial(new OrderMaterial(StatusValueComboBox.MULTIPLE_VALUES + "_omat", StatusValueComboBox.MULTIPLE_VALUES));
		}

		//check customer reference
		if(changed(aProductA.getCusref(), aProductB.getCusref()))
		{
			aProductA.setCusref(StatusValueComboBox.MULTIPLE_VALUES);
		}
		
		//check description
		if(changed(aProductA.getDescr(), aProductB.getDescr()))
		{
			aProductA.setDescr(StatusValueComboBox.MULTIPLE_VALUES);
		}
		
		//check categories
		for(int i = 0; i < ProductCategoryPane.PRODUCT_CATEGORIES.length; i++)
		{
			if(changed(aProductA.getCategory(i), aProductB.getCategory(i)))
			{
				aProductA.setCategory(i, StatusValueComboBox.MULTIPLE_VALUES);
			}
		}
		
		//we copy the values of the parts to product A
		
		//copy parts from both products
		Part tPartA ;
		List<ProductPart> tPartsA = aProductA.getParts() ;
		List<ProductPart> tPartsB = aProductB.getParts() ;
		//new product can have only one part
		if(tPartsA.size() == 1) tPartA = tPartsA.get(0).getPart() ;
		else if(tPartsA.isEmpty())
		{ //we have to create new part
			// Neither product has parts, so there is nothing to merge.
			if(tPartsB.isEmpty()) return(aProductA) ;
			tPartA = new Part("", null, null, new String[]{StatusValueComboBox.MULTIPLE_VALUES, StatusValueComboBox.MULTIPLE_VALUES, StatusValueComboBox.MULTIPLE_VALUES}) ;
		}
		else
		{ //we have to merge parts
			tPartA = tPartsA.get(0).getPart() ;
			// Parts 2..n of A are folded into the first, so three parts take two merges.
			for(int i = 1; i < tPartsA.size(); i++) copyPart(tPartA, tPartsA.get(i).getPart());
		}
		
		//product A keeps its single part, otherwise the merged part replaces its parts
		if(tPartsA.size() != 1)
		{
			List<ProductPart> tParts = new Vector<ProductPart>() ;
			tParts.add(new ProductPart(aProductA, tPartA)) ;
			aProductA.setParts(tParts);
		}
		
		//we copy the parts of B
		for(int i = 0; i < tPartsB.size(); i++) copyPart(tPartA, tPartsB.get(i).getPart());
		
		return(aProductA) ;
	}
	
	/**
	 * Folds part B into the accumulated part A, category by category and then the status. A null A
	 * yields a new part built from B.
	 */
	private Part copyPart(Part aPartA, Part aPartB)
	{
		//part A is null -> a copy of part B is returned
		if(aPartA == null) return(new Part(aPartB)) ;

		//check categories
		for(int i = 0; i < ProductCategoryPane.PRODUCTPART_CATEGORIES.length; i++)
		{
			if(changed(aPartA.getCategory(i), aPartB.getCategory(i)))
			{
				aPartA.setCategory(i, StatusValueComboBox.MULTIPLE_VALUES);
			}
		}
		
		//check status
		if(changed(aPartA.getStatus(), aPartB.getStatus()))
		{
			// The placeholder status has null user and notes. Its MULTIPLE_VALUES value makes
			// every later comparison skip it.
			aPartA.setStatus(new P_TStatus(StatusValueComboBox.MULTIPLE_VALUES, null, null));
		}
		
		return(aPartA) ;
	}
	
	/**
	 * Called after a successful save or a cancel, so the next run starts from an empty merge.
	 */
	private void clearSelection()
	{
		//reset the variables we use for restoring the selection
		iSelection.clear() ;
		iProduct = null ;
		iProductPart = null ;
	}
	
	/**
	 * Loads a lazy parameter set in pages of 200. The offset advances by the count received, and
	 * loading stops at the first short page: 450 parameters take pages of 200, 200 and 50, while
	 * exactly 400 need a third, empty call. A part without an id or with an already loaded set is
	 * left as it is. On error the handler is shown and the lazy set stays.
	 */
	private void materializeParameters(Part aPart)
	{
		//materialize parameters
		if((aPart.getParameters() instanceof Laziness) && (aPart.getId() != null))
		{
			try
			{
				//products manager
				ProductManager tProductManager = ((BSProducts)getProducts()).getProductManager();
				
				//materialize parameters page by page
				Set tParameters = new HashSet() ;
				int i = 0 ;
				Collection tList ;
				do
				{
					tList = tProductManager.listPartParameters(aPart.getId(), i, 200) ;
					tParameters.addAll(tList) ;
					i += tList.size() ;
				} while(tList.size() == 200) ;
				
				//set the materialized part parameters
				aPart.setParameters(tParameters) ;
			}
			catch(Exception e)
			{
				PD_ExceptionHandler.handleException(getFrame(), e) ;
			}
		}
	}

	/**
	 * Replaces a lazy ink set with one loaded in a single call. The id and error rules are the
	 * same as for parameters.
	 */
	private void materializeInks(Part aPart)
	{
		//materialize inks
		if((aPart.getInks() instanceof Laziness) && (aPart.getId() != null))
		{
			try
			{
				//products manager
				ProductManager tProductManager = ((BSProducts)getProducts()).getProductManager();
				
				//materialize inks
				var tInks = tProductManager.loadPartInks(aPart.getId());
				
				//set the materialized part inks
				aPart.setInks(tInks);
			}
			catch(Exception e)
			{
				PD_ExceptionHandler.handleException(getFrame(), e);
			}
		}
	}

	/**
	 * Same paging as for part parameters, applied to the product's parameters.
	 */
	private void materializeParameters(Product aProduct)
	{
		//materialize parameters
		if((aProduct.getParameters() instanceof Laziness) && (aProduct.getId() != null))
		{
			try
			{
				//products manager
				ProductManager tProductManager = ((BSProducts)getProducts()).getProductManager();
				
				//materialize parameters page by page
				Set tParameters = new HashSet();
				int i = 0;
				Collection tList;
				do
				{
					tList = tProductManager.listProductParameters(aProduct.getId(), i , 200) ;
					tParameters.addAll(tList);
					i += tList.size() ;
				}
				while(tList.size() == 200) ;
				//set the materialized product parameters
				aProduct.setParameters(tParameters);
			}
			catch(Exception e)
			{
				PD_ExceptionHandler.handleException(getFrame(), e);
			}
		}
	}
	
	/*-------------------------------------------------------------------------------------------
	  I m p l e m e n t e d   m e t h o d s   f r o m   O b s e r v e r
	-------------------------------------------------------------------------------------------*/	
		
	public void update(Observable o, Object arg)
	{
		//called for each selected product or part while the selection is processed
		if (arg instanceof Product)
		{
			//a product was selected -> add its info and merge it into the edited product
			iSelection.add(ProductPropertiesDlg.getProductInfo((Product) arg)) ;
			// The first product yields a copy, and every further product is merged into it.
			iProduct = copyProduct(iProduct, (Product) arg) ;
		}
		else
		{
			//a part was selected -> merge it into the edited part
			ProductPart tNextProductPart = (ProductPart) arg ;
			Part tNextPart = tNextProductPart.getPart() ;
			// For the first part copyPart returns a new Part built from it; later parts are merged
			// into that one.
			Part tPart = copyPart(iProductPart != null ? iProductPart.getPart() : null, tNextPart) ;
			
			// Only the product of the first selected part is kept.
			if(iProduct == null) iProduct = tNextProductPart.getProduct();
			if(iProductPart == null)
			{
				iProductPart = new ProductPart(iProduct, tPart);
				// The first part's id is taken here; actionPerformedImpl clears it again when
				// several parts are selected.
				iProductPart.setId(tNextProductPart.getId());
			}
			else iProductPart.setPart(tPart);

			iSelection.add(PartPropertiesDlg.getProductPartInfo((ProductPart) arg));
		}
	}
}
