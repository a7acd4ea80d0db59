/*
 * Shows a list of smart-name entries as a sortable Swing table of ten columns and manages which
 * columns are visible in two separate modes, default and preview. The constructor gives each
 * column a renderer, header, width and comparator, and wraps every renderer in
 * HighlightRendererAdapter. It then hides the result, category and scope columns and hands all ten
 * columns to a ColumnSelector, which backs the header popup and the selection dialog. Each mode
 * keeps its own saved preferences: switching modes stores the live layout and restores the other.
 * The preview flag also controls whether the result column may be shown or hidden, and copying
 * selected rows exports their IDs as marker text.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TAttributedStringProvider;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PL_TSNTable extends BG_TListTable<PL_TSNName>
{
// Constants ------------------------------------------------------------------------------------

	public static final int sColName = 0;
	public static final int sColDescription = 1;
	public static final int sColTags = 2;
	public static final int sColType = 3;
	public static final int sColVisibility = 4;
	public static final int sColModificationDate = 5;
	public static final int sColModifiedBy = 6;
	public static final int sColCategory = 7;
	public static final int sColScope = 8;
	public static final int sColValue = 9;
	/**
	 * Number of model columns, passed to setColumnCount; the sCol constants above are model
	 * indices from 0 to 9.
	 */
	public static final int sColCount = 10;

// Members --------------------------------------------------------------------------------------

	private PL_TSNTableModel mUserModel;
	/**
	 * Selects which preference slot is live; ColumnSelector also reads it to decide which columns
	 * the user may show or hide.
	 */
	private boolean mPreviewMode = false;
	/**
	 * Holds the settings of whichever mode is not active; the active mode's settings are always
	 * read through getPreferences.
	 */
	private Object mDefaultPreferences;
	private Object mPreviewPreferences;
	/**
	 * IDs of the names whose rows are tinted; null means no row is highlighted.
	 */
	private Set<String> mHighlightedSmartNames;
	/**
	 * Keeps all ten TableColumn objects, including removed ones, so the value column can still be
	 * reached while it is hidden.
	 */
	private ColumnSelector mColumnSelector;

