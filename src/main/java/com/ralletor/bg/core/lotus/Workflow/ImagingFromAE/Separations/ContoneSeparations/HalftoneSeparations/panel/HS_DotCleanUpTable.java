/*
 * Shows per-separation dot clean-up settings as a list table bound to one option, where each row
 * is a Hashtable keyed by names such as "Ink", "DotCleanUpSelected", "DotCleanUpMinDotSizeMain"
 * and "DotCleanUpDistanceMain". Column 0 reads and writes the selection flag through one
 * SelectionProvider, column 1 shows the ink name with a colour icon, and columns 2 and 3 format
 * the mindot size and isolation distance. Those two can show a "lower - upper" range when
 * useDCURange allows it. The distance unit and precision come from the preference model, or
 * default to mm with one decimal. Values that still contain smart-name templates are shown as text
 * instead of being parsed.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ColorIcon;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanUpdater;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class HS_DotCleanUpTable extends TGC_TListTable {

	private TGF_IOptions iModel;
	private SN_TModel iSNModel;
	
	/**
	 * Read once in the constructor and handed to the two value formatters; later preference
	 * changes do not reach an existing table.
	 */
	private String iPreferredDistanceUnit;
	private Integer iPreferredPrecision;

	private static String sBase = "ie.postrip.";
	private static String sSelected = "selected";
	private static String sSeparation = "separation";
	private static String sMindotSize = "mindotSize";
	private static String sIsolationDistance = "isolationDistance";
	
	/**
	 * Constant order is the column order, because the constructor names column i after the i-th
	 * constant; each label is translated once, from sBase + "column." + the constant's key.
	 */
	public enum DotCleanUpTableHeader {
		SELECTED(sSelected),
		SEPARATION(sSeparation),
		MINDOTSIZE(sMindotSize),
		ISOLATIONDISTANCE(sIsolationDistance);

		String localizedName;
			
		DotCleanUpTableHeader(String pColumnName) {
			localizedName = Loc.translate(sBase + "column." + pColumnName);
		}

	}	
	
	
	HS_DotCleanUpTable(TGF_IOptions pModel, String pOptionName, SN_TModel pSNModel) {
		super(pModel, pOptionName, false);
		
		iModel = pModel;
		iSNModel = pSNModel;
		
		//Is there possibly a preference for distance unit?
		PL_TPreferenceModel preferences = PL_TPreferenceModel.getInstance();
		// Without a preference model the table falls back to millimetres with one decimal.
		if(preferences != null) {
			iPreferredDistanceUnit = (String)preferences.GetPreference("DIST_UNIT");
			iPreferredPrecision = (Integer)preferences.GetPreference("DIST_PREC"); 
		}
		else {
			iPreferredDistanceUnit = "mm";
			iPreferredPrecision = 1;
		}

		//Let's give it a name.
		setDisplayName(Loc.translate("ie.tab.postrip"));
				
		setDuplicatesAllowed(false);
		setAllowPublicParameterSupport(false);

		setRemoveAllowed(true);
		setButtonContainerVisible(false);
		
		getTable().setRowSelectionAllowed(true);
		getTable().setVisibleRowCount(10);
		
		//UPDATE COLUMNS.
		setColumnCount(DotCleanUpTableHeader.values().length);
		
		int i = 0;				
		for(DotCleanUpTableHeader entry : DotCleanUpTableHeader.values()) {
			setColumnName(i++, entry.localizedName);
		}
		
		// The editor and the renderer of column 0 share this provider, so the checkbox draws and
		// writes "DotCleanUpSelected" in the same way.
		SelectionProvider booleanUpdater = new SelectionProvider();
		
		//For column #0, set the cell editor.
		getTable().getColumnModel().getColumn(0).setCellEditor(new BG_TCheckBoxCellEditor(booleanUpdater));
		setColumnHeaderAlignment(0, SwingConstants.CENTER);
				
		//For column #0, set the renderer to display the checkboxes.
		setCellRenderer(0, new BG_TCheckBoxTableCellRenderer(booleanUpdater));
		
		//For column #1, set the cell renderer.
		setCellRenderer(1, new SeparationCellRenderer(iSNModel));
		
		//For columns #2 and #3, set the cell renderer to show the DCU value.
		setCellRenderer(2, new DCUValueRenderer(iSNModel, new MindotFormatter(iPreferredDistanceUnit, iPreferredPrecision)));

		setCellRenderer(3, new DCUValueRenderer(iSNModel, new DistanceFormatter(iPreferredDistanceUnit, iPreferredPrecision)));

		//Disable sorting.
		int columnCount = getTable().getColumnCount();
		for(int j = 0; j < columnCount;j++) {
			getTable().setSortable(j, false);
		}

		//Set optimum width for column (0): the boolean checkbox.
		int preferredCheckBoxWidth = getTable().getPreferredColumnWidth(0);
		// Setting the minimum and maximum width to the same preferred value fixes the checkbox
		// column's width; the other columns get only a preferred width of 100.
		getTable().getColumnModel().getColumn(0).setMinWidth(preferredCheckBoxWidth);
		getTable().getColumnModel().getColumn(0).setMaxWidth(preferredCheckBoxWidth);		
		
		for(int j = 1; j < columnCount ; j++) {
			getTable().getColumnModel().getColumn(j).setPreferredWidth(100);
		}

		//Set editor, to be able to react upon selecting a row / toggling a checkbox...
		setEditor(new HS_DotCleanUpEditor(this, iModel, iSNModel));
		
		//To support public parameters.
		setTypeInfo(new AT_TListType(
				 new Vector<String>(Arrays.asList("DotCleanUpSelected", "Ink", "DotCleanUpMinDotSize", "DotCleanUpDistance")),
				 new Vector<String>(Arrays.asList(Loc.translate(sBase + "column.selected"), Loc.translate(sBase + "column.separationName"), Loc.translate(sBase + "column.mindotSize"), Loc.translate(sBase + "column.isolationDistance"))),
				 new Vector<AT_TSimpleType>(Arrays.asList(new AT_TSimpleType(AT_TSimpleType.Type.Boolean), new AT_TSimpleType(AT_TSimpleType.Type.SeparationName),
						 new AT_TSimpleType(AT_TSimpleType.Type.SmartText), new AT_TSimpleType(AT_TSimpleType.Type.SmartText)
						 
				 ))
				 ));
		
		getTable().setPlaceholderText(Loc.translate(sBase + "placeholder.off"));
		
	}
	
	/**
	 * A Boolean "DotCleanUpRange" is used as it is, and a template-free String is parsed with
	 * Boolean.valueOf, so "TRUE" gives true and "yes" gives false; a missing or templated value
	 * defaults to showing the range.
	 */
	private static boolean useDCURange(Hashtable<String, ?> pSetEntry) {
		boolean isRange;

		//If a range is explicitly set: use the given value as boolean, else default is to use a range.
		Object rangeValue = pSetEntry.get("DotCleanUpRange");
		if(rangeValue instanceof Boolean) {
			isRange = (Boolean)rangeValue;
		}
		else if(rangeValue instanceof String && !SmartName.ContainsTemplates((String)rangeValue)) {
			isRange = Boolean.valueOf((String)rangeValue);
		}
		else {
			//Might be NULL or might contain templates.
			isRange = true;
		}
		
		return isRange;
	}
	
	private class SeparationCellRenderer extends SN_TTextTableCellRenderer {
	
		public SeparationCellRenderer(SN_TModel pModel) {		
			super(pModel, new SeparationFormatter(), new InkColorProvider());
		}

		/**
		 * Builds a light gray (0.7) icon, drawn as a circle when Attribute is technical or
		 * varnish, or when OrigAttribute is technical, varnish, knife or background, so a disabled
		 * row keeps the same shape as its coloured icon.
		 */
		private Icon getGrayIcon(Hashtable<?, ?> pSetEntry) {
			IE_ColorIcon icon = new IE_ColorIcon(0.7, 0.7, 0.7);
			String attribute = (String)pSetEntry.get("Attribute");
			String origAttribute = (String)pSetEntry.get("OrigAttribute");
			if(StringUtils.equalsIgnoreCase(attribute, "technical") || StringUtils.equalsIgnoreCase(attribute, "varnish") 
				 || StringUtils.equalsIgnoreCase(origAttribute, "technical") || StringUtils.equalsIgnoreCase(origAttribute, "varnish")
					||  StringUtils.equalsIgnoreCase(origAttribute, "knife")  ||  StringUtils.equalsIgnoreCase(origAttribute, "background") ) {
				icon.setCircle(true);
			}
			return icon;
		}
				
		@Override
		public Component getTableCellRendererComponent(JTable pTable, Object pOneSetEntry, boolean pIsSelected, 	boolean pHasFocus, int pRow, int pColumn) {
			
			Component component = super.getTableCellRendererComponent(pTable, pOneSetEntry, pIsSelected, pHasFocus, pRow, pColumn);
						
			//Set a gray disabled icon.
			setDisabledIcon(getGrayIcon((Hashtable<?, ?>)pOneSetEntry));
			
			return component;
		}		
	}
	
	//Displays the DCU Value for Mindot / Distance.
	private class DCUValueRenderer extends SN_TTextTableCellRenderer {

		public DCUValueRenderer(SN_TModel pModel, BG_IFormatter pFormatter) {
			super(pModel, pFormatter);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable pTable, Object pOneSetEntry, boolean pIsSelected, 	boolean pHasFocus, int pRow, int pColumn) {
			
			Component component = super.getTableCellRendererComponent(pTable, pOneSetEntry, pIsSelected, pHasFocus, pRow, pColumn);
			
			//Disable this label if the separation is not selected.
			String value = (String)((Hashtable<?, ?>)pOneSetEntry).get("DotCleanUpSelected");
			// A missing value, or any text that Boolean.valueOf does not read as true (for example
			// "false" or "no"), greys out the cell.
			if(value == null || Boolean.FALSE.equals(Boolean.valueOf(value))) {
				component.setEnabled(false);
			}
			
			return component;
		}		
		
	}
	
	
	/**
	 * A non-Hashtable value shows "ILLEGAL"; an entry with no ink shows the translated "<all>"
	 * when the table has fewer than two rows and "<other>" otherwise.
	 */
	private class SeparationFormatter implements BG_IFormatter {

		@Override
		public String getString(Object pObject) {
			String separation = "ILLEGAL";
				
			if(pObject instanceof Hashtable) {
				Hashtable<String, String> entry = (Hashtable<String, String>)pObject;

				separation = entry.get("Ink");
				
				if(StringUtils.isEmpty(separation)) {
					//No ink: show 'all' for a single row, 'other' otherwise.
					if(HS_DotCleanUpTable.this.getTable().getRowCount() < 2) {
						separation = "<" + Loc.translate(sBase + "value.all") + ">"; 
					}
					else {
						separation = "<" + Loc.translate(sBase + "value.other") + ">";
					}
				}
			}
			
			return separation;
		}		

	}
	
	//Formats the mindot size, as a range for instance 10 um - 16 um.
	public static class MindotFormatter implements BG_IFormatter {

		String iPreferredDistanceUnit;
		Integer iPreferredPrecision;

		MindotFormatter(String pPreferredDistanceUnit, Integer pPreferredPrecision) {
			iPreferredDistanceUnit = pPreferredDistanceUnit;
			iPreferredPrecision = pPreferredPrecision;
		}
		
		@Override
		public String getString(Object pObject) {
			String text = "ILLEGAL";
				
			if(pObject instanceof Hashtable) {
				@SuppressWarnings("unchecked")
				Hashtable<String, ?> entry = (Hashtable<String, ?>)pObject;
				
				try {
					String unit = (String)entry.get("DotCleanUpMinDotSizeUnit");
					String mindotSize = (String)entry.get("DotCleanUpMinDotSizeMain");
					if(!StringUtils.isEmpty(mindotSize)) {
						if(SmartName.ContainsTemplates(mindotSize)) {
							//Still contains templates.
							text = mindotSize;
						}
						else {
							
							Double value = Double.valueOf(mindotSize);
							if(unit.equalsIgnoreCase("Pixels")) {
								text = Integer.toString(value.intValue());
							}
							else {
								//Limit to x digits after the comma !!
								double precision = Math.pow(10, iPreferredPrecision);
								// Multiplying by 10^precision, rounding to a long and dividing
								// back keeps at most precision decimals, for example 12.345 * 10 =
								// 123.45, rounded to 123, then 12.3.
								text = Double.toString(Double.valueOf(Math.round(value * (precision)) / precision));
							}
						}
						
						//Add unit.
						text += " " + unit;
						
						//Now should we display the (DCU) range?
						boolean useRange = useDCURange(entry);
						// The lower bound goes in front of the main value; a templated lower bound
						// is copied as it is, and a missing one leaves only the main value.
						if(useRange) {
							String lowerValue = (String)entry.get("DotCleanUpMinDotSizeTrans");
							
							if(SmartName.ContainsTemplates(lowerValue)) {
								//Still contains templates.
								text = lowerValue + " " + unit + " - " + text;
							}
							else if(lowerValue != null) {
								Double value = Double.valueOf(lowerValue);
								
								if(unit.equalsIgnoreCase("Pixels")) {
									text = Integer.toString(value.intValue()) + " " + unit + " - " + text;
								}
								else {
									//Limit to x digits after the comma !!
									double precision = Math.pow(10, iPreferredPrecision);
									String transValueText = Double.toString(Double.valueOf(Math.round(value * (precision)) / precision));
									
									text = transValueText + " " + unit + " - " + text;
								}
							}
						}
					}	
					else {
						text = Loc.translate("ie.printingcondition.value");
					}	
					
				}
				catch(Exception pEx) {
					pEx.printStackTrace();
				}
			}
			
			return text;
		}		

	}


	//Formats the isolation distance, as a range for instance 10 um - 16 um.
	public static class DistanceFormatter implements BG_IFormatter {

		String iPreferredDistanceUnit;
		Integer iPreferredPrecision;

		DistanceFormatter(String pPreferredDistanceUnit, Integer pPreferredPrecision) {
			iPreferredDistanceUnit = pPreferredDistanceUnit;
			iPreferredPrecision = pPreferredPrecision;
		}
		
		@Override
		public String getString(Object pObject) {
			String text = "ILLEGAL";
				
			if(pObject instanceof Hashtable) {
				@SuppressWarnings("unchecked")
				Hashtable<String, ?> entry = (Hashtable<String, ?>)pObject;
				
				try {
					String distance = (String)entry.get("DotCleanUpDistanceMain");
					if(!StringUtils.isEmpty(distance)) {
						SN_TUnitFormat format = new SN_TUnitFormat("mil", iPreferredDistanceUnit, Loc.translate("tgc.units." + iPreferredDistanceUnit));
						
						format.setMaximumFractionDigits(iPreferredPrecision);
						
						if(SmartName.ContainsTemplates(distance)) {
							//Still contains templates: append " lpi".
							text = distance + " lpi";
						}
						else {
							Double number = Double.valueOf(distance);
							text = format.format(String.valueOf(number));
						}

						//Now should we display the (DCU) range?
						boolean useRange = useDCURange(entry);
						if(useRange) {
							String lowerValue = (String)entry.get("DotCleanUpDistanceTrans");
							if(SmartName.ContainsTemplates(lowerValue)) {
								//Still contains templates: no unit transformation possible.
								text = lowerValue + " " + "lpi" + " - " + text;
							}
							else if(lowerValue != null) {
								Double number = Double.valueOf(lowerValue);
								text = format.format(String.valueOf(number)) + " - " + text;
							}
						}
					}	
					else {
						text = Loc.translate("ie.printingcondition.value");
					}	
				}
				catch(Exception pEx) {
					pEx.printStackTrace();
				}
			}
			
			return text;
		}		

	}
		
	/**
	 * Colours the icon from the row's "R", "G" and "B" values, using gray 0.7 when any of them is
	 * missing, and returns null when a value is not a Double. It applies the same circle rule as
	 * getGrayIcon.
	 */
	class InkColorProvider implements BG_IIconProvider<Hashtable<?, ?>> {

		@Override
		public Icon getIcon(Hashtable<?, ?> pSetEntry) {
			try {
				Double r = (Double)pSetEntry.get("R");
				Double g = (Double)pSetEntry.get("G");
				Double b = (Double)pSetEntry.get("B");
			
				if(r == null || g == null || b == null) {
					r = g = b = 0.7;
				}
				
				IE_ColorIcon icon = new IE_ColorIcon(r, g, b);
				String attribute = (String)pSetEntry.get("Attribute");
				String origAttribute = (String)pSetEntry.get("OrigAttribute");
				if(StringUtils.equalsIgnoreCase(attribute, "technical") || StringUtils.equalsIgnoreCase(attribute, "varnish") 
						 || StringUtils.equalsIgnoreCase(origAttribute, "technical") || StringUtils.equalsIgnoreCase(origAttribute, "varnish") 
							 || StringUtils.equalsIgnoreCase(origAttribute, "knife")  ||  StringUtils.equalsIgnoreCase(origAttribute, "background") ) {
					icon.setCircle(true);
				}
				
				return icon;
			}
			catch(Exception pEx) {
				//No valid R - G - B values available.
				return null;
			}		
		}

		/**
		 * No prototype icon is supplied.
		 */
		public Icon getPrototypeIcon() {
			return null;
		}
	}
	
	/**
	 * getBoolean returns null for a null row, a missing key or a templated value, and the parsed
	 * flag otherwise; updateBoolean writes the flag as the text "true" or "false", or removes the
	 * key when given null.
	 */
	private class SelectionProvider implements BG_IBooleanUpdater<Hashtable<String, Object>> {

		@Override
		public Boolean getBoolean(Hashtable<String, Object> pSetEntry) {
			Boolean selected = null;
			
			if(pSetEntry != null) {
				try {
					String booleanString = (String)pSetEntry.get("DotCleanUpSelected");
					if(booleanString != null) {
						if(!SmartName.ContainsTemplates(booleanString)) {
							selected = Boolean.valueOf(booleanString);
						}
					}
				}
				catch(Exception pEx) {
					pEx.printStackTrace();
				}
			}
			
			return selected;
		}

		@Override
		public Hashtable<String, Object> updateBoolean(Hashtable<String, Object> pOldValue, Boolean pSelected) {
			if(pOldValue == null) {
				return null;
			}
			
			//Make a copy.
			pOldValue = new Hashtable<String, Object>(pOldValue);
			
			if(pSelected != null) {
				pOldValue.put("DotCleanUpSelected", String.valueOf(pSelected));
			}
			else {
				pOldValue.remove("DotCleanUpSelected");
			}
			
			return pOldValue;			
		}
	}
		

}
