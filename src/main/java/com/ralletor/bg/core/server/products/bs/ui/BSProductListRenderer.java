/*
 * Draws products and product parts in a ProductsList as thumbnail cells framed by a status bar.
 * For each cell it takes a product and its first part, or a part and its product, and fetches the
 * part's thumbnail through the list's DefaultThumbnailProxy. Along the way it sets the missing and
 * empty flags that the inherited renderer and createMainBorder read. createMainBorder then builds
 * a bar with the product name, a part count, a local or global icon, and a status color and icon
 * from StatusDefinitions.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.products.base.ProductListRenderer;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.comps.BSProductsModel;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.LazyJob;
import com.ralletor.bg.core.server.products.bs.entity.LazyProduct;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.comps.BarBorder;
import com.ralletor.bg.core.server.products.comps.ProductsList;
import com.ralletor.bg.core.server.products.thumbs.P_Thumbnail;
import com.ralletor.bg.core.server.products.ui.DefaultThumbnailProxy;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class BSProductListRenderer extends ProductListRenderer
	{
	/**
	 * Lists other than ProductsList go straight to the inherited renderer. For a ProductsList, the
	 * flags and thumbnail are set first, and a proxy that is not a DefaultThumbnailProxy just
	 * marks the cell missing.
	 */
	@Override
	public Component getListCellRendererComponent (JList<?> list, 
														Object value, 
														int index, 
														boolean isSelected, 
														boolean cellHasFocus)
		{
		if (list instanceof ProductsList)
			{		
			final ProductsList 	 aProductsList = (ProductsList)list;
			Product    product = null;
			ProductPart 	 part = null;
	
			// Get the product or part part depending on 'value'.
			if (value instanceof Product)
				{
				product = (Product) value;
	
				List<ProductPart> parts = product.getParts ();
	
				// Only the first part supplies the thumbnail; a product with no parts keeps part
				// null and so gets the broken image below.
				if (parts.isEmpty() == false)
					part = parts.iterator().next();
				}
	
			else if (value instanceof ProductPart)
				{
				part = (ProductPart) value;
				product = part.getProduct();
				}
	
			/*
			 * This code is to set the missingContent and iIconThumbnail attributes. Note that
			 * the superclass takes actions based on these values.
			 */
			if (aProductsList.getThumbnailProxy () instanceof DefaultThumbnailProxy)
				{
				DefaultThumbnailProxy aProxy = (DefaultThumbnailProxy)aProductsList.getThumbnailProxy ();
	
				// Both flags are reset for each cell so values from an earlier cell do not carry
				// over.
				setMissingContent(false);
				setEmptyContent  (false);
	
				// Value being null means we are building the cell.
				if (value == null)
					setIconThumbnail (aProxy.makeWaitingImage (getThumbSize().width, getThumbSize().height));	// Waiting.
	
				// part being null means the structure failed to be built.
				else if (part == null)
					setIconThumbnail (aProxy.makeBrokenImage (getThumbSize().width, getThumbSize().height));
	
				else
					{
					try
						{		
						// Find the container of part. This might be a job or a server.
						// TODO. Find out if the product is coming from a proxy or memory and retrieve if no job found.
						// Retrieve part's job.
						BG_TURL aURL;
						// A lazy product, or one with no parent, uses the root URL ":///".
						// Otherwise the parent job's URL is used, unless that job is a LazyJob,
						// which also falls back to the root URL.
						if ((product instanceof LazyProduct) ||
							(product.getParent() == null))	
							aURL = new BG_TURL (":///");
						
						else
							{
							Job   aJob = product.getParentJob ();					
							if (aJob instanceof LazyJob == false)
								aURL = aJob.getURL ();
							else
								aURL = new BG_TURL (":///");
							}
	
							// Get the part's URL.
						BG_TURL prtURL = part.getPart().getURL();
	
						P_Thumbnail thumb = null;
						if (prtURL != null)
							{
							// Request a double height thumbnail on a 2x scaled display.
							int approxSize = (BG_TSwingUtilities.getScaleFactor (list) != 2.0?getThumbSize().height:getThumbSize().height * 2);
							// With a thumb height of 80, the request is for 160 at scale factor
							// 2.0 and for 80 at any other factor, such as 1.5.
							thumb = aProxy.getThumbnail(aURL, prtURL, 0, approxSize, 1.0);
							}

						// A part without a URL counts as empty content; the thumbnail then stays
						// null and the broken image is set.
						setEmptyContent (prtURL == null);
						
						// Data present gives the real icon. No data and not yet definite gives the
						// waiting image; definite with no data gives the broken image.
						if (thumb != null)
							{
							if (thumb.getData() != null)
								setIconThumbnail (thumb.createIcon());
	
							else if(thumb.isDefinite() == false)
								setIconThumbnail (aProxy.makeWaitingImage(getThumbSize().width, getThumbSize().height));
	
							else
								setIconThumbnail (aProxy.makeBrokenImage(getThumbSize().width, getThumbSize().height));
							}
						else
							setIconThumbnail (aProxy.makeBrokenImage (getThumbSize().width, getThumbSize().height));
							
						// Only a missing thumbnail object sets the flag; a thumbnail that has no
						// data is not flagged missing.
						setMissingContent(thumb == null);
						}
					catch (Exception e)
						{
						// Any failure while resolving the URLs or the thumbnail marks the cell
						// missing and logs the error.
						setMissingContent (true);
						ProductLog.error(e);
						}
					}
				}
			else
				setMissingContent(true);
			}
		else
			{
			return super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
			}
			
		// The inherited call is made for its effect on this component; its return value is ignored
		// and this is returned.
		super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
		return this;
		}

	// Border - default functionalities
	///////////////////////////////////////////////////////////////////////
	private final static Color BAR_COLOR_OTHER = new Color(232, 232, 232);
		
	/**
	 * MS_TNameWrapper values give their own color. Any other value, including the plain strings
	 * Missing and Nothing from createMainBorder, gets the light gray BAR_COLOR_OTHER.
	 */
	protected Color getStatusColor (Object anObject)
		{
		if (anObject instanceof MS_TNameWrapper)
			return ((MS_TNameWrapper)anObject).getColor ();

		return BSProductListRenderer.BAR_COLOR_OTHER;
		}

	/**
	 * Builds an icon from the wrapper's image bytes; null bytes or a value that is not a wrapper
	 * give no icon.
	 */
	protected ImageIcon getStatusIcon (Object anObject)
		{
		if (anObject instanceof MS_TNameWrapper)
			{
			byte[] icon = ((MS_TNameWrapper)anObject).getIcon ();
			return icon != null ? new ImageIcon (icon) : null;
			}		
		else
			return null;
		}

	/**
	 * Bar height is 17 scaled by the Desktop.scale UI default when that is set, cut to an int: a
	 * scale of 1.5 gives 25. A non-null object is cast to Product. Status goes first to missing,
	 * then to empty, then to the product's stored status mapped through StatusDefinitions.
	 */
	protected Border createMainBorder(Object anObject)
		{
		final int aNomHeight = 17;
		
		// TODO. Should start by looking for the most specific extension.
		int aNomBarHeight = aNomHeight;

		Number scale = (Number)UIManager.get("Desktop.scale");
		if (scale != null)
			aNomBarHeight = (int)(scale.doubleValue()* aNomHeight);

		BarBorder aBorder = new BarBorder (aNomBarHeight);

		if (anObject != null)
			{
			final Product aProduct = (Product)anObject; 

			// Products with a parent get the local icon; others get the global one.
			aBorder.setIcon (aProduct.getParent() != null ? BSProductsModel.PRODUCT_LOCAL :
															BSProductsModel.PRODUCT_GLOBAL);

			aBorder.setText (aProduct.getName ());
			
			int size = aProduct.getParts ().size();
			// The count is shown only when it is not one, so a two-part product reads (2) and a
			// product with no parts reads (0).
			if (size != 1 )
				aBorder.setRightText ("(" + size + ")");		

			// Set the status
			//////////////////////////////////////////////////
			Object aMSStatus = null;
			if (isMissingContent())	
				aMSStatus = "Missing";

			else if (isEmptyContent())
				aMSStatus = "Nothing";

			else
				{
				final String dbStatus = StatusDefinitions.getProductStatus (aProduct);
				aMSStatus = StatusDefinitions.getInstance().getMSStatus (dbStatus);
				}
				
			aBorder.setBarColor (getStatusColor (aMSStatus));
			aBorder.setRightIcon(getStatusIcon (aMSStatus));			
			}

	    // A two-pixel white line surrounds the bar border.
	    return new CompoundBorder
	    	(new LineBorder (Color.WHITE, 2), aBorder);
		}	
	}
