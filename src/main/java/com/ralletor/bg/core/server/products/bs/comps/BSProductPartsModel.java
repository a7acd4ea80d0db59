/*
 * Defines the column layout of a product-parts table and turns each part into one row. Index 0
 * holds the ProductPart itself, followed by five data columns (name, status, data zone, file, URL)
 * and three category columns. Every index is derived from DATA_OFFSET. Each initialize* hook fills
 * an array of NR_VALUES entries for one column attribute and hands it to the matching base-class
 * setter. productPartToArray fills row values in the same index order.
 */
package com.ralletor.bg.core.server.products.bs.comps;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.comps.ProductPartsModel;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.products.productsetup.ProductSetupCFSEdit;

import javax.swing.SwingConstants;

public class BSProductPartsModel extends ProductPartsModel
{

	static
	{
		// Registered when the class loads, so the Loc.translate keys used below can be resolved.
		Loc.addDatabase("bsproducts");
	}

	/**
	 * With offset 1 the indices are: PRODUCTPART 0, NAME 1, STATUS 2, DATA_ZONE 3, FILE 4, URL 5
	 * and CATEGORY 6 to 8, nine in all. Adding a column means updating NR_NON_CATEGORIES too.
	 */
	private static final int DATA_OFFSET = 1;

	public static final int PRODUCTPART	= DATA_OFFSET - 1 ;	// ProductPart
	public static final int NAME		= DATA_OFFSET + 0; 	// String
	public static final int STATUS		= DATA_OFFSET + 1; 	// MS_TNameWrapper
	public static final int DATA_ZONE	= DATA_OFFSET + 2; 	// BG_TURL
	public static final int FILE		= DATA_OFFSET + 3; 	// String
	public static final int URL			= DATA_OFFSET + 4; 	// BG_TURL


	public static final int CATEGORY 	= DATA_OFFSET + 5;
	public static final int NR_CATEGORIES = 3;

	/**
	 * The six non-category slots are the part slot at index 0 plus the five data columns.
	 */
	private static final int NR_NON_CATEGORIES = 6;
	public static final int NR_VALUES = NR_CATEGORIES + NR_NON_CATEGORIES;

	@Override
	protected void initializeClasses()
	{
		Class classes[] = new Class[NR_VALUES];
		// index PRODUCTPART is left empty
		classes[NAME]		= String.class;
		classes[STATUS]		= MS_TNameWrapper.class;
		classes[DATA_ZONE]	= BG_TURL.class;
		classes[FILE]		= String.class;
		classes[URL]		= BG_TURL.class;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			classes[ii]	= String.class;
		}

