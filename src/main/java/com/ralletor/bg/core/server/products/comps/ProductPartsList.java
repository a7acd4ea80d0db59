/*
 * Passes its list model and thumbnail proxy straight to ProductsList and adds no behaviour of its
 * own.
 */
package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;

import javax.swing.ListModel;

public class ProductPartsList<E> extends ProductsList<E>
{

	public ProductPartsList(
			ListModel<E> aDataModel, P_ThumbnailProxy aThumbnailProxy
	)
	{
		super(aDataModel, aThumbnailProxy);
	}
}
