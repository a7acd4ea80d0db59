/*
 * Shows the expose job parameters as a three-column Swing table (tick box, label, value) and
 * converts between that table and an XML ticket string. setValue parses the ticket through
 * AT_TExposeXMLTicketTransl into an options dictionary and writes each option it finds into its
 * row, ticking the row's box. getValue reads back only the ticked rows through fillOptionsDict and
 * serialises them. iMap maps each option label to its row index and must follow the row order of
 * the model arrays; those arrays differ by whether horizontal distortion is one row or split,
 * which a config server flag decides once in the constructor. The editors and renderers build
 * combo boxes or numeric fields per row, some filled from server lists, and lock the distortion
 * rows while the shrink-from-file value is Yes or empty.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.expose.ticketcontext.AT_TExposeXMLTicketTransl;
import com.ralletor.bg.core.marks.server.MARKS_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;
import com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels.PL_IJobParamPanel;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Listens to its own table model so that a change in the tick or value column reaches
 * tableChanged, which repaints the whole table.
 */
public class FRPUnscrExpose_TJPPanel extends PL_IJobParamPanel implements TableModelListener {
	private static final long serialVersionUID = 1L;

	protected JScrollPane iScroll;
	protected JPanel ThePanel;
	protected GridBagConstraints TheConstraints;
	protected int iGridy = 0;
	protected JTable iTable;
	/**
	 * Maps each option label to its row index and is built in the constructor. Every table read
	 * and write goes through it, so its order must match data or dataTrap in TableModel. With trap
	 * distortion off, Distortion from File maps to 0, Vertical Distortion to 1, Horizontal
	 * Distortion to 2 and Dotshape to 12. With it on, Top and Down take 2 and 3, and Dotshape
	 * moves to 13.
	 */
	protected Hashtable<String, Integer> iMap;
	
	/**
	 * These are keys into iMap, not the text shown in the table; the visible labels live in
	 * TableModel's arrays.
	 */
	protected static String sDistFromFile = "Distortion from File";
	protected static String sVDistortion = "Vertical Distortion";
	protected static String sHDistortion = "Horizontal Distortion";
	protected static String sHTopDistortion = "Top Horizontal Distortion";
	protected static String sHDownDistortion = "Down Horizontal Distortion";
	protected static String sVScale = "Vertical Scale";
	protected static String sHScale = "Horizontal Scale";
	protected static String sRotate = "Rotate";
	protected static String sMacroSet = "Marks";
	protected static String sSingleCurve = "Single Curve";
	protected static String sAutomatic = "Automatic";
	protected static String sRightReading = "Right Reading";
	protected static String sPositive = "Positive";
	protected static String sScreeningType = "ScreeningType";
	protected static String sDotshape = "Dotshape";

	/**
	 * These values match the argument GetDGCs tests: 1 returns the single-curve list and any other
	 * value returns the combined list.
	 */
	public static short sDGC = 1;
	public static short sSCRDGC = 2;

	private static String sRotate0 = "0";
	private static String sRotate90 = "90";
	private static String sRotate180 = "180";
	private static String sRotate270 = "270";

	/**
	 * Choices offered by the Rotate combo. setValue copies the ticket's Rotate string unchanged,
	 * so a value outside these four stays in the cell but cannot be selected in a non-editable
	 * combo.
	 */
	protected String[] sRotateValues = {sRotate0, sRotate90, sRotate180, sRotate270};

	private static String sEsko = "Esko Classic (Precalculated)";
	private static String sDyna = "DynaCell";
	private static String sSeam = "Seamless";
	private static String sHigh = "HighlineXM";
	private static String sDynaXM = "DynaCell HighlineXM";
	
	/**
	 * Display names for the screening types, in combo order. setValue and fillOptionsDict
	 * translate each one to and from its ticket word by position in their if-chains.
	 */
	protected String strings[] = {sEsko, sDyna, sSeam, sHigh, sDynaXM};	

	
	/**
	 * Config server key whose Boolean value decides, once per panel, whether horizontal distortion
	 * is one row or is split into top and down rows.
	 */
	protected static final String sCFSKeyETD = "/Resources/Tasks/RipComponent/EnableTrapDistortion";
	
	/**
	 * Set in the constructor after the table exists and read by the model, editors and renderers
	 * on every call. A failed config lookup leaves it false.
	 */
	protected Boolean enabledTrapDistortion;
	/*
	 * If true screening type is shown
	 */
	private boolean iShowScreening = false;
	
	
	public FRPUnscrExpose_TJPPanel() {
		this(false);
	}

	/**
	 * isMCC only controls whether the last two rows, screening type and dot shape, are shown,
	 * edited and written to the ticket.
	 */
	public FRPUnscrExpose_TJPPanel(boolean isMCC) {
		
		iShowScreening = isMCC;
		
		ThePanel = new JPanel();

		// The model is an inner class that reads this panel's flags, so the rows it reports depend
		// on iShowScreening, set above, and on enabledTrapDistortion.
		iTable = new JTable(new TableModel());
		/** Dimension(width, height) */
		iTable.setPreferredScrollableViewportSize(new Dimension(10, 10));
		iScroll = new JScrollPane(iTable);

		setLayout(new BorderLayout());
		add("Center", iScroll);	

		// The value column gets one editor and one renderer, and each switches on the row index to
		// produce the right widget for that option.
		TableColumn column = iTable.getColumnModel().getColumn(2);
		column.setCellEditor(new CellEditor());
		column.setCellRenderer(new CellRenderer());

		TableColumn column1 = iTable.getColumnModel().getColumn(0);
		column1.setCellEditor(new CheckEditor());
		column1.setCellRenderer(new CheckRenderer());		

		// Registered so that tableChanged can force a full repaint after any cell update.
		iTable.getModel().addTableModelListener(this);

		iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// format the columns
		for (int i = 0; i < 3; i++) {
			TableColumn c = iTable.getColumnModel().getColumn(i);
			if (i == 0) {
				// Gives the tick column a fixed narrow width.
				c.setPreferredWidth(25);
				c.setMaxWidth(25);
			} else {
				c.setPreferredWidth(100);
			}
		}

		// These sample strings only size a throwaway combo, so rows are tall enough for the combo
		// boxes the renderers draw; two pixels are added as a margin.
		Object tempvalues[] = {"azertyuiopqsdfghjklmwxcvbn", "AZERTYUIOPQSDFGHJKLMWXCVBN"};

		JComboBox<Object> tempcombo = new JComboBox<>(tempvalues);
		int height = tempcombo.getMinimumSize().height;
		iTable.setRowHeight(height+2);
		
		enabledTrapDistortion = false;
		try{
			// The cast requires the config value to be a Boolean. Any failure, including a missing
			// key or a connection error, is swallowed and leaves the flag false.
			CFS_TProxy TheCFSProxy = Finder.getConfigServer();
			enabledTrapDistortion = ((Boolean)TheCFSProxy.Get(sCFSKeyETD)).booleanValue();
			// The connection is cancelled only when the lookup succeeds.
			TheCFSProxy.CancelConnection();
			TheCFSProxy = null;
		} catch(Exception e){
		}

		// Indices are handed out in model row order. The horizontal distortion entries differ
		// between modes, so every later row shifts down by one when trap distortion is on.
		int idx = 0;
		iMap = new Hashtable<>();
		iMap.put(sDistFromFile, idx++);
		iMap.put(sVDistortion, idx++);
		if (enabledTrapDistortion) {
			iMap.put(sHTopDistortion, idx++);
			iMap.put(sHDownDistortion, idx++);			
		} else {
			iMap.put(sHDistortion, idx++);
		}
		iMap.put(sVScale, idx++);
		iMap.put(sHScale, idx++);
		iMap.put(sRotate, idx++);
		iMap.put(sMacroSet, idx++);
		iMap.put(sSingleCurve, idx++);
		iMap.put(sAutomatic, idx++);
		iMap.put(sRightReading, idx++);
		iMap.put(sPositive, idx++);
		// Screening rows are added last, so getRowCount can hide them by subtracting two without
		// changing any other index.
		if (iShowScreening) {
			iMap.put(sScreeningType, idx++);
			iMap.put(sDotshape, idx++);
		}
	}

