/*
 * Builds a Swing table model whose rows are whole per-ink settings tables and whose visible column
 * layout comes from the SeparationsTableHeader enum. setInks merges incoming inks with default
 * separation settings from the shared CS_OptionsModel. When the ShowPreview option is on, it
 * overlays rule-based exceptions through applyRules, then passes the list to addYMoire and
 * notifies listeners. isCustomValue reports the per-column custom flags those rules set. Nested
 * combo models for dot shape and press curve are created lazily, remember which ink row is being
 * edited, and write a user's pick back to the options model as a manual exception.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel.HS_SeparationsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class SeparationsOverviewModel extends AbstractTableModel
{
	/**
	 * Null until setInks gets a non-null list, and getRowCount reports zero rows while it is null.
	 * Each Hashtable is one ink row keyed by option name, with "ColorUI" holding the ink name.
	 */
	private Vector<Hashtable<String, Object>> mInks;
	private PressCurveComboModel iPressCurveComboModel;
	private DotShapeComboModel iDotShapeComboModel;
	/**
	 * Shared options model: it supplies defaults, curves, rules and the inks dictionary, and it
	 * receives every manual exception written from this table.
	 */
	private CS_OptionsModel iOptionsModel;
	
	/**
	 * Declaration order fixes the visible column indices. isCustomValue and clearTableCellValue
	 * match column numbers against ordinal(), so reordering constants changes which column maps to
	 * which option.
	 */
	public enum SeparationsTableHeader
	{
		INKNAME			(Loc.translate("ie.documentInks.column.inkName"), 80, SwingConstants.LEADING),
		INKBOOK			(Loc.translate("ie.documentInks.column.inkBook"), 80, SwingConstants.LEADING),
		INKINDEX		(Loc.translate("ie.documentInks.column.inkIndex"), 60, SwingConstants.TRAILING),
		SPOTINKINDEX	(Loc.translate("ie.documentInks.column.spotInkIndex"), 85, SwingConstants.TRAILING),
		DOTSHAPE		(Loc.translate("ie.separations.label.dot"), 80, SwingConstants.LEADING),
		RULING			(Loc.translate("ie.separations.label.ruling"), 60, SwingConstants.TRAILING),
		ANGLE			(Loc.translate(""), 60, SwingConstants.TRAILING),
		PRESSCURVE		(Loc.translate("ie.separations.label.pressCurve"), 80, SwingConstants.LEADING);

		String localizedName;
		int minWidth;
		int alignment;
		
		SeparationsTableHeader(String aLocalizedName, int aMinWidth, int aAlignment)
		{
			localizedName = aLocalizedName;
			minWidth = aMinWidth;
			alignment = aAlignment;
		}
	}

	public SeparationsOverviewModel(CS_OptionsModel anOptionsModel)
	{
		super();
		iOptionsModel = anOptionsModel;
	}

	public void setInks(Vector<Hashtable<String, Object>> theInks)
	{
		// With null inks the previous rows stay as they were, but listeners are still notified
		// below.
		if (theInks != null && iOptionsModel.getNrOfSelectedInks() >= 0)
		{
			mInks = iOptionsModel.updateInksWithDefaultSeparationSettings(theInks);
			// The ShowPreview option must hold a Boolean for this cast and unboxing to succeed.
			if ((Boolean) iOptionsModel.getOption("ShowPreview"))
			{
				mInks = applyRules(mInks);
			}
			// When preview is on, addYMoire receives the rule-adjusted list rather than the plain
			// defaults.
			iOptionsModel.addYMoire(mInks);
		}
		fireTableDataChanged();
	}
	
    public int getRowCount() {
        if (mInks == null) {
            return 0;
        }
        else {
            return mInks.size();
        }
    }

    /**
     * The model exposes a single column that holds the whole ink row. The number of columns
     * actually shown comes from getNrOfVisibleColumns.
     */
    public int getColumnCount() {
        return 1;
    }

    /**
     * The column is ignored: every cell of a row returns the same Hashtable, and renderers pick
     * out the field they need.
     */
    public Object getValueAt(int row, int col) {
        return mInks.get(row);
    }

    public int getNrOfVisibleColumns()
    {
    	// Counts the enum constants, so it returns eight.
    	return SeparationsTableHeader.values().length;
    }
    
    public String getColumnHeader(int col)
    {
    	return SeparationsTableHeader.values()[col].localizedName;
    }

    public int getColumnMinWidth(int col)
    {
    	return SeparationsTableHeader.values()[col].minWidth;
    }

    public int getColumnAlignment(int col)
    {
    	return SeparationsTableHeader.values()[col].alignment;
    }

	/**
	 * Created once and then reused, so its selected value and last ink name carry over from one
	 * cell edit to the next.
	 */
	public PressCurveComboModel getPressCurveComboModel()
	{
		if (iPressCurveComboModel == null) {
			iPressCurveComboModel = new PressCurveComboModel();
		}
		return iPressCurveComboModel;
	}
	
	public DotShapeComboModel getDotShapeComboModel()
	{
		if (iDotShapeComboModel == null) {
			iDotShapeComboModel = new DotShapeComboModel();
		}
		return iDotShapeComboModel;
	}
	
	// Returns true if either the LPI, Angle, Press curve or Dot shape of
	// the specified row/column in the table are custom
	public boolean isCustomValue(int row, int col)
	{
		// Gives false for an out-of-range row, for a column with no custom flag such as INKNAME,
		// and for a flag that is missing or not a Boolean. For example, column 7 is PRESSCURVE's
		// ordinal, so it reads IS_CURVE_CUSTOM from that row.
		boolean bIsCustom = false;
		if (row >= 0 && row < mInks.size())
		{
			Hashtable inkInfo = mInks.get(row);
			
			Object bCustomObject = null;
			if (col == SeparationsTableHeader.PRESSCURVE.ordinal())
			{
				bCustomObject = inkInfo.get(CS_ExceptionsPanel.IS_CURVE_CUSTOM);	
			}
			else if (col == SeparationsTableHeader.DOTSHAPE.ordinal())
			{
				bCustomObject = inkInfo.get(CS_ExceptionsPanel.IS_DOT_CUSTOM);	
			}
			else if (col == SeparationsTableHeader.ANGLE.ordinal())
			{
				bCustomObject = inkInfo.get(CS_ExceptionsPanel.IS_ANGLE_CUSTOM);	
			}
			else if (col == SeparationsTableHeader.RULING.ordinal())
			{
				bCustomObject = inkInfo.get(CS_ExceptionsPanel.IS_LPI_CUSTOM);	
			}
			
			if (bCustomObject instanceof Boolean) {
				bIsCustom = (Boolean) bCustomObject;	
			}
		}
		return bIsCustom;
	}
	
	/**
	 * Clears an override by writing an empty manual value for the column's option, with press sync
	 * off. Columns other than the four editable ones do nothing. Any failure, including a bad row
	 * index, is swallowed.
	 */
	public void clearTableCellValue(int theRow, int theCol)
	{
		try
		{
			Hashtable inkInfo = mInks.get(theRow);
			// The ink name identifies which exception entry the options model updates.
			String inkName = (String) inkInfo.get("ColorUI");
			
			if (theCol == SeparationsTableHeader.PRESSCURVE.ordinal())
			{
				iOptionsModel.updateExceptionsWithManualValue(inkName, CS_ExceptionsPanel.PRESS_CURVE, "", false);
			}
			else if (theCol == SeparationsTableHeader.DOTSHAPE.ordinal())
			{
				iOptionsModel.updateExceptionsWithManualValue(inkName, "DOTSHAPE", "", false);	
			}
			else if (theCol == SeparationsTableHeader.ANGLE.ordinal())
			{
				iOptionsModel.updateExceptionsWithManualValue(inkName, "SCREEN_ANGLE", "", false);	
			}
			else if (theCol == SeparationsTableHeader.RULING.ordinal())
			{
				iOptionsModel.updateExceptionsWithManualValue(inkName, "SCREEN_RULING", "", false);
			}
		}
		catch (Exception ex)
		{
			// Do nothing
		}
	}
	
	/**
	 * Forwards a manual exception with press sync off and swallows any failure, so callers get no
	 * sign that the write was rejected.
	 */
	public void createException(String anInkName, String anOption, String anException)
	{
		try
		{
			iOptionsModel.updateExceptionsWithManualValue(anInkName, anOption, anException, false);
		}
		catch (Exception ex)
		{
			// Do nothing
		}
	}
	
	/**
	 * Combo model shared by the table's editable option columns. iInkOption is the key it reads
	 * from a row. iComboBoxValueSelected tells a real user pick apart from a value loaded when a
	 * row starts editing.
	 */
	public class TableComboModel extends AbstractListModel implements ComboBoxModel
	{
		protected Vector<String> iPossibleValues;
		protected String iSelectedValue;
		/**
		 * Only a user pick turns this on, and only then does getExceptionValue return something.
		 */
		protected boolean iComboBoxValueSelected = false;
		private String iLastInkName;
		private String iInkOption;
		
		public TableComboModel(String anInkOption)
		{
			super();
			iInkOption = anInkOption;
		}

		public int getSize() {
			return iPossibleValues.size();
		}
		
		public Object getElementAt(int aIndex) {
			return iPossibleValues.get(aIndex);
		}

		public Object getSelectedItem() 
		{
			return iSelectedValue;
		}
		
		/**
		 * A String means the user chose an entry, and it is accepted only if isSelectableValue
		 * allows it. A Hashtable means a row was loaded for editing. Any other argument, including
		 * null, resets the selection and the remembered ink.
		 */
		public void setSelectedItem(Object obj)
		{
			if (obj instanceof String)
			{
				// Someone manually selected something from the combobox
				String strItem = (String) obj;
				if (isSelectableValue(strItem))
				{
					iSelectedValue = strItem;
					iComboBoxValueSelected = true;
				}
			}
			else if (obj instanceof Hashtable)
			{
				// This is a combo model change due to editing a new row
				Hashtable htObj = (Hashtable) obj;
				
				// The "_" key is tried before the plain one. With option "PressCurve", a row
				// holding both "_PressCurve" and "PressCurve" shows the "_PressCurve" value.
				if (htObj.containsKey("_" + iInkOption))
				{
					iSelectedValue = (String) htObj.get("_" + iInkOption);
				}
				else if (htObj.containsKey(iInkOption))
				{
					iSelectedValue = (String) htObj.get(iInkOption);
				}
				
				// A missing value, or one still containing SmartName templates, is shown as the
				// first possible value instead.
				if (iSelectedValue == null || SmartName.ContainsTemplates(iSelectedValue))
				{
					iSelectedValue = iPossibleValues.get(0);
				}
				
				iLastInkName = (String) htObj.get("ColorUI");
				iComboBoxValueSelected = false;
			}
			else
			{
				iSelectedValue = null;
				iComboBoxValueSelected = false;
				iLastInkName = null;
			}
		}
		
		/**
		 * Returns null unless the current value came from the user, so loading a row never creates
		 * an exception by itself.
		 */
		public String getExceptionValue()
		{
			String strValue = null;
			if (iComboBoxValueSelected)
			{
				strValue = iSelectedValue;
			}
			return strValue;
		}
		
		public String getInkName()
		{
			return iLastInkName;
		}
		
		/**
		 * Base version writes nothing. The dot shape and press curve models override it to store
		 * the pick.
		 */
		public void createManualException()
		{
			// Do nothing for now in this class
		}
		
		protected boolean isSelectableValue(String aValue)
		{
			return true;
		}
	}
	
	/**
	 * Keeps three parallel lists by index: UI names in iPossibleValues, model values in
	 * iDotShapeModelValues, and enabled flags in iEnabledDotShapes. The lookups in both directions
	 * depend on the first two staying aligned.
	 */
	public class DotShapeComboModel extends TableComboModel
	{
		private Vector<String> iDotShapeModelValues;
		private Vector<Boolean> iEnabledDotShapes;
		private DotShapeListRenderer iDotShapeRenderer;
		private DotShapeActionListener iDotShapeActionListener;
		private SelectNextDotShape iSelectNextDotShapeAction;
		private SelectPreviousDotShape iSelectPreviousDotShapeAction;

		
		public DotShapeComboModel()
		{
			super("Dotshape");
			initializeDotShapes();
			iSelectedValue = iPossibleValues.get(0);
		}
		
		/**
		 * The first parent renderer passed in is kept. Later calls return the cached renderer and
		 * ignore their argument, and the same caching applies to the listener and actions below.
		 */
		public ListCellRenderer getRenderer(ListCellRenderer aParent)
		{
			if (iDotShapeRenderer == null)
			{
				iDotShapeRenderer = new DotShapeListRenderer(aParent);
			}
			return iDotShapeRenderer;
		}
		
		public ActionListener getActionListener(BG_TComboBox aCombo)
		{
			if (iDotShapeActionListener == null)
			{
				iDotShapeActionListener = new DotShapeActionListener(aCombo);
			}
			return iDotShapeActionListener;
		}
		
		public AbstractAction getDownAction(BG_TComboBox aCombo, Action aParent)
		{
			if (iSelectNextDotShapeAction == null)
			{
				iSelectNextDotShapeAction = new SelectNextDotShape(aCombo, aParent);
			}
			return iSelectNextDotShapeAction;
		}
		
		public AbstractAction getUpAction(BG_TComboBox aCombo, Action aParent)
		{
			if (iSelectPreviousDotShapeAction == null)
			{
				iSelectPreviousDotShapeAction = new SelectPreviousDotShape(aCombo, aParent);
			}
			return iSelectPreviousDotShapeAction;
		}

		private void initializeDotShapes()
		{
			iPossibleValues = new Vector<String>();
			iDotShapeModelValues = new Vector<String>();
			getAvailableDotShapes();
		}
		

		/**
		 * Reloads all three lists from HS_SeparationsPanel, replacing the ones built in the
		 * constructor, then notifies the combo of the change over indices 0 to 1.
		 */
		public void getAvailableDotShapes()
		{
			iDotShapeModelValues = HS_SeparationsPanel.getDotModelValues();
			Hashtable dotShapeModel = HS_SeparationsPanel.getDotShapeLists();
			
			// Retrieve the enabled list so that the renderer can show
			// the correct enabled state. 
			iEnabledDotShapes = (Vector<Boolean>) dotShapeModel.get("KEY_ENABLELIST");
			
			// Now create the name list and populate the combo box
			String listModel[] = (String[]) dotShapeModel.get("KEY_NAMELIST");
			// The name array is copied into a new Vector, so later edits to the Vector do not
			// touch the array.
			iPossibleValues = new Vector<String>(Arrays.asList(listModel));

			fireContentsChanged(this, 0, 1);
		}
		
		/**
		 * The stored value may be a model value taken from a row. If it matches model entry i
		 * ignoring case, the UI name at index i is shown; otherwise the stored value is returned
		 * as is.
		 */
		public Object getSelectedItem()
		{
			Object strItemToReturn = iSelectedValue;
			
			int selectedValueInModelList = indexOfCaseInsensitive(iDotShapeModelValues, iSelectedValue);
			if (selectedValueInModelList != -1)
			{
				// Now look up the UI value in the list
				strItemToReturn = iPossibleValues.get(selectedValueInModelList);
			}
			return strItemToReturn;
		}
		
		/**
		 * Performs the reverse mapping: an exact match of the UI name at index i yields model
		 * value i. A pick not found in the UI list yields null.
		 */
		public String getExceptionValue()
		{
			String strValue = null;
			if (iComboBoxValueSelected)
			{
				int selectedValueIndex = iPossibleValues.indexOf(iSelectedValue);
				if (selectedValueIndex != -1)
				{
					strValue = iDotShapeModelValues.get(selectedValueIndex);
				}
			}
			return strValue;
		}
		
		/**
		 * Stores the user's dot shape under "DOTSHAPE" for the ink of the last loaded row. Nothing
		 * is written when there was no user pick.
		 */
		public void createManualException()
		{
			String strException = getExceptionValue();
			if (strException != null)
			{
				try
				{
					iOptionsModel.updateExceptionsWithManualValue(getInkName(), "DOTSHAPE", strException, false);
				}
				catch (Exception ex)
				{
					// Do nothing
				}
			}
		}

		/**
		 * A value is selectable only if it is in the UI list and, when an enabled list exists,
		 * enabled at that index.
		 */
		@Override
		protected boolean isSelectableValue(String aValue)
		{
			boolean bIsSelectable = false;
			int selectedValueIndex = iPossibleValues.indexOf(aValue);
			if (selectedValueIndex > -1)
			{
				bIsSelectable = (iEnabledDotShapes == null ? true : iEnabledDotShapes.get(selectedValueIndex));
			}
			return bIsSelectable;
		}
		
		/**
		 * Linear scan that returns the first case-insensitive match, or -1. A null search string
		 * matches nothing, because equalsIgnoreCase returns false for null.
		 */
		private int indexOfCaseInsensitive (Vector<String> aContainer, String someStringToLookFor) 
		{
			int returnIndex = -1;

			int i = 0;
			while (i < aContainer.size())
			{
				if (aContainer.get(i).equalsIgnoreCase(someStringToLookFor))
				{
					returnIndex = i;
					break;
				}
				
				i++;
			}
			
			return returnIndex;
		}
		
		
		/**
		 * Moves down one entry and then skips disabled ones. With enabled flags [t,t,t,f,f,t] and
		 * index 2 selected, it steps to 3, skips 3 and 4, and returns 5. If every later entry is
		 * disabled, it stops on the last index.
		 */
		private class SelectNextDotShape extends SelectDotShapeAction
		{
			public SelectNextDotShape(BG_TComboBox aCombo, Action aParent)
			{
				super(aCombo, aParent);
			}

			protected int getNewSelectedIndex(int aSelectedRow)
			{
				int newIndex = aSelectedRow;
				// At the last entry the index stays put instead of running past the end.
				if (newIndex < jcombo.getItemCount() - 1)
					newIndex++;

				// find first enabled item below selectedIndex
				boolean enabledItem = (iEnabledDotShapes == null ? true : iEnabledDotShapes.get(newIndex));
				while (!enabledItem && newIndex < iEnabledDotShapes.size() - 1)
				{
					newIndex++;
					enabledItem = iEnabledDotShapes.get(newIndex);
				}

				return newIndex;
			}
		}
		
		private class SelectPreviousDotShape extends SelectDotShapeAction
		{
			public SelectPreviousDotShape(BG_TComboBox aCombo, Action aParent)
			{
				super(aCombo, aParent);
			}

			/**
			 * Mirror of the next action. With flags [t,f,f,t] and index 3 selected, it steps to 2,
			 * skips 2 and 1, and returns 0. It stops at index 0 even if that entry is disabled.
			 */
			protected int getNewSelectedIndex(int aSelectedRow)
			{
				int newIndex = aSelectedRow;
				if (newIndex > 0)
					newIndex--;

				// find first enabled item above selectedIndex
				boolean enabledItem = (iEnabledDotShapes == null ? true : iEnabledDotShapes.get(newIndex));
				while (!enabledItem && newIndex > 0)
				{
					newIndex--;
					enabledItem = iEnabledDotShapes.get(newIndex);
				}

				return newIndex;
			}
		}
		
		private class SelectDotShapeAction extends AbstractAction
		{
			BG_TComboBox jcombo;
			Action action;

			public SelectDotShapeAction(BG_TComboBox aCombo, Action aParent)
			{
				jcombo = aCombo;
				action = aParent;
			}

			/**
			 * The target index is computed before the parent action runs, and the parent's own
			 * move is then overridden by setSelectedIndex. With no selection, index -1 passes
			 * through unchanged.
			 */
			public void actionPerformed(ActionEvent e)
			{
				int selectedIndex = jcombo.getSelectedIndex();
				if (selectedIndex >= 0)
				{
					selectedIndex = getNewSelectedIndex(selectedIndex);
				}

				// let the parent action handle the event first
				action.actionPerformed(e);

				// update the gui as necessary
				jcombo.setSelectedIndex(selectedIndex);
			}

			protected int getNewSelectedIndex(int aSelectedRow)
			{
				return aSelectedRow;
			}
		}

		
		/**
		 * Remembers the last enabled selection and restores it whenever a disabled dot shape gets
		 * selected, so a disabled entry never stays chosen.
		 */
		private class DotShapeActionListener implements ActionListener
		{
			BG_TComboBox jcombo;
			Object curItem;

			public DotShapeActionListener(BG_TComboBox aCombo)
			{
				jcombo = aCombo;
				// Captures the combo's selection at construction as the first value to fall back
				// to.
				curItem = jcombo.getSelectedItem();
			}

			public void actionPerformed(ActionEvent e)
			{
				int selectedIndex = jcombo.getSelectedIndex();
				if (selectedIndex >= 0)
				{
					boolean enabledItem = (iEnabledDotShapes == null ? true : iEnabledDotShapes.get(selectedIndex));
					if (!enabledItem)
						jcombo.setSelectedItem(curItem);
					else
						curItem = jcombo.getSelectedItem();
				}
			}
		}

		private class DotShapeListRenderer implements ListCellRenderer
		{
			private ListCellRenderer iDelegate = null;

			public DotShapeListRenderer(ListCellRenderer aParent)
			{
				iDelegate = aParent;
			}

			/**
			 * Disabled entries are rendered a second time as unselected and unfocused, then
			 * grayed. Index -1, used for the combo's closed display, keeps the delegate's
			 * rendering.
			 */
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Component c = iDelegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				if (index >= 0)
				{
					boolean enabledItem = (iEnabledDotShapes == null ? true : iEnabledDotShapes.get(index));
					if (!enabledItem)
					{
						// Disabled items are rendered unselected and grayed out.
						c = iDelegate.getListCellRendererComponent(list, value, index, false, false);
						c.setForeground(Color.GRAY);
					}
				}

				return c;
			}
		}
	}
	
	
	/**
	 * Holds the regular curve list, with a leading "none" entry, and the PressSync curve names,
	 * which are loaded only when first needed. iUsePressSync records which list is active and is
	 * passed along with each exception.
	 */
	public class PressCurveComboModel extends TableComboModel
	{
		private Vector<String> iPressCurves;
		private Vector<String> iPressSyncCurves;
		private boolean iUsePressSync = false;
				
		public PressCurveComboModel()
		{
			super("PressCurve");
			initializePressCurves();
			iPossibleValues = iPressCurves;
			iSelectedValue = iPossibleValues.get(0);
		}

		private void initializePressCurves()
		{
			String curvesTemp[] = iOptionsModel.getAllCurves(true);
			
			// Add the list of available curves
			iPressCurves = new Vector<String>(Arrays.asList(curvesTemp));
			// The "none" entry sits at index 0, so it becomes the default selection.
			iPressCurves.add(0, Loc.translate("ie.separations.option.none"));
		}
		
		/**
		 * Swapping lists always resets the selection to the first entry of the new list and clears
		 * nothing else.
		 */
		public void setPressSyncCurvesUsed(boolean aValue)
		{
			if (aValue)
			{
				if (iPressSyncCurves == null)
				{
					iPressSyncCurves = CS_PressSyncCurve.GetAllPressSyncCurvesNames();
				}
				iPossibleValues = iPressSyncCurves;
			}
			else
			{
				iPossibleValues = iPressCurves;
			}
			iSelectedValue = iPossibleValues.get(0);
			iUsePressSync = aValue;
			fireContentsChanged(this, 0, 1);
		}
		
		public void createManualException()
		{
			String strException = getExceptionValue();
			if (strException != null)
			{
				try
				{
					// The press sync flag tells the options model which kind of curve name this
					// exception holds.
					iOptionsModel.updateExceptionsWithManualValue(getInkName(), CS_ExceptionsPanel.PRESS_CURVE, strException, iUsePressSync);
				}
				catch (Exception ex)
				{
					// Do nothing
				}
			}
		}
	}
	
	// This method applies the rules. This is done on a table level
	// instead of cell per cell.
	private Vector<Hashtable<String, Object>> applyRules(Vector<Hashtable<String, Object>> theInks)
	{
		// For each ink, applyRules copies its row and walks the criteria in order. For each of
		// ruling, angle, dot shape and press curve, the first matching rule that enables that
		// setting wins. With null criteria the input list itself is returned unchanged.
		Vector<Hashtable<String, Object>> theCriteria = (Vector<Hashtable<String, Object>>) iOptionsModel.getOption("SeparationsExceptionsCriteria");
		// don't do anything if no rules are defined
		if (theCriteria == null)
		{
			return theInks;
		}
		Vector<Hashtable<String, Object>> theAdjustedInks = new Vector<Hashtable<String, Object>>(theInks.size());
				
		BG_TPredicateEvaluator evaluator = new BG_TPredicateEvaluator();
		BG_IDictionary inksDictionary = iOptionsModel.getInksDictionary();

		// For each separation in the separations list.
		for (Hashtable<String, Object> SepInfo : theInks)
		{
			boolean rulingsSet = false, angleSet = false, dotShapeSet = false, 
				pressCurveSet = false;
							
			// Rules write only into the copy, so rows in the input list keep their values.
			Hashtable<String, Object> adjustedSepInfo = new Hashtable<String, Object>(SepInfo);

			// loop trough all criteria.
			Iterator<Hashtable<String, Object>> iter = theCriteria.iterator();
			// Stops early once all four settings have been decided for this ink.
			while (iter.hasNext() && (!rulingsSet || !angleSet || !pressCurveSet || !dotShapeSet))
			{
				Hashtable<String, Object> htRule = iter.next();
				BG_IPredicate condition = (BG_IPredicate) htRule.get("CONDITION");
				
				// a rule without a condition always applies.
				boolean evaluated;
				if (condition == null)
				{
					evaluated = true;
				}
				else
				{
					// check if the evaluator can evaluate this predicate.
					if (evaluator.canEvaluate(condition))
					{
						// Conditions are tested against the original row, not the adjusted copy,
						// so a value set by an earlier rule cannot change whether a later rule
						// matches.
						evaluated = evaluator.evaluate(SepInfo, condition, inksDictionary);
					}
					else
					{
						// A condition the evaluator cannot handle is treated as matching.
						evaluated = true;
					}
				}
								
				if (evaluated)
				{
					boolean customTouched = false;
					
					if (htRule.containsKey(CS_ExceptionsPanel.IS_CUSTOM) &&
					    ((Boolean) htRule.get(CS_ExceptionsPanel.IS_CUSTOM)))
					{
						customTouched = true;
					}
					
					// If we haven't set the LPI yet and this criterium has the LPI flag set...
					if (!rulingsSet && (Boolean) htRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_RULING)) 
					{
						adjustedSepInfo.put(CS_OptionsModel.sLPI_overruled, htRule.get("SCREEN_RULING"));
						if (customTouched)
						{
							adjustedSepInfo.put(CS_ExceptionsPanel.IS_LPI_CUSTOM, true);
						}
						rulingsSet = true;
					}
					
					// If we haven't set the angle and this criterium has the angle flag set.
					if (!angleSet && (Boolean) htRule.get(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE)) 
					{
						adjustedSepInfo.put(CS_OptionsModel.sAngle_overruled, htRule.get("SCREEN_ANGLE")); 
						if (customTouched)
						{
							adjustedSepInfo.put(CS_ExceptionsPanel.IS_ANGLE_CUSTOM, true);
						}
						angleSet = true;
					}
					// Until a dot shape is decided, every matching rule calls addModulo, using
					// either the rule's dot shape or the row's current overruled or base dot
					// shape. A matching rule that adjusts only the angle still adds modulo data
					// for the row's existing dot shape.
					if (!dotShapeSet)
					{
						String strDotshape = null;
						if ((Boolean) htRule.get(CS_ExceptionsPanel.ADJUST_DOTSHAPE))
						{
							strDotshape = (String) htRule.get("DOTSHAPE");
							adjustedSepInfo.put(CS_OptionsModel.sDotshape_overruled, htRule.get("DOTSHAPE"));
							if (customTouched)
							{
								adjustedSepInfo.put(CS_ExceptionsPanel.IS_DOT_CUSTOM, true);
							}
							dotShapeSet = true;
						}
						else
						{
							strDotshape = (String) adjustedSepInfo.get(CS_OptionsModel.sDotshape_overruled);
							if (strDotshape == null)
							{
								strDotshape = (String) adjustedSepInfo.get(CS_OptionsModel.sDotshape);
							}
						}
						
						if (strDotshape != null)
						{
							// Add extra "temporary" modulo information for the dot shape
							// to the separation
							iOptionsModel.addModulo(strDotshape, adjustedSepInfo);
						}
					}
					
					// If we haven't set the press curve yet and this criterium has the pressCurve flag set.
					if (!pressCurveSet &&  (Boolean) htRule.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE)) 
					{
						String strPressCurve = (String)  htRule.get(CS_ExceptionsPanel.PRESS_CURVE);	
						// A PressSync rule is shown as its series and midpoint joined by a space,
						// so series "S" and midpoint "M" give "S M". If either value is missing or
						// not a String, a localized invalid-curve text is shown instead.
						if (strPressCurve.equalsIgnoreCase(CS_ExceptionsPanel.sPressSyncCurve))
						{
							Object oSeries = htRule.get("PressSyncSeries");
							Object oDensity = htRule.get("PressSyncMidPoint");
							if (oSeries instanceof String && oDensity instanceof String)
							{
								StringBuilder builder = new StringBuilder();
								builder.append((String) oSeries);
								builder.append(' ');
								builder.append((String) oDensity);
								strPressCurve = builder.toString();
							}
							else
							{
								strPressCurve = Loc.translate("ie.separations.info.invalidPressSyncCurve");
							}
						}
						adjustedSepInfo.put(CS_OptionsModel.sPressCurve_overruled, strPressCurve);
						if (customTouched)
						{
							adjustedSepInfo.put(CS_ExceptionsPanel.IS_CURVE_CUSTOM, true);
						}
						pressCurveSet = true;
					}
				}
			}
			// Output rows keep the input order, one adjusted copy per ink.
			theAdjustedInks.add(adjustedSepInfo);
		}
		return theAdjustedInks;
	}
}
