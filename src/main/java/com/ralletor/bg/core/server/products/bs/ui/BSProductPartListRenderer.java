/*
 * Renders single product parts: it keeps the inherited thumbnail, color and icon handling but
 * builds the bar from the ProductPart's part. The bar shows no product icon and no part count, and
 * its status comes from the part itself.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.comps.BarBorder;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class BSProductPartListRenderer extends BSProductListRenderer
	{
	protected Border createMainBorder (Object anObject) 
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
			final Part aPart= ((ProductPart)anObject).getPart ();  
							
			aBorder.setIcon (null);

			aBorder.setText (aPart.getName ());

			// Set the status
			//////////////////////////////////////////////////
			Object aMSStatus = null;
			if (isMissingContent())	
				aMSStatus = "Missing";

			else if (isEmptyContent())
				aMSStatus = "Nothing";

			else
				{
				// A part with no status passes null to getMSStatus; the bar height uses the same
				// scaled 17-pixel rule as the product renderer.
				String dbStatus = aPart.getStatus () != null ? aPart.getStatus ().getValue () : null;		
				aMSStatus = StatusDefinitions.getInstance().getMSStatus (dbStatus);
				}

			aBorder.setBarColor (getStatusColor (aMSStatus));
			aBorder.setRightIcon(getStatusIcon (aMSStatus));					
			}
		
	    return new CompoundBorder
	    	(new LineBorder (Color.WHITE, 2), aBorder);
		}	
	}