	/**
	 * Fills the table from an XML ticket. An option present in the parsed dictionary ticks its row
	 * and sets its value; an absent option unticks the row but leaves the old value in place. If
	 * the Transformation sub-dictionary is missing, the transformation rows are not touched at
	 * all. A null value does nothing. Any parse or cast failure is printed and stops the method,
	 * leaving the rows already written.
	 */
	public void setValue(String value) 
	{
		Hashtable<String, Object> dict;
		Hashtable<String, Object> transformationDict;
		Integer row;
		Double aDouble;
		Boolean aBooleanValue;

		if ((value != null)) {
			try {
				AT_TExposeXMLTicketTransl Transl = new AT_TExposeXMLTicketTransl(false);
				
				// Encodes as UTF-8, matching the decoding in getValue.
				Transl.LoadXML(value.getBytes("UTF-8"));
				dict = Transl.GetOptionsDict();

				//Transformation part
				transformationDict = dict.get("Transformation") != null ? (Hashtable<String, Object>)dict.get("Transformation") : null;			
				if (transformationDict != null) {				
					// DistFromFile
					row = iMap.get(sDistFromFile); 
					// Boolean options appear in the Yes/No combos as the strings Yes and No, which
					// fillOptionsDict compares back case-insensitively.
					aBooleanValue = transformationDict.get("DistFromFile") != null ? (Boolean)transformationDict.get("DistFromFile") : null;
					if (aBooleanValue != null) {							
						iTable.setValueAt(true, row, 0);							
						if (aBooleanValue)
							iTable.setValueAt("Yes", row, 2);
						else
							iTable.setValueAt("No", row, 2);
					} else 
						iTable.setValueAt(false, row, 0);


					// Distortion Vertical
					row = iMap.get(sVDistortion); 
					// Values are expected as Double factors. A value of another type fails the
					// cast and stops the rest of setValue through the catch below.
					aDouble = transformationDict.get("DistortionV") != null ? (Double)transformationDict.get("DistortionV") : null;
					if (aDouble != null) {
						iTable.setValueAt(true, row, 0);						
						iTable.setValueAt(aDouble, row, 2);
					} else 
						iTable.setValueAt(false, row, 0);


					//Distortion Horizontal
					if (enabledTrapDistortion) {
						row = iMap.get(sHTopDistortion);							
						aDouble = transformationDict.get("DistortionHTop") != null ? (Double)transformationDict.get("DistortionHTop") : null;
						if (aDouble != null) {
							iTable.setValueAt(true, row, 0);
							iTable.setValueAt(aDouble, row, 2);
						} else 
							iTable.setValueAt(false, row, 0);

						row = iMap.get(sHDownDistortion);
						aDouble = transformationDict.get("DistortionHDown") != null ? (Double)transformationDict.get("DistortionHDown") : null;
						if (aDouble != null) {
							iTable.setValueAt(true, row, 0);						
							iTable.setValueAt(aDouble, row, 2);
						} else 
							iTable.setValueAt(false, row, 0);
					} else {
						row = iMap.get(sHDistortion); 
						aDouble = transformationDict.get("DistortionH") != null ? (Double)transformationDict.get("DistortionH") : null;
						if (aDouble != null) {
							iTable.setValueAt(true, row, 0);
							iTable.setValueAt(aDouble, row, 2);
						} else 
							iTable.setValueAt(false, row, 0);
					}


					//Vertical Scale
					row = iMap.get(sVScale);
					aDouble = transformationDict.get("ScaleV") != null ? (Double)transformationDict.get("ScaleV") : null;
					if (aDouble != null) {
						iTable.setValueAt(true, row, 0);
						iTable.setValueAt(aDouble, row, 2);
					} else 
						iTable.setValueAt(false, row, 0);


					//Horizontal Scale
					row = iMap.get(sHScale);
					aDouble = transformationDict.get("ScaleH") != null ? (Double)transformationDict.get("ScaleH") : null;
					if (aDouble != null) {
						iTable.setValueAt(true, row, 0);
						iTable.setValueAt(aDouble, row, 2);
					} else 
						iTable.setValueAt(false, row, 0);
					

					//Rotate
					row = iMap.get(sRotate);
					String str = transformationDict.get("Rotate") != null ? (String)transformationDict.get("Rotate") : null;
					if (str != null) {												
						iTable.setValueAt(true, row, 0);
						iTable.setValueAt(str, row, 2);
					} else 
						iTable.setValueAt(false, row, 0);
					
				}

				
				//MacroSet
				row = iMap.get(sMacroSet);
				String sDgc = dict.get("MacroSet") != null ? (String)dict.get("MacroSet") : null;
				if (sDgc != null) {
					// The ticket spells the empty choice [None], while the combos list <None>;
					// fillOptionsDict converts it back.
					if (sDgc.equalsIgnoreCase("[None]"))
						sDgc = "<None>";
					iTable.setValueAt(true, row, 0);
					iTable.setValueAt(sDgc, row, 2);
				} else 
					iTable.setValueAt(false, row, 0);


				//dgc
				row = iMap.get(sSingleCurve);
				sDgc = dict.get("DGC") != null ? (String)dict.get("DGC") : null;
				// [None] becomes <None>, and a name without a dot gets .dgc appended so it matches
				// the combo entries GetDGCs builds. For example, curveA becomes curveA.dgc, while
				// curveA.dgc is kept as it is.
				if (sDgc != null) {
					if (sDgc.equalsIgnoreCase("[None]"))
						sDgc = "<None>";
					else if (sDgc.indexOf('.') < 0 )
						sDgc += ".dgc";
					iTable.setValueAt(true, row, 0);
					iTable.setValueAt(sDgc, row, 2);
				} else 
					iTable.setValueAt(false, row, 0);


				//scrdgc									
				row = iMap.get(sAutomatic);
				sDgc = dict.get("ScrDGC") != null ? (String)dict.get("ScrDGC") : null;
				// Same conversion with .scrdgc. A name that already has an extension, such as a
				// .icpro entry from the combined list, is kept as it is.
				if (sDgc != null) {
					if (sDgc.equalsIgnoreCase("[None]"))
						sDgc = "<None>";
					else if (sDgc.indexOf('.') < 0 )
						sDgc += ".scrdgc";
					iTable.setValueAt(true, row, 0);
					iTable.setValueAt(sDgc, row, 2);
				} else 
					iTable.setValueAt(false, row, 0);

				//Right Reading
				row = iMap.get(sRightReading);
				aBooleanValue = dict.get("RightReading") != null ? (Boolean)dict.get("RightReading") : null;
				if (aBooleanValue != null) {
					iTable.setValueAt(true, row, 0);
					if (aBooleanValue)
						iTable.setValueAt("Yes", row, 2);
					else 
						iTable.setValueAt("No", row, 2);
				} else 
					iTable.setValueAt(false, row, 0);


				//Positive
				row = iMap.get(sPositive);
				aBooleanValue = dict.get("Positive") != null ? (Boolean)dict.get("Positive") : null;
				if (aBooleanValue != null) {
					iTable.setValueAt(true, row, 0);
					if (aBooleanValue)
						iTable.setValueAt("Yes", row, 2);
					else 
						iTable.setValueAt("No", row, 2);
				} else 
					iTable.setValueAt(false, row, 0);


				// Screening options are read only when their rows exist. Otherwise iMap has no
				// entry for them, and unboxing the null index would fail.
				if (iShowScreening) {
					//ScreeningType
					row = iMap.get(sScreeningType);
					String screenType = dict.get("ScreeningType") != null ? (String)dict.get("ScreeningType") : null;
					if (screenType != null) {
						iTable.setValueAt(true, row, 0);
						// Ticket words are mapped to display names. An unknown word ticks the row
						// but leaves its previous display value.
						if (screenType.equals("EskoClassic"))
							iTable.setValueAt(sEsko, row, 2);
						else if (screenType.equals("DynaCell"))
							iTable.setValueAt(sDyna, row, 2);
						else if (screenType.equals("Seamless"))
							iTable.setValueAt(sSeam, row, 2);
						else if (screenType.equals("HighlineXM"))
							iTable.setValueAt(sHigh, row, 2);
						else if (screenType.equals("DynaCellXM"))
							iTable.setValueAt(sDynaXM, row, 2);
					} else 
						iTable.setValueAt(false, row, 0);

					//Dotshape
					row = iMap.get(sDotshape);
					String dotshape = dict.get("Dotshape") != null ? (String)dict.get("Dotshape") : null;
					if (dotshape != null) {
						iTable.setValueAt(true, row, 0);
						iTable.setValueAt(dotshape, row, 2);
					} else 
						iTable.setValueAt(false, row, 0);
				}


			} catch (Throwable e) {
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Commits any pending edit, builds the options dictionary from the ticked rows and serialises
	 * it as an EXPOSEPARAM XML document decoded as UTF-8. Returns null if anything throws. A false
	 * result from LoadOptionsDict is only printed, and the XML is still returned.
	 */
	public String getValue() 
	{
		// Detaching the listener first means the commit below updates the model without reaching
		// tableChanged. This method does not attach it again.
		iTable.getModel().removeTableModelListener(this);
		// All value cells share the column-2 editor, so stopping it through cell (0,2) commits
		// whichever row is being edited. The commit writes its getCellEditorValue result into the
		// model before fillOptionsDict reads it.
		iTable.getCellEditor(0, 2).stopCellEditing();
		String value = null;
		try {
			Hashtable<String, Object> dict = fillOptionsDict();
			AT_TExposeXMLTicketTransl Transl = new AT_TExposeXMLTicketTransl(false);
			Transl.NewDocument("EXPOSEPARAM");
			if (!Transl.LoadOptionsDict(dict)) {
				System.out.println("loadoptionsDict failed");
			}
			byte[] arr = Transl.GetXML();
			value = new String(arr, 0, arr.length, "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Builds the options dictionary from ticked rows only; an unticked row adds no key, so the
	 * ticket omits that option. Transformation values go into a nested dictionary, which is added
	 * only if at least one transformation row is ticked, as the presence flag records.
	 */
	protected Hashtable<String, Object> fillOptionsDict() 
	{
		Hashtable<String, Object> dict = new Hashtable<>(4);
		Integer row;
		Object aObject;
		Double aDouble;
		String aString = "";
		boolean aBooleanValue = false;

		// Transformation part
		Hashtable<String, Object> transformationDict = new Hashtable<>(4);
		boolean presence = false;
		row = iMap.get(sDistFromFile);
		// The tick column holds Booleans in both model arrays, so this cast holds. The value cell
		// is expected to be a String: Yes or No from the combo, or the initial empty string, which
		// counts as No here.
		if ((Boolean)iTable.getValueAt(row, 0)){
			presence = true;
			aString = (String)iTable.getValueAt(row, 2);
			if (aString.equalsIgnoreCase("Yes"))
				transformationDict.put("DistFromFile", true);
			else
				transformationDict.put("DistFromFile", false);
		}

		row = iMap.get(sVDistortion);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			presence = true;
			aObject = iTable.getValueAt(row, 2);
			// A value that is not a Double, such as the initial empty string, falls back to 1.0.
			aDouble = 1.0;
			if (aObject instanceof Double) {
				aDouble = (Double)aObject;
			} 
			// Out-of-range factors are clamped and reported; for example, 0.85 becomes 0.9 and 1.2
			// becomes 1.1. The message says 90 and 110 because the distortion format shows factors
			// multiplied by 100.
			if (aDouble < 0.9){
				aDouble = 0.9;
				Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
			}
			else if (aDouble > 1.1) {
				aDouble = 1.1;
				Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
			}
			transformationDict.put("DistortionV", aDouble);
			// Any ticked distortion row overwrites DistFromFile with false, even when the shrink
			// row was ticked with Yes, because these puts come after it.
			transformationDict.put("DistFromFile", false);
		}

		if (!enabledTrapDistortion) {
			row = iMap.get(sHDistortion);
			if ((Boolean)iTable.getValueAt(row, 0)) 
			{
				presence = true;
				aObject = iTable.getValueAt(row, 2);
				aDouble = 1.0;
				if (aObject instanceof Double) {
					aDouble = (Double)aObject;
				} 
				if (aDouble < 0.9){
					aDouble = 0.9;
					Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
				}
				else if (aDouble > 1.1){
					aDouble = 1.1;
					Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
				} 
				transformationDict.put("DistortionH", aDouble);
				transformationDict.put("DistFromFile", false);
			}
		} else {
			row = iMap.get(sHTopDistortion);
			if ((Boolean)iTable.getValueAt(row, 0)) 
			{
				presence = true;
				aObject = iTable.getValueAt(row, 2);
				aDouble = 1.0;
				if (aObject instanceof Double) {
					aDouble = (Double)aObject;
				} 
				if (aDouble < 0.9){
					aDouble = 0.9;
					Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
				}
				else if (aDouble > 1.1){
					aDouble = 1.1;
					Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
				} 
				transformationDict.put("DistortionHTop", aDouble);
				transformationDict.put("DistFromFile", false);
			}

			row = iMap.get(sHDownDistortion);
			if ((Boolean)iTable.getValueAt(row, 0)) 
			{
				presence = true;
				aObject = iTable.getValueAt(row, 2);
				aDouble = 1.0;
				if (aObject instanceof Double) {
					aDouble = (Double)aObject;
				} 
				if (aDouble < 0.9){
					aDouble = 0.9;
					Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
				}
				else if (aDouble > 1.1){
					aDouble = 1.1;
					Msg.error(ThePanel, "Distortion: please enter a value between 90 and 110", new Object[0]);
				} 
				transformationDict.put("DistortionHDown", aDouble);
				transformationDict.put("DistFromFile", false);
			}
		}
		
		// Scale factors are not clamped here; their range exists only in the scale format used by
		// the editor and renderer.
		row = iMap.get(sVScale);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			presence = true;
			aObject = iTable.getValueAt(row, 2);
			aDouble = 1.0;
			if (aObject instanceof Double) {
				aDouble = (Double)aObject;
			} 
			transformationDict.put("ScaleV", aDouble);
		}

		row = iMap.get(sHScale);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			presence = true;
			aObject = iTable.getValueAt(row, 2);
			aDouble = 1.0;
			if (aObject instanceof Double) {
				aDouble = (Double)aObject;
			} 
			transformationDict.put("ScaleH", aDouble);
		}

		row = iMap.get(sRotate);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			presence = true;			
			aString = (String)iTable.getValueAt(row, 2);
			// Stored under the key Rotate, the same key setValue reads.
			transformationDict.put(sRotate, aString);
		}

		if (presence)
			dict.put("Transformation", transformationDict);

		
		//Macroset 
		row = iMap.get(sMacroSet);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			aString = (String)iTable.getValueAt(row, 2);
			// <None> from the combo goes back to the ticket spelling [None]. Other names are
			// stored as shown, extensions included.
			if (aString.equalsIgnoreCase("<None>"))
				aString = "[None]";
			dict.put("MacroSet", aString);
		} 


		// dgc
		row = iMap.get(sSingleCurve);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			aString = (String)iTable.getValueAt(row, 2);
			System.out.println("DGC " + aString);
			if (aString.equalsIgnoreCase("<None>"))
				aString = "[None]";
			dict.put("DGC", aString);
		} 

		// scrdgc
		row = iMap.get(sAutomatic);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			aString = (String)iTable.getValueAt(row, 2);
			if (aString.equalsIgnoreCase("<None>"))
				aString = "[None]";
			dict.put("ScrDGC", aString);
		} 