// Construction ---------------------------------------------------------------------------------

	public PL_TSNTable(PL_TSNTableModel iModel)
	{
		super(iModel);

		mUserModel = iModel;
		// VisibilityRenderer and ValueRenderer read this property; when it is TRUE and the table
		// is not active, selected cells use the inactive selection colors.
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

		// Must come before the getColumn calls below, which index up to sColValue.
		setColumnCount(sColCount);

		selectColumnHeader(sColName);
		setTransferHandler(new TableTransferHandler());
		getTableHeader().setReorderingAllowed(true);


		// The name formatter is also the second key in every compound comparator, so rows that tie
		// on tags, type, scope, category or visibility fall back to name order.
		BG_IFormatter lNameFrmt = PL_TSNFormatters.createNameFormatter();
		BG_IFormatter lScopeFrmt = PL_TSNFormatters.createScopeFormatter();
		BG_IFormatter lTypeFrmt = PL_TSNFormatters.createTypeFormatter();
		BG_IFormatter lTagsFrmt = PL_TSNFormatters.createTagsFormatter();
		BG_IFormatter lDescriptionFrmt = PL_TSNFormatters.createDescriptionFormatter();
		BG_IFormatter lCategoryFrmt = PL_TSNFormatters.createCategoryFormatter();
		BG_IFormatter lModificationDateFrmt = PL_TSNFormatters.createModificationDateFormatter();
		BG_IFormatter lModifiedByFrmt = PL_TSNFormatters.createModifiedByFormatter();

		TableColumnModel lColModel = getColumnModel();

		// getColumn takes a view index; it equals the model index here because no column has been
		// moved or removed yet.
		TableColumn lCol1 = lColModel.getColumn(sColName);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lNameFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Name"));
		lCol1.setPreferredWidth(300);
		setComparator(sColName, new BG_TTextComparator(lNameFrmt));
		// Only the name column is given a matcher.
		setMatcher(sColName, new BG_TMatcher(lNameFrmt));

		lCol1 = lColModel.getColumn(sColTags);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lTagsFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Tags"));
		lCol1.setPreferredWidth(160);
		setComparator(sColTags,
				new BG_TCompoundComparator(new BG_TTextComparator(lTagsFrmt), new BG_TTextComparator(lNameFrmt)));

		lCol1 = lColModel.getColumn(sColDescription);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lDescriptionFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Description"));
		lCol1.setPreferredWidth(400);
		setComparator(sColDescription, new BG_TTextComparator(lDescriptionFrmt));

		lCol1 = lColModel.getColumn(sColType);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lTypeFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Type"));
		lCol1.setPreferredWidth(140);
		setComparator(sColType,
				new BG_TCompoundComparator(new BG_TTextComparator(lTypeFrmt), new BG_TTextComparator(lNameFrmt)));

		lCol1 = lColModel.getColumn(sColModificationDate);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lModificationDateFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.ModificationDate"));
		lCol1.setPreferredWidth(120);
		// Sorts on the raw Date in the definition, not on the formatted text, so the order stays
		// chronological whatever the display format.
		setComparator(sColModificationDate, new ModificationDateComparator());

		lCol1 = lColModel.getColumn(sColModifiedBy);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lModifiedByFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.ModifiedBy"));
		lCol1.setPreferredWidth(140);
		setComparator(sColModifiedBy, new BG_TTextComparator(lModifiedByFrmt));

		lCol1 = lColModel.getColumn(sColScope);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lScopeFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Scope"));
		lCol1.setPreferredWidth(90);
		setComparator(sColScope,
				new BG_TCompoundComparator(new BG_TTextComparator(lScopeFrmt), new BG_TTextComparator(lNameFrmt)));

		lCol1 = lColModel.getColumn(sColCategory);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new BG_TTextTableRenderer(lCategoryFrmt)));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Category"));
		lCol1.setPreferredWidth(100);
		setComparator(sColCategory,
				new BG_TCompoundComparator(new BG_TTextComparator(lCategoryFrmt), new BG_TTextComparator(lNameFrmt)));

		lCol1 = lColModel.getColumn(sColVisibility);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new VisibilityRenderer()));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Visibility"));
		lCol1.setPreferredWidth(90);
		setComparator(sColVisibility, new BG_TCompoundComparator(new VisibilityComparator(),
				new BG_TTextComparator(lNameFrmt)));

		lCol1 = lColModel.getColumn(sColValue);
		lCol1.setCellRenderer(new HighlightRendererAdapter(new ValueRenderer()));
		lCol1.setHeaderValue(Loc.translate("smartnames.model.Result"));
		lCol1.setPreferredWidth(1000);
		// The result column stays unsortable, since its text comes from the resolver rather than
		// from a stored field.
		setSortable(sColValue, false);


		// Snapshot indexed by model index, taken before any removal; at this point lCol1 still
		// refers to the value column.
		TableColumn[] lCols = new TableColumn[lColModel.getColumnCount()];

		for (int i=0; i < lColModel.getColumnCount(); i++)
		{
			lCols[i] = getColumnModel().getColumn(i);
		}

		// Starts with value, category and scope hidden; they stay in lCols so the selector can
		// show them again.
		getColumnModel().removeColumn(lCol1);
		getColumnModel().removeColumn(lCols[sColCategory]);
		getColumnModel().removeColumn(lCols[sColScope]);

		mColumnSelector = new ColumnSelector(this, lCols);
		BG_TColumnSelectionPopupMenu lPopupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), lPopupMenu);
	}

