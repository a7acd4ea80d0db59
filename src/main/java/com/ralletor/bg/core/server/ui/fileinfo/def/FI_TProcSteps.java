/*
 * Shows a file's processing steps in a two-column Swing table, with a printable-state icon and an
 * indented step name, and exports the same steps as XML elements. SetData stores the data source
 * and calls Fill, which reads the "ProcessingSteps" list from the info hashtable and installs a
 * ProcStepDataModel with its column widths. The model sorts the raw entries by a fixed group
 * order, adds a header row per group, and clears the printable state wherever entries disagree, so
 * the renderer shows a not-equal icon there. getInfoAsElement walks the sorted raw entries and
 * needs Fill to have built a model first.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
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
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FI_TProcSteps extends FI_ITab

{
	/**
	 * Loaded once in the static block: the two printable icons mark true and false cells, and the
	 * not-equal icon marks a printable cell whose value is not a Boolean.
	 */
	private static final BG_TImageIcon sPrintableIcon;
	private static final BG_TImageIcon sNotPrintableIcon;
	private static final BG_TImageIcon sNotEqualIcon;

	/**
	 * Column indexes; sColCount is the number of columns the model reports.
	 */
	private static final short sColPrintable = 0; 
	private static final short sColProcStep = 1;
	private static final short sColCount = 2;
	
	/**
	 * Prefix that indents type rows under their group row in the step column.
	 */
	private static final String sIndent = "        ";

	/**
	 * A failure to register the "tgc" database is only printed, so the icons still load and the
	 * class is still usable.
	 */
	static
	{
		try
		{
			Loc.addDatabase("tgc");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		sPrintableIcon = BG_TImageIcon.LoadImageFor("layer_printable_1");			
		sNotPrintableIcon = BG_TImageIcon.LoadImageFor("layer_printable_0");
		sNotEqualIcon = BG_TImageIcon.LoadImageFor("not_equal");
	}
	
	ProcStepDataModel iModel;
	JTable iTable;
	FI_IData iData;
	JPanel iPanel;

	BG_TSortTableHeaderRenderer iHeaderRenderer;
	
	/**
	 * The panel and empty table exist from construction on; rows arrive later through SetData.
	 */
	public FI_TProcSteps()
	{
		Build();
	}
	
	@Override
	public boolean SetData(FI_IData Pn_pData)
	{
		iData = Pn_pData;
		return Fill();
	}

	@Override
	public String getName()
	{
		return Loc.translate("fi.name.PROCESSINGSTEPS");
	}

	@Override
	public JPanel getPanel()
	{
		return iPanel;
	}

	/**
	 * Units do not change anything shown in this tab.
	 */
	@Override
	public void SetUnit(int Pn_pUnit)
	{
	}

	/**
	 * The String renderer serves the step column and the Boolean renderer the printable column,
	 * matching getColumnClass; the header draws the printable icon above column 0.
	 */
	private void Build()
	{
		iPanel = new JPanel();
		iTable = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(sColCount);
		iTable.setColumnSelectionAllowed(false);
		iTable.getTableHeader().setReorderingAllowed(false);
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		iTable.setDefaultRenderer(Boolean.class, new IconRenderer());
		
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
		iHeaderRenderer.setIconHeader(sColPrintable, sPrintableIcon);
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);
		
		JScrollPane scroll = new JScrollPane(iTable);
		// Matching the viewport to the table keeps the area below the last row the same color as
		// the rows.
		scroll.getViewport().setBackground(iTable.getBackground());
		
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		iPanel.add(scroll, gbc);
	}
	
	/**
	 * Returns false and keeps any earlier model when the info has no BG_TList under
	 * "ProcessingSteps" or the list is empty; it returns true only after a new model is installed.
	 */
	private boolean Fill()
	{
		Hashtable fileInfo = (Hashtable) iData.getInfo();
		Object procSteps = fileInfo.get("ProcessingSteps");
		
		if (!fileInfo.containsKey("ProcessingSteps") || !(fileInfo.get("ProcessingSteps") instanceof BG_TList)) return false;
		
		Vector v = ((BG_TList) fileInfo.get("ProcessingSteps")).toVector();

		if (v.size() > 0)
		{
			iModel = new ProcStepDataModel(v);
			iTable.setModel(iModel);
			iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
			// Widths come from getColumnWidth: 22 for the icon column and 1000 for the step
			// column.
			for (int i = 0; i < iTable.getColumnCount(); i++) iTable.getColumnModel().getColumn(i).setPreferredWidth(iModel.getColumnWidth(i));

			iTable.getColumnModel().getColumn(iTable.getColumnCount() - 1).setResizable(false);
			return true;
		}
		
		return false;
	}

	public void BGFree()
	{
	}

	public class StringRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{

			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// The inner empty border adds 3 pixels left and right inside whatever border the
			// default renderer set for focus or selection.
			this.setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3))); // add padding
			
			// The value must be a String or null, or this cast throws.
			setText((String) value);

			return this;
		}
	}

	public class IconRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Only column 0 gets an icon: true and false pick the two printable icons, and
			// anything else, including the null returned once Printable was removed, picks the
			// not-equal icon.
			if (column == sColPrintable)
			{
				if (value instanceof Boolean)
				{
					if ((Boolean) value) setIcon(sPrintableIcon); else setIcon(sNotPrintableIcon);					
				}
				else
				{
					setIcon(sNotEqualIcon);
				}
			}
			else
			{
				setIcon(null);
			}
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			// Text is cleared so only the centered icon shows.
			setText(null);

			return this;
		}
	}

	/**
	 * Looks up "tgc.processingstep." plus the lowercased step, and treats a result equal to that
	 * key as untranslated; for example "Braille" becomes the key "tgc.processingstep.braille" and
	 * falls back to "Braille".
	 */
	private String getLocalizedProcessingStep(String step)
	{
		String returnValue = "tgc.processingstep." + step.toLowerCase(); 
		returnValue = Loc.translate(returnValue);
		if (returnValue.equals("tgc.processingstep." + step.toLowerCase())) returnValue = step;
		return returnValue;
	}
	
	/**
	 * A group's index here is the primary sort key in ProcStepDataModel.
	 */
	private static final List<String> ProcStepGroupOrder = Arrays.asList("Structural","Dimensions","Braille","White","Varnish","Positions","Legend");
	
	public class ProcStepDataModel extends BG_ISortTableModel
	{
		private ArrayList<Hashtable<String,Object>> rawData;
		
		public ProcStepDataModel(Vector<Hashtable<String,Object>> Pn_pData)
		{
			rawData = new ArrayList<Hashtable<String,Object>>(Pn_pData);
			// Groups sort by their index, and unknown groups get size(), which is 7, so they
			// follow Legend. Inside a known group, entries sort by localized type name. Entries of
			// different unknown groups all share index 7 and sort by raw Type alone, whatever
			// their group names.
			Collections.sort(rawData, new Comparator<Hashtable<String,Object>>() 
			{
				@Override
				public int compare(Hashtable<String,Object> a, Hashtable<String,Object> b)
				{
					String groupA = (String) a.get("Group");
					String groupB = (String) b.get("Group");
					String typeA = (String) a.get("Type");
					String typeB = (String) b.get("Type");
					int indexA = ProcStepGroupOrder.indexOf(groupA);
					int indexB = ProcStepGroupOrder.indexOf(groupB);
					
					// unknown groups are sorted after all known ones
					if (indexA == -1) indexA = ProcStepGroupOrder.size();
					if (indexB == -1) indexB = ProcStepGroupOrder.size();
					
					if (indexA == indexB)
					{
						if (indexA == ProcStepGroupOrder.size())
							return typeA.compareTo(typeB);
						else
							return getLocalizedProcessingStep(typeA).compareTo(getLocalizedProcessingStep(typeB));
					}
					else
					{
						// Both indexes lie in 0..7, so the difference cannot overflow.
						return indexA - indexB;
					}
				}
			});
			
			// Walks the sorted entries and emits a row only when the group or the type changes
			// from the previous entry, so consecutive entries with the same group and type
			// collapse into the first.
			Vector tableData = new Vector();
			String currentGroup = "";
			String currentType = "";
			for (int i = 0; i < rawData.size(); i++)
			{
				Hashtable entry = rawData.get(i);
				String group = (String) entry.get("Group");
				String type = (String) entry.get("Type");
				
				if (!group.equals(currentGroup) || !type.equals(currentType))
				{
					if (!group.equals(currentGroup))
					{
						// At a group's first entry, the scan runs forward within the group to the
						// first Printable that differs from this entry's. If one is found, the
						// group header loses its value, and the type loses its value only when
						// that entry has the same Type. Example: Braille/A true then Braille/A
						// false clears both; Braille/A true then Braille/B false clears only the
						// group.
						Hashtable groupEntry = new Hashtable();
						Boolean groupPrintable = ((Boolean) entry.get("Printable")).booleanValue();
						Boolean typePrintable = groupPrintable;
						int j = i+1;
						for (; j < rawData.size(); j++)
						{
							Hashtable iterEntry = rawData.get(j);
							if (!((String) iterEntry.get("Group")).equals(group)) break;
							if (((Boolean) iterEntry.get("Printable")).booleanValue() != groupPrintable.booleanValue())
							{
								groupPrintable = null;
								if (((String) iterEntry.get("Type")).equals(type)) typePrintable = null;
								break;
							}
						}
						if (groupPrintable != null) groupEntry.put("Printable",groupPrintable.booleanValue());
						// An entry with an empty Type gets no separate header; it becomes the
						// group row itself and shows the group name through getRealValueAt.
						if (!type.isEmpty())
						{
							groupEntry.put("Group",group);
							tableData.add(groupEntry);
						}
						// This changes the shared entry hashtables in place, so getRawData and the
						// export see the normalized or removed Printable values.
						if (typePrintable == null) entry.remove("Printable");
						else entry.put("Printable", typePrintable.booleanValue());
						tableData.add(entry);
					}
					else
					{
						// Later types of a group clear their Printable value when any entry of the
						// same Group and Type disagrees with the first one.
						boolean typePrintable = ((Boolean) entry.get("Printable")).booleanValue();
						for (int j = i+1; j < rawData.size(); j++)
						{
							Hashtable iterEntry = rawData.get(j);
							if (!((String) iterEntry.get("Group")).equals(group) || !((String) iterEntry.get("Type")).equals(type)) break;
							if (((Boolean) iterEntry.get("Printable")).booleanValue() != typePrintable)
							{
								entry.remove("Printable");
								break;
							}
						}
						tableData.add(entry);
					}
				}
				currentGroup = group;
				currentType = type;
			}
			super.setTableData(tableData, false);			
		}

		/**
		 * Returns the sorted list itself, including collapsed duplicates and the in-place
		 * Printable changes.
		 */
		private ArrayList getRawData()
		{
			return rawData;
		}
		
		@Override
		public Object getRealValueAt(int row, int col)
		{
			// With no table data set, every cell is null.
			if (iTableData == null) return null;

			Hashtable ovData = (Hashtable) iTableData.elementAt(row);
			Object value;

			switch (col)
			{
			case sColPrintable:
				if (ovData.containsKey("Printable"))
					return ovData.get("Printable");
				return null;
				
			// Rows with a non-empty Type show the localized Type after sIndent; header rows and
			// empty-Type rows show the localized Group without indent.
			case sColProcStep:
				value = null;
				boolean isType = false;
				if (ovData.containsKey("Type")) value = ovData.get("Type");
				if (value == null || ((String) value).isEmpty())
				{
					isType = false;
					value = ovData.get("Group");
				}
				else { isType = true; }
				if (!((String)value).isEmpty()) value = getLocalizedProcessingStep((String) value);
				if (isType) value = sIndent + value;
				return value;
			}

			return null;
		}

		@Override
		public Vector saveSelected(int[] Pn_pRows)
		{
			return null;
		}

		@Override
		public void setSelected(Vector Pn_pData, JTable Pn_pTable)
		{
		}

		@Override
		public boolean sortingAllowed(int Pn_iCol)
		{
			return false;
		}

		@Override
		public int getColumnCount()
		{
			return sColCount;
		}

		@Override
		public String getColumnName(int Pn_iCol)
		{
			switch (Pn_iCol)
			{
			case sColPrintable:
				// The header renderer draws the printable icon for this column, so its text is a
				// single space.
				return " ";

			case sColProcStep:
				return Loc.translate("fi.layers.procstep");
			}

			return " ";
		}

		public int getColumnWidth(int Pn_iCol)
		{

			switch (Pn_iCol)
			{
			case sColPrintable:
				return 22;

			case sColProcStep:
				return 1000;
			}

			return 0;
		}

		@Override
		public Class getColumnClass(int col)
		{
			// Every column except the step column reports Boolean, so IconRenderer draws it.
			if( col == sColProcStep ) return String.class;
			return Boolean.class;
		}
		
	}

	/**
	 * Draws the icon's image into an SVG DOM through Batik and writes it as UTF-8 under the given
	 * name in the user's home directory, marked for deletion at JVM exit. Returns the canonical
	 * path, or null when the image is null or any exception occurs, which is printed.
	 */
	private String CreateSVGImage(BG_TImageIcon Pn_pIcon, String Pn_iFilename)
	{
		File file = null;

		try
		{
			Image image = Pn_pIcon.getImage();
			if (image == null) return null;

			// Create an instance of org.w3c.dom.Document.
			DOMImplementation impl = GenericDOMImplementation.getDOMImplementation();
			Document document = impl.createDocument(null, "svg", null);

			// Create an instance of the SVG Generator.
			SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
			svgGenerator.setSVGCanvasSize(new Dimension(Pn_pIcon.getIconWidth(), Pn_pIcon.getIconHeight()));
			svgGenerator.drawImage(image, null, null);

			// Output to temp file
			String filenameTemp = Pn_iFilename;

			String userDir = System.getProperty("user.home");

			file = new File(userDir, filenameTemp);
			file.deleteOnExit();

			OutputStream svgOutputStream = new FileOutputStream(file);
			Writer out = new OutputStreamWriter(svgOutputStream, "UTF-8");
			// the false means use style attributes instead of CSS
			svgGenerator.stream(out, false);
			out.close();

			return file.getCanonicalPath();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Emits one processingstep element per sorted raw entry, not per table row, so group header
	 * rows are absent and collapsed duplicates appear. "type" holds the localized "Group - Type",
	 * or only the group when Type is empty. "printable" holds the matching SVG path, or empty text
	 * when Printable was removed.
	 */
	@Override
	public Element getInfoAsElement(Document Pn_pDocument)
	{
		String filename, value;
		String procStepDesc;
		
		filename = CreateSVGImage(sPrintableIcon, "temp_fileinfo_printable.svg");
		String printableImagePath = filename;
		filename = CreateSVGImage(sNotPrintableIcon, "temp_fileinfo_notprintable.svg");
		String notPrintableImagePath = filename;
		

		Element root = Pn_pDocument.createElement("processingsteps");
		ArrayList rawData = iModel.getRawData();
		
		int j = iModel.getRowCount();
		
		for (int i = 0; i < rawData.size(); i++)
		{
			Hashtable entry = (Hashtable) rawData.get(i);
			
			Element procStepRoot = Pn_pDocument.createElement("processingstep");

			// 1. Description
			procStepDesc = getLocalizedProcessingStep((String) entry.get("Group"));
			String procStepType = (String) entry.get("Type");
			if (!procStepType.isEmpty()) procStepDesc += " - " + getLocalizedProcessingStep(procStepType);
			appendTextElement(Pn_pDocument, procStepRoot, "type", procStepDesc);

			// 2. Printable
			value = "";
			Object val = entry.get("Printable");
			if (val instanceof Boolean)
			{
				if (val.equals(Boolean.TRUE))
				{
					value = printableImagePath;
				}
				else
				{
					value = notPrintableImagePath;
				}
			}
			appendTextElement(Pn_pDocument, procStepRoot, "printable", value);
			root.appendChild(procStepRoot);
		}

		return root;
	}
	
	/**
	 * Wraps the text in a new element with the given tag and appends it to the parent.
	 */
	private void appendTextElement(Document Pn_pDoc, Element Pn_pParentElement, String Pn_iTagName, String Pn_iItemAsText)
	{
		Element item = Pn_pDoc.createElement(Pn_iTagName);
		Node textValue = Pn_pDoc.createTextNode(Pn_iItemAsText);
		item.appendChild(textValue);
		Pn_pParentElement.appendChild(item);
	}
	
}