		// Right Reading
		row = iMap.get(sRightReading);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			aBooleanValue = false;
			aString = (String)iTable.getValueAt(row, 2);
			// An empty value, the model's initial content, counts as Yes, so ticking Right Reading
			// without choosing a value writes true. This differs from DistFromFile, where empty
			// counts as No.
			if (aString.equalsIgnoreCase("Yes") || aString.equalsIgnoreCase("")) 
				aBooleanValue = true;
			dict.put("RightReading", aBooleanValue);
		} 

		// Positive
		row = iMap.get(sPositive);
		if ((Boolean)iTable.getValueAt(row, 0)) 
		{
			aBooleanValue = false;
			aString = (String)iTable.getValueAt(row, 2);
			if (aString.equalsIgnoreCase("Yes") || aString.equalsIgnoreCase("")) 
				aBooleanValue = true;
			dict.put("Positive", aBooleanValue);
		} 

		// As in setValue, the screening rows have no iMap entries unless screening is shown.
		if (iShowScreening) {
			// ScreeningType
			row = iMap.get(sScreeningType);
			if ((Boolean)iTable.getValueAt(row, 0)) 
			{
				aString = (String)iTable.getValueAt(row, 2);
				// Display names are compared case-insensitively and mapped to ticket words. A
				// value matching none of them, such as the initial empty cell, adds no
				// ScreeningType key.
				if (aString.equalsIgnoreCase(sEsko))
					dict.put("ScreeningType", "EskoClassic");
				else if (aString.equalsIgnoreCase(sDyna))
					dict.put("ScreeningType", "DynaCell");
				else if (aString.equalsIgnoreCase(sSeam))
					dict.put("ScreeningType", "Seamless");
				else if (aString.equalsIgnoreCase(sHigh))
					dict.put("ScreeningType", "HighlineXM");
				else if (aString.equalsIgnoreCase(sDynaXM))
					dict.put("ScreeningType", "DynaCellXM");
					
			} 

			// Dotshape
			row = iMap.get(sDotshape);
			if ((Boolean)iTable.getValueAt(row, 0)) {
				aString = (String)iTable.getValueAt(row, 2);
				dict.put("Dotshape", aString);
			} 			
		}		
		return dict;
	}

	/**
	 * Queries the DGC proxy for three file lists, sorts each, and appends one extension per list:
	 * .dgc, .scrdgc or .icpro. Type 1 returns <None> followed by the .dgc names; any other type
	 * returns <None>, then the .scrdgc names, then the .icpro names. Both lists are built on every
	 * call, and the editor and renderer call this each time the curve rows are edited or painted.
	 * On any failure an error message is shown, and both lists hold a single empty string.
	 */
	public Vector<String> GetDGCs(short eDgcType) {
		//find a better way to fill this array
		Object theFilesArray[] = null;
		Object theFilesArray2[] = null;
		Vector<String> DgcArray;
		Vector<String> ScrDgcArray = null;
		try {
			DGC_TBGMProxy myDGC_Proxy = DGC_TBGMProxy.GetDGCProxy(Finder.getHost());
			theFilesArray = myDGC_Proxy.List((short)1);
			theFilesArray2 = myDGC_Proxy.List((short)2);
			Object theFilesArray3[] = myDGC_Proxy.List((short)4);            
			
			// The returned Object arrays are cast to String[], so the proxy must return String
			// arrays. Sorting happens before the suffixes are added.
			SortArray.SortArrayAscending((String[]) theFilesArray2);
			SortArray.SortArrayAscending((String[]) theFilesArray);
			SortArray.SortArrayAscending((String[]) theFilesArray3);
			
			for (int i = 0; i < ((String[]) theFilesArray).length; i++) {
				((String[]) theFilesArray)[i] = ((String[]) theFilesArray)[i] + ".dgc";
			}
			
			for (int i = 0; i < ((String[]) theFilesArray2).length; i++) {
				((String[]) theFilesArray2)[i] = ((String[]) theFilesArray2)[i] + ".scrdgc";
			}

			for (int i = 0; i < ((String[]) theFilesArray3).length; i++) {
				((String[]) theFilesArray3)[i] = ((String[]) theFilesArray3)[i] + ".icpro";
			}
			
			DgcArray = null;

			// The capacity leaves one slot for the leading <None>.
			DgcArray = new Vector<>(theFilesArray.length + 1);
			ScrDgcArray = new Vector<>(theFilesArray2.length + 1);

			DgcArray.addElement("<None>");
			for (int i = 0; i < ((String[]) theFilesArray).length; i++) {
				DgcArray.addElement(((String[]) theFilesArray)[i]);
			}

			ScrDgcArray.addElement("<None>");
			for (int i = 0; i < ((String[]) theFilesArray2).length; i++) {
				ScrDgcArray.addElement(((String[]) theFilesArray2)[i]);
			}
            // The .icpro entries are appended after the sorted .scrdgc entries, so the combined
            // list is sorted within each group but not overall.
            for (int i = 0; i < ((String[]) theFilesArray3).length; i++) {
                    ScrDgcArray.addElement(((String[]) theFilesArray3)[i]);
            }
            
		} catch (Throwable T) {
			T.printStackTrace();
			Msg.error(ThePanel, "tgc.message.DGC_EXCEPTION", new Object[]{T.toString()});
			ScrDgcArray = new Vector<>(1);
			DgcArray = new Vector<>(1);
			DgcArray.addElement("");
			ScrDgcArray.addElement("");
		}

		if (eDgcType == 1)
			return DgcArray;
		else
			return ScrDgcArray;
	}

	/**
	 * Returns <None> followed by the sorted mark names from a new MARKS_TProxy. On failure it
	 * shows an error and returns a list holding only an empty string. The Marks row's editor and
	 * renderer call it on every edit and paint.
	 */
	public Vector<String> GetMarks() 
	{
		MARKS_TProxy myMarksProxy = null;
		Vector<String> vMarksValues = null;
		try {
			
			myMarksProxy = new MARKS_TProxy(Finder.getHost());
			String[] theArray = myMarksProxy.List();
			SortArray.SortArrayAscending(theArray);			
			// After a successful list the connection is cancelled here and the reference cleared,
			// so the finally block cancels the connection only when something threw after the
			// proxy was built.
			myMarksProxy.CancelConnection();
			myMarksProxy = null;
			vMarksValues = null;
			// One extra slot holds the leading <None> entry, which setValue and fillOptionsDict
			// convert to and from [None].
			vMarksValues = new Vector<>((theArray).length + 1); 
			vMarksValues.addElement("<None>");
			for (int index = 0; index < theArray.length; index++)
				vMarksValues.addElement(theArray[index]);
		} catch (Throwable T) {
			T.printStackTrace();
			Msg.error(ThePanel, "tgc.msg.MARKS_EXCEPTION", new Object[]{T.toString()});
			vMarksValues = new Vector<>(1);
			vMarksValues.addElement("");
		} finally {
			if (myMarksProxy != null) {				
				myMarksProxy.CancelConnection();

			}
		}
		return vMarksValues;
	}