// Preferences ----------------------------------------------------------------------------------

	/** Applies the settings of the current mode from the given hashtable and keeps the settings
	 * of the other mode for later use.
	 */
	public void setUserPreferences(Object iPreferences)
	{
		// Anything but a Hashtable is ignored and leaves both the live and the stored settings
		// unchanged.
		if (!(iPreferences instanceof Hashtable)) return;

		Hashtable lPrefs = (Hashtable)iPreferences;
		Object lDefaultPreferences = lPrefs.get("defaultsettings");
		Object lPreviewPreferences = lPrefs.get("previewsettings");

		// Only the live mode's settings are applied now; the other set is stored, and a missing
		// key stores null, replacing anything kept before for that mode.
		if (mPreviewMode)
		{
			setPreferences(lPreviewPreferences);
			mDefaultPreferences = lDefaultPreferences;
		}
		else
		{
			setPreferences(lDefaultPreferences);
			mPreviewPreferences = lPreviewPreferences;
		}
	} // setUserPreferences


	/** Returns preferences in a hashtable with the entries "previewsettings" and "defaultsettings".
	 */
	public Object getUserPreferences()
	{
		// Hashtable rejects null values, so a stored set is put only when it is non-null; for
		// example, in default mode with no preview set saved, the result holds only
		// "defaultsettings".
		Hashtable lPrefs = new Hashtable();

		// first preview preferences

		if (mPreviewMode)
		{
			lPrefs.put("previewsettings", getPreferences());
		}
		else if (mPreviewPreferences!=null)
		{
			lPrefs.put("previewsettings", mPreviewPreferences);
		}


		// now default preferences

		if (mPreviewMode)
		{
			if (mDefaultPreferences!=null)
			{
				lPrefs.put("defaultsettings", mDefaultPreferences);
			}
		}
		else
		{
			lPrefs.put("defaultsettings", getPreferences());
		}


		return lPrefs;
	} // getUserPreferences

// Public ---------------------------------------------------------------------------------------

	public void setPreviewMode(boolean iIsPreviewMode)
	{
		// Returning early when the mode is unchanged stops the live layout from being overwritten
		// with the stored one.
		if (mPreviewMode==iIsPreviewMode) return;

		// save settings

		if (mPreviewMode)
		{
			// The current layout is saved into the slot of the mode being left, before any new
			// settings are applied.
			mPreviewPreferences = getPreferences();
		}
		else
		{
			mDefaultPreferences = getPreferences();
		}


		// create new settings

		if (iIsPreviewMode)
		{
			// With no preview set stored yet, the current layout carries over into preview mode
			// unchanged.
			if (mPreviewPreferences!=null)
			{
				setPreferences(mPreviewPreferences);
			}

			// ensure result column is visible.
			if (convertColumnIndexToView(sColValue)==-1)
			{
				getColumnModel().addColumn(mColumnSelector.getTableColumn(sColValue));
			}
		}
		else
		{
			setPreferences(mDefaultPreferences);
		}


		// The flag changes only after the settings are swapped, so the slot chosen at the top of
		// this method reflects the old mode.
		mPreviewMode = iIsPreviewMode;
	} // setPreviewMode


	public void setPlainText(boolean iPlainText)
	{
		// The column is fetched from the selector so this also works while the value column is
		// hidden. Both the constructor and setResolver wrap the renderer in an adapter, so one
		// level is unwrapped below.
		TableCellRenderer lRenderer = mColumnSelector.getTableColumn(sColValue).getCellRenderer();

		if (lRenderer instanceof ValueRenderer)
		{
			((ValueRenderer)lRenderer).setPlainText(iPlainText);
		}
		else if (lRenderer instanceof HighlightRendererAdapter)
		{
			TableCellRenderer lDelegate = ((HighlightRendererAdapter)lRenderer).getDelegate();

			if (lDelegate instanceof ValueRenderer)
			{
				((ValueRenderer)lDelegate).setPlainText(iPlainText);
			}
		}
		else
		{
			System.err.println("I expect a PL_TSNValueRenderer as value renderer");
		}

		// Changing the rendering mode does not touch the model, so an explicit repaint is needed
		// to show the change.
		repaint();
	}


	public void setResolver(PL_TSNResolver iResolver)
	{
		// Each call creates a new ValueRenderer, which starts with plain text off, so setPlainText
		// has to be called again after this.
		mColumnSelector.getTableColumn(sColValue).setCellRenderer(
				new HighlightRendererAdapter(new ValueRenderer(iResolver)));
	}


	public void setHighlightedSmartNames(Set<String> iSet)
	{
		// The dirty set is the union of the old and new IDs, so rows losing and gaining the tint
		// both repaint; for example, old {A,B} and new {B,C} repaint rows A, B and C.
		HashSet<String> lDirtySet = new HashSet<String>();

		if (mHighlightedSmartNames!=null)
		{
			lDirtySet.addAll(mHighlightedSmartNames);
		}


		if (iSet!=null)
		{
			lDirtySet.addAll(iSet);
		}


		// The caller's set is kept by reference and read on every paint by
		// HighlightRendererAdapter.
		mHighlightedSmartNames = iSet;


		Rectangle lTableBnds = getBounds();

		for (int i=0; i < getModel().getRowCount(); i++)
		{
			// The model returns the PL_TSNName itself as the cell value, which is what lets every
			// renderer and the highlight check work on the whole entry.
			PL_TSNName lName = (PL_TSNName)getModel().getValueAt(i,sColName);

			if (lDirtySet.contains(lName.getID()))
			{
				Rectangle lRowRect = getCellRect(i, sColName, true);
				// The rectangle is widened to the table's width so every column in the row
				// repaints; every column's renderer applies the highlight.
				lRowRect.x = lTableBnds.x;
				lRowRect.width = lTableBnds.width;
				repaint(lRowRect);
			}
		}
	}


	public Set<String> getHighlightedSmartNames()
	{
		return mHighlightedSmartNames;
	}


	public void refresh()
	{
		// Delegates to the model passed to the constructor.
		mUserModel.refresh();
	}


	public void showColumnSelectionDialog()
	{
		// The dialog is owned by the window containing this table and works on the same selector
		// as the header popup.
		Window lWindow = BGUtilities.WindowForComponent(this);

		BG_TColumnSelectionDialog lDialog =
			new BG_TColumnSelectionDialog(lWindow, mColumnSelector);

		lDialog.ShowDialog();
	}



