/*
 * Supplies shared Swing cell renderers for product tables, plus a table of color hints keyed by
 * renderer class. The base getTableCellRendererComponent clears the foreground and passes the cell
 * value on, or null while the empty flag is set. Subclasses first convert the value: a URL becomes
 * text, a Date is formatted, a String is translated, and a label or icon is copied. Most of them
 * then take their alignment from the CachedTableModel's column alignment. Hints are stored under
 * class-qualified keys and resolved from the specific class, then the base class, then a default;
 * applyHints uses them for background and foreground colors. The static getters create one
 * instance of each renderer on first call and return that same instance afterwards.
 */
package com.ralletor.bg.core.server.products.base;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.comps.CachedTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.statusdef.SD_TNameRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.AbstractBorder;

public abstract class ProductTableRenderer extends BG_TDefaultTableCellRenderer {
	
	public final static Color sLineBetweenRowsColor = new Color(0xE4,0xE4,0xE4);
	/**
	 * Hint key suffix that applyHints reads for the foreground color; sBgColor is the key it reads
	 * for the background.
	 */
	public final static String sFgColor = "FgColor";
	public final static String sBgColor = "BgColor";
	public final static String sEmpty = "Empty";
	/**
	 * Shared renderer instances, created lazily by the getters below; every table that uses a
	 * getter shares one component, including its iEmpty flag.
	 */
	private static ProductTableRenderer sIconRenderer = null;
	private static ProductTableRenderer sLabelRenderer = null;
	private static ProductTableRenderer sNumberRenderer = null;
	private static ProductTableRenderer sStringRenderer = null;
	private static ProductTableRenderer sDateRenderer = null;
	private static ProductTableRenderer sLocalizedRenderer = null;
	private static ProductTableRenderer sUrlRenderer = null;
	private static ProductTableRenderer sPanelRenderer = null;
	private static SD_TNameRenderer sStatusRenderer = null;

	/**
	 * When true, the cell draws blank: the base class passes null in place of the value, and the
	 * subclasses skip their conversions.
	 */
	protected boolean iEmpty = false;

	/**
	 * Hooks that let a subclass point the border or background at a child component; here both
	 * return the renderer itself, and applyHints uses getBackgroundComponent.
	 */
	protected JComponent getBorderComponent() {
		return this;
	}

	protected JComponent getBackgroundComponent() {
		return this;
	}
	
	public void setEmpty(boolean pEmpty) {
		iEmpty = pEmpty;
	}