/////////////////////////////////////////////////////////////////////////////
// TableModel
///////////////////////////////////////////////////////////////////////////// 	
public class TableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Column headers; the tick column's header is a single blank.
	 */
	protected String[] sNames = {" ", "Name", "Value"};

	/**
	 * Rows in display order for the single horizontal distortion mode; each index here is the row
	 * iMap assigns. Column 0 holds the tick Boolean, column 1 the label and column 2 the value.
	 * The value starts as an empty string and later holds Strings or Doubles written by setValue
	 * and the editor. Only the array matching the current flag is read or written.
	 */
	private Object [][] data = 
	{
			{Boolean.FALSE, " Shrink Values from File", new String("")},
			{Boolean.FALSE, " Distortion V (%)", new String("")},
			{Boolean.FALSE, " Distortion H (%)", new String("")},
			{Boolean.FALSE, " Scale V (%)", new String("")},
			{Boolean.FALSE, " Scale H (%)", new String("")},
			{Boolean.FALSE, " Rotate ("+ "\u00b0" + " CCW)", new String("")},				
			{Boolean.FALSE, " Marks", new String("")},
			{Boolean.FALSE, " Single Curve", new String("")},
			{Boolean.FALSE, " Automatic", new String("")},
			{Boolean.FALSE, " Right Reading", new String("")},
			{Boolean.FALSE, " Positive", new String("")},
			{Boolean.FALSE, " Screening Type", new String("")},
			{Boolean.FALSE, " Dotshape", new String("")}
	};
	
	/**
	 * The same rows with horizontal distortion split into top and down, which pushes every later
	 * row down by one.
	 */
	private Object[][] dataTrap =
	{
			{Boolean.FALSE, " Shrink Values from File", new String("")},
			{Boolean.FALSE, " Distortion V (%)", new String("")},
			{Boolean.FALSE, " Distortion H Top (%)", new String("")},
			{Boolean.FALSE, " Distortion H Down (%)", new String("")},
			{Boolean.FALSE, " Scale V (%)", new String("")},
			{Boolean.FALSE, " Scale H (%)", new String("")},
			{Boolean.FALSE, " Rotate ("+ "\u00b0" + " CCW)", new String("")},				
			{Boolean.FALSE, " Marks", new String("")},
			{Boolean.FALSE, " Single Curve", new String("")},
			{Boolean.FALSE, " Automatic", new String("")},
			{Boolean.FALSE, " Right Reading", new String("")},
			{Boolean.FALSE, " Positive", new String("")},
			{Boolean.FALSE, " Screening Type", new String("")},
			{Boolean.FALSE, " Dotshape", new String("")}
	};

	public TableModel() {
		super();
	}
	
	@Override
	public int getColumnCount() 
	{
		return sNames.length ;
	}

	@Override
	public int getRowCount() 
	{
		// The last two rows, screening type and dot shape, are hidden unless screening is shown.
		// For example, 13 rows become 11, or 14 become 12 with trap distortion on.
		int nb = 0;
		if(iShowScreening) {
			if (enabledTrapDistortion)
				nb = dataTrap.length;
			else
				nb = data.length;
		} else {
			if (enabledTrapDistortion)
				nb = dataTrap.length-2;
			else
				nb = data.length-2;
		}
		
		return nb;
	}

	@Override
	public String getColumnName(int col) 
	{
		return sNames[col];
	}

	@Override
	public Object getValueAt(int row, int col) 
	{		
		// The flag is read on every call, so reads and writes always go to the array for the
		// current mode.
		if (enabledTrapDistortion)
			return dataTrap[row][col];
		else
			return data[row][col];
	}
	/**
	 * JTable uses this method to determine the default renderer/
	 * editor for each cell.  If we didn't implement this method,
	 * then the first column would contain text ("true"/"false"),
	 * rather than a check box. 
	 */
	@Override
	public Class<?> getColumnClass(int c) 
	{
		// Row 0 is the shrink-from-file row, which only ever holds a Boolean tick, a label and a
		// String value. So column 0 reports Boolean and columns 1 and 2 report String.
		return getValueAt(0, c).getClass();
	}

	/**
	 * Only the name column is read-only.
	 */
	@Override
	public boolean isCellEditable(int row, int col) 
	{
		// The tick column stays editable even for rows the check editor locks; CheckEditor handles
		// those by returning a disabled box.
		if (col == 1)
			return false;
		else
			return true;				
	}

	@Override
	public void	setValueAt(Object value, int row, int col) 
	{		
		if (enabledTrapDistortion)
			dataTrap[row][col] = value;
		else 
			data[row][col] = value;

		// This update reaches the panel's tableChanged, which repaints the whole table.
		fireTableCellUpdated(row, col);
	}
}

