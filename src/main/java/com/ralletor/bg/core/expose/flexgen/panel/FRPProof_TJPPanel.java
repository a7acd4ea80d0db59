/*
 * Edits job parameters in a three-column table: an enable checkbox, a fixed label and a value. It
 * converts the table to and from an XML ticket through AT_TExposeXMLTicketTransl. setValue parses
 * a ticket into an options dictionary and writes it into the rows; getValue reads the rows back
 * through fillOptionsDict and serialises them. Custom editors and renderers build a widget per
 * row, filling the lists from the marks, DGC and CMS servers. The checkbox renderer also writes to
 * the model to keep the colour rows consistent with the Black & White and Color Management rows.
 * iMap ties every row label to its index in TableModel.data, and all of these parts look rows up
 * through it.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.expose.ticketcontext.AT_TExposeXMLTicketTransl;
import com.ralletor.bg.core.marks.server.MARKS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;
import com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels.PL_IJobParamPanel;
import com.ralletor.bg.core.server.utl.SortArray;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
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
 * Job parameter Panel for the FRPProof filter
 *
 */

public class FRPProof_TJPPanel extends PL_IJobParamPanel implements TableModelListener
{
	//
	// Constants.
	//
	private static final long serialVersionUID = 1L;
	//
	// Members.
	//
	protected JScrollPane iScroll;
	/**
	 * Passed as the parent of the error messages in GetDGCs and GetMarks; the constructor never
	 * adds it to this panel's layout.
	 */
	protected JPanel ThePanel;
	protected GridBagConstraints TheConstraints;
	protected int iGridy = 0;
	protected JTable iTable;
	/**
	 * Maps each row label to its row index in TableModel.data. The constructor numbers the keys 0
	 * to 14 in the same order as the data rows. Every lookup in setValue, fillOptionsDict, the
	 * editors and the renderers depends on that order.
	 */
	protected Hashtable<String,Integer> iMap;
	/**
	 * These labels are map keys only; the text shown in the Name column comes from
	 * TableModel.data.
	 */
	protected static String sMacroSet = "Marks";
	protected static String sSingleCurve = "Single Curve";
	protected static String sAutomatic = "Automatic";
	protected static String sRightReading = "Right Reading";
	protected static String sVScale = "Vertical Scale";
	protected static String sHScale = "Horizontal Scale";
	/**
	 * Also used as the "Rotate" key inside the Transformation dictionary, both when reading and
	 * when writing.
	 */
	protected static String sRotate = "Rotate";
	protected static String sComposite = "Composite";
	protected static String sBlackAndWhite = "Black & White";
	protected static String sColorManagement = "Color Management";
	protected static String sSourceProfile = "Source Profile";
	protected static String sDestinationProfile = "Destination Profile";
	protected static String sRenderingIntent = "Rendering Intent";
	protected static String sBlackMapping = "Black Mapping";
	protected static String sColorStrategy = "Color Strategy";
	/**
	 * Direction codes for GetProfiles: sSource fetches the print process list, and any other value
	 * fetches the proofer profiles.
	 */
	protected static int sSource = 0;
	protected static int sDestination = 1;
	private static String sRotate0 = "0";
	private static String sRotate90 = "90";
	private static String sRotate180 = "180";
	private static String sRotate270 = "270";
	/**
	 * Choices offered by the Rotate combo; the chosen string is stored and written to the ticket
	 * unchanged.
	 */
	protected String[] sRotateValues =
			{sRotate0, sRotate90, sRotate180, sRotate270};
	/**
	 * Equal to the type codes GetDGCs distinguishes: 1 returns the DGC list, and anything else
	 * returns the scrdgc and icpro list.
	 */
	public static short sDGC = 1;
	public static short sSCRDGC = 2;
	/**
	 * Fetched once in the constructor with any "Don't care" entry removed. They back the shared
	 * BGCMS and ICC combo models that the Rendering Intent row uses.
	 */
	private Vector<String> iBGCMSMatchNames = null;
	private Vector<String> iICCMatchNames = null;
	private String sDontCare = "Don't care";
	/**
	 * Stay null if the CMS query in the constructor throws. Because they are shared by every
	 * Rendering Intent combo, the selection in one of those combos moves the selection in the
	 * model itself.
	 */
	private DefaultComboBoxModel BGCMS;
	private DefaultComboBoxModel ICC;
	//
	// Constructors.
	//
	/**
	 * Constructor
	 */
	public FRPProof_TJPPanel()
	{
		super();
		ThePanel = new JPanel();
		// The model holds fixed rows. Column 2 gets the row-dependent CellEditor and CellRenderer,
		// and column 0 gets the checkbox pair that enforces the dependency rules.
		iTable = new JTable(new TableModel());
		// The tiny preferred viewport size leaves the BorderLayout centre area to decide how large
		// the table appears.
		iTable.setPreferredScrollableViewportSize(new Dimension(10, 10));
		iScroll = new JScrollPane(iTable);
		this.setLayout(new BorderLayout());
		this.add("Center", iScroll);

		TableColumn OptionValue = iTable.getColumnModel().getColumn(2);
		OptionValue.setCellEditor(new CellEditor());
		OptionValue.setCellRenderer(new CellRenderer()); // override default
		TableColumn OptionenbDis = iTable.getColumnModel().getColumn(0);
		OptionenbDis.setCellEditor(new CheckEditor());
		OptionenbDis.setCellRenderer(new CheckRenderer());
		// Registering here lets tableChanged react to every cell write, including writes made by
		// the renderers while painting.
		iTable.getModel().addTableModelListener(this);
		iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Column 0 is capped at 25 pixels for the checkbox, and the other two columns prefer 100.
		for (int i = 0; i < 3; i++)
		{
			TableColumn c = iTable.getColumnModel().getColumn(i);
			if (i == 0) // check column
			{
				c.setPreferredWidth(25);
				c.setMaxWidth(25);
			} else
			{
				c.setPreferredWidth(100);
			}
		}

		// A throwaway combo holding upper- and lower-case letters measures how tall a combo box
		// needs to be. Rows are then made 2 pixels taller so the combo boxes returned by the
		// renderers fit.
		Object sValues[] =
			{"azertyuiopqsdfghjklmwxcvbn", "AZERTYUIOPQSDFGHJKLMWXCVBN"};

		JComboBox cb = new JComboBox(sValues);
		int iRowHeight = cb.getMinimumSize().height;
		iTable.setRowHeight(iRowHeight + 2);

		int key = 0;

		// Keys run 0 to 14 in exactly the row order of TableModel.data. Inserting or moving a row
		// requires the same change in both places.
		iMap = new Hashtable<String, Integer>();

		iMap.put(sVScale, key++);
		iMap.put(sHScale, key++);
		iMap.put(sRotate, key++);
		iMap.put(sMacroSet, key++);
		iMap.put(sSingleCurve, key++);
		iMap.put(sAutomatic, key++);
		iMap.put(sRightReading, key++);
		iMap.put(sComposite, key++);
		iMap.put(sBlackAndWhite, key++);
		iMap.put(sColorManagement, key++);
		iMap.put(sSourceProfile, key++);
		iMap.put(sDestinationProfile, key++);
		iMap.put(sRenderingIntent, key++);
		iMap.put(sBlackMapping, key++);
		iMap.put(sColorStrategy, key++);

		int index;

		CMS_TProxy CMSProxy = Finder.getCMSServer();

		try
		{
			// "Don't care" is removed only if the server list contains it. Any exception is
			// printed and leaves BGCMS and ICC null.
			iBGCMSMatchNames = CMSProxy.GetBGCMSMatchNames();
			if ((index = iBGCMSMatchNames.indexOf(sDontCare)) >= 0) {
				iBGCMSMatchNames.removeElementAt(index);
			}
			BGCMS = new DefaultComboBoxModel(iBGCMSMatchNames);
			iICCMatchNames = CMSProxy.GetICCMatchNames();
			if ((index = iICCMatchNames.indexOf(sDontCare)) >= 0) {
				iICCMatchNames.removeElementAt(index);
			}
			ICC = new DefaultComboBoxModel(iICCMatchNames);
		}
		catch (Throwable T)
		{
			T.printStackTrace();
		}
	}