	public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
		// Clears any foreground that applyHints set for an earlier cell before this cell is
		// configured.
		setForeground(null);
		super.getTableCellRendererComponent(pTable, iEmpty ? null : pObject, pIsSelected, pHasFocus, pRow, pColumn);
		return this;
	}

	public void applyHints(Hashtable pHints) {
		// The background hint defaults to the current background, so with no hint the color is
		// simply reapplied; a hint stored under the concrete class wins over one stored under the
		// base class.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Color bgColor = (Color)getHint(pHints, sBgColor, getBackground());
		if (bgColor != null) {
			getBackgroundComponent().setBackground(bgColor);
		}
		// With no foreground hint, the foreground left by getTableCellRendererComponent stays as
		// it is.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Color fgColor = (Color)getHint(pHints, sFgColor, null);
		if (fgColor != null) {
			setForeground(fgColor);
		}
	}
	
	/**
	 * Null is rejected because setHint treats a null value as a removal; callers must keep the
	 * returned table, which is a new one when pHints was null.
	 */
	public static Hashtable addHint(Hashtable pHints, Class pClass, String pKey, Object pValue) {
		if (pValue == null) {
			throw new IllegalArgumentException();
		}
		return setHint(pHints, pClass, pKey, pValue);
	}
	
	/**
	 * Removes the entry by passing a null value to setHint.
	 */
	public static Hashtable removeHint(Hashtable pHints, Class pClass, String pKey) {
		return setHint(pHints, pClass, pKey, null);
	}
	
	/**
	 * Keys are Class.toString() plus "#" plus the key, e.g. "class
	 * com.ralletor.bg.core.server.products.base.ProductTableRenderer#FgColor". A null class stores
	 * under the base class, which makes the hint a default for every renderer.
	 */
	private static Hashtable setHint(Hashtable pHints, Class pClass, String pKey, Object pValue) {
		// A null table is replaced by a new Hashtable, which is returned so the caller can store
		// it.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Hashtable hints = pHints != null ? pHints : new Hashtable();
		if (pClass == null) {
			pClass = ProductTableRenderer.class;
		}
		// A non-null value adds or replaces the entry; a null value deletes the key.
		if (pValue != null) {
			hints.put(pClass.toString() + "#" + pKey, pValue);
		} else {
			hints.remove(pClass.toString() + "#" + pKey);
		}
		return hints;
	}
	
	/**
	 * Lookup order is the pClass key, then the base-class key, then pDefaultValue. For example, if
	 * only "class ...ProductTableRenderer#FgColor" is set, a query for DateRenderer with FgColor
	 * returns that base value. Hashtable cannot hold null values, so a null from get means the key
	 * is absent.
	 */
	public static Object getHint(Hashtable pHints, Class pClass, String pKey, Object pDefaultValue) {
		@SuppressWarnings({ "rawtypes" })
		Object object = null;
		// A null class goes straight to the base-class lookup.
		if(pClass != null) {
			object = pHints.get(pClass.toString() + "#" + pKey);
		}
		if (object == null) {
			object = pHints.get(ProductTableRenderer.class.toString() + "#" + pKey);
		}
		if (object == null) {
			object = pDefaultValue;
		}
		return object;
	}
	
	/**
	 * Uses the runtime class, so an instance of a subclass sees hints registered for its own class
	 * first.
	 */
	public Object getHint(Hashtable pHints, String pKey, Object pDefaultValue) {
		return getHint(pHints, this.getClass(), pKey, pDefaultValue);
	}

	/**
	 * Each getter returns its single cached instance and creates it only when the field is still
	 * null.
	 */
	public static ProductTableRenderer getIconRenderer() {
		if (sIconRenderer == null) {
			sIconRenderer = new IconRenderer();
		}
		return sIconRenderer;
	}

	public static ProductTableRenderer getLabelRenderer() {
		if (sLabelRenderer == null) {
			sLabelRenderer = new LabelRenderer();
		}
		return sLabelRenderer;
	}

	public static ProductTableRenderer getNumberRenderer() {
		if (sNumberRenderer == null) {
			sNumberRenderer = new NumberRenderer();
		}
		return sNumberRenderer;
	}

	public static ProductTableRenderer getStringRenderer() {
		if (sStringRenderer == null) {
			sStringRenderer = new StringRenderer();
		}
		return sStringRenderer;
	}

	public static ProductTableRenderer getDateRenderer() {
		if (sDateRenderer == null) {
			sDateRenderer = new DateRenderer();
		}
		return sDateRenderer;
	}

	public static ProductTableRenderer getLocalizedRenderer() {
		if (sLocalizedRenderer == null) {
			sLocalizedRenderer = new LocalizedRenderer();
		}
		return sLocalizedRenderer;
	}

	public static ProductTableRenderer getUrlRenderer() {
		if (sUrlRenderer == null) {
			sUrlRenderer = new UrlRenderer();
		}
		return sUrlRenderer;
	}

	public static ProductTableRenderer getPanelRenderer() {
		if (sPanelRenderer == null) {
			sPanelRenderer = new PanelRenderer();
		}
		return sPanelRenderer;
	}

	public static SD_TNameRenderer getStatusRenderer() {
		if (sStatusRenderer == null) {
			sStatusRenderer = new SD_TNameRenderer();
		}
		return sStatusRenderer;
	}
	
	public static class UrlRenderer extends ProductTableRenderer {
		protected UrlRenderer() {
		}

		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			if (pObject != null && !iEmpty) {
				// Non-null cell values must be BG_TURL, because the cast fails for other types;
				// the text shown is the result of toString2.
				pObject = ((BG_TURL) pObject).toString2();
			}
			super.getTableCellRendererComponent(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn);
			// Converts the view column to the model index so that reordered columns keep their
			// model alignment; the table model must be a CachedTableModel.
			setHorizontalAlignment(((CachedTableModel) pTable.getModel()).getColumnAlignment(pTable.convertColumnIndexToModel(pColumn)));
			return this;
		}
	}

	public static class LabelRenderer extends ProductTableRenderer {
		protected LabelRenderer() {
			// Automatic default tooltips are turned off because getTableCellRendererComponent sets
			// the tooltip itself.
			setAutoCreateDefaultToolTipText(false);
		}

		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			super.getTableCellRendererComponent(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn);
			// A JLabel value lends its icon and text; any other non-null value shows its toString
			// text with no icon, and a null or empty cell clears both.
			if (pObject instanceof JLabel && !iEmpty) {
				setIcon(((JLabel) pObject).getIcon());
				setText(((JLabel) pObject).getText());
				String tooltip = ((JLabel) pObject).getToolTipText();
				if (tooltip != null) {
					setToolTipText(tooltip);
				}
			} else if (pObject != null && !iEmpty) {
				setIcon(null);
				setText(pObject.toString());
			} else {
				setText(null);
				setIcon(null);
			}
			// The tooltip is set from createDefaultToolTipText for every cell, after the text and
			// icon are in place.
			setToolTipText(createDefaultToolTipText(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn));
			return this;
		}
	}

	public static class IconRenderer extends ProductTableRenderer {
		
		protected IconRenderer() {
			setAutoCreateDefaultToolTipText(false);
		}

		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			super.getTableCellRendererComponent(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn);
			// An Icon value is shown without text, any other non-null value is shown as toString
			// text, and null or empty clears both.
			if (pObject instanceof Icon && !iEmpty) {
				setIcon((Icon) pObject);
				setText(null);
			} else if (pObject != null && !iEmpty) {
				setIcon(null);
				setText(pObject.toString());
			} else {
				setIcon(null);
				setText(null);
			}
			setHorizontalAlignment(((CachedTableModel) pTable.getModel()).getColumnAlignment(pTable.convertColumnIndexToModel(pColumn)));
			setToolTipText(createDefaultToolTipText(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn));
			return this;
		}
	}

	public static class PanelRenderer extends ProductTableRenderer.LabelRenderer {
		protected PanelRenderer() {
		}

		/**
		 * Delegates unchanged to LabelRenderer.
		 */
		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			return super.getTableCellRendererComponent(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn);
		}
	}

	public static class NumberRenderer extends ProductTableRenderer.StringRenderer {
		protected NumberRenderer() {
		}

		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			// Null becomes "", so String.valueOf yields "" rather than "null"; StringRenderer then
			// applies the column alignment.
			if (pObject == null) {
				pObject = "";
			}
			super.getTableCellRendererComponent(pTable, String.valueOf(pObject), pIsSelected, pHasFocus, pRow, pColumn);
			return this;
		}
	}

	public static class StringRenderer extends ProductTableRenderer {
		protected StringRenderer() {
		}

		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			if (pObject != null && !iEmpty) {
				// Converts the value to text, for example Integer 42 to "42"; null and empty cells
				// stay null for the base class.
				pObject = String.valueOf(pObject);
			}
			super.getTableCellRendererComponent(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn);
			setHorizontalAlignment(((CachedTableModel) pTable.getModel()).getColumnAlignment(pTable.convertColumnIndexToModel(pColumn)));
			return this;
		}
	}

	public static class DateRenderer extends ProductTableRenderer {
		/**
		 * Each DateRenderer instance holds its own DateFormat, obtained from
		 * BG_TDateFormats.getTableInstance.
		 */
		private DateFormat mDateFormat = BG_TDateFormats.getTableInstance();

		protected DateRenderer() {
		}

		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			
			// Anything that is not a Date, including null, renders as an empty string, as does
			// every value while iEmpty is set.
			String value = "";
			if (pObject instanceof Date && !iEmpty) {
				value = mDateFormat.format((Date)pObject);
			}
			
			super.getTableCellRendererComponent(pTable, value, pIsSelected, pHasFocus, pRow, pColumn);
			setHorizontalAlignment(((CachedTableModel) pTable.getModel()).getColumnAlignment(pTable.convertColumnIndexToModel(pColumn)));
			return this;
		}
	}

	public static class LocalizedRenderer extends ProductTableRenderer.StringRenderer {
		protected LocalizedRenderer() {
		}

		public Component getTableCellRendererComponent(JTable pTable, Object pObject, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
			// Only String values go through Loc.translate; other types reach StringRenderer
			// unchanged.
			if (pObject instanceof String) {
				pObject = Loc.translate((String) pObject);
			}
			return super.getTableCellRendererComponent(pTable, pObject, pIsSelected, pHasFocus, pRow, pColumn);
		}
	}

	/**
	 * Border that reserves one pixel at the bottom and paints that row in iColor.
	 */
	public static class BottomLineBorder extends AbstractBorder {
		Color iColor = null;

		public BottomLineBorder(Color pColor) {
			iColor = pColor;
		}

		public Insets getBorderInsets(Component pComponent) {
			return getBorderInsets(pComponent, new Insets(0, 0, 0, 0));
		}

		public void paintBorder(Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
			// Saves and restores the Graphics color so later painting with the same Graphics is
			// unaffected.
			Color color = pGraphics.getColor();
			pGraphics.setColor(iColor);
			// pY + pHeight - 1 is the last row inside the bounds; for example, a height of 20 at y
			// 0 draws the line at row 19.
			pGraphics.drawLine(pX, pY + pHeight - 1, pX + pWidth - 1, pY + pHeight - 1);
			pGraphics.setColor(color);
		}

		public Insets getBorderInsets(Component pComponent, Insets pInsets) {
			// Fills the Insets passed in instead of allocating new ones; the bottom value of 1
			// matches the one-pixel line drawn.
			pInsets.right = 0;
			pInsets.top = 0;
			pInsets.left = 0;
			pInsets.bottom = 1;
			return pInsets;
		}
	}
}