/////////////////////////////////////////////////////////////////////////////
// CellEditor class
/////////////////////////////////////////////////////////////////////////////
public class CellEditor extends DefaultCellEditor{
	private static final long serialVersionUID = 1L;
	/**
	 * Combo for the shrink-from-file row, kept in a field so ComboListener can read its current
	 * selection.
	 */
	protected JComboBox<String> iDistFromFileCombo;
	/**
	 * Yes/No choices shared by the shrink, Right Reading and Positive combos of this editor.
	 */
	protected Vector<String> yesno = new Vector<>();	
	
	public CellEditor(){
		// The text field is only the first editorComponent. Each edit replaces editorComponent
		// with a new widget for that row, and getCellEditorValue reads back from whichever widget
		// is current.
		super(new JTextField());
		// Editing starts on a single click instead of the default count.
		super.setClickCountToStart(1);
		yesno.add("Yes");
		yesno.add("No");		
	}

	/**
	 * Builds a fresh widget for the edited row by comparing the row with each iMap index in turn,
	 * and stores it in editorComponent. A row that matches no index keeps whatever widget was
	 * stored before.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){	
		Integer idx = 0;
		idx = iMap.get(FRPUnscrExpose_TJPPanel.sDistFromFile);
		
		if (row == idx){
			iDistFromFileCombo = new JComboBox<>(yesno);	
			iDistFromFileCombo.addActionListener(new ComboListener());			
			iDistFromFileCombo.setSelectedItem(value.toString());
			editorComponent = iDistFromFileCombo;
		}
		
		// The shrink-from-file value is read here, while idx still holds that row, to decide
		// whether the distortion fields are locked.
		String aValueString = (String )iTable.getValueAt(idx, 2);
		
		// Scale factors are limited to 0.1 through 10.0 and rounded down; distortion factors are
		// limited to 0.9 through 1.1. Both formats multiply by 100 for display and add a percent
		// suffix.
		BG_TUnitFormat scale = new BG_TUnitFormat();
		scale.setPositiveSuffix("%");
		scale.setMultiplier(100);
		scale.setMaximumValue(10.0);
		scale.setMinimumValue(0.1);
		scale.setRoundingMode(RoundingMode.DOWN);

		BG_TUnitFormat distortion = new BG_TUnitFormat();
		distortion.setPositiveSuffix("%");
		distortion.setMultiplier(100);
		distortion.setMaximumValue(1.1); 
		distortion.setMinimumValue(0.9);
		
		// Distortion Vertical
		idx = iMap.get(sVDistortion);
		if (row == idx) {
			BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);
			// While shrink-from-file is Yes or still empty, the vertical field shows 1 and is
			// disabled. Otherwise it shows the stored value, or 1.0 if the cell is empty.
			if (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase(""))	{
				aTFE.setText("1");
				aTFE.setEnabled(false);
			} else {
				// Double.valueOf on the string form accepts both a Double cell and a numeric
				// String written by setValue.
				if (value.toString().equals(""))
					aTFE.setValue(1.0);
				else				
					aTFE.setValue(Double.valueOf(value.toString()));
				aTFE.setEnabled(true);
			}
			editorComponent = aTFE;
		}
		
		// Distortion Horizontal
		if (!enabledTrapDistortion) {
			
			idx = iMap.get(sHDistortion);
			if (row == idx) {
				BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);
				
				// Unlike the vertical row, only Yes locks the horizontal fields in this editor; an
				// empty shrink value leaves them editable.
				if (aValueString.equalsIgnoreCase("Yes")) {
					aTFE.setText("1");
					aTFE.setEnabled(false);
				} else {	
					if (value.toString().equals(""))
						aTFE.setValue(1.0);
					else				
						aTFE.setValue(Double.valueOf(value.toString()));
					aTFE.setEnabled(true);
				}			
				editorComponent = aTFE;
			}
			
		} else {
			
			idx = iMap.get(sHTopDistortion);
			if (row == idx) {
				BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);
				
				if (aValueString.equalsIgnoreCase("Yes")) {
					aTFE.setText("1");
					aTFE.setEnabled(false);
				} else {	
					if (value.toString().equals(""))
						aTFE.setValue(1.0);
					else				
						aTFE.setValue(Double.valueOf(value.toString()));
					aTFE.setEnabled(true);
				}			
				editorComponent = aTFE;
			}
			
			idx = iMap.get(sHDownDistortion);
			if (row == idx) {
				BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);
				
				if (aValueString.equalsIgnoreCase("Yes")) {
					aTFE.setText("1");
					aTFE.setEnabled(false);
				} else {	
					if (value.toString().equals(""))
						aTFE.setValue(1.0);
					else				
						aTFE.setValue(Double.valueOf(value.toString()));
					aTFE.setEnabled(true);
				}			
				editorComponent = aTFE;
			}			
		}
		
		
		// Vertical Scale
		idx = iMap.get(sVScale);
		if (row == idx) {
			BG_TNumericTextField aTFE = new BG_TNumericTextField(scale);
			if (value.toString().equals(""))
				aTFE.setValue(1.0);
			else				
				aTFE.setValue(Double.valueOf(value.toString()));			
			editorComponent = aTFE;
		}
		
		// Horizontal Scale
		idx = iMap.get(sHScale);
		if (row == idx) {
			BG_TNumericTextField aTFE = new BG_TNumericTextField(scale);
			if (value.toString().equals(""))
				aTFE.setValue(1.0);
			else				
				aTFE.setValue(Double.valueOf(value.toString()));
			editorComponent = aTFE;
		}
		
		// Rotate
		idx = iMap.get(sRotate);
		if (row == idx) {
			JComboBox<String> R = new JComboBox<>(sRotateValues);
			R.setSelectedItem(value.toString());
			editorComponent = R;			
		}
		
		
		// MacroSet
		idx = iMap.get(sMacroSet);
		if (row == idx) {
			// The marks list is fetched from the server each time this cell starts editing.
			JComboBox<String> dgcCombo = new JComboBox<>(GetMarks());
			dgcCombo.setSelectedItem(value.toString());
			editorComponent = dgcCombo;
		}
		
		// DGC
		idx = iMap.get(sSingleCurve);
		if (row == idx) {
			// Each edit of this row opens a DGC proxy through GetDGCs.
			JComboBox<String> dgcCombo = new JComboBox<>(GetDGCs((short) 1));
			dgcCombo.setSelectedItem(value.toString());
			editorComponent = dgcCombo;
			
		}

		// SCRDGC
		idx = iMap.get(sAutomatic);
		if (row == idx) {			
			JComboBox<String> screenDgcCombo = new JComboBox<>(GetDGCs((short) 2));
			screenDgcCombo.setSelectedItem(value.toString());
			editorComponent = screenDgcCombo;
		}

		// Right Reading
		idx = iMap.get(sRightReading);
		if (row == idx) {
			JComboBox<String> RRCombo = new JComboBox<>(yesno);
			RRCombo.setSelectedItem(value.toString());
			editorComponent = RRCombo;
		}

		// Positive
		idx = iMap.get(sPositive);
		if (row == idx) {
			JComboBox<String> PosCombo = new JComboBox<>(yesno);
			PosCombo.setSelectedItem(value.toString());
			editorComponent = PosCombo;
		}

		// The enabled state is applied only when screening is shown. Otherwise each widget built
		// above stays in its default enabled state whatever the tick.
		if (iShowScreening) {
			// ScreeningType
			idx = iMap.get(sScreeningType);
			if (row == idx) {
				JComboBox<String> screenTypeCombo = new JComboBox<>(strings);
				screenTypeCombo.setSelectedItem(value.toString());			
				editorComponent = screenTypeCombo;
			}

			// Dotshape
			idx = iMap.get(sDotshape);
			if (row == idx) {
				JTextField DTF = new JTextField();
				DTF.setText(value.toString());
				editorComponent = DTF;
			}

			// Enable
			Boolean aChecked = (Boolean)iTable.getValueAt(row,0);
			if (aChecked != null) {
				if (aChecked)
					editorComponent.setEnabled(true);
				else
					editorComponent.setEnabled(false);
			}
		}
		
		return editorComponent;
	}

	/**
	 * Returns the value of the widget stored by the last getTableCellEditorComponent call: the
	 * selected item for combos, a Double for numeric fields, and the text for the dot shape field.
	 */
	@Override
	public Object getCellEditorValue(){
		Object aVal = null;
		if (editorComponent instanceof JComboBox) {
			JComboBox<?> JCB = (JComboBox<?>) editorComponent;
			aVal = JCB.getSelectedItem();
			JCB.setSelectedItem(aVal);
		} else if (editorComponent instanceof BG_TNumericTextField) {
			BG_TNumericTextField JTFE = (BG_TNumericTextField) editorComponent;
			String T = JTFE.getText();
			// Text the format cannot parse restores the field's last good value, so the cell keeps
			// its previous number rather than the typed text.
			try {
			   JTFE.setValue((Double )JTFE.getFormat().parse(T));
			} catch (Exception e) {
			   JTFE.setText(JTFE.getValue().toString());
			}
			aVal = JTFE.getValue();
		} else if (editorComponent instanceof JTextField) {
			JTextField JTF = (JTextField) editorComponent;			
			aVal = JTF.getText();			
		}		
		return aVal;
	}

