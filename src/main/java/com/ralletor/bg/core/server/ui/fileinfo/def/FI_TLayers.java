/*
 * Shows a file's layers in a table with icon columns for printable and locked state, a name column
 * and, for PDF input only, a processing-step column. SetData sets isPDFPlus from the info "Type"
 * before calling Fill. Fill prefers the "LayersTree" vector, shown through LayerTreeDataModel,
 * over the "Layers" vector, shown through LayerDataModel. Both models flatten nested layer
 * hashtables into indented rows through ConvertTreeToFlat. The column classes decide whether
 * StringRenderer or IconRenderer draws a cell. getInfoAsElement needs a model from a successful
 * Fill; it writes one XML element per row and points to SVG icon files written to the user home
 * directory.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FI_TLayers extends FI_ITab
{

	/**
	 * Registers the "tgc" localization database, which supplies the "tgc.processingstep.*" keys. A
	 * failure is only printed, so the class still loads.
	 */
	static
	{
		try { Loc.addDatabase("tgc"); } 
		catch( Throwable e ) { e.printStackTrace(); }
	}

	private final static BG_TImageIcon	sPrintableIcon	= BG_TImageIcon.LoadImageFor("layer_printable_1");
	private final static BG_TImageIcon	sHalfPrintableIcon	= BG_TImageIcon.LoadImageFor("layer_printable_2");
	private final static BG_TImageIcon	sLockedIcon		= BG_TImageIcon.LoadImageFor("layer_locked");
	private final static BG_TImageIcon	sNotPrintableIcon = BG_TImageIcon.LoadImageFor("layer_printable_0");

	/**
	 * Column indices shared by both models and both renderers.
	 */
	private final static short	sColPrintable	= 0;
	private final static short	sColLocked		= 1;
	private final static short	sColName		= 2;
	private final static short  sColProcStep	= 3;

	/**
	 * With 3 columns the processing-step column (index 3) is hidden; 4 shows it.
	 */
	private final static short	sColCount		= 3;
	private final static short	sColCountPlus	= 4;

	/**
	 * Keys of the source layer hashtables. The flattened rows store group and type under
	 * "ProcStepsGroup" and "ProcStepsType" instead.
	 */
	private final static String sKeyName = "Name";
	private final static String sKeyLocked = "Locked";
	private final static String sKeyPrintable = "Printable";
	private final static String sKeyPrintableParent = "PrintableParent";
	private final static String sKeyPSGroup = "ProcStepGroup";
	private final static String sKeyPSType  = "ProcStepType";
	private final static String sKeySublayers = "SubLayers";

	LayerDataModel iModel;
	JTable iTable;

	FI_IData iData;
	JPanel iPanel;

	BG_TSortTableHeaderRenderer iHeaderRenderer;

	/**
	 * Read on every getColumnCount call of either model, so it must be set before Fill installs
	 * the model.
	 */
	boolean isPDFPlus = false;

	public FI_TLayers()
	{
		super();
		Build();
	}

	@Override
	public boolean SetData(FI_IData inData)
	{
		iData = inData;

		// Reset first so that a PDF loaded earlier does not leave the extra column on for other
		// file types.
		isPDFPlus = false;
		if (iData != null)
		{
			Hashtable info = (Hashtable)iData.getInfo();
			if (info != null)
			{
				if ("PDF".equals((String)info.get("Type")))
				{
					isPDFPlus = true;
				}
			}
		}

		return Fill();
	}

	@Override
	public String getName()
	{
		return Loc.translate("fi.name.LAYERS");
	}

	@Override
	public JPanel getPanel()
	{
		return iPanel;
	}

	@Override
	public void SetUnit(int inUnit)
	{
	}

	private void Build()
	{
		iPanel = new JPanel();
		iTable = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);
		iTable.getTableHeader().setReorderingAllowed(false);
		
		// Picked through each model's getColumnClass: String columns get padded text, Boolean
		// columns get icons.
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		iTable.setDefaultRenderer(Boolean.class, new IconRenderer());
		
		// The two icon columns have blank names, so the header shows these icons instead.
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
		iHeaderRenderer.setIconHeader(sColPrintable, sPrintableIcon);
		iHeaderRenderer.setIconHeader(sColLocked, sLockedIcon);
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
				
		JScrollPane s = new JScrollPane(iTable);
		// Makes the empty area below the last row match the table background.
		s.getViewport().setBackground(iTable.getBackground());
		
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		iPanel.add(s, gbc);
	}

	private boolean Fill()
	{
		Hashtable root = (Hashtable)iData.getInfo();
		Object tree = root.get("LayersTree");
		// The tree is preferred; the flat "Layers" list is used only when the tree is absent, is
		// not a Vector or is empty.
		if (tree != null && tree instanceof Vector && ((Vector)tree).size() > 0)
		{
			iModel = new LayerTreeDataModel((Vector)tree);
			iTable.setModel(iModel);
			iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
			for (int i = 0; i < iTable.getColumnCount(); i++)
			{
				// Preferred widths are 22, 22, 1000 and (for PDF) 1000 pixels, and the last column
				// cannot be resized.
				iTable.getColumnModel().getColumn(i).setPreferredWidth(iModel.getColumnWidth(i));
			}
			iTable.getColumnModel().getColumn(iTable.getColumnCount()-1).setResizable(false);
			return true;
		}

		Object layers = root.get("Layers");
		if (layers != null && layers instanceof Vector && ((Vector)layers).size() > 0)
		{
			iModel = new LayerDataModel((Vector)layers, true);
			iTable.setModel(iModel);
		    iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));

		    for (int i = 0; i < iTable.getColumnCount(); i++)
		    {
		      iTable.getColumnModel().getColumn(i).setPreferredWidth(iModel.getColumnWidth(i));
		    }
		    iTable.getColumnModel().getColumn(iTable.getColumnCount()-1).setResizable(false);
		    return true;
		}
		else
		{
			return false;
		}
	}

	public void BGFree()
	{
	}
	
	/**
	 * Flattens depth-first: each layer is followed directly by its sublayers. Locked defaults to
	 * false and Printable to true. pParentLayerPrintable is true only when every ancestor is
	 * printable, and it is stored as PrintableParent only on sublayers that have an explicit
	 * Printable key.
	 */
	private Vector<Hashtable> ConvertTreeToFlat(Vector pTreeLayers, int pSubLayer, boolean pParentLayerPrintable)
	{
		Vector<Hashtable> result = new Vector<Hashtable>();

		for (int i = 0; i < pTreeLayers.size(); i++)
		{
			Hashtable layer = (Hashtable)pTreeLayers.get(i);
			if (layer != null)
			{
				boolean printable = true;
				Hashtable hash = new Hashtable();
				String layerName = (String)layer.get(sKeyName);
				// A layer at depth d gets d runs of three spaces and then an arrow: "Text" at
				// depth 2 becomes "      → Text".
				if (pSubLayer > 0)
				{
					layerName = "\u2192 ".concat(layerName);
					for (int j = 0; j < pSubLayer; j++)
					{
						layerName = "   ".concat(layerName);
					}
				}
				hash.put(sKeyName, layerName);
				if (layer.containsKey(sKeyLocked))
				{
					hash.put(sKeyLocked, layer.get(sKeyLocked));
				}
				else
				{
					hash.put(sKeyLocked, false);
				}
				if (layer.containsKey(sKeyPrintable))
				{
					// The Printable value must be a Boolean; it feeds the parent flag passed to
					// this layer's sublayers.
					printable = (Boolean)layer.get(sKeyPrintable);
					hash.put(sKeyPrintable, layer.get(sKeyPrintable));
					if (pSubLayer > 0) 
					{ 
						hash.put(sKeyPrintableParent, pParentLayerPrintable);
					}
				} 
				else 
				{
					hash.put(sKeyPrintable, true);
				}
				/* Processing Steps Group and Type Data */
				if (layer.containsKey(sKeyPSGroup))
				{
					hash.put("ProcStepsGroup", layer.get(sKeyPSGroup));
				}
				if (layer.containsKey(sKeyPSType))
				{
					hash.put("ProcStepsType", layer.get(sKeyPSType));
				}
				result.add(hash);
				Vector subLayers = (Vector)layer.get(sKeySublayers);
				if (subLayers != null && subLayers.size() > 0)
				{
					// Children receive true only if this layer's parent flag and its own printable
					// value are both true, so a non-printable layer marks all of its descendants.
					result.addAll(ConvertTreeToFlat(subLayers, pSubLayer+1, (pParentLayerPrintable && printable)));
				}
			}

		}
		return result;
	}

	public class StringRenderer extends DefaultTableCellRenderer
	{
		public StringRenderer()
		{
		}

		@Override
		public Component getTableCellRendererComponent(JTable inTable, Object inValue, boolean isSelected, boolean hasFocus, int inRow, int inColumn)
		{
			super.getTableCellRendererComponent(inTable, inValue, isSelected, hasFocus, inRow, inColumn);
			// Adds 3 px of horizontal padding inside the border the superclass just set; it is
			// rebuilt on every call because the renderer component is reused.
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
			setText((String)inValue);
			return this;
		}
	}

	public class IconRenderer extends DefaultTableCellRenderer
	{
		public IconRenderer()
		{

		}

		@Override
		public Component getTableCellRendererComponent(JTable inTable, Object inValue, boolean isSelected, boolean hasFocus, int inRow, int inColumn)
		{

			// Called for both Boolean columns; the superclass sets the colors and the text is
			// cleared below so no "true" or "false" appears.
			super.getTableCellRendererComponent(inTable, inValue, isSelected, hasFocus, inRow, inColumn);
			if (inColumn == sColPrintable)
			{
				// A Boolean picks the printable or not-printable icon. Any other value, such as
				// the null from LayerTreeDataModel, shows the half-printable icon.
				if (inValue instanceof Boolean)
				{
					if ((Boolean)inValue)
					{
						setIcon(sPrintableIcon);
						System.out.println("Row: " + inRow + " = P");
					}
					else
					{
						setIcon(sNotPrintableIcon);
						System.out.println("Row: " + inRow + " = N");
					}
				}
				else
				{
					setIcon(sHalfPrintableIcon); 
					System.out.println("Row: " + inRow + " = -");
				}
			}
			else if (inColumn == sColLocked)
			{
				if (inValue instanceof Boolean && (Boolean)inValue)
				{
					setIcon(sLockedIcon);
				}
				else
				{
					setIcon(null);
				}
			}
			else
			{
				setIcon(null);
			}
			setHorizontalAlignment(JLabel.CENTER);
			setVerticalAlignment(JLabel.CENTER);
			setText(null);
			return this;
		}
	}

	public class LayerDataModel extends BG_ISortTableModel
	{
		public LayerDataModel(Vector pLayers, boolean PSSection)
		{			
			super();
			super.setTableData(ConvertTreeToFlat(pLayers, 0, true), PSSection);
		}
		
		/**
		 * Looks up "tgc.processingstep." plus the lower-cased value; when translate returns the
		 * key unchanged, the raw value is shown instead.
		 */
		protected String getLocalizedProcessingStep(String value)
		{
			String key = "tgc.processingstep." + value.toLowerCase();
			String localized = Loc.translate(key);
			if (localized.equals(key)) 
			{ 
				localized = value; 
			}
			return localized;
		}

		@Override
		public Object getRealValueAt(int inRow, int inCol)
		{
			if (iTableData == null)
			{
				return null;
			}
			// inRow must index an existing flattened row.
			Hashtable hash = (Hashtable)iTableData.elementAt(inRow);
			switch (inCol)
			{
				case sColPrintable:
					return hash.get(sKeyPrintable);
				case sColLocked:
					return hash.get(sKeyLocked);
				case sColName:
					return (String)hash.get(sKeyName);
				// No group key gives "", and an empty group gives "-". Otherwise the localized
				// group is shown, followed by " - " and the localized type when a non-empty type
				// exists.
				case sColProcStep:
				{
					if (!hash.containsKey("ProcStepsGroup"))
					{
						return "";
					}
					String processingStep = (String)hash.get("ProcStepsGroup");					
					if (processingStep.isEmpty())
					{
						return "-";
					}
					processingStep = getLocalizedProcessingStep(processingStep);
					if (hash.containsKey("ProcStepsType"))
					{
						String processingType = (String)hash.get("ProcStepsType");
						if (!processingType.isEmpty())
						{
							processingStep += " - " + getLocalizedProcessingStep(processingType);
						}
					}
					return processingStep;
				}				
				default: 
					return null;
			}
		}

		public Vector saveSelected(int[] inSelection)
		{
			return null;
		}

		public void setSelected(Vector inSelList, JTable inTable)
		{
		}

		public boolean sortingAllowed(int inCol)
		{
			return false;
		}

		/**
		 * Gives 4 columns only for PDF input, read through the outer isPDFPlus.
		 */
		public int getColumnCount()
		{
			return (isPDFPlus) ? sColCountPlus : sColCount;
		}

		public String getColumnName(int inCol)
		{
			switch (inCol)
			{
				case sColPrintable:
					return " ";
				case sColLocked:
					return " ";
				case sColName:
					return Loc.translate("fi.layers.name");
				case sColProcStep:
					return Loc.translate("fi.layers.procstep");
				default: 
					return " ";
			}
		}

		public int getColumnWidth(int inCol)
		{
			switch (inCol)
			{
				case sColPrintable:
					return 22;
				case sColLocked:
					return 22;
				case sColName:
					return 1000;
				case sColProcStep:
					return 1000;
				default: 
					return 0;
			}
		}

		@Override
		public Class getColumnClass(int columnIndex)
		{
			// Columns 2 and 3 get StringRenderer, and every other column gets IconRenderer.
			if (columnIndex == sColName || columnIndex == sColProcStep)
			{
				return String.class;
			}
			else
			{
				return Boolean.class;
			}
		}
	}

	/**
	 * Differs from LayerDataModel only in the printable column, which also takes the ancestors
	 * into account.
	 */
	public class LayerTreeDataModel extends FI_TLayers.LayerDataModel
	{
		public LayerTreeDataModel(Vector inLayers)
		{
			super(inLayers, false);
		}

		@Override
		public Object getRealValueAt(int inRow, int inCol)
		{
			if (iTableData == null)
			{
				return null;
			}
			Hashtable hash = (Hashtable)iTableData.elementAt(inRow);
			switch (inCol)
			{
			// A row without PrintableParent, or whose ancestors are all printable, shows its own
			// flag. Under a non-printable ancestor, a printable layer yields null (half icon) and
			// a non-printable one yields false.
			case sColPrintable:
				if (hash.get(sKeyPrintableParent) != null)
				{
					if ((Boolean)hash.get(sKeyPrintableParent))
					{
						return hash.get(sKeyPrintable);
					}
					else
					{
						return ((Boolean)hash.get(sKeyPrintable))? null:false;
					}
				}
				else
				{
					return hash.get(sKeyPrintable);
				}
			case sColLocked:
				return hash.get(sKeyLocked);
			case sColName:
				return (String)hash.get(sKeyName);
			case sColProcStep:
			{
				if (!hash.containsKey("ProcStepsGroup"))
				{
					return "";
				}
				String processingStep = (String)hash.get("ProcStepsGroup");					
				if (processingStep.isEmpty())
				{
					return "-";
				}
				processingStep = getLocalizedProcessingStep(processingStep);
				if (hash.containsKey("ProcStepsType"))
				{
					String processingType = (String)hash.get("ProcStepsType");
					if (!processingType.isEmpty())
					{
						processingStep += " - " + getLocalizedProcessingStep(processingType);
					}
				}
				return processingStep;
			}
			default: 
				return null;
			}
		}

		public Vector saveSelected(int[] inSelection)
		{
			return null;
		}

		public void setSelected(Vector inSelList, JTable inTable)
		{
		}

		public boolean sortingAllowed(int inCol)
		{
			return false;
		}

		public int getColumnCount()
		{
			return (isPDFPlus) ? sColCountPlus : sColCount;
		}

		public String getColumnName(int inCol)
		{
			switch (inCol)
			{
				case sColPrintable:
					return " ";
				case sColLocked:
					return " ";
				case sColName:
					return Loc.translate("fi.layers.name");
				case sColProcStep:
					return Loc.translate("fi.layers.procstep");
				default: 
					return " ";
			}
		}

		public int getColumnWidth(int inCol)
		{
			switch (inCol)
			{
				case sColPrintable:
					return 22;
				case sColLocked:
					return 22;
				case sColName:
					return 1000;
				case sColProcStep:
					return 1000;
				default: 
					return 0;
			}
		}

		@Override
		public Class getColumnClass(int columnIndex)
		{
			if (columnIndex == sColName || columnIndex == sColProcStep)
			{
				return String.class;
			}
			else
			{
				return Boolean.class;
			}
		}
	}
	
	/**
	 * Draws the icon onto a Batik SVG canvas of the icon's size and writes it as UTF-8 to
	 * pFileName in the user home directory. Returns the file's canonical path, or null when the
	 * icon has no image or any exception occurs.
	 */
	private String CreateSVGImage(BG_TImageIcon pIcon, String pFileName)
	{
		String result = null;
		
		try
		{
			Image		image		= pIcon.getImage();
			
			if (image == null)
				return null;
			
			DOMImplementation impl = GenericDOMImplementation.getDOMImplementation();
			Document	document = impl.createDocument(null, "svg", null);

			SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
			svgGenerator.setSVGCanvasSize(new Dimension(pIcon.getIconWidth(), pIcon.getIconHeight()));
			svgGenerator.drawImage(image, null, null);

			String		path = System.getProperty("user.home");
			File		file = new File(path, pFileName);

			// The temporary file is removed when the JVM exits normally, so the returned path
			// stays valid only for this session.
			file.deleteOnExit();

			FileOutputStream os = new FileOutputStream(file);
			Writer out = new OutputStreamWriter(os, "UTF-8");
			svgGenerator.stream(out, false);
			out.close();

			result = file.getCanonicalPath();
			
		} catch (Exception e)		{
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	/**
	 * Requires iModel from a successful Fill. The "processingstep" element is written only for PDF
	 * input, and "locked" only for locked rows.
	 */
	@Override
	public Element getInfoAsElement(Document document)
	{		
		// Create SVG images first.
		String printableName = CreateSVGImage(sPrintableIcon, "temp_fileinfo_printable" + ".svg");
		CreateSVGImage(sHalfPrintableIcon, "temp_fileinfo_halfprintable" + ".svg");
		String lockedName = CreateSVGImage(sLockedIcon, "temp_fileinfo_locked" + ".svg");
		String notPrintableName = CreateSVGImage(sNotPrintableIcon, "temp_fileinfo_notprintable" + ".svg");
		
		Element layersElem = document.createElement("layers");
		
		int numRows = iModel.getRowCount();		
		for (int r = 0; r < numRows; r++)
		{
			Element layerElem = document.createElement("layer");
			
			appendTextElement(document, layerElem, "name", String.valueOf(iModel.getRealValueAt(r, sColName)));

			if(isPDFPlus)
			{
				appendTextElement(document, layerElem, "processingstep", String.valueOf(iModel.getRealValueAt(r, sColProcStep)));	
			}
			
			String printableIcon = "";
			// A Boolean maps to the printable or not-printable SVG path. A null (half-printable)
			// value leaves the element text empty.
			Object printable = iModel.getRealValueAt(r, sColPrintable);
			if (printable instanceof Boolean)
			{
				printableIcon = ((printable.equals(Boolean.TRUE))?printableName:notPrintableName);
			}
			appendTextElement(document, layerElem, "printable", printableIcon);
			
			Object locked = iModel.getRealValueAt(r, sColLocked);
			if (locked instanceof Boolean && locked.equals(Boolean.TRUE))
			{
				appendTextElement(document, layerElem, "locked", lockedName);					
			}
			
			layersElem.appendChild(layerElem);
		}
		return layersElem;
	}
	
	/**
	 * Same helper as in the other tab: appends a child element holding textContent to root.
	 */
	private void appendTextElement(Document document, Element root, String tagName, String textContent)
	{
		Element textElement = document.createElement(tagName);
		textElement.appendChild(document.createTextNode(textContent));
		root.appendChild(textElement);
	}


}