		setColumnClass( classes );

	}

	@Override
	protected void initializeNames()
	{
		String name1 = Loc.translate("BSProducts.Dialog.Part.Table.Name");
		String name2 = Loc.translate("BSProducts.Dialog.Part.Table.Status");
		String name3 = Loc.translate("BSProducts.Dialog.Part.Table.DataZone");
		String name4 = Loc.translate("BSProducts.Dialog.Part.Table.File");
		String name5 = Loc.translate("BSProducts.Dialog.Part.Table.Url");

		// This array must hold at least NR_CATEGORIES entries; column 6 takes entry 0, column 8
		// takes entry 2.
		String productPartCustFields[] = ProductSetupCFSEdit.getProductPartCustFields();

		String namesTypes[] = new String[NR_VALUES];
		namesTypes[NAME] = name1;
		namesTypes[STATUS] = name2;
		namesTypes[DATA_ZONE] = name3;
		namesTypes[FILE] = name4;
		namesTypes[URL] = name5;
		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++ )
		{
			namesTypes[ii] = productPartCustFields[ii - CATEGORY];
		}

		setColumnNames( namesTypes );
	}

	@Override
	protected void initializeToolTip()
	{
		String name1 = Loc.translate("BSProducts.Dialog.Part.Table.Tooltip.Name");
		String name2 = Loc.translate("BSProducts.Dialog.Part.Table.Tooltip.Status");
		String name3 = Loc.translate("BSProducts.Dialog.Part.Table.Tooltip.DataZone");
		String name4 = Loc.translate("BSProducts.Dialog.Part.Table.Tooltip.File");
		String name5 = Loc.translate("BSProducts.Dialog.Part.Table.Tooltip.Url");

		String namesTypes[] = new String[NR_VALUES];
		namesTypes[NAME] = name1;
		namesTypes[STATUS] = name2;
		namesTypes[DATA_ZONE] = name3;
		namesTypes[FILE] = name4;
		namesTypes[URL] = name5;
		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++ )
		{
			// Key suffixes run 0, 1 and 2 for columns 6, 7 and 8.
			namesTypes[ii] = Loc.translate("BSProducts.Dialog.Parts.Table.Tooltip.Category." + (ii - CATEGORY));
		}

		setColumnToolTip( namesTypes );
	}

	@Override
	protected void initializeSizes()
	{
		int sizes[] =  new  int[ NR_VALUES];
		sizes[NAME] =	50;
		sizes[STATUS] =	50;
		sizes[DATA_ZONE] =	150;
		sizes[FILE]		= 80;
		sizes[URL]		= 200;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			sizes[ii] = 50;
		}

		setColumnSizes( sizes );
	}

	@Override
	protected void initializeAlignment()
	{
		int alignment[] =  new  int[ NR_VALUES];
		alignment[NAME] =	SwingConstants.LEFT;
		alignment[STATUS] =	SwingConstants.LEFT;
		alignment[DATA_ZONE] =	SwingConstants.LEFT;
		alignment[FILE]		= SwingConstants.LEFT;
		alignment[URL]		= SwingConstants.LEFT;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			alignment[ii]	= SwingConstants.LEFT;
		}

		setColumnAlignment( alignment );
	}

	@Override
	protected void initializeSortAllowed()
	{
		boolean sort[] =  new  boolean[ NR_VALUES];
		sort[NAME] =	false;
		sort[STATUS] =	false;
		sort[DATA_ZONE] =	false;
		sort[FILE]		= false;
		sort[URL]		= false;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			sort[ii]	= false;
		}

		setColumnSortAllowed( sort );
	}

	@Override
	protected void initializeResizable()
	{
		boolean resize[] =  new  boolean[ NR_VALUES];
		resize[NAME] =	true;
		resize[STATUS] =	true;
		resize[DATA_ZONE] =	true;
		resize[FILE]		= true;
		resize[URL]		= true;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			resize[ii]	= true;
		}

		setColumnResizable( resize );
	}

	@Override
	protected void initializeSelectable()
	{
		boolean selectable[] =  new  boolean[ NR_VALUES];
		selectable[NAME] =	true;
		// Only the name column is selectable; all other columns stay false.
		selectable[STATUS] =	false;
		selectable[DATA_ZONE] =	false;
		selectable[FILE]		= false;
		selectable[URL]		= false;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			selectable[ii]	= false;
		}

		setColumnSelectable( selectable );
	}

	@Override
	protected void initializeCanHide()
	{
		boolean canHide[] =  new  boolean[ NR_VALUES];
		// Name is the one column that cannot be hidden.
		canHide[NAME] =	false;
		canHide[STATUS] =	true;
		canHide[DATA_ZONE] =	true;
		canHide[FILE]		= true;
		canHide[URL]		= true;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			canHide[ii]	= true;
		}

		setColumnCanHide( canHide );
	}

	@Override
	protected void initializeVisible()
	{
		boolean visible[] =  new  boolean[ NR_VALUES];
		visible[NAME] =	true;
		visible[STATUS] =	true;
		visible[DATA_ZONE] =	false;
		visible[FILE]		= false;
		visible[URL]		= true;

		for (int ii = CATEGORY; ii < CATEGORY + NR_CATEGORIES; ii ++)
		{
			// ii runs from 6 to 8 and never equals PRODUCTPART (0), so all three category columns
			// start hidden.
			visible[ii]	= ii == PRODUCTPART;
		}

		setColumnVisible( visible );
	}

	@Override
	public int getDataOffset()
	{
		// This reports to the base model that data columns begin at index 1, after the slot that
		// holds the part.
		return DATA_OFFSET;
	}

	@Override
	protected Object [] productPartToArray(IProductPart aProductPart) {
		Object [] tableRowData = new Object[NR_VALUES];
		// A null part gives a row of nine nulls.
		if( aProductPart != null)
		{
			// The argument must be a ProductPart; any other IProductPart fails on this cast.
			Part part = ((ProductPart) aProductPart).getPart();

			tableRowData[PRODUCTPART] = aProductPart;

			tableRowData[NAME] = part.getName();

			String status = part.getStatus() != null? part.getStatus().getValue() : null;
			// getMSStatus returns the milestone wrapper for a known name, the name string itself
			// for an unknown one, and null for null. This column can therefore hold a String, even
			// though its declared class is MS_TNameWrapper.
			tableRowData[STATUS] = StatusDefinitions.getInstance().getMSStatus(status);
			tableRowData[DATA_ZONE] = part.getFolder();
			tableRowData[FILE] = part.getFile();
			tableRowData[URL] = part.getURL();


			// The three categories fill indices 6, 7 and 8 in order.
			tableRowData[CATEGORY] = part.getCategory1();
			tableRowData[CATEGORY+1] = part.getCategory2();
			tableRowData[CATEGORY+2] = part.getCategory3();
		}

		return tableRowData;
	}
}