	/////////////////////////////////////////////////////////////////////////////
	// ComboListener private class                                                                                
	/////////////////////////////////////////////////////////////////////////////
	private class ComboListener implements ActionListener { 
		/**
		 * Writes each selection straight into the model rather than waiting for the edit to stop.
		 * The distortion rows' editor, renderer and tick box depend on this value, so they refresh
		 * at once through tableChanged.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {		
			String aString;
			Integer row = iMap.get(FRPUnscrExpose_TJPPanel.sDistFromFile);			
			aString = (String)iDistFromFileCombo.getSelectedItem();
			iTable.setValueAt(aString, row, 2);
		}		
	 }
}

/////////////////////////////////////////////////////////////////////////////
// CellRenderer class                                                        	
///////////////////////////////////////////////////////////////////////////// 
public class CellRenderer extends DefaultTableCellRenderer{
	private static final long serialVersionUID = 1L;
	/**
	 * Yes/No choices for the combos this renderer draws.
	 */
	protected Vector<String> yesno = new Vector<>();	

	public CellRenderer(){
		yesno.add("Yes");
		yesno.add("No");
	}

	/**
	 * Builds a new component on every paint, picking by row the same kinds of widget as
	 * CellEditor, and disables each one whose row is unticked. Returns null for a row that matches
	 * no index.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected,
	boolean hasFocus, int row, int column) 
	{
		Integer idx = 0;
		idx = iMap.get(FRPUnscrExpose_TJPPanel.sDistFromFile);		
		// The shrink row is drawn as a Yes/No combo, enabled only while its own tick is set.
		if (row == idx) {
			JComboBox<String> aCombo = new JComboBox<>(yesno);
			aCombo.setSelectedItem(obj.toString());
			if ((Boolean)iTable.getValueAt(idx, 0))
				aCombo.setEnabled(true);
			else 
				aCombo.setEnabled(false);
			return aCombo;
		}
	
		BG_TUnitFormat scale = new BG_TUnitFormat();
		scale.setPositiveSuffix("%");
		scale.setMultiplier(100);
		scale.setMaximumValue(10.0);
		scale.setMinimumValue(0.1);
		scale.setRoundingMode(RoundingMode.DOWN);

		BG_TUnitFormat distortion = new BG_TUnitFormat();
		distortion.setPositiveSuffix("%");
		distortion.setMultiplier(100);
		distortion.setMaximumValue(1.1); 
		distortion.setMinimumValue(0.9);  
		  
		// idx still holds the shrink row index at this point.
		String aValueString = (String )iTable.getValueAt(idx, 2);
		
		// Distortion Vertical
		idx = iMap.get(sVDistortion);
		if (row == idx) {
			BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);

			// Distortion fields render blank and disabled while shrink-from-file is Yes or empty,
			// in both modes.
			if (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")) {
				aTFE.setText("");
				aTFE.setEnabled(false);
			} else {
				// An empty cell shows 1.0 and a numeric String is parsed, so the field receives a
				// Double.
				if (obj.equals("")) obj = 1.0;
				if (obj instanceof String)  obj = Double.valueOf((String) obj);
				aTFE.setValue((Double) obj);			
				Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
				if (aChecked != null) {
					if (aChecked)
						aTFE.setEnabled(true);
					else
						aTFE.setEnabled(false);
				}
			}
			
			return aTFE;
		}

		// Distortion Horizontal
		if (!enabledTrapDistortion) {
			idx = iMap.get(sHDistortion);
			if (row == idx) {
				BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);

				if (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")) {
					aTFE.setText("");
					aTFE.setEnabled(false);
				} else {	
					if (obj.equals("")) obj = 1.0;
					if (obj instanceof String)  obj = Double.valueOf((String) obj);
					aTFE.setValue((Double) obj);			
					Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
					if (aChecked != null) {
						if (aChecked)
							aTFE.setEnabled(true);
						else
							aTFE.setEnabled(false);
					}
				}
					
				return aTFE;
			}
		} else {
			idx = iMap.get(sHTopDistortion);
			if (row == idx) {
				BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);

				if (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")) {
					aTFE.setText("");
					aTFE.setEnabled(false);
				} else {	
					if (obj.equals("")) obj = 1.0;
					if (obj instanceof String)  obj = Double.valueOf((String) obj);
					aTFE.setValue((Double) obj);			
					Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
					if (aChecked != null) {
						if (aChecked)
							aTFE.setEnabled(true);
						else
							aTFE.setEnabled(false);
					}
				}
					
				return aTFE;
			}
						
			idx = iMap.get(sHDownDistortion);
			if (row == idx) {
				BG_TNumericTextField aTFE = new BG_TNumericTextField(distortion);

				if (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")) {
					aTFE.setText("");
					aTFE.setEnabled(false);
				} else {	
					if (obj.equals("")) obj = 1.0;
					if (obj instanceof String)  obj = Double.valueOf((String) obj);
					aTFE.setValue((Double) obj);			
					Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
					if (aChecked != null) {
						if (aChecked)
							aTFE.setEnabled(true);
						else
							aTFE.setEnabled(false);
					}
				}
					
				return aTFE;
			}			
		}		
			
		
		// Vertical Scale
		idx = iMap.get(sVScale);
		if (row == idx) {
			BG_TNumericTextField aTFE = new BG_TNumericTextField(scale);
			if (obj.equals("")) obj = 1.0;
			if (obj instanceof String)  obj = Double.valueOf((String) obj);
			aTFE.setValue((Double) obj);			
			Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
			if (aChecked != null) {
				if (aChecked)
					aTFE.setEnabled(true);
				else
					aTFE.setEnabled(false);
			}
			return aTFE;
		}
		
		// Horizontal Scale
		idx = iMap.get(sHScale);
		if (row == idx) {
			BG_TNumericTextField aTFE = new BG_TNumericTextField(scale);
			if (obj.equals("")) obj = 1.0;
			if (obj instanceof String)  obj = Double.valueOf((String) obj);
			aTFE.setValue((Double) obj);			
			Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
			if (aChecked != null) {
				if (aChecked)
					aTFE.setEnabled(true);
				else
					aTFE.setEnabled(false);
			}
			return aTFE;
		}	

		// Rotate
		idx = iMap.get(sRotate);
		if (row == idx) {
			JComboBox<String> aCombo = new JComboBox<>(sRotateValues);
			aCombo.setSelectedItem(obj.toString());
			Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
			if (aChecked != null) {
				if (aChecked)
					aCombo.setEnabled(true);
				else
					aCombo.setEnabled(false);
			}			
			return aCombo;
		}

		// MacroSet
		idx = iMap.get(sMacroSet);
		if (row == idx) {
			// Each paint of the Marks row calls GetMarks, which opens a server connection and
			// lists the marks; on failure it calls Msg.error on that paint.
			JComboBox<String> dgcCombo = new JComboBox<>(GetMarks());
			dgcCombo.setSelectedItem(obj.toString());
			Boolean aChecked = ((Boolean)iTable.getValueAt(idx,0));
			if (aChecked != null) {
				if (aChecked)
					dgcCombo.setEnabled(true);
				else
					dgcCombo.setEnabled(false);
			}			
			return dgcCombo;
		}

		// DGC
		idx = iMap.get(sSingleCurve);
		if (row == idx) {
			// Likewise, each paint of a curve row calls GetDGCs, which opens a DGC proxy and lists
			// its three file groups.
			JComboBox<String> dgcCombo = new JComboBox<>(GetDGCs((short) 1));
			dgcCombo.setSelectedItem(obj.toString());
			Boolean aChecked = ((Boolean)iTable.getValueAt(idx,0));
			if (aChecked != null) {
				if (aChecked)
					dgcCombo.setEnabled(true);
				else
					dgcCombo.setEnabled(false);
			}			
			return dgcCombo;
		}

		// SCRDGC
		idx = iMap.get(sAutomatic);
		if (row == idx) {
			JComboBox<String> screenDgcCombo = new JComboBox<>(GetDGCs((short) 2));
			screenDgcCombo.setSelectedItem(obj.toString());
			Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
			if (aChecked != null) {
				if (aChecked)
					screenDgcCombo.setEnabled(true);
				else
					screenDgcCombo.setEnabled(false);
			}			
			return screenDgcCombo;
		}

		// Right Reading
		idx = iMap.get(sRightReading);
		if (row == idx) {
			JComboBox<String> RRCombo = new JComboBox<>(yesno);
			RRCombo.setSelectedItem(obj.toString());
			Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
			if (aChecked != null) {
				if (aChecked)
					RRCombo.setEnabled(true);
				else
					RRCombo.setEnabled(false);
			}			
			return RRCombo;
		}

		// Positive
		idx = iMap.get(sPositive);
		if (row == idx) {
			JComboBox<String> PosCombo = new JComboBox<>(yesno);
			PosCombo.setSelectedItem(obj.toString());
			Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
			if (aChecked != null) {
				if (aChecked)
					PosCombo.setEnabled(true);
				else
					PosCombo.setEnabled(false);
			}			
			return PosCombo;
		}

		if (iShowScreening) {
			// ScreeningType
			idx = iMap.get(sScreeningType);
			if (row == idx) {
				JComboBox<String> screenTypeCombo = new JComboBox<>(strings);
				screenTypeCombo.setSelectedItem(obj.toString());
				Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
				if (aChecked != null) {
					if (aChecked)
						screenTypeCombo.setEnabled(true);
					else
						screenTypeCombo.setEnabled(false);
				}			
				return screenTypeCombo;
			}

			// Dotshape
			idx = iMap.get(sDotshape);
			if (row == idx) {
				JTextField DTF = new JTextField();
				DTF.setText(obj.toString());			
				Boolean aChecked = (Boolean)iTable.getValueAt(idx,0);
				if (aChecked != null) {
					if (aChecked)
						DTF.setEnabled(true);
					else
						DTF.setEnabled(false);
				}			
				return DTF;
			}			
		}

		return null;
	}
}

/////////////////////////////////////////////////////////////////////////////
// CheckEditor class
/////////////////////////////////////////////////////////////////////////////
public class CheckEditor extends DefaultCellEditor{
	private static final long serialVersionUID = 1L;
	/**
	 * A separate box, returned for locked rows; all other rows use the delegate box passed to
	 * super.
	 */
	JCheckBox checkBox;

