/*
 * Shows the processing steps of one or more files as a three-column Swing table of file name,
 * printable flag and step name. SetData stores the data and runs Fill, which turns a Vector of
 * per-file Hashtables into one row per processing step, or one placeholder row for a file without
 * steps. Fill then builds a ProcStepTableModel, which sorts these rows, drops duplicates and
 * inserts a group header row above each group's steps. The two renderers draw the text columns
 * with padding and the printable column as icons. The constructor runs Build first, so iTable
 * exists before Fill uses it.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class FI_TSumProcessingSteps extends FI_ITab{


	/**
	 * The first two icons show a true or false Printable value; the not-equal icon is used for any
	 * cell in the printable column whose value is not a Boolean, such as a group whose steps
	 * disagree.
	 */
	private static final BG_TImageIcon sPrintableIcon = BG_TImageIcon.LoadImageFor("layer_printable_1");
	private static final BG_TImageIcon sNotPrintableIcon = BG_TImageIcon.LoadImageFor("layer_printable_0");
	private static final BG_TImageIcon sNotEqualIcon = BG_TImageIcon.LoadImageFor("not_equal");

	/**
	 * Column indices shared by the model, the icon renderer and the header renderer.
	 */
	public final static short sColFileName = 0;
	public final static short sColPrintable = 1;
	public final static short sColProcStep = 2;
	/**
	 * Prefixed to type rows so they appear under their group's header row, which gets no prefix.
	 */
	private final static String sIndent = "        ";

	ProcStepTableModel iModel;
	JTable iTable;
	FI_IData iData;
	JPanel iPanel;
	BG_TSortTableHeaderRenderer iHeaderRenderer;

	static {
		// The translations used by getName, the column names and step localization come from these
		// databases.
		Loc.addDatabase("summary");
		Loc.addDatabase("fileinfo");
	}

	public FI_TSumProcessingSteps(){
		Build();
	}

	/**
	 * Returns false, leaving the current model in place, when the data's info is not a Vector;
	 * otherwise it builds a new model.
	 */
	public boolean SetData(FI_IData data){
		iData = data;
		return Fill();
	}
	public String getName(){
		return Loc.translate("fi.name.PROCESSINGSTEPS");
	}
	public JPanel getPanel(){
		return iPanel;
	}
	/**
	 * No column holds a measured value, so the unit is not used.
	 */
	public void SetUnit(int inUnit) {
	}
	// private functions
	private void Build(){

		// Create table
		iTable = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(2);
		iTable.setColumnSelectionAllowed(false);
		// JTable picks these renderers by the model's column class: the String columns get
		// padding, the Boolean printable column gets icons.
		iTable.setDefaultRenderer(String.class,new StringRenderer());
		iTable.setDefaultRenderer(Boolean.class,new IconRenderer());
		iTable.getTableHeader().setReorderingAllowed(false);
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
		// The printable column has no name, so its header shows this icon instead of text.
		iHeaderRenderer.setIconHeader(sColPrintable, sPrintableIcon);
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

        JScrollPane sp = new JScrollPane(iTable);
		// Matching the viewport colour keeps the area below the last row the same colour as the
		// table.
		sp.getViewport().setBackground(iTable.getBackground());

		// Create panel
		iPanel = new JPanel();
		iPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		iPanel.add(sp,gc);

	}
	private boolean Fill(){
		// Each element of the Vector must be a Hashtable whose "URL" entry is a BG_TURL, because
		// the loop casts both without checking.
		if( iData.getInfo() instanceof Vector == false)
			return false;
		Vector info = (Vector)(iData.getInfo());
		Vector rows = new Vector();

		Iterator fileIter = info.iterator();
		while (fileIter.hasNext()) {
			Hashtable file = (Hashtable) fileIter.next();
			Object procSteps = file.get("ProcessingSteps");
			// A file without ProcessingSteps still gets a row holding only FileName;
			// getRealValueAt shows "-" for its other columns.
			if (procSteps == null) {
				Hashtable<String, Object> row = new Hashtable<String, Object>();
				row.put("FileName", ((BG_TURL)file.get("URL")).FileName());
				rows.add(row);
				continue;
			}
			// Each element of a non-empty list must be a Hashtable; it becomes the ProcessingStep
			// of its own row.
			if (procSteps instanceof BG_TList && !((BG_TList) procSteps).isEmpty()) {
				Iterator procStepsIter = ((BG_TList) procSteps).toVector().iterator();
				while (procStepsIter.hasNext()) {
					Hashtable<String, Object> row = new Hashtable<String, Object>();
					row.put("FileName", ((BG_TURL)file.get("URL")).FileName());
					Hashtable procStep = (Hashtable) procStepsIter.next();
					row.put("ProcessingStep", procStep);
					rows.add(row);
				}
			} else {
				Hashtable<String, Object> row = new Hashtable<String, Object>();
				row.put("FileName", ((BG_TURL)file.get("URL")).FileName());
				rows.add(row);
			}
		}
		iModel = new ProcStepTableModel(rows);
		iTable.setModel(iModel);
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
		// Preferred widths come from getColumnWidth: 200, 20 and 1000 pixels.
		for (int i = 0; i < iModel.getColumnCount(); i++) {
			iTable.getColumnModel().getColumn(i).setPreferredWidth(iModel.getColumnWidth(i));
		}
		iTable.getColumnModel().getColumn(iTable.getColumnCount() - 1).setResizable(false);

		return true;
	}
	public void BGFree(){
	}
	/**
	 * The value is cast to String, which holds because getRealValueAt returns Strings, or null,
	 * for both String columns.
	 */
	class StringRenderer extends DefaultTableCellRenderer{
		public Component getTableCellRendererComponent(	JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			super.setText((String)value);
			super.setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0,3,0,3)));
			return this;
		}
	}

	/**
	 * Placeholder rows return "-" for the printable column, so they also show the not-equal icon.
	 * The text is cleared so only the icon is drawn.
	 */
	public class IconRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(	JTable table, Object value, boolean isSelected, boolean hasFocus, int row,	int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (column == sColPrintable) {
				if (value instanceof Boolean) {
					if ((Boolean) value) {
						super.setIcon(sPrintableIcon);
					} else {
						super.setIcon(sNotPrintableIcon);
					}
				} else {
					super.setIcon(sNotEqualIcon);
				}
			} else {
				super.setIcon(null);
			}

			super.setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0,3,0,3)));
			super.setText(null);

			return this;
		}
	}

	private static final List<String> ProcStepGroupOrder = Arrays.asList(
			// The order in this list determines the group order in the table; unknown groups sort last.
			new String[]{"Structural", "Dimensions", "Braille", "White", "Varnish", "Positions", "Legend"});

	/**
	 * rawData keeps the sorted input rows; the rows actually shown are the grouped list handed to
	 * setTableData at the end of the constructor.
	 */
	class ProcStepTableModel extends BG_ISortTableModel<Hashtable<String, Object>, Object> {

		private ArrayList<Hashtable<String, Object>> rawData;

		ProcStepTableModel(Vector<Hashtable<String, Object>> upperTableData) {

			rawData = new ArrayList<>(upperTableData);

			// Rows sort by file name, then group rank, then step type. Within a file name, rows
			// without a ProcessingStep sort first; the others must carry String Group and Type
			// entries, because the comparator reads them without checking.
			Collections.sort(rawData, new Comparator<Hashtable<String, Object>>() {
				@Override
				public int compare(Hashtable<String, Object> row0, Hashtable<String, Object> row1) {
					int compareFilename = ((String)row0.get("FileName")).compareTo((String)row1.get("FileName"));
					if (compareFilename != 0)
						return compareFilename;
					Hashtable procStep0 = (Hashtable)row0.get("ProcessingStep");
					Hashtable procStep1 = (Hashtable)row1.get("ProcessingStep");
					// A row without a step counts as 0 and one with a step as 1, so within a file
					// the placeholder comes first, for example 0 - 1 = -1.
					if (procStep0 == null || procStep1 == null)
						return (procStep0 == null ? 0 : 1) - (procStep1 == null ? 0 : 1);
					String group0 = (String)procStep0.get("Group");
					String group1 = (String)procStep1.get("Group");
					String type0 = (String)procStep0.get("Type");
					String type1 = (String)procStep1.get("Type");
					int order0 = ProcStepGroupOrder.indexOf(group0);
					int order1 = ProcStepGroupOrder.indexOf(group1);
					// An unknown group gets rank 7, one past "Legend" at 6, so "Braille" (2)
					// against an unknown group gives 2 - 7 = -5.
					order0 = order0 != -1 ? order0 : ProcStepGroupOrder.size();
					order1 = order1 != -1 ? order1 : ProcStepGroupOrder.size();
					if (order0 != order1) {
						return order0 - order1;
					} else if (order0 == ProcStepGroupOrder.size()) { // both have unknown group
						return type0.compareTo(type1);
					} else {
						// Known groups order their types by the localized text the table shows,
						// while unknown groups order by the raw type.
						return getLocalizedProcessingStep(type0).compareTo(getLocalizedProcessingStep(type1));
					}
				}
			});

			// This builds the displayed rows. A header row holding only Group and Printable is
			// inserted whenever a step's group or file differs from the previous row's. A row whose
			// file, group and type all equal the previous row's is dropped, so duplicates collapse
			// into one row.
			Vector<Hashtable<String, Object>> newTableDataList = new Vector<>();
			// All three start empty, so the first row is kept unless its file name is also empty;
			// placeholder rows also carry empty group and type, so a repeated placeholder for the
			// same file is dropped.
			String previousGroup = "";
			String previousType = "";
			String previousFile = "";
			for (int i = 0; i < rawData.size(); ++i) {
				Hashtable<String, Object> row = rawData.get(i);
				String filename = (String) row.get("FileName");
				String group = "";
				String type = "";
				Hashtable procStep = null;
				if (row.containsKey("ProcessingStep")) {
					procStep = (Hashtable<String, Object>) row.get("ProcessingStep");
					group = (String) procStep.get("Group");
					type = (String) procStep.get("Type");
				}
				if (!group.equals(previousGroup) || !type.equals(previousType) || filename.compareTo(previousFile) != 0) {
					// A row whose step starts a new group, or a new file, gets a header row placed
					// before it.
					if (procStep != null && (!group.equals(previousGroup) || filename.compareTo(previousFile) != 0)) { // move onto next group
						Hashtable<String, Object> row_ProcStep = new Hashtable<>();
						Boolean printable = ((Boolean)procStep.get("Printable")).booleanValue();
						Boolean groupPrintable = printable;
						// Scans the following rows of the same file and group and stops at the
						// first Printable that differs. Example: types A true, A false clear both
						// the header and A's own value; A true, B false clear only the header, so
						// A keeps true.
						for (int j = i + 1; j < rawData.size(); ++j) {
							Hashtable<String, Object> current = rawData.get(j);
							if (((String)current.get("FileName")).compareTo(filename) == 0 && current.containsKey("ProcessingStep")) {
								Hashtable procStepCurrent = (Hashtable)current.get("ProcessingStep");
								if (!((String) procStepCurrent.get("Group")).equals(group))
									break;
								if (((Boolean)procStepCurrent.get("Printable")).booleanValue() != printable.booleanValue()) {
									printable = null;
									if (((String) procStepCurrent.get("Type")).equals(type))
										groupPrintable = null;
									break;
								}
							} else {
								break;
							}
						}
						if (printable != null)
							row_ProcStep.put("Printable", printable.booleanValue());
						// The header's step holds Group but no Type, so getRealValueAt shows the
						// localized group name without indent.
						if (!type.isEmpty()) {
							row_ProcStep.put("Group", group);
							Hashtable<String, Object> newRow = new Hashtable<>();
							newRow.put("FileName", row.get("FileName"));
							newRow.put("ProcessingStep", row_ProcStep);
							newTableDataList.add(newRow);
						}
						// Removing Printable makes this row's cell show the not-equal icon;
						// otherwise the first value is put back unchanged.
						if (groupPrintable == null)
							procStep.remove("Printable");
						else
							procStep.put("Printable", groupPrintable.booleanValue());
						newTableDataList.add(row);
					} else {
						// Later types of a group clear their Printable value when any entry of the
						// same file, Group and Type disagrees with the first one.
						if (procStep != null) {
							// Same scan as above, but limited to following rows with the same
							// group and type.
							boolean typePrintable = ((Boolean)procStep.get("Printable")).booleanValue();
							for (int j = i + 1; j < rawData.size(); ++j) {
								Hashtable<String, Object> current = rawData.get(j);
								if (((String)current.get("FileName")).compareTo(filename) != 0 || !current.containsKey("ProcessingStep"))
									break;
								Hashtable procStepCurrent = (Hashtable)current.get("ProcessingStep");
								if (!((String) procStepCurrent.get("Group")).equals(group) || !((String) procStepCurrent.get("Type")).equals(type))
									break;
								if (((Boolean)procStepCurrent.get("Printable")).booleanValue() != typePrintable) {
									procStep.remove("Printable");
									break;
								}
							}
						}
						newTableDataList.add(row);
					}
				}
				previousGroup = group;
				previousType = type;
				previousFile = filename;
			}

			super.setTableData(newTableDataList, false);
		}


		/**
		 * Loc.translate returns the key itself when nothing is found, so "Foo" gives back "Foo"
		 * unless "tgc.processingstep.foo" has a translation.
		 */
		private String getLocalizedProcessingStep(String _procStep){
			String locStr = Loc.translate("tgc.processingstep." + _procStep.toLowerCase());
			if (locStr.equals("tgc.processingstep." + _procStep.toLowerCase())) // no translation was found
				return _procStep;
			return locStr;
		}

		//#####BG_ISortTableModel####
		public Object getRealValueAt(int x,int y){
			Hashtable row = iTableData.get(x);
			Hashtable processingStep = (Hashtable)row.get("ProcessingStep");
			if (processingStep != null) {
				switch (y) {
				case sColFileName:
					return (String)row.get("FileName");
				case sColPrintable:
					if(processingStep.containsKey("Printable"))
						return processingStep.get("Printable");
					return null;
				case sColProcStep:
					String typeOrGroup = null;
					boolean hasType = false;
					if (processingStep.containsKey("Type"))
						typeOrGroup = (String) processingStep.get("Type");
					// Header rows have no Type, so they show their Group; rows with a Type are
					// indented by sIndent.
					if (typeOrGroup == null || typeOrGroup.isEmpty()) {
						typeOrGroup = (String) processingStep.get("Group");
					} else
						hasType = true;
					if (!typeOrGroup.isEmpty()) { // localize non-empty names
						typeOrGroup = getLocalizedProcessingStep(typeOrGroup);
					}
					if (hasType) { // Make it a bit indented
						typeOrGroup = sIndent + typeOrGroup;
					}
					return typeOrGroup;
				default:
					return null;
				}
			} else {
				switch (y) {
				case sColFileName:
					return (String)row.get("FileName");
				case sColProcStep:
					return "-";
				default:
					return "-";
				}
			}
		}

		@Override
		public int getRowCount() {
			return iTableData.size();
		}
		public int getColumnCount() {
			return 3;
		}
		public int getColumnWidth(int col){
			switch(col){
			case 0: return 200;
			case 1: return 20;
			case 2: return 1000;
			default: return 50;
			}
		}
		/**
		 * Reporting Boolean for the printable column makes JTable use IconRenderer there, even for
		 * rows whose value is "-" or null.
		 */
		public Class getColumnClass(int col){
			switch(col){
			case sColFileName: case sColProcStep: return String.class;
			default: return Boolean.class;
			}
		}
		public String getColumnName(int col){
			switch(col){
			case sColFileName: return Loc.translate("sum.col.filename");
			case sColProcStep: return Loc.translate("fi.layers.procstep");
			// The printable column has no text name; its header shows the icon set in Build.
			default: return null;
			}
		}

		public void setSelected(Vector inVector, JTable inTable){
		}
		/**
		 * No selection is saved or restored, so both methods do nothing.
		 */
		public Vector saveSelected(int[] rows){
			return null;
		}

		public boolean sortingAllowed(int col)
		{
			// all columns sortable
			return true;

		}
	}
}