	//
	// Implemented interface.
	//
	/**
	 * Set the value
	 */
	public void setValue(String s)
	{
		@SuppressWarnings("unused")
		String sTemp = "";
		@SuppressWarnings("unused")
		Double dNum = 0.0d;
		
		Boolean bValid = false;
		Boolean bTrue = Boolean.valueOf(true);
		Boolean bFalse = Boolean.valueOf(false);
		Integer iRow = 0;

		// A null ticket leaves the table exactly as it was.
		if (s != null)
		{
			try
			{
				// GetOptionsDict returns the top-level keys. "Transformation" is a nested
				// dictionary holding ScaleV, ScaleH and Rotate.
				AT_TExposeXMLTicketTransl xml = new AT_TExposeXMLTicketTransl(
				false);
				//
				xml.LoadXML(s.getBytes("UTF-8"));

				Hashtable H = xml.GetOptionsDict();
				Hashtable HTransform = (Hashtable) H.get("Transformation");

				// Every block below follows the same pattern. A key that is present ticks the
				// row's checkbox and writes the value column. A missing key only unticks the row,
				// so the previous value text stays in column 2.
				iRow = iMap.get(sMacroSet);
				String temp = (String) H.get("MacroSet");
				if (temp != null) 
				{
					// The ticket's "[None]" is shown as "<None>", the first entry of the marks and
					// DGC lists; fillOptionsDict converts it back.
					if(temp.equalsIgnoreCase("[None]"))
					{
						temp = "<None>";
					} 
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(temp, iRow, 2);
				} 
				else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				
				iRow = iMap.get(sSingleCurve);
				temp = (String) H.get("DGC");
				if (temp != null) 
				{
					if(temp.equalsIgnoreCase("[None]"))
					{
						temp = "<None>";
					}else if (temp.indexOf('.') < 0) {
						temp += ".dgc";
					}				
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(temp, iRow, 2);
				} 
				else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				iRow = iMap.get(sAutomatic);
				temp = (String) H.get("ScrDGC");
				if (temp != null) 
				{
					if(temp.equalsIgnoreCase("[None]"))
					{
						temp = "<None>";
					}
					else if (temp.indexOf('.') < 0)
					{
						// Same treatment with ".scrdgc". The ".icpro" entries of the Automatic
						// list already contain a dot and pass through unchanged.
						temp += ".scrdgc";
					}
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(temp, iRow, 2);
				} 
				else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				
				//
				// Boolean valued parameter.
				//
				iRow = iMap.get(sRightReading);
				// Booleans are shown as "Yes" or "No", the items of the yesno combos;
				// fillOptionsDict maps "Yes" back to true and anything else to false.
				Boolean tmp = (Boolean) H.get("RightReading");
				if (tmp != null) 
				{
					//
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					if (tmp)
					{
						iTable.setValueAt("Yes", iRow, 2);
					}
					else
					{
						iTable.setValueAt("No", iRow, 2);
					}
				} else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				// Without a Transformation dictionary the three transformation rows are not
				// touched at all, so their checkboxes keep whatever state they had.
				if (HTransform != null) 
				{		
					//
					// Vertical scale parameter
					//			
					iRow = iMap.get(sVScale);
					Double dVScale = (Double) HTransform.get("ScaleV");
	
					if (dVScale != null) 
					{
						Double dVScaleFinal;
						// The ticket stores a fraction and the table shows a percentage: 0.75
						// becomes 75.0 and is stored as the string "75.0".
						dVScaleFinal = dVScale * (double) 100;
						bValid = true;
						iTable.setValueAt(bTrue, iRow, 0);
						iTable.setValueAt(dVScaleFinal.toString(), iRow, 2);
					} else
					{
						iTable.setValueAt(bFalse, iRow, 0);
					}
					//
					// Horizontal scale parameter
					//
					iRow = iMap.get(sHScale);
					Double dHScale = (Double) HTransform.get("ScaleH");
					if (dHScale != null)
					{
						Double dHScaleFinal;
						dHScaleFinal = dHScale * (double) 100;
						bValid = true;
						iTable.setValueAt(bTrue, iRow, 0);
						iTable.setValueAt(dHScaleFinal.toString(), iRow, 2);
					} 
					else
					{
						iTable.setValueAt(bFalse, iRow, 0);
					}
					//
					// Rotate parameter
					//
					iRow = iMap.get(sRotate);
					// This local name shadows the static label, which is why the map lookup above
					// it runs first.
					String sRotate = (String) HTransform.get("Rotate");
					if (sRotate != null) 
					{
						//
						bValid = true;
						iTable.setValueAt(bTrue, iRow, 0);
						iTable.setValueAt(sRotate, iRow, 2);
					} 
					else
					{
						iTable.setValueAt(bFalse, iRow, 0);
					}
				}
				//
				// Boolean valued parameter.
				//
				iRow = iMap.get(sComposite);
				tmp = (Boolean) H.get("Composite");
				if (tmp != null)
				{
					//
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					if (tmp) 
					{
						iTable.setValueAt("Yes", iRow, 2);
					}
					else
					{
						iTable.setValueAt("No", iRow, 2);
					}
				} 
				else 
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				//
				// Boolean valued parameter.
				//
				iRow = iMap.get(sBlackAndWhite);
				tmp = (Boolean) H.get("BlackAndWhite");
				if (tmp != null) 
				{
					//
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					if (tmp)
					{
						iTable.setValueAt("Yes", iRow, 2);
					}
					else
					{
						iTable.setValueAt("No", iRow, 2);
					}
				} else 
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}

				//
				//
				//
				iRow = iMap.get(sColorManagement);
				// Shown as received; the editor offers "Profile" and "Strategy", and the
				// dependency checks compare against those strings.
				String cM = (String) H.get("ColorManagement");
				if (cM != null) 
				{
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(cM, iRow, 2);
				} 
				else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				//
				//
				//

				iRow = iMap.get(sColorStrategy);
				String cS = (String) H.get("ColorStrategy");
				if (cS != null) 
				{
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(cS, iRow, 2);
				} 
				else 
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				//
				//
				//
				iRow = iMap.get(sSourceProfile);
				String sP = (String) H.get("SourceProfile");
				if (sP != null) 
				{
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(sP, iRow, 2);
				} else {
					iTable.setValueAt(bFalse, iRow, 0);
				}
				//
				//
				//
				iRow = iMap.get(sDestinationProfile);
				String dP = (String) H.get("DestinationProfile");
				if (dP != null) 
				{
					//
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(dP, iRow, 2);
				} 
				else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				//
				//
				//
				iRow = iMap.get(sRenderingIntent);
				String RI = (String) H.get("RenderingIntent");
				if (RI != null) 
				{
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					iTable.setValueAt(RI, iRow, 2);					
				}
				else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				//
				//
				//
				iRow = iMap.get(sBlackMapping);
				// The ticket key KMapping feeds the Black Mapping row.
				Boolean KMap = (Boolean) H.get("KMapping");
				if (KMap != null)
				{
					bValid = true;
					iTable.setValueAt(bTrue, iRow, 0);
					if (KMap) 
					{
						iTable.setValueAt("Yes", iRow, 2);
					} 
					else 
					{
						iTable.setValueAt("No", iRow, 2);
					}
				} 
				else
				{
					iTable.setValueAt(bFalse, iRow, 0);
				}
				//
			}
			catch (Throwable E)
			{
				E.printStackTrace();
			}
		}
	}

	/**
	 * Get the value
	 */
	public String getValue()
	{
		String sRslt = null;
		Hashtable<String, Object> H;
		// return the xml
		iTable.getModel().removeTableModelListener(this);
		// Column 2 shares one CellEditor for all rows, so stopping it through any row commits an
		// edit still in progress on any value cell. The committed value reaches the model before
		// fillOptionsDict reads it.
		iTable.getCellEditor(0, 2).stopCellEditing();
		//
		try
		{
			H = fillOptionsDict();
			AT_TExposeXMLTicketTransl xml = new AT_TExposeXMLTicketTransl(false);
			// A failure to load the dictionary is only logged, and the document is still
			// serialised.
			xml.NewDocument("EXPOSEPARAM");
			if (!xml.LoadOptionsDict(H))
			{
				System.out.println("loadoptionsDict failed");
			}
			//
			byte[] xmlStr = xml.GetXML();
			// Decoded as UTF-8 to match the encoding setValue uses. If anything above throws, null
			// is returned.
			sRslt = new String(xmlStr, 0, xmlStr.length, "UTF-8");
		}
		catch (Throwable T)
		{
			//
			T.printStackTrace();
		}
		return sRslt;
	}

	//
	// Protected methods.
	//

	/**
	 * Get the parameter hashtable.
	 * 
	 * @return A hashtable with the parameters.
	 */
	protected Hashtable<String, Object> fillOptionsDict() 
	{
		// Only ticked rows add keys, and setValue reads an absent key as an unticked row, so the
		// enable state round-trips. The initial capacity of 4 is only a hint, because the table
		// grows as keys are added.
		Hashtable<String, Object> H = null;
		Hashtable<String, Object> HTransform;
		Integer iEnb = 0;
		boolean WriteTransformation = false;
		H = new Hashtable<String, Object>(4);
		HTransform = new Hashtable<String, Object>(4);
		
		//
		// MacroSet parameter.
		//
		iEnb = iMap.get(sMacroSet);
		// The cast and unboxing rely on column 0 always holding a Boolean, which every writer of
		// that column keeps.
		Boolean b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			String sMacroSet = (String) iTable.getValueAt(iEnb, 2);
			// Converts the displayed "<None>" back to the ticket's "[None]". A ticked row whose
			// value is still "" is written as "".
			if ( sMacroSet.equalsIgnoreCase("<None>"))
			{
				sMacroSet = "[None]";
			}
			H.put("MacroSet", sMacroSet);
		}
		
		//
		// Single curve parameter.
		//
		iEnb = iMap.get(sSingleCurve);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			String sSingle = (String) iTable.getValueAt(iEnb, 2);
			if(sSingle.equalsIgnoreCase("<None>"))
			{
				sSingle = "[None]";
			}
			H.put("DGC", sSingle);
		}
		//
		// Automatic parameter.
		//
		iEnb = iMap.get(sAutomatic);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			String sSCRDGC = (String) iTable.getValueAt(iEnb, 2);
			if(sSCRDGC.equalsIgnoreCase("<None>"))
			{
				sSCRDGC = "[None]";
			}
			H.put("ScrDGC", sSCRDGC);
		}
		//
		// Boolean valued parameter.
		//
		iEnb = iMap.get(sRightReading);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			String sRightReading = (String) iTable.getValueAt(iEnb, 2);
			if (sRightReading.equalsIgnoreCase("Yes"))
			{
				H.put("RightReading", true);
			}
			else
			{
				H.put("RightReading", false);
			}
		}
		//
		// Vertical scale parameter
		//
		iEnb = iMap.get(sVScale);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			// Set by any of the three transformation rows. The nested dictionary is added only
			// when at least one of them is ticked, so setValue sees no Transformation key
			// otherwise.
			WriteTransformation = true;
			String sV = (String) iTable.getValueAt(iEnb, 2);
			// An empty scale defaults to 100 percent, giving 1.0. "75.0" gives 0.75. Non-numeric
			// text throws NumberFormatException, which getValue catches before returning null.
			if (sV == null || sV.equalsIgnoreCase("")) 
			{
				sV = "100";
			}
			HTransform.put("ScaleV", Double.valueOf(sV) * 0.01);
		}
		//
		// Horizontal scale parameter
		//
		iEnb = iMap.get(sHScale);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			WriteTransformation = true;
			String sH = (String) iTable.getValueAt(iEnb, 2);
			if (sH == null || sH.equalsIgnoreCase("")) 
			{
				sH = "100";
			}
			HTransform.put("ScaleH", Double.valueOf(sH) * 0.01);
		}
		//
		// Rotate parameter
		//
		iEnb = iMap.get(sRotate);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			WriteTransformation = true;
			String sRotate = (String) iTable.getValueAt(iEnb, 2);
			// The qualified name is needed because the local variable shadows the static label.
			// The key written is "Rotate", the same key setValue reads.
			HTransform.put(FRPProof_TJPPanel.sRotate, sRotate);
		}
		if (WriteTransformation)
		{
			H.put("Transformation", HTransform);
		}
		//
		// Boolean valued parameter.
		//
		iEnb = iMap.get(sComposite);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b) 
		{
			String sComposite = (String) iTable.getValueAt(iEnb, 2);
			if (sComposite.equalsIgnoreCase("Yes"))
			{
				H.put("Composite", true);
			}
			else 
			{
				H.put("Composite", false);
			}
		}
		//
		// Boolean valued parameter.
		//
		iEnb = iMap.get(sBlackAndWhite);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			String sBlackAndWhite = (String) iTable.getValueAt(iEnb, 2);
			if (sBlackAndWhite.equalsIgnoreCase("Yes"))
			{
				H.put("BlackAndWhite", true);
			}
			else
			{
				H.put("BlackAndWhite", false);
			}
		}
		//
		// Color Management parameter.
		//
		iEnb = iMap.get(sColorManagement);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b) 
		{
			// Ticking Color Management also forces BlackAndWhite to false. Because this block runs
			// after the Black & White block, it overwrites whatever that block put.
			H.put("ColorManagement", 
				(String) iTable.getValueAt(iEnb, 2));					
			H.put("BlackAndWhite", false);
		}
		//
		// Color Strategy parameter.
		//
		iEnb = iMap.get(sColorStrategy);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b) 
		{
			H.put("ColorStrategy", 
				(String) iTable.getValueAt(iEnb, 2));
		}
		//
		// Source Profile parameter.
		//
		iEnb = iMap.get(sSourceProfile);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			H.put("SourceProfile", 
				(String) iTable.getValueAt(iEnb, 2));
		}
		//
		// Destination Profile parameter.
		//
		iEnb = iMap.get(sDestinationProfile);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			H.put("DestinationProfile", 
			(String) iTable.getValueAt(iEnb, 2));
		}
		//
		// Rendering Intent.
		//
		iEnb = iMap.get(sRenderingIntent);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b)
		{
			H.put("RenderingIntent", 
				(String) iTable.getValueAt(iEnb, 2));
		}
		//
		// Black Mapping parameter.
		//
		iEnb = iMap.get(sBlackMapping);
		b = (Boolean) iTable.getValueAt(iEnb, 0);
		if (b) 
		{
			String sKMappping = (String) iTable.getValueAt(iEnb, 2);
			if (sKMappping.equalsIgnoreCase("Yes"))
			{
				H.put("KMapping", true);
			}
			else
			{
				H.put("KMapping", false);
			}
		}
		return H;
	}
	
	/**
	 * Asks the DGC server for three lists (types 1, 2 and 4), sorts each, and appends the matching
	 * file extension to every name. Type 1 returns "<None>" followed by the DGC names. Any other
	 * type returns "<None>", the scrdgc names and then the icpro names, each group sorted
	 * separately. The renderers call this on every paint of those rows, so each paint queries the
	 * server.
	 */
	public Vector<String> GetDGCs(short type)
	{
		DGC_TBGMProxy DGCProxy = (DGC_TBGMProxy) null;
		String[] sDGCsUnSorted;
		String[] sSCRDGCsUnSorted;
		String[] sICPROUnSorted;
		Vector<String> sDGCs;
		Vector<String> sSCRDGCs;
		try
		{
			DGCProxy = DGC_TBGMProxy.GetDGCProxy(
					Finder.getHost());
			sDGCsUnSorted = DGCProxy.List((short) 1);
			sSCRDGCsUnSorted = DGCProxy.List((short) 2);
			sICPROUnSorted = DGCProxy.List((short) 4);
			// Sorting happens before the extensions are appended, so entries are ordered by base
			// name.
			SortArray.SortArrayAscending(sSCRDGCsUnSorted);
			SortArray.SortArrayAscending(sDGCsUnSorted);
			SortArray.SortArrayAscending(sICPROUnSorted);
			for (int ia = 0; ia < sDGCsUnSorted.length; ia++)
			{
				sDGCsUnSorted[ia] = sDGCsUnSorted[ia] + "." + "dgc";
			}
			for (int ia = 0; ia < sSCRDGCsUnSorted.length; ia++)
			{
				sSCRDGCsUnSorted[ia] = sSCRDGCsUnSorted[ia] + "." + "scrdgc";
			}
			for (int ia = 0; ia < sICPROUnSorted.length; ia++)
			{
				sICPROUnSorted[ia] = sICPROUnSorted[ia] + "." + "icpro";
			}
			String[] sAll = null;
			// The extra capacity is for the leading "<None>" entry that setValue and
			// fillOptionsDict map to "[None]".
			sDGCs = new Vector<String>(sDGCsUnSorted.length + 1);
			sSCRDGCs = new Vector<String>(sSCRDGCsUnSorted.length + 1);
			sDGCs.addElement("<None>");
			for (int i = 0; i < sDGCsUnSorted.length; i++)
				sDGCs.addElement(sDGCsUnSorted[i]);
			sSCRDGCs.addElement("<None>");
			for (int i = 0; i < sSCRDGCsUnSorted.length; i++)
				sSCRDGCs.addElement(sSCRDGCsUnSorted[i]);
			for (int i = 0; i < sICPROUnSorted.length; i++)
				sSCRDGCs.addElement(sICPROUnSorted[i]);
		} 
		catch (Throwable th)
		{
			// On failure an error message is shown, and both lists hold a single empty string so
			// the combo still has one item.
			th.printStackTrace();
			Msg.error(ThePanel,
					"tgc.message.DGC_EXCEPTION",
					new Object[] 
				{th.toString()});
			sSCRDGCs = new Vector<String>(1);
			sDGCs = new Vector<String>(1);
			sDGCs.addElement("");
			sSCRDGCs.addElement("");
		}
		if (type == 1) 
		{
			return sDGCs;
		} 
		else 
		{
			return sSCRDGCs;
		}		
	}
	
	/**
	 * Returns "<None>" followed by the mark set names from the marks server, sorted ascending. On
	 * any failure it shows an error and returns a list holding one empty string.
	 */
	public Vector<String> GetMarks()
	{
		MARKS_TProxy MarksProxy = null;
		String[] sMarkSetsUnSorted;
		Vector<String> sMarkSets;
		
		try 
		{
			MarksProxy = new MARKS_TProxy(Finder.getHost());
			sMarkSetsUnSorted = MarksProxy.List();
			SortArray.SortArrayAscending(sMarkSetsUnSorted);
			// The finally block cancels the connection after a successful List as well.
			sMarkSets = new Vector<String>(sMarkSetsUnSorted.length + 1);
			sMarkSets.addElement("<None>");
			for (int i = 0; i < sMarkSetsUnSorted.length; i++)
			{
				sMarkSets.addElement(sMarkSetsUnSorted[i]);
			}
		} 
		catch (Throwable th)
		{
			th.printStackTrace();
			Msg.error(ThePanel,
					"tgc.msg.MARKS_EXCEPTION",
					new Object[] 
				{th.toString()});
			sMarkSets = new Vector<String>(1);
			sMarkSets.addElement("");
		} 
		finally
		{
			if (MarksProxy != null) MarksProxy.CancelConnection();	
		}
		return sMarkSets;
	}
	
	/**
	 * Fetches print processes for sSource and all proofer profiles otherwise, then copies them
	 * into a SortVector sorted case-insensitively. On failure it returns whatever aVect held: null
	 * if the fetch threw, or the unsorted server vector if sorting threw. CheckRenderer checks for
	 * null before using the result.
	 */
	public Vector<String> GetProfiles(int direction)
	{
		Object aVect = null;
		CMS_TProxy CMSProxy = Finder.getCMSServer();
		
		try 
		{
			if (direction == sSource)
			{
				aVect = CMSProxy.PrintProcesses();
			}
			else
			{
				aVect = CMSProxy.GetListOfAllProoferProfiles();
			}
			//Sort vector
			SortVector sortVect = new SortVector(
					new StringCompareCaseInsensitive(),((Vector<?>)aVect).size());
			for (int i = 0; i < ((Vector<?>)aVect).size(); i++)
			{
				sortVect.addElement(
					((Vector<?>)aVect).elementAt(i));
			}		
			sortVect.Sort();
			aVect = sortVect;
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			return (Vector<String>) aVect;
		}
		return (Vector<String>) aVect;	
	}
	
	/**
	 * Same flow as GetProfiles for the colour strategy list, including returning null when the
	 * fetch throws.
	 */
	public Vector<String> GetStrategies()
	{
		Object aVect = null;
		CMS_TProxy CMSProxy = Finder.getCMSServer();
		
		try 
		{
				aVect = CMSProxy.ColorStrategies();
			//Sort vector
			SortVector sortVect = new SortVector(
					new StringCompareCaseInsensitive(),((Vector<?>)aVect).size());
			for (int i = 0; i < ((Vector<?>)aVect).size(); i++)
			{
				sortVect.addElement(
					((Vector<?>)aVect).elementAt(i));
			}		
			sortVect.Sort();
			aVect = sortVect;
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			return (Vector<String>) aVect;
		}
		return (Vector<String>) aVect;	
	}
	//
	// TableModel.
	//
	public class TableModel extends AbstractTableModel 
	{
		private static final long serialVersionUID = 1L;
		//
		// Members
		protected String[] sNames = 
		{" ", "Name", "Value"};
		/**
		 * Row order must match the numbering in iMap. Every value starts as "", which the
		 * dependency rules treat as "not chosen yet"; for example, an empty Black & White value
		 * disables all colour rows.
		 */
		private Object[][] data = 
		{
			{Boolean.valueOf(false), " Scale V (%)", new String("")},
			{Boolean.valueOf(false), " Scale H (%)", new String("")},
			{Boolean.valueOf(false), " Rotate (\u00b0 CCW)", new String("")},
			{Boolean.valueOf(false), " Marks", new String("")},
			{Boolean.valueOf(false), " Single Curve", new String("")},
			{Boolean.valueOf(false), " Automatic", new String("")},
			{Boolean.valueOf(false), " Right Reading", new String("")},
			{Boolean.valueOf(false), " Composite", new String("")},
			{Boolean.valueOf(false), " Black & White", new String("")},
			{Boolean.valueOf(false), " Color Management", new String("")},
			{Boolean.valueOf(false), " Source Profile", new String("")},
			{Boolean.valueOf(false), " Destination Profile", new String("")},
			{Boolean.valueOf(false), " Rendering Intent", new String("")},
			{Boolean.valueOf(false), " Black Mapping", new String("")},
			{Boolean.valueOf(false), " Color Strategy", new String("")},
		};

		/**
		 * The number of columns
		 */
		@Override
		public int getColumnCount()
		{
			return sNames.length;
		}

		/**
		 * The number of rows
		 */
		@Override
		public int getRowCount()
		{
			return data.length;
		}

		/**
		 * The column name
		 */
		@Override
		public String getColumnName(int c)
		{
			return sNames[c];
		}

		/**
		 * The value at row , column
		 */
		@Override
		public Object getValueAt(int r, int c) 
		{
			return data[r][c];
		}

		/**
		 * The column class
		 */
		@Override
		public Class<?> getColumnClass(int c) 
		{
			// Derived from row 0, so column 0 reports Boolean and columns 1 and 2 report String.
			// This relies on row 0 never holding null.
			return getValueAt(0, c).getClass();
		}

		/**
		 * Whether the cell is editable at row , column
		 */
		@Override
		public boolean isCellEditable(int r, int c)
		{
			// Only the label column is read-only; the checkbox and value columns accept edits on
			// every row.
			if (c == 1) 
			{
				return false;
			} 
			else 
			{
				return true;
			}
		}

		/**
		 * Set the value at row , column
		 */
		@Override
		public void setValueAt(Object o, int r, int c) 
		{
			// Firing a cell update on every write lets tableChanged and the table repaint react,
			// including to writes made from inside the renderers.
			data[r][c] = o;
			fireTableCellUpdated(r,c);
		}
	}

	//
	// Cell editor.
	//
	public class CellEditor  extends DefaultCellEditor
	{
		/**
		 * One instance serves the whole value column. Each call replaces the inherited
		 * editorComponent with a new widget chosen by row, so the JTextField passed to super is
		 * used only until the first edit begins.
		 */
		private static final long serialVersionUID = 1L;
		//
		// Members
		protected JComboBox iBWCombo;
		protected JComboBox iCMCombo;
		protected JComboBox iDestProfCombo;
		protected Vector<String> yesno = new Vector<String>();
		protected String[] colormanagement = {"Profile", "Strategy"};
		//
		// Constructors
		public CellEditor() 
		{
			super(new JTextField());
			// Editing starts on a single click instead of the default double click.
			setClickCountToStart(1);
			yesno.add("Yes");
			yesno.add("No");
		}
		/**
		 * Get the overridden component
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) 
		{
			// Rows are distinct, so for rows 0 to 14 exactly one block below assigns
			// editorComponent. For any other row the previous component is kept.
			Integer iRow = 0;
			//
			// MacroSet parameter
			//
			iRow = iMap.get(sMacroSet);
			if (row == iRow) 
			{
				JComboBox cb;
				cb = new JComboBox(GetMarks());
				// A non-editable JComboBox ignores an item that is not in its list. An empty or
				// unknown value therefore leaves the first entry, "<None>", selected.
				cb.setSelectedItem(value.toString());
				editorComponent = cb;
			}
			//
			// Single curve parameter
			//
			iRow = iMap.get(sSingleCurve);
			if (row == iRow) 
			{
				JComboBox cb;
				cb = new JComboBox(GetDGCs((short) 1));
				cb.setSelectedItem(value.toString());
				editorComponent = cb;
			}
			//
			// Automatic parameter 
			//
			iRow = iMap.get(sAutomatic);
			if (row == iRow) 
			{
				JComboBox cb;
				cb = new JComboBox(GetDGCs((short) 2));
				cb.setSelectedItem(value.toString());
				editorComponent = cb;	
			}
			//
			// Boolean valued parameter.
			//
			iRow = iMap.get(sRightReading);
			if (row == iRow)
			{
				JComboBox cb;
				cb = new JComboBox(yesno);
				cb.setSelectedItem(value.toString());
				editorComponent = cb;
			}
			// Shared by both scale fields: a "%" suffix, rounding down, and a range of 10 to 1000
			// percent.
			BG_TUnitFormat fmt = new BG_TUnitFormat();
			fmt.setPositiveSuffix("%");
			fmt.setRoundingMode(RoundingMode.DOWN);
			//
			// Vertical Scale parameter
			//
			iRow = iMap.get(sVScale);
			if (row == iRow)
			{
				BG_TNumericTextField tf = new BG_TNumericTextField(fmt);
				tf.setMax(1000.0);
				tf.setMin(10.0);
				// An empty cell opens at 100 percent, matching the default fillOptionsDict
				// applies.
				if (value.toString().equals("")) 
				{
					tf.setValue(Double.valueOf(100));
				}
				else
				{
					tf.setValue(Double.valueOf(value.toString()));
				}
				// The formatter already supplies the percent sign.
				editorComponent = tf;
			}
			//
			// Horizontal Scale parameter
			//
			iRow = iMap.get(sHScale);
			if (row == iRow)
			{
				BG_TNumericTextField tf = new BG_TNumericTextField(fmt);
				tf.setMax(1000.0);
				tf.setMin(10.0);
				if (value.toString().equals("")) 
				{
					tf.setValue(Double.valueOf(100));
				}
				else
				{
					tf.setValue(Double.valueOf(value.toString()));
				}
				editorComponent = tf;
			}

			//
			// Rotate parameter
			//
			iRow = iMap.get(sRotate);
			if (row == iRow)
			{
				JComboBox cb;
				cb = new JComboBox(sRotateValues);
				cb.setSelectedItem(value.toString());
				editorComponent = cb;

			}
			//
			// Composite parameter
			//
			iRow = iMap.get(sComposite);
			if (row == iRow) 
			{
				JComboBox cb;
				cb = new JComboBox(yesno);
				cb.setSelectedItem(value.toString());
				editorComponent = cb;

			}
			//
			// Black and White parameter
			//
			iRow = iMap.get(sBlackAndWhite);
			if (row == iRow) 
			{
				// Kept in a field so BWListener can read it. The listener writes each selection
				// straight into the model, so rows that depend on Black & White see it before
				// editing stops.
				iBWCombo = new JComboBox(yesno);
				iBWCombo.setSelectedItem(value.toString());
				iBWCombo.addActionListener(new BWListener());
				editorComponent = iBWCombo;

			}

			// At this point iRow is the Black & White row. Its value drives the enable rules of
			// every colour row below.
			String sBlackAndWhiteRow = (String) iTable.getValueAt(iRow,2);

			//
			// Color Management parameter
			//
			iRow = iMap.get(sColorManagement);
			if (row == iRow) 
			{
				iCMCombo = new JComboBox(colormanagement);
				iCMCombo.setSelectedItem(value.toString());
				iCMCombo.addActionListener(new CMListener());
				// Color Management stays disabled until Black & White is explicitly "No"; "Yes"
				// and the unset "" both disable it.
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") ||
					sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					iCMCombo.setEnabled(false);
				} 
				else 
				{
					iCMCombo.setEnabled(true);
				}
				editorComponent = iCMCombo;
			}

			// iRow now points at the Color Management row; "Profile" or "" enables the
			// profile-based rows below, and "Strategy" disables them.
			String sColorManagementRow = (String) iTable.getValueAt(iRow,2);

			//
			// Source Profile parameter
			//
			iRow = iMap.get(sSourceProfile);
			if (row == iRow) 
			{
				JComboBox cb;
				cb = new JComboBox();
				cb.setModel(new DefaultComboBoxModel(GetProfiles(sSource)));
				cb.setSelectedItem(value.toString());
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes")
					|| sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile")
						|| sColorManagementRow.equalsIgnoreCase("")) 
					{
						cb.setEnabled(true);
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}		
				editorComponent = cb;

			}
			//
			// Destination Profile parameter
			//
			iRow = iMap.get(sDestinationProfile);
			if (row == iRow) 
			{
				iDestProfCombo = new JComboBox();
				iDestProfCombo.setModel(
					new DefaultComboBoxModel(GetProfiles(sDestination)));
				iDestProfCombo.setSelectedItem(value.toString());
				// Like the Black & White combo, each selection is written straight into the model,
				// so the Rendering Intent row can pick the matching intent list.
				iDestProfCombo.addActionListener(new DestProfListener());	
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") 
					|| sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					iDestProfCombo.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile")
						|| sColorManagementRow.equalsIgnoreCase(""))
					{
						iDestProfCombo.setEnabled(true);
					} 
					else
					{
						iDestProfCombo.setEnabled(false);
					}
				}
				editorComponent = iDestProfCombo;
			}	
			
			// iRow is the Destination Profile row here. Its value decides which intent list the
			// Rendering Intent combo shows.
			String sDestinationProfile = (String) iTable.getValueAt(iRow,2);
			//
			// Rendering Intent parameter
			//
			iRow = iMap.get(sRenderingIntent);
			if (row == iRow)
			{
				JComboBox cb;
				cb = new JComboBox();
				CMS_TProxy CMSProxy = Finder.getCMSServer();
				try
				{
					// A result of 0 selects the shared BG CMS list and 1 selects the shared ICC
					// list. Any other result, or an exception, leaves the combo with an empty
					// model.
					int ICCorBG = CMSProxy.IsICCProcess(sDestinationProfile).intValue();
					if (ICCorBG == 0)
					{
						cb.setModel(BGCMS);
					}
					if (ICCorBG == 1)
					{
						cb.setModel(ICC);
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				cb.setSelectedItem(value.toString());			
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") || 
					sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile") || 
						sColorManagementRow.equalsIgnoreCase("")) 
					{
						cb.setEnabled(true);
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				editorComponent = cb;
			}
			//
			// Black Mapping parameter
			//
			iRow = iMap.get(sBlackMapping);
			if (row == iRow) 
			{
				JComboBox cb;
				cb = new JComboBox(yesno);
				cb.setSelectedItem(value.toString());
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") 
				||sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile") 
					||sColorManagementRow.equalsIgnoreCase("")) 
					{
						cb.setEnabled(true);
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				editorComponent = cb;
			}
			//
			// Color Strategy parameter
			//
			iRow = iMap.get(sColorStrategy);
			if (row == iRow) 
			{
				JComboBox cb;
				cb = new JComboBox();
				cb.setModel(new DefaultComboBoxModel(GetStrategies()));
				cb.setSelectedItem(value.toString());
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes")
				||sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					// Both branches enable the combo, so for this row only the Black & White value
					// and the checkbox below decide the state.
					if (sColorManagementRow.equalsIgnoreCase("Strategy")) 
					{
						cb.setEnabled(true);
					} 
					else
					{
						cb.setEnabled(true);
					}
				}				
				editorComponent = cb;
			}
			//
			Boolean enb = (Boolean) iTable.getValueAt(row, 0);
			if (enb != null) 
			{
				if (enb.booleanValue()) 
				{
					editorComponent.setEnabled(true);
				} 
				else 
				{
					editorComponent.setEnabled(false);
				}
			}
			return editorComponent;
		} 

		/**
		 * Get the cell editor value
		 */
		@Override
		public Object getCellEditorValue() 
		{
			// Returns the selected item for a combo box and the text for a JTextField. Any other
			// component type yields null. Setting the same value back does not change what is
			// returned.
			Object returnValue = null;
			//
			if (editorComponent instanceof JComboBox) 
			{
				JComboBox temp = (JComboBox) editorComponent;
				Object value = temp.getSelectedItem();

				temp.setSelectedItem(value);
				returnValue = value;
			} 
			else 
			{
				if (editorComponent instanceof JTextField) 
				{
					JTextField temp = (JTextField) editorComponent;

					String value = temp.getText();

					temp.setText(value);
					returnValue = value;
				}
			}
			return returnValue;
		}

		/**
		 * The action listener for the BandW drop-down
		 */
		private class BWListener implements ActionListener 
		{
			/**
			 * Copies the Black & White selection into the model as soon as it changes, without
			 * waiting for editing to stop.
			 */
			public void actionPerformed(ActionEvent e) 
			{			
				Integer tmpiBW = iMap.get(sBlackAndWhite);
				String tmpstr = (String) iBWCombo.getSelectedItem();
				iTable.setValueAt(tmpstr, tmpiBW, 2);
			}
		}
		/**
		 * The action listener for the CM drop-down
		 */	
		private class CMListener implements ActionListener 
		{ 
			/**
			 * Copies the Color Management selection into the model at once, so the checkbox rules
			 * for the profile and strategy rows use the new mode on the next paint.
			 */
			public void actionPerformed(ActionEvent e) 
			{
				Integer tmpiCM = iMap.get(sColorManagement);
				String tmpstr = (String) iCMCombo.getSelectedItem();
				iTable.setValueAt(tmpstr, tmpiCM, 2);
			}
		}
		/**
		 * The action listener for the DestinationProfile drop-down
		 */	
		private class DestProfListener implements ActionListener 
		{ 
			/**
			 * Copies the chosen destination profile into the model at once; the Rendering Intent
			 * row reads it to choose between the BG CMS and ICC lists.
			 */
			public void actionPerformed(ActionEvent e) 
			{
				Integer tmpiDP = iMap.get(sDestinationProfile);
				String tmpstr = (String) iDestProfCombo.getSelectedItem();
				iTable.setValueAt(tmpstr, tmpiDP, 2);
			}
		}	
	}

	//
	// Cell renderer
	//
	public class CellRenderer extends DefaultTableCellRenderer
	{
		//
		// Constants.
		//
		private static final long serialVersionUID = 1L;
		//
		// Members
		protected Vector<String> yesno = new Vector<String>();
		/**
		 * Builds a new widget on every paint of a value cell, mirroring CellEditor, so unedited
		 * cells look like their editors. Lists come from the servers on each call. Rows outside
		 * the table get null.
		 */
		protected String[] colormanagement = {"Profile", "Strategy"};
		
		/*
		 * The constructor
		 */
		public CellRenderer()
		{
			yesno.add("Yes");
			yesno.add("No");
		}
		
		/**
		 * Get the overridden component
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object
		value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			Integer iRow = 0;
			//
			// MacroSet parameter
			//
			iRow = iMap.get(sMacroSet);
			// Each of the independent rows is enabled purely from its own checkbox.
			if (row == iRow.intValue()) 
			{
				JComboBox cb;
				cb = new JComboBox(GetMarks());
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null) 
				{
					if (enb.booleanValue()) 
					{
						cb.setEnabled(true);
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//
			// Single curve parameter
			//
			iRow = iMap.get(sSingleCurve);
			if (row == iRow.intValue()) 
			{
				JComboBox cb;
				cb = new JComboBox(GetDGCs((short) 1));
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null) 
				{
					if (enb.booleanValue()) 
					{
						cb.setEnabled(true);
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//
			// Automatic parameter
			//
			iRow = iMap.get(sAutomatic);
			if (row == iRow.intValue())
			{
				JComboBox cb;
				cb = new JComboBox(GetDGCs((short) 2));
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null) 
				{
					if (enb.booleanValue()) 
					{
						cb.setEnabled(true);
					} 
					else
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//
			// Boolean valued parameter.
			//
			iRow = iMap.get(sRightReading);
			if (row == iRow.intValue())
			{
				JComboBox cb;
				cb = new JComboBox(yesno);
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null) 
				{
					if (enb.booleanValue()) 
					{
						cb.setEnabled(true);
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			BG_TUnitFormat fmt = new BG_TUnitFormat();
			fmt.setPositiveSuffix("%");
			//
			// Vertical Scale parameter
			//
			iRow = iMap.get(sVScale);
			if (row == iRow.intValue())
			{
				BG_TNumericTextField tf = new BG_TNumericTextField(fmt);
				tf.setMax(1000.0);
				tf.setMin(10.0);
				// An empty value is drawn as 100 percent, but the model is not updated.
				if (value.equals("")) 
				{
					value = "100";
				}
				tf.setValue(Double.valueOf(value.toString()));
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb!= null)
				{
					if (enb.booleanValue())
					{
						tf.setEnabled(true);
					} 
					else 
					{
						tf.setEnabled(false);
					}
				}
				return tf;
			}
			//
			// Horizontal Scale parameter
			//
			iRow = iMap.get(sHScale);
			if (row == iRow.intValue())
			{
				BG_TNumericTextField tf = new BG_TNumericTextField(fmt);
				tf.setMax(1000.0);
				tf.setMin(10.0);
				if (value.equals(""))
				{
					value = "100";
				}
				tf.setValue(Double.valueOf(value.toString()));
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null)
				{
					if (enb.booleanValue())
					{
						tf.setEnabled(true);
					} 
					else 
					{
						tf.setEnabled(false);
					}
				}
				return tf;
			}
			//
			// Rotate parameter
			//
			iRow = iMap.get(sRotate);
			if (row == iRow.intValue())
			{
				JComboBox cb;
				cb = new JComboBox(sRotateValues);
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null)
				{
					if (enb.booleanValue())
					{
						cb.setEnabled(true);
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//
			// Composite parameter
			//
			iRow = iMap.get(sComposite);
			if (row == iRow.intValue())
			{
				JComboBox cb;
				cb = new JComboBox(yesno);
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null) 
				{
					if (enb.booleanValue()) 
					{
						cb.setEnabled(true);
					} 
					else
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//    	
			// Black And White parameter
			//
			iRow = iMap.get(sBlackAndWhite);
			if (row == iRow.intValue())
			{
				JComboBox cb;
				cb = new JComboBox(yesno);
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
				if (enb != null) 
				{
					if (enb.booleanValue()) 
					{
						cb.setEnabled(true);
					}
					else
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}

			// iRow is the Black & White row here; its value gates the colour rows below.
			String sBlackAndWhiteRow = (String) iTable.getValueAt(iRow,2);

			//
			// Color Management parameter
			//
			iRow = iMap.get(sColorManagement);
			if (row == iRow.intValue()) 
			{
				JComboBox cb;
				cb = new JComboBox(colormanagement);
				cb.setSelectedItem(value.toString());
				// Color Management is drawn disabled unless Black & White is "No"; its own
				// checkbox then decides.
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") || 
					sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
					if (enb != null) 
					{
						if (enb.booleanValue()) 
						{
							cb.setEnabled(true);
						}
						else 
						{
							cb.setEnabled(false);
						}
					}
				}
				return cb;
			}    	

			// iRow is the Color Management row; "Profile" or "" lets the profile rows follow their
			// checkboxes.
			String sColorManagementRow = (String) iTable.getValueAt(iRow,2);    	

			//
			// Source Profile parameter
			//
			iRow = iMap.get(sSourceProfile);
			if (row == iRow.intValue()) 
			{
				JComboBox cb;
				cb = new JComboBox();
				cb.setModel(new DefaultComboBoxModel(GetProfiles(sSource)));
				cb.setSelectedItem(value.toString());
				//This is for the enable/disable checkbox
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") || 
					sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile") || 
						sColorManagementRow.equalsIgnoreCase("")) 
					{
						Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
						if (enb != null) 
						{
							if (enb.booleanValue()) 
							{
								cb.setEnabled(true);
							} 
							else 
							{
								cb.setEnabled(false);
							}
						}
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//
			// Destination Profile parameter
			//
			iRow = iMap.get(sDestinationProfile);
			if (row == iRow.intValue()) 
			{
				JComboBox cb;
				cb = new JComboBox();
				cb.setModel(new DefaultComboBoxModel(GetProfiles(sDestination)));
				cb.setSelectedItem(value.toString());
				// Set default value if none
				if (value.toString().equalsIgnoreCase("")) 
				{
					String dPF = (String) cb.getSelectedItem();
					iTable.setValueAt(dPF, iRow, 2);
				}    			  		
				// This is for the enable/disable checkbox
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") || 
					sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile") || 
						sColorManagementRow.equalsIgnoreCase("")) 
					{
						Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
						if (enb != null) 
						{
							if (enb.booleanValue()) 
							{    			  	
								cb.setEnabled(true);
							} 
							else 
							{
								cb.setEnabled(false);
							}
						}
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}

			// Value of the Destination Profile row, used to choose the Rendering Intent list.
			String dProf = (String) iTable.getValueAt(iRow,2);

			//
			// Rendering Intent parameter
			//
			iRow = iMap.get(sRenderingIntent);
			if (row == iRow.intValue())
			{
				JComboBox cb;
				cb = new JComboBox();
				CMS_TProxy CMSProxy = Finder.getCMSServer();
				try
				{
					// Same rule as the editor: 0 selects the BG CMS list, 1 selects the ICC list,
					// and any other result or an exception leaves the combo empty.
					int ICCorBG = CMSProxy.IsICCProcess(dProf);
					if (ICCorBG == 0)
					{
						cb.setModel(BGCMS);
					}
					if (ICCorBG == 1)
					{
						cb.setModel(ICC);
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				cb.setSelectedItem(value.toString());	            
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") || 
					sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile") 
						|| sColorManagementRow.equalsIgnoreCase("")) 
					{
						Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
						if (enb != null) 
						{
							if (enb.booleanValue()) 
							{
								cb.setEnabled(true);
							} 
							else
							{
								cb.setEnabled(false);
							}
						}
					} 
					else
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//
			// Black Mapping parameter
			//
			iRow = iMap.get(sBlackMapping);
			if (row == iRow.intValue()) 
			{
				JComboBox cb;
				cb = new JComboBox(yesno);
				cb.setSelectedItem(value.toString());
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes")
					||sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					if (sColorManagementRow.equalsIgnoreCase("Profile") 
						|| sColorManagementRow.equalsIgnoreCase("")) 
					{
						Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
						if (enb != null) 
						{
							if (enb.booleanValue()) 
							{
								cb.setEnabled(true);
							} 
							else 
							{
								cb.setEnabled(false);
							}	        	
						}
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			//
			// Color Strategy parameter
			//
			iRow = iMap.get(sColorStrategy);
			if (row == iRow.intValue()) 
			{
				JComboBox cb;
				cb = new JComboBox();
				cb.setModel(new DefaultComboBoxModel(GetStrategies()));
				cb.setSelectedItem(value.toString());
				if (sBlackAndWhiteRow.equalsIgnoreCase("Yes") || 
					sBlackAndWhiteRow.equalsIgnoreCase("")) 
				{
					cb.setEnabled(false);
				} 
				else 
				{
					// Unlike the editor, the strategy combo is drawn enabled only when the mode is
					// exactly "Strategy".
					if (sColorManagementRow.equalsIgnoreCase("Strategy")) 
					{
						Boolean enb = (Boolean) iTable.getValueAt(iRow, 0);
						if (enb != null) 
						{
							if (enb.booleanValue()) 
							{
								cb.setEnabled(true);
							} 
							else 
							{
								cb.setEnabled(false);
							}
						}
					} 
					else 
					{
						cb.setEnabled(false);
					}
				}
				return cb;
			}
			// Reached only for rows outside the fifteen known ones, which the table does not have.
			return null;
		}
	}

	/**
	 * Decides whether a row's checkbox may be ticked. The six colour rows are blocked while the
	 * Black & White row is unticked or its value is "Yes" or "". The profile, intent and mapping
	 * rows and the strategy row are blocked while Color Management is unticked. The profile,
	 * intent and mapping rows are also blocked in "Strategy" mode, and the strategy row in
	 * "Profile" or "" mode. Rendering Intent is blocked while Destination Profile is unticked. A
	 * blocked row gets this class's own disabled, unticked box; other rows fall through to the
	 * normal editing path.
	 */
	public class CheckEditor extends DefaultCellEditor
	{
		//
		// Constants.
		//
		private static final long serialVersionUID = 1L;
		//
		// Members
		JCheckBox checkBox = new JCheckBox();

		public CheckEditor() 
		{
			super(new JCheckBox());
			setClickCountToStart(1);
		}

		/**
		 * Gets the cell editor component
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
		boolean isSelected, int row, int column) 
		{
			if(value instanceof Boolean)
			{
				Integer iBandW = iMap.get(sBlackAndWhite);
				Integer iCMan = iMap.get(sColorManagement);
				Integer iSPr = iMap.get(sSourceProfile);
				Integer iDPr = iMap.get(sDestinationProfile);
				Integer iRI = iMap.get(sRenderingIntent);
				Integer iBM = iMap.get(sBlackMapping);
				Integer iCS = iMap.get(sColorStrategy);
				String sBW = (String)iTable.getValueAt(iBandW,2);
				String sCM = (String)iTable.getValueAt(iCMan,2);
				Boolean BandWenb = (Boolean) iTable.getValueAt(iBandW,0);
				// The colour rows are Color Management, Source Profile, Destination Profile,
				// Rendering Intent, Black Mapping and Color Strategy. Unboxing relies on column 0
				// always holding a Boolean.
				if ((row == iCMan || row == iSPr || row == iDPr ||
					row == iRI || row == iBM || row == iCS) && !BandWenb)
				{
					checkBox.setSelected(false);
					checkBox.setEnabled(false);
					return checkBox;				
				}
				else if (((row == iCMan || row == iSPr || row == iDPr ||
					row == iRI || row == iBM || row == iCS) && 
					(sBW.equalsIgnoreCase("Yes") || sBW.equalsIgnoreCase(""))))
				{
						checkBox.setSelected(false);
						checkBox.setEnabled(false);
						return checkBox;				
				}
				else
				{
					
					Boolean CManenb = (Boolean) iTable.getValueAt(iCMan,0);
					if ((row == iSPr || row == iDPr || row == iRI || row == iBM 
							|| row == iCS)&& !CManenb)
					{
						checkBox.setSelected(false);
						checkBox.setEnabled(false);
						return checkBox;					
					}
					else
					{
						if (((row == iSPr || row == iDPr || row == iRI || 
							row == iBM) && sCM.equalsIgnoreCase("Strategy")))
						{
							checkBox.setSelected(false);
							checkBox.setEnabled(false);
							return checkBox;								
						}					
						else if (row == iCS && (sCM.equalsIgnoreCase("Profile")
							|| sCM.equalsIgnoreCase("")))
						{
							checkBox.setSelected(false);
							checkBox.setEnabled(false);
							return checkBox;								
						}
						else
						{
							Boolean DPenb = (Boolean) iTable.getValueAt(
								iDPr,0);
							if(row == iRI && !DPenb)
							{
								checkBox.setSelected(false);
								checkBox.setEnabled(false);
								return checkBox;																	
							}
							else
							{
								return super.getTableCellEditorComponent(
								table, value, isSelected, row, column);
							}
						}
					}
				}
			}
			else
			return super.getTableCellEditorComponent(
			table, value, isSelected, row, column);

		}	
	}	

	/**
	 * Draws each checkbox and also enforces the rules CheckEditor uses by writing into the model.
	 * Blocked rows are unticked, empty profile values get the first list entry, and an intent
	 * missing from the current list is replaced. Each write fires an update and a repaint, so the
	 * table settles after a few paints. Only boxes that are currently ticked are cleared, which
	 * avoids firing events that change nothing.
	 */
	public class CheckRenderer extends DefaultTableCellRenderer
	{
		//
		// Constants.
		//
		private static final long serialVersionUID = 1L;
		//
		// Members
		JCheckBox checkBox = new JCheckBox();

		public CheckRenderer() 
		{
		}

		/**
		 * Gets the table cell renderer component
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object
		value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			if(value instanceof Boolean)
			{
				Integer iBandW = iMap.get(sBlackAndWhite);
				Integer iCMan = iMap.get(sColorManagement);
				Integer iSPr = iMap.get(sSourceProfile);
				Integer iDPr = iMap.get(sDestinationProfile);
				Integer iRI = iMap.get(sRenderingIntent);
				Integer iBM = iMap.get(sBlackMapping);
				Integer iCS = iMap.get(sColorStrategy);
				String sBW = (String)iTable.getValueAt(iBandW,2);
				String sCM = (String)iTable.getValueAt(iCMan,2);
				Boolean BandWenb = (Boolean) iTable.getValueAt(iBandW,0);
				if ((row == iCMan || row == iSPr || row == iDPr || row == iRI 
							|| row == iBM || row == iCS) && !BandWenb)
				{
					checkBox.setSelected(false);
					checkBox.setEnabled(false);
					// Painting any one colour row clears all six checkboxes together once Black &
					// White is unticked.
					if ((Boolean)iTable.getValueAt(iCMan,0))
						iTable.setValueAt(Boolean.valueOf(false), 
							iCMan, 0);
					if ((Boolean)iTable.getValueAt(iSPr,0))
						iTable.setValueAt(Boolean.valueOf(false), 
							iSPr, 0);
					if ((Boolean)iTable.getValueAt(iDPr,0))
						iTable.setValueAt(Boolean.valueOf(false), 
							iDPr, 0);
					if ((Boolean)iTable.getValueAt(iRI,0))
						iTable.setValueAt(Boolean.valueOf(false), 
							iRI, 0);
					if ((Boolean)iTable.getValueAt(iBM,0))
						iTable.setValueAt(Boolean.valueOf(false), 
							iBM, 0);
					if ((Boolean)iTable.getValueAt(iCS,0))
						iTable.setValueAt(Boolean.valueOf(false), 
							iCS, 0);
					return checkBox;				
				}
				else if (((row == iCMan || row == iSPr || row == iDPr || row == iRI || 
							row == iBM || row == iCS) && 
					(sBW.equalsIgnoreCase("Yes") || sBW.equalsIgnoreCase(""))))
				{
						// Same clearing when Black & White is "Yes" or not chosen yet.
						checkBox.setSelected(false);
						checkBox.setEnabled(false);
						if ((Boolean)iTable.getValueAt(iCMan,0))
							iTable.setValueAt(Boolean.valueOf(false), 
								iCMan, 0);
						if ((Boolean)iTable.getValueAt(iSPr,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iSPr, 0);
						if ((Boolean)iTable.getValueAt(iDPr,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iDPr, 0);
						if ((Boolean)iTable.getValueAt(iRI,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iRI, 0);
						if ((Boolean)iTable.getValueAt(iBM,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iBM, 0);
						if ((Boolean)iTable.getValueAt(iCS,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iCS, 0);
						return checkBox;				
				}
				else
				{
					Boolean CManenb = (Boolean) iTable.getValueAt(iCMan,0);
					if ((row == iSPr || row == iDPr || row == iRI || row == iBM 
						|| row == iCS) && !CManenb)
					{
						// With Color Management unticked, the five rows that depend on it are all
						// cleared; the Color Management row itself is left alone.
						checkBox.setSelected(false);
						checkBox.setEnabled(false);
						if ((Boolean)iTable.getValueAt(iSPr,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iSPr, 0);
						if ((Boolean)iTable.getValueAt(iDPr,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iDPr, 0);
						if ((Boolean)iTable.getValueAt(iRI,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iRI, 0);
						if ((Boolean)iTable.getValueAt(iBM,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iBM, 0);
						if ((Boolean)iTable.getValueAt(iCS,0))
							iTable.setValueAt(Boolean.valueOf(false), 
							iCS, 0);
						return checkBox;					
					}
					else
					{
						// Color management enabled but no mode chosen yet: default to Profile
						if ((row == iSPr || row == iDPr || row == iRI || row == iBM 
							|| row == iCS) && CManenb && sCM.equalsIgnoreCase(""))
						{
							iTable.setValueAt("Profile", iCMan, 2);
						}
						// In "Strategy" mode the four profile-based rows are cleared, leaving only
						// Color Strategy available.
						if (((row == iSPr || row == iDPr || row == iRI || row == iBM) 
						&& sCM.equalsIgnoreCase("Strategy")))
						{
							checkBox.setSelected(false);
							checkBox.setEnabled(false);
							if ((Boolean)iTable.getValueAt(iSPr,0))
								iTable.setValueAt(Boolean.valueOf(false), 
								iSPr, 0);
							if ((Boolean)iTable.getValueAt(iDPr,0))
								iTable.setValueAt(Boolean.valueOf(false), 
								iDPr, 0);
							if ((Boolean)iTable.getValueAt(iRI,0))
								iTable.setValueAt(Boolean.valueOf(false), 
								iRI, 0);
							if ((Boolean)iTable.getValueAt(iBM,0))
								iTable.setValueAt(Boolean.valueOf(false), 
								iBM, 0);
							return checkBox;								
						}					
						else if (row == iCS && (sCM.equalsIgnoreCase("Profile")
							|| sCM.equalsIgnoreCase("")))
						{
							// In "Profile" mode, or with no mode chosen, only the strategy row is
							// cleared.
							checkBox.setSelected(false);
							checkBox.setEnabled(false);
							if ((Boolean)iTable.getValueAt(iCS,0))
								iTable.setValueAt(Boolean.valueOf(false), 
								iCS, 0);
								return checkBox;								
						}
						else
						{
							// With Color Management and Source Profile both ticked and the source
							// value empty, the first entry of the sorted source list is stored.
							Boolean SPenb = (Boolean) iTable.getValueAt(
							iSPr,0);
							String SP = "";
							if (iTable.getValueAt(iSPr,2) != null)
							SP = iTable.getValueAt(iSPr,2).toString();
							if (CManenb && SPenb)
								if (SP.equals(""))
								{
									Vector SPV = GetProfiles(sSource);
									if (SPV != null && !SPV.isEmpty())
									iTable.setValueAt(
									((String)SPV.elementAt(0)).toString(), 
									iSPr, 2);
								}
							Boolean DPenb = (Boolean) iTable.getValueAt(
							iDPr,0);
							String DP = "";
							if (iTable.getValueAt(iDPr,2) != null)
							DP = iTable.getValueAt(iDPr,2).toString();
							// Same default for the destination profile. DP is updated too, so the
							// process-type query below uses the newly stored value.
							if (CManenb && DPenb && DP.equals(""))
							{
								Vector DPV = GetProfiles(sDestination);
								if (DPV != null && !DPV.isEmpty())
								{
									DP = ((String)DPV.elementAt(0)).toString();
									iTable.setValueAt(DP, iDPr, 2);
								}
							}
							Integer ICCorBG = 0;
							CMS_TProxy CMSProxy = Finder.getCMSServer();
							try
							{
								ICCorBG = CMSProxy.IsICCProcess(DP);
								
							}
							catch (Exception e)
							{
								// keep the BG CMS intents on failure
							}		
							Boolean RIenb = (Boolean) iTable.getValueAt(
							iRI,0);
							// With both Destination Profile and Rendering Intent checked, the
							// intent value is set to the first entry of the BG CMS list (result 0)
							// or the ICC list (result 1) when its current value is not in that list. Other results
							// leave it as it is.
							if ((DPenb) && (RIenb))
							{
								// getIndexOf matches by equals. An intent already in the list is
								// kept, and one that is missing is replaced by the first entry, or
								// by null if the list is empty.
								if (ICCorBG.intValue() == 0 && BGCMS.getIndexOf(iTable.getValueAt(iRI, 2)) < 0)
								{
									iTable.setValueAt(BGCMS.getElementAt(0), iRI, 2);
								}
								if (ICCorBG.intValue() == 1 && ICC.getIndexOf(iTable.getValueAt(iRI, 2)) < 0)
								{
									iTable.setValueAt(ICC.getElementAt(0), iRI, 2);
								}
							}
							// Rendering Intent cannot stay ticked without Destination Profile, so
							// it is cleared here.
							if(row == iRI && !DPenb)
							{
								checkBox.setSelected(false);
								checkBox.setEnabled(false);
								if ((Boolean)iTable.getValueAt(iRI,0))
									iTable.setValueAt(Boolean.valueOf(false), 
									iRI, 0);
								return checkBox;																	
							}
							else
							{
								// Normal case: the box shows the model's value and can be clicked.
								checkBox.setSelected(((Boolean) value).booleanValue());
								checkBox.setEnabled(true);
								return checkBox;
							}
						}
					}
				}
			}
			// Non-Boolean values fall back to a plain text label, with null drawn as empty text.
			return super.getTableCellRendererComponent(table, 
			(value == null) ? "" : value.toString(), isSelected, hasFocus, row, column);
		}	
	}

	/**
	 * Update
	 */
	@Override
	public void tableChanged(TableModelEvent arg0)
	{
		// Setting the unchanged row height still resizes and repaints the table, so every renderer
		// runs again and the dependency rules are re-applied after each checkbox or value change.
		// It also resets any per-row heights to the single uniform height.
		if (arg0.getColumn() == 0 || arg0.getColumn() == 2) 
		{
			int j = iTable.getRowHeight();

			iTable.setRowHeight(j);
		}
	}
}