	public CheckEditor(){
		super(new JCheckBox());
		checkBox = new JCheckBox();
		// A single click toggles the tick instead of starting an edit after several clicks.
		super.setClickCountToStart(1);
	}

	/**
	 * Locks the distortion ticks while shrink-from-file is Yes or empty by returning an
	 * unselected, disabled box, so clicking those rows cannot tick them. Every other row, and any
	 * non-Boolean value, uses the default check box editor.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) 
	{
		if (value instanceof Boolean){
			Integer distFromFile = iMap.get(sDistFromFile);
			Integer VDistortion = iMap.get(sVDistortion);
			// The horizontal indices for the inactive mode stay null. Each is compared only in the
			// branch for its own mode, where it is set, so no null is unboxed.
			Integer HDistortion = null;
			Integer HTopDistortion = null;
			Integer HDownDistortion = null;
			if (!enabledTrapDistortion)
				HDistortion = iMap.get(sHDistortion);
			else { 
				HTopDistortion = iMap.get(sHTopDistortion);
				HDownDistortion = iMap.get(sHDownDistortion);
			}
						
			if (enabledTrapDistortion) {
				String aValueString = (String )iTable.getValueAt(distFromFile, 2);
				if ((row == VDistortion || row == HTopDistortion || row == HDownDistortion) && (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")))  {
					checkBox.setSelected(false);
					checkBox.setEnabled(false);
					return checkBox;
				} else {
					return super.getTableCellEditorComponent(table,value,isSelected,row,column);
				}
			} else {
				String aValueString = (String )iTable.getValueAt(distFromFile, 2);
				if ((row == VDistortion || row == HDistortion) && (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")))  {
					checkBox.setSelected(false);
					checkBox.setEnabled(false);
					return checkBox;
				} else {
					return super.getTableCellEditorComponent(table,value,isSelected,row,column);
				}
			}
		}
		else{
			return super.getTableCellEditorComponent(table,value,isSelected,row,column);
		}
	}
}

/////////////////////////////////////////////////////////////////////////////
// CheckRenderer class
/////////////////////////////////////////////////////////////////////////////
public class CheckRenderer extends DefaultTableCellRenderer{
	private static final long serialVersionUID = 1L;
	JCheckBox checkBox;

	public CheckRenderer(){
		checkBox = new JCheckBox();
	}

	/**
	 * Paints the tick column with one reused box. For locked distortion rows it also clears their
	 * ticks in the model, so a tick set earlier is dropped once shrink-from-file becomes Yes or
	 * empty. Each clear fires a cell update, and tableChanged then repaints the table.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
	int row, int column) 
	{		
		if (value instanceof Boolean){

			Integer distFromFile = iMap.get(sDistFromFile);
			Integer VDistortion = iMap.get(sVDistortion);
			Integer HDistortion = null;
			Integer HTopDistortion = null;
			Integer HDownDistortion = null;
			if (!enabledTrapDistortion)
				HDistortion = iMap.get(sHDistortion);
			else { 
				HTopDistortion = iMap.get(sHTopDistortion);
				HDownDistortion = iMap.get(sHDownDistortion);
			}
			
			String aValueString = (String )iTable.getValueAt(distFromFile, 2);
			
			if (enabledTrapDistortion) {
				
				if ((row == VDistortion || row == HTopDistortion || row == HDownDistortion) 
						&& (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")))  {
					checkBox.setSelected(false);
					checkBox.setEnabled(false);
					// A tick is written only while it is still set, so after the first clear,
					// later paints fire no further updates.
					if ((Boolean)iTable.getValueAt(VDistortion, 0))
						iTable.setValueAt(Boolean.FALSE, VDistortion, 0);
					if ((Boolean)iTable.getValueAt(HTopDistortion, 0))
						iTable.setValueAt(Boolean.FALSE, HTopDistortion, 0);				
					if ((Boolean)iTable.getValueAt(HDownDistortion, 0))
						iTable.setValueAt(Boolean.FALSE, HDownDistortion, 0);				
				} else {
					checkBox.setSelected(((Boolean)value).booleanValue());
					checkBox.setEnabled(true);
				}				
			} else {
				
				if ((row == VDistortion || row == HDistortion) 
						&& (aValueString.equalsIgnoreCase("Yes") || aValueString.equalsIgnoreCase("")))  {
					checkBox.setSelected(false);
					checkBox.setEnabled(false);
					if ((Boolean)iTable.getValueAt(VDistortion, 0))
						iTable.setValueAt(Boolean.FALSE, VDistortion, 0);
					if ((Boolean)iTable.getValueAt(HDistortion, 0))
						iTable.setValueAt(Boolean.FALSE, HDistortion, 0);				
					
				} else {
					checkBox.setSelected(((Boolean)value).booleanValue());
					checkBox.setEnabled(true);
				}				
			}
			// The background stays white whether or not the row is selected.
			checkBox.setBackground(Color.white);
			return checkBox;
		}
		else{
			// Non-Boolean values are drawn as text, with null drawn as empty.
			if (value == null) value = "";
			return super.getTableCellRendererComponent(table, value.toString(), isSelected, hasFocus,
			row, column);
		}
	}
}

/////////////////////////////////////////////////////////////////////////////
//TableModelListener interface                                                                                
/////////////////////////////////////////////////////////////////////////////		
@Override
public void tableChanged(TableModelEvent e) {
	// Setting the row height to its current value makes JTable resize and repaint the whole table.
	// Rows whose widgets depend on another row, such as the distortion rows on shrink-from-file,
	// are therefore redrawn after any tick or value change. Changes to the label column are
	// ignored.
	if (e.getColumn() == 0 || e.getColumn() == 2)  {
		int h = iTable.getRowHeight();
		iTable.setRowHeight(h);
	}
}
}