// Private inner classes ---------------------------------------------------------------------------

	private class HighlightRendererAdapter implements TableCellRenderer
	{
		/**
		 * Produces the real cell component; this adapter only changes its background afterwards.
		 */
		private TableCellRenderer mDelegate;
		private Color mHighlightColor;


		public HighlightRendererAdapter(TableCellRenderer iDelegate)
		{
			mDelegate = iDelegate;
		}


		public Component getTableCellRendererComponent(JTable iTable, Object iValue, boolean iIsSelected,
			boolean iIsFocused, int iRow, int iCol)
		{
			Component lComp = mDelegate.getTableCellRendererComponent(iTable, iValue, iIsSelected,
				iIsFocused, iRow, iCol);

			// Selected cells keep the selection color. A cell is tinted only when its value is a
			// PL_TSNName whose ID is in the highlight set.
			if (!iIsSelected && isHighlighted(iValue))
			{
				lComp.setBackground(getHighlightColor(iTable));
			}

			return lComp;
		}


		public TableCellRenderer getDelegate()
		{
			return mDelegate;
		}


		private boolean isHighlighted(Object iValue)
		{
			if (mHighlightedSmartNames==null) return false;

			if (iValue instanceof PL_TSNName)
			{
				PL_TSNName lName = (PL_TSNName)iValue;

				if (mHighlightedSmartNames.contains(lName.getID()))
				{
					return true;
				}
			}

			return false;
		}


		private Color getHighlightColor(JTable iTable)
		{
			if (mHighlightColor==null)
			{
				mHighlightColor = iTable.getSelectionBackground();
				// Uses the selection background's RGB with a quarter of its alpha, so an opaque
				// 255 becomes 63. It is cached on first use, so later changes to the selection
				// color are not picked up.
				mHighlightColor = new Color(mHighlightColor.getRed(), mHighlightColor.getGreen(),
						mHighlightColor.getBlue(), mHighlightColor.getAlpha() / 4);
			}

			return mHighlightColor;
		}
	}


	/**
	 * Orders names by the "ModificationDate" entry of their definition map, with a null name
	 * treated like a missing date.
	 */
	private static class ModificationDateComparator implements Comparator<PL_TSNName>
	{
		public int compare(PL_TSNName iO1, PL_TSNName iO2)
		{
			// 1. fetch the dates, null for missing names
			Date lVal1 = iO1 != null ? (Date) iO1.getDefinition().get("ModificationDate") : null;
			Date lVal2 = iO2 != null ? (Date) iO2.getDefinition().get("ModificationDate") : null;

			// 2. check if identical
			if (lVal1 == lVal2)
				return 0;

			// 3. if one value is null, it is less or greater
			if (lVal1 == null)
				return -1;

			// A missing date sorts before any present one, and two missing dates compare equal
			// through the reference check above.
			if (lVal2 == null)
				return 1;

			// 4. compare dates
			return lVal1.compareTo(lVal2);
		}
	}


	/**
	 * Compares the raw "Visibility" strings: any argument that is not a PL_TSNName yields "" and
	 * so sorts before every name.
	 */
	private static class VisibilityComparator implements Comparator<Object>
	{
		public int compare(Object iO1, Object iO2)
		{
			String lVal1 = getVisibility(iO1);
			String lVal2 = getVisibility(iO2);

			return lVal1.compareTo(lVal2);
		}


		private String getVisibility(Object iObj)
		{
			if (!(iObj instanceof PL_TSNName)) return "";

			PL_TSNName lName = (PL_TSNName)iObj;

			String lVisibility = (String)lName.getDefinition().get("Visibility");

			// A missing visibility counts as "1", matching the renderer, which shows the check
			// mark only for "0"; so ascending order puts checked rows first.
			if (lVisibility==null) lVisibility = "1";

			return lVisibility;
		}
	}


	/**
	 * Shows a centered check mark for entries whose visibility is "0" and an empty cell for all
	 * others.
	 */
	private static class VisibilityRenderer extends BG_TDefaultTableCellRenderer
	{
		private Icon mPublicIcon;
		private Icon mSelectedPublicIcon;

		public VisibilityRenderer()
		{
			setAutoCreateDefaultToolTipText(false);
		}


		public Component getTableCellRendererComponent(JTable iTable, Object iValue, boolean iIsSelected,
			boolean iHasFocus, int iRow, int iCol)
		{
			super.getTableCellRendererComponent(iTable, iValue, iIsSelected, iHasFocus, iRow, iCol);

			if (!(iValue instanceof PL_TSNName))
			{
				return this;
			}

			PL_TSNName lName = (PL_TSNName)iValue;
			Map lDef = lName.getDefinition();

			boolean lIsPublic = false;

			if ("0".equals((String)lDef.get("Visibility")))
			{
				lIsPublic = true;
			}

			if (lIsPublic)
			{
				if (iIsSelected)
				{
					// When the selection is shown while the table is inactive, the check mark
					// keeps the normal foreground tint instead of the selection tint.
					Boolean paintInactiveSelectionBackground = (Boolean)iTable.getClientProperty("paintInactiveSelectionBackground");

					if (paintInactiveSelectionBackground!=null && paintInactiveSelectionBackground.booleanValue() && !BG_TFocusColor.isActive(iTable))
					{
						setIcon(getPublicIcon(iTable));
					}
					else
					{
						setIcon(getSelectedPublicIcon(iTable));
					}
				}
				else
					setIcon(getPublicIcon(iTable));
			}
			else
				setIcon(null);

			// The text is cleared so that only the icon shows.
			setText(null);
			setHorizontalAlignment(BG_TDefaultTableCellRenderer.CENTER);

			return this;
		}


		/**
		 * Builds the tinted check mark: fill the image with the table foreground, then draw the
		 * GIF with DST_IN so the fill survives only where the GIF is opaque. The result is cached,
		 * so the color comes from the first table it is drawn for.
		 */
		private Icon getPublicIcon(JTable iTable)
		{
			if (mPublicIcon==null)
			{
				String lName = "checkmark.gif";

				BG_TImageIcon lPublicIcon = BG_TImageIcon.LoadImageFor(lName);

				BufferedImage lBitmap = new BufferedImage(lPublicIcon.getIconWidth(), lPublicIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

				Graphics2D lGfx = lBitmap.createGraphics();
				lGfx.setColor(iTable.getForeground());
				lGfx.fillRect(0, 0, lPublicIcon.getIconWidth(), lPublicIcon.getIconHeight());
				lGfx.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1f));
				lGfx.drawImage(lPublicIcon.getImage(), 0, 0, null);
				lGfx.dispose();

				mPublicIcon = new ImageIcon(lBitmap);
			}

			return mPublicIcon;
		}


		/**
		 * Same tinting as getPublicIcon but with the selection foreground, for selected rows in an
		 * active table.
		 */
		private Icon getSelectedPublicIcon(JTable iTable)
		{
			if (mSelectedPublicIcon==null)
			{
				String lName = "checkmark.gif";

				BG_TImageIcon lPublicIcon = BG_TImageIcon.LoadImageFor(lName);

				BufferedImage lBitmap = new BufferedImage(lPublicIcon.getIconWidth(), lPublicIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

				Graphics2D lGfx = lBitmap.createGraphics();
				lGfx.setColor(iTable.getSelectionForeground());
				lGfx.fillRect(0, 0, lPublicIcon.getIconWidth(), lPublicIcon.getIconHeight());
				lGfx.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1f));
				lGfx.drawImage(lPublicIcon.getImage(), 0, 0, null);
				lGfx.dispose();

				mSelectedPublicIcon = new ImageIcon(lBitmap);
			}

			return mSelectedPublicIcon;
		}
	}


	/**
	 * Offers copy only; the exported text lists the IDs of the selected rows.
	 */
	private class TableTransferHandler extends  TransferHandler
	{
		/**
		 * Returns the possible export actions on the provided component.
		 */
		public int getSourceActions(JComponent iComp)
		{
			return TransferHandler.COPY;
		}


		protected Transferable createTransferable(JComponent iComp)
		{
			int[] lSelectedRows = getSelectedRows();

			// Returning null tells Swing there is nothing to export.
			if (lSelectedRows.length == 0) return null;

			StringBuffer lBuf = new StringBuffer();
			boolean lFirstRow = true;

			for (int i : lSelectedRows)
			{
				if (!lFirstRow)
				{
					lBuf.append("\n");
				}

				// Each ID is wrapped as "<<ID/>>", with a newline only between rows; for rows A
				// and B the text is "<<A/>>\n<<B/>>".
				lBuf.append("<<" + ((PL_TSNName)getModel().getValueAt(i,0)).getID() + "/>>");

				if (lFirstRow)
				{
					lFirstRow = false;
				}
			}

			return new StringSelection(lBuf.toString());
		}
	}


	private static class ValueRenderer extends BG_TAttributedTableCellRenderer
	{
		private Icon mDefaultIcon;
		private Icon mEditedValueIcon;
		private Icon mSelectedEditValueIcon;
		private PL_TSNResolver mResolver;
		private boolean mPlainText = false;
		/**
		 * One provider is shared by all cells, so its model and colors are set again on every call
		 * that uses it.
		 */
		private SN_TAttributedStringProvider mAttributedStringProvider = new SN_TAttributedStringProvider();


		public ValueRenderer()
		{
			// Without a resolver every cell shows "--" in gray.
			this(null);
		}

		public ValueRenderer(PL_TSNResolver iResolver)
		{
			mResolver = iResolver;
			setAutoCreateDefaultToolTipText(false);
			setOpaque(true);
		}


		public void setPlainText(boolean iPlainText)
		{
			mPlainText = iPlainText;
		}


		public Component getTableCellRendererComponent(JTable iTable, Object iObj, boolean iIsSelected,
			boolean iHasFocus, int iRow, int iCol)
		{
			PL_TSNName lName = (PL_TSNName)iObj;
			Icon lIcon = getDefaultIcon();
			String lValue = null;
			String lEditValue = null;

			if (lName!=null && mResolver!=null)
			{
				// A value the user entered takes precedence over the resolved value and gets the
				// edited icon, tinted with the selection color when the row is selected and the
				// table is active.
				lEditValue = mResolver.getUserValue(lName.getID());

				if (lEditValue!=null)
				{
					lValue = lEditValue;

					if (iIsSelected && BG_TFocusColor.isActive(iTable))
					{
						lIcon = getSelectedEditValueIcon(iTable);
					}
					else
					{
						lIcon = getEditValueIcon(iTable);
					}
				}
				else
				{
					lValue = mResolver.getValue(lName.getID());
				}
			}

			String lText = lValue;
			// "--" is shown when there is no value; it is also drawn in gray further down when the
			// row is not selected.
			if (lText==null) lText = "--";

			AttributedString lAttributedString = null;

			if (mPlainText)
			{
				lAttributedString = new AttributedString(lText);
			}
			else
			{
				// Text that is fully resolved, or any text when there is no resolver, is drawn
				// plainly. Otherwise the scope's template marks the unresolved parts, and the
				// provider colors them.
				if (T_TName.IsFullyResolved(lText) || mResolver==null)
				{
					lAttributedString = new AttributedString(lText);
				}
				else
				{
					// use the template of the smart name's scope
					T_TName lTempl = mResolver.getSNProxy().getTemplateForScope(lName.getScope());
					mAttributedStringProvider.setModel(new SN_TModel(lTempl));

					if (iIsSelected)
					{
						Boolean paintInactiveSelectionBackground = (Boolean)iTable.getClientProperty("paintInactiveSelectionBackground");

						if (paintInactiveSelectionBackground!=null && paintInactiveSelectionBackground.booleanValue() && !BG_TFocusColor.isActive(iTable))
						{
							mAttributedStringProvider.setTemplateForeground(BG_TFocusColor.getInactiveSelectionForeground());
							mAttributedStringProvider.setBrokenTemplateForeground(BG_TFocusColor.getInactiveSelectionForeground());
						}
						else
						{
							mAttributedStringProvider.setTemplateForeground(iTable.getSelectionForeground());
							mAttributedStringProvider.setBrokenTemplateForeground(iTable.getSelectionForeground());
						}
					}
					else
					{
						// On unselected rows, template parts use the default color (null) and
						// broken parts are shown in red; on selected rows both use the selection
						// foreground for contrast.
						mAttributedStringProvider.setTemplateForeground(null);
						mAttributedStringProvider.setBrokenTemplateForeground(Color.RED);
					}

					String lMarked = T_TName.AddMarker(lText);
					lAttributedString = mAttributedStringProvider.getAttributedString(lMarked);
				}
			}

			Color lForegroundColor, lBackgroundColor;

			if (iIsSelected)
			{
				Boolean paintInactiveSelectionBackground = (Boolean)iTable.getClientProperty("paintInactiveSelectionBackground");

				if (paintInactiveSelectionBackground!=null && paintInactiveSelectionBackground.booleanValue() && !BG_TFocusColor.isActive(iTable))
				{
					lBackgroundColor = BG_TFocusColor.getInactiveSelectionBackground();
					lForegroundColor = BG_TFocusColor.getInactiveSelectionForeground();
				}
				else
				{
					lForegroundColor = iTable.getSelectionForeground();
					lBackgroundColor = iTable.getSelectionBackground();
				}
			}
			else
			{
				lForegroundColor = iTable.getForeground();
				lBackgroundColor = iTable.getBackground();
			}

			setBackground(lBackgroundColor);
			// Only unselected rows without a value are grayed, so selected rows keep the selection
			// foreground.
			if(lValue==null && !iIsSelected)
			{
				setForeground(Color.GRAY);
			}
			else
			{
				setForeground(lForegroundColor);
			}

			setEnabled(iTable.isEnabled());
			setFont(iTable.getFont());
			setIcon(lIcon);
			setAttributedText(lAttributedString);
			// The tooltip is set on every call, because this renderer component is reused for
			// every cell.
			setToolTipText(createDefaultToolTipText(iTable, iObj, iIsSelected, iHasFocus, iRow, iCol));

			return this;
		}


		/**
		 * An empty icon the size of the "edited" icon, so text lines up whether or not a row
		 * carries the edit mark.
		 */
		private Icon getDefaultIcon()
		{
			if (mDefaultIcon==null)
			{
				BG_TImageIcon lEditedIcon = BG_TImageIcon.LoadImageFor("edited");
				mDefaultIcon = BG_TImageIcon.GetEmptyIcon(lEditedIcon.getIconHeight(), lEditedIcon.getIconWidth());
			}

			return mDefaultIcon;
		}


		/**
		 * Tinted the same way as the check mark, with a fixed gray (92, 92, 92) on Mac OS X and
		 * the table foreground elsewhere, and cached after the first call.
		 */
		private Icon getEditValueIcon(JTable iTable)
		{
			if (mEditedValueIcon==null)
			{
				String lName = "edited";

				BG_TImageIcon lEditedIcon = BG_TImageIcon.LoadImageFor(lName);

				BufferedImage lBitmap = new BufferedImage(lEditedIcon.getIconWidth(), lEditedIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

				Graphics2D lGfx = lBitmap.createGraphics();

				// fixed dark gray on Mac OS X, table foreground elsewhere
				if (BG_TSystem.MAC_OS_X)
				{
					lGfx.setColor(new Color(92, 92, 92));
				}
				else
				{
					lGfx.setColor(iTable.getForeground());
				}

				lGfx.fillRect(0, 0, lEditedIcon.getIconWidth(), lEditedIcon.getIconHeight());
				lGfx.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1f));
				lGfx.drawImage(lEditedIcon.getImage(), 0, 0, null);
				lGfx.dispose();

				mEditedValueIcon = new ImageIcon(lBitmap);
			}

			return mEditedValueIcon;
		}


		private Icon getSelectedEditValueIcon(JTable iTable)
		{
			if (mSelectedEditValueIcon==null)
			{
				String lName = "edited";

				BG_TImageIcon lEditedIcon = BG_TImageIcon.LoadImageFor(lName);

				BufferedImage lBitmap = new BufferedImage(lEditedIcon.getIconWidth(), lEditedIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

				Graphics2D lGfx = lBitmap.createGraphics();
				lGfx.setColor(iTable.getSelectionForeground());
				lGfx.fillRect(0, 0, lEditedIcon.getIconWidth(), lEditedIcon.getIconHeight());
				lGfx.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1f));
				lGfx.drawImage(lEditedIcon.getImage(), 0, 0, null);
				lGfx.dispose();

				mSelectedEditValueIcon = new ImageIcon(lBitmap);
			}

			return mSelectedEditValueIcon;
		}
	}


	/**
	 * In preview mode the value column may be shown but not hidden; in default mode it may be
	 * hidden but not shown. Every other column can always be shown or hidden.
	 */
	private class ColumnSelector extends BG_TDefaultColumnSelector
	{
		public ColumnSelector(JTable iTable, TableColumn[] iCols)
		{
			super(iTable, iCols);
		}


		public boolean isColumnHidable(int iColumn)
		{
			if (mPreviewMode)
			{
				switch (iColumn)
				{
					case sColValue:
						return false;
					default:
						return true;
				}
			}
			else
			{
				return true;
			}
		}


		public boolean isColumnShowable(int iColumn)
		{
			if (mPreviewMode)
			{
				return true;
			}
			else
			{
				if (iColumn==sColValue)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}
	}


}
