/*
 * Shows, as a file-info tab, a sortable table of the CAD files referenced by each described file,
 * with buttons to check those files and open their properties. SetData stores the data and calls
 * Fill, which turns the Vector of per-file Hashtables into one row map per referenced CAD URL and
 * installs a fresh ExternalRefModel. The Check and Properties actions query each selected row's
 * URL through the data provider and write availability, type, resolution and up-to-date labels
 * back into the row maps. The renderers read iRes and iDistanceFractionDigits, so the setters for
 * these fire a data-changed event to redraw.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Build runs once from the constructor, while Fill runs on every SetData. SetResolution and
 * setDistanceFractionDigits call iModel, which only exists after a Fill that found Vector info.
 */
public class FI_TSumCAD extends FI_ITab {

	/**
	 * Column indices used by the model's switch statements; sColCount is the number of columns, so
	 * valid indices are 0 to 3.
	 */
	private final static short sColFileName = 0;
	private final static short sColURL = 1;
	private final static short sColFileType = 2;
	private final static short sColAvailable = 3;
	private final static short sColCount = 4;

	static {
		// Runs on class load, so these translation tables are registered before any constructor
		// calls Loc.translate for button and column labels.
		Loc.addDatabase("summary");
		Loc.addDatabase("fileinfo");
	}

	/**
	 * Display unit index for resolutions; it is passed to the conversion and also indexes
	 * IOB_TLocMUnitsPerPix, so it must be a valid index there.
	 */
	int iRes = FI_TSumData.IOB_cMM;
	/**
	 * Maximum fraction digits for resolution text; a negative value keeps the NumberFormat
	 * default.
	 */
	int iDistanceFractionDigits = -1;
	JTable iTable;
	ExternalRefModel iModel;
	FI_IData iData;
	JPanel iPanel;
	MyHeaderRenderer iHeaderRenderer;
	BG_TButton iBSelectAll, iBCheck, iBProperties;
	java.awt.event.ActionListener iAL;
	/**
	 * Set by Fill when any described file has Type "PDF"; getName uses it to choose the tab title.
	 */
	boolean containsPDFPlus;

	public FI_TSumCAD() {
		Build();
	}

	public boolean SetData(FI_IData data) {
		iData = data;
		// Reset before Fill, so a PDF seen in earlier data does not carry over into the title. The
		// result is false when the info is not a Vector.
		containsPDFPlus = false;
		return Fill();
	}

	public String getName() {
		return Loc.translate(containsPDFPlus ? "fi.name.PDFPLUSCAD" : "fi.name.CAD");
	}

	public JPanel getPanel() {
		return iPanel;
	}

	/**
	 * The data-changed event makes ResolutionRenderer convert the stored per-inch values again
	 * into the new unit.
	 */
	public void SetResolution(int res) {
		iRes = res;
		iModel.fireTableDataChanged();
	}

	public void SetUnit() {
	}

	public void setDistanceFractionDigits(int count) {
		iDistanceFractionDigits = count;
		iModel.fireTableDataChanged();

	}

	private void Build() {
		// Check and Properties start disabled; the selection listener below enables them.
		iBCheck = new BG_TButton(Loc.translate("fi.but.CHECK"));
		// The action command strings set here must match the ones AL compares against.
		iBCheck.setActionCommand("Check");
		iBCheck.setEnabled(false);
		iBProperties = new BG_TButton(Loc.translate("fi.but.PROP"));
		iBProperties.setActionCommand("Properties");
		iBProperties.setEnabled(false);
		iBSelectAll = new BG_TButton(Loc.translate("fi.but.SELECTALL"));
		iBSelectAll.setActionCommand("SelectAll");
		JPanel _lButtons = new JPanel(new GridLayout(1, 3, 5, 5));
		_lButtons.add(iBSelectAll);
		_lButtons.add(iBCheck);
		_lButtons.add(iBProperties);
		iTable = new JTable();
		iTable.setShowVerticalLines(false);

		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);
		iTable.getTableHeader().setReorderingAllowed(false);
		// String cells get red text for the "no" label and tooltips; Double cells get
		// unit-converted resolution text.
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		iTable.setDefaultRenderer(Double.class, new ResolutionRenderer());

		iHeaderRenderer = new MyHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

		iTable.getSelectionModel()
				.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
					public void valueChanged(javax.swing.event.ListSelectionEvent e) {

						// Two or more selected rows enable both buttons without looking at
						// availability; no selection disables both.
						int[] rows = iTable.getSelectedRows();
						if (rows.length > 1) {
							iBCheck.setEnabled(true);
							iBProperties.setEnabled(true);
						} else if (rows.length == 1) {
							iBCheck.setEnabled(true);
							// The model stores translated labels, so this compares display text.
							// Properties is enabled for a single row only when the cell shows
							// the yes label or one of the up-to-date labels.
							Object avail = iModel.getValueAt(rows[0], sColAvailable);
							if (Loc.translate("fi.lab.yes").equals(avail)
									|| Loc.translate("fi.lab.uptodateyes").equals(avail)
									|| Loc.translate("fi.lab.uptodateno").equals(avail)) {
								iBProperties.setEnabled(true);
							} else {
								iBProperties.setEnabled(false);
							}
						} else {
							iBCheck.setEnabled(false);
							iBProperties.setEnabled(false);
						}
					}
				});

		JScrollPane pane = new JScrollPane(iTable);
		// The viewport takes the table's background, so the empty area below the last row matches
		// the rows.
		pane.getViewport().setBackground(iTable.getBackground());

		iPanel = new JPanel();
		iPanel.setLayout(new GridBagLayout());
		// The scroll pane sits in grid row 0 and takes all extra space in both directions.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		iPanel.add(pane, c);
		// The button strip goes in grid row 1, right-aligned, with a 5-pixel top gap and no
		// vertical stretch.
		c.insets.top = 5;
		c.anchor = GridBagConstraints.EAST;
		c.gridy = 1;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets.bottom = 0;
		iPanel.add(_lButtons, c);

		// One wrapped AL instance serves all three buttons and tells them apart by action command.
		iAL = CursorController.createGlobalBusyActionListener(iTable, new AL());
		iBCheck.addActionListener(iAL);
		iBProperties.addActionListener(iAL);
		iBSelectAll.addActionListener(iAL);
	}

	/**
	 * Returns false and keeps the previous model when the info is not a Vector; otherwise each
	 * element must be a Hashtable with a BG_TURL under "URL". Example: a file listing two CAD URLs
	 * yields two rows sharing its FileName, and a file with no CADFiles yields one row without a
	 * URL.
	 */
	private boolean Fill() {
		if (!(iData.getInfo() instanceof Vector))
			return false;
		Vector va = (Vector) iData.getInfo();
		Vector temp_fill = new Vector(va.size());
		for (Iterator it = va.iterator(); it.hasNext();) {
			Hashtable ht = (Hashtable) it.next();
			Object o_depend = ht.get("DependenciesEx");
			Object o_cadfiles = ht.get("CADFiles");

			// allow PDFPlus to show this tab too
			if (!containsPDFPlus) {
				String type = (String) ht.get("Type");
				if ("PDF".equals(type)) {
					containsPDFPlus = true;
				}
			}

			// Each referenced CAD URL gets its own row: FileName names the referencing file, while
			// URL holds the CAD file itself.
			if (o_cadfiles instanceof BG_TList && ((BG_TList) o_cadfiles).size() > 0) {
				Enumeration cads = ((BG_TList) o_cadfiles).elements();
				while (cads.hasMoreElements()) {
					Hashtable cadinfo = new Hashtable();
					BG_TURL url = (BG_TURL) cads.nextElement();

					// file name of the referencing file
					BG_TURL url0 = (BG_TURL) ht.get("URL");
					cadinfo.put("FileName", url0.FileName());

					cadinfo.put("URL", url);
					// Copies the sync-stamp fields from the dependency entry whose URL equals this
					// CAD URL; if several entries match, later ones overwrite earlier fields.
					if (o_depend instanceof BG_TList && ((BG_TList) o_depend).size() > 0) {
						Enumeration depends = ((BG_TList) o_depend).elements();
						while (depends.hasMoreElements()) {
							Hashtable depend = (Hashtable) depends.nextElement();
							if (((BG_TURL) depend.get("URL")).equals(url)) {
								if (depend.containsKey("FileSize"))
									cadinfo.put("FileSize", (String) depend.get("FileSize"));
								if (depend.containsKey("ModificationTime"))
									cadinfo.put("ModificationTime",
											(String) depend.get("ModificationTime"));
								if (depend.containsKey("MD5Hash"))
									cadinfo.put("MD5Hash", (String) depend.get("MD5Hash"));
							}
						}
					}
					temp_fill.add(cadinfo);
				}
			} else {
				// A file without CAD references still gets a row; having no URL, it shows "-" in
				// the other columns and the Check and Properties actions skip it.
				Hashtable columndIOB = new Hashtable();
				BG_TURL url = (BG_TURL) ht.get("URL");
				columndIOB.put("FileName", url.FileName());
				temp_fill.add(columndIOB);
			}
		}
		// A new model replaces the old one, so results of earlier checks are dropped.
		iModel = new ExternalRefModel(temp_fill);
		iTable.setModel(iModel);
		iTable.getTableHeader().addMouseListener(
				iModel.getSortListener(iTable, iHeaderRenderer));
		// Preferred widths come from getColumnWidth, and the last column is made fixed-width.
		for (int i = 0; i < iModel.getColumnCount(); i++) {
			iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
		}
		iTable.getColumn(iTable.getColumnName(iTable.getColumnCount() - 1)).setResizable(false);
		// enable only if the table has rows
		if (!temp_fill.isEmpty())
			iBSelectAll.setEnabled(true);
		else
			iBSelectAll.setEnabled(false);
		return true;
	}

	public void BGFree() {
	}

	class AL implements java.awt.event.ActionListener {

		/**
		 * Check refreshes availability, type, resolutions and up-to-date state for each selected
		 * row; Properties refreshes a row and opens an info dialog for it; SelectAll selects every
		 * row.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {

			String cmd = e.getActionCommand();
			if ("Check".equals(cmd)) {
				if (iTable.getSelectedRows().length >= 0) {
					int[] rows = iTable.getSelectedRows();
					for (int r = 0; r < rows.length; r++) {
						int rr = rows[r];
						// getURLAt maps the view row through getIndexes(), so results land on the
						// right data row after sorting.
						BG_TURL cadinfo = iModel.getURLAt(rr);
						if (cadinfo != null) {
							boolean availability = FI_IData.fileExists(cadinfo, iData
									.getDataProvider());
							// Type is stored even for a file that is missing; setType ignores a
							// null type.
							iModel.setAvailable(rr, availability);
							iModel.setType(rr, FI_IData.fileType(cadinfo, iData.getDataProvider()));
							// Resolutions are read only from files that exist.
							if (availability) {
								iModel.setVResolution(rr, vresolution(cadinfo));
								iModel.setHResolution(rr, hresolution(cadinfo));
								// compare the file with the stored sync stamp
								Hashtable allStamps = iModel.getStampInfo(rr);
								if (allStamps != null) {
									try {
										boolean isUpToDate = FI_IData.isLinkUpToDate(cadinfo,
												iData.getDataProvider(), allStamps);
										iModel.setUptoDate(rr, isUpToDate);
									} catch (Exception ex) {
									}
								}
							}
						}
					}
					// The model setters write into the row maps without firing table events, so
					// the table is redrawn here.
					iTable.updateUI();
				}
			}// end if("Check".equals(cmd))
			else if ("Properties".equals(cmd)) {
				if (iTable.getSelectedRows().length >= 0) {
					int[] rows = iTable.getSelectedRows();
					for (int r = 0; r < rows.length; r++) {
						int rr = rows[r];
						BG_TURL cadinfo = iModel.getURLAt(rr);
						if (cadinfo != null) {
							// Refreshes the row as Check does but without the stamp comparison;
							// every available selected row opens its own dialog, and each missing
							// file reports an error naming its URL.
							boolean availability = FI_IData.fileExists(cadinfo, iData
									.getDataProvider());
							iModel.setAvailable(rr, availability);
							if (availability) {
								iModel.setType(rr, FI_IData.fileType(cadinfo, iData
										.getDataProvider()));
								iModel.setVResolution(rr, vresolution(cadinfo));
								iModel.setHResolution(rr, hresolution(cadinfo));
							}
							if (availability) {
								try {
									FI_TData infoBundle = new FI_TData(cadinfo, iData
											.getDataProvider());
									// The dialog's owner is the Frame that contains the Check
									// button, if there is one.
									FI_TDialog.ShowInfo((Frame) SwingUtilities.getAncestorOfClass(Frame.class, iBCheck), true, infoBundle,
											iDelegate, false);
								} catch (Throwable th) {
									th.printStackTrace();
									iDelegate.error(iTable, Loc.translate("fs.err.FILEINFO", th.getMessage()));
								}
							} else {
								iDelegate.error(iTable, Loc.translate("fi.err.PROP_NOTFOUND", cadinfo.toString2()));
							}
						}

					}
					iTable.updateUI();
				}
			} else if ("SelectAll".equals(cmd)) {
				// Selecting all rows fires the selection listener, which then enables Check and
				// Properties.
				iTable.selectAll();
			}
		}
	}

	/**
	 * Draws text cells, showing the translated "no" label in red so missing files stand out;
	 * selected cells use the table's selection color instead.
	 */
	class StringRenderer extends DefaultTableCellRenderer {

		Color defaultColor;
		Color alertColor = new Color(255, 0, 0);

		public StringRenderer() {
			defaultColor = getForeground();
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Adds 3 pixels of horizontal padding inside the default border; a new compound border
			// is built on every call.
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));

			if (isSelected == true)
				super.setForeground(table.getSelectionForeground());
			else {
				if (value != null && value.equals(Loc.translate("fi.lab.no"))) {
					setForeground(alertColor);
				} else {
					setForeground(defaultColor);
				}
			}
			setHorizontalAlignment(JLabel.LEFT);

			// Only the URL column has a tooltip, showing the full URL text.
			setToolTipText(iModel.getToolTipText(row, column));
			return this;
		}
	}

	/**
	 * Left-aligns the sortable header labels to match the left-aligned cells.
	 */
	class MyHeaderRenderer extends BG_TSortTableHeaderRenderer {

		public MyHeaderRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(JLabel.LEFT);
			return this;
		}
	}

	/**
	 * Formats per-inch resolution values in the unit chosen by iRes.
	 */
	class ResolutionRenderer extends DefaultTableCellRenderer {

		public ResolutionRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			double res;
			// A value of -1 shows "-"; null shows an empty cell.
			if (value != null) {
				res = ((Double) value).doubleValue();
				if (res == -1)
					setText("-");
				else {
					// Example: with iDistanceFractionDigits 2, a converted 0.0254 formats as
					// "0.03", followed by a space and the unit label for iRes; separators follow
					// the default locale.
					res = FI_IData.IOB_Res2Res(res, FI_TSumData.IOB_cInch, iRes);
					NumberFormat nf = DecimalFormat.getInstance();
					if (iDistanceFractionDigits >= 0)
						nf.setMaximumFractionDigits(iDistanceFractionDigits);
					setText(nf.format(res) + " " + Loc.translate(FI_IData.IOB_TLocMUnitsPerPix[iRes]));
				}
				setHorizontalAlignment(JLabel.RIGHT);
			} else
				setText("");
			return this;
		}
	}

	/**
	 * Queries the vertical resolution and its measurement unit, and returns the value converted to
	 * inch units, or null when the resolution is absent (-1) or anything in the query throws. A
	 * null result makes setVResolution keep the row's previous value.
	 */
	private Double vresolution(BG_TURL cadinfo) {
		try {
			Hashtable query = new Hashtable(2);
			query.put("IOB.VResolution", BG_TAnyNull.sInstance);
			query.put("IOB.$MeasurementUnits", BG_TAnyNull.sInstance);
			Hashtable queryResult = iDataProvider.queryFile(cadinfo.ToURI(), query);
			double res = FI_IData.getDouble(queryResult, "IOB.VResolution", -1);
			if (res == -1)
				return null;
			String strUnit = (String) queryResult.get("IOB.$MeasurementUnits");
			System.out.println("Res: " + res);
			System.out.println("Measurement unit: " + strUnit);
			// Inch values skip conversion; otherwise the unit string is looked up among the
			// NrOfUnits entries, and an unknown unit leaves the value unconverted.
			if (!strUnit.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch])) {
				int myUnit = -1;
				for (int i = 0; i < FI_IData.NrOfUnits; i++) {
					if (strUnit.equals(FI_IData.IOB_TMUnits[i])) {
						myUnit = i;
						System.out.println("UNIT FOUND: " + myUnit);
						break;
					}
				}
				if (myUnit != -1)
					res = FI_IData.IOB_Size2Size(res, myUnit, FI_IData.IOB_cInch);
			}
			return Double.valueOf(res);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Same steps as vresolution, for the horizontal resolution.
	 */
	private Double hresolution(BG_TURL cadinfo) {
		try {
			Hashtable query = new Hashtable(2);
			query.put("IOB.HResolution", BG_TAnyNull.sInstance);
			query.put("IOB.$MeasurementUnits", BG_TAnyNull.sInstance);
			Hashtable queryResult = iDataProvider.queryFile(cadinfo.ToURI(), query);
			double res = FI_IData.getDouble(queryResult, "IOB.HResolution", -1);
			if (res == -1)
				return null;
			String strUnit = (String) queryResult.get("IOB.$MeasurementUnits");
			if (!strUnit.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch])) {
				int myUnit = -1;
				for (int i = 0; i < FI_IData.NrOfUnits; i++) {
					if (strUnit.equals(FI_IData.IOB_TMUnits[i])) {
						myUnit = i;
						break;
					}
				}
				if (myUnit != -1)
					res = FI_IData.IOB_Size2Size(res, myUnit, FI_IData.IOB_cInch);
			}
			return Double.valueOf(res);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Each row is a Hashtable with FileName and optionally URL, FileSize, ModificationTime and
	 * MD5Hash, plus Available, UpToDate, Type, VResolution and HResolution once checked. The
	 * setters take view rows and map them to data rows through getIndexes().
	 */
	public class ExternalRefModel extends BG_ISortTableModel<Hashtable<String, Object>, Object> {

		public ExternalRefModel(Vector data) {
			super.setTableData(data, true);
		}

		public void setVResolution(int row, Double d) {
			if (d == null)
				return;
			iTableData.elementAt(getIndexes()[row]).put("VResolution", d);
		}

		public void setHResolution(int row, Double d) {
			if (d == null)
				return;
			iTableData.elementAt(getIndexes()[row]).put("HResolution", d);
		}

		/**
		 * Stores the translated label rather than a boolean; the selection listener and
		 * StringRenderer compare cell text against these same labels.
		 */
		public void setAvailable(int row, boolean b) {
			iTableData.elementAt(getIndexes()[row]).put("Available",
					b ? Loc.translate("fi.lab.yes") : Loc.translate("fi.lab.no"));
		}

		public void setUptoDate(int row, boolean upToDate) {
			iTableData.elementAt(getIndexes()[row]).put("UpToDate",
					upToDate ? Loc.translate("fi.lab.uptodateyes") : Loc
							.translate("fi.lab.uptodateno"));
		}

		/**
		 * A null type leaves any earlier Type in place.
		 */
		public void setType(int row, String type) {
			Hashtable properties = iTableData.elementAt(getIndexes()[row]);
			if (properties != null && type != null)
				properties.put("Type", type);
		}

		public int getRowCount() {
			if (iTableData == null) {
				return 0;
			}
			return iTableData.size();
		}

		public int getColumnCount() {
			return sColCount;
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public String getColumnName(int column) {
			switch (column) {
			case sColFileName:
				return Loc.translate("sum.col.filename");
			case sColURL:
				return Loc.translate("sum.external.col.cad");
			case sColFileType:
				return Loc.translate("sum.external.col.type");
			case sColAvailable:
				return Loc.translate("fi.external.col.available");
			default:
				return null;
			}
		}

		public Class getColumnClass(int column) {
			switch (column) {
			default:
				return String.class;
			}
		}

		/**
		 * Preferred pixel widths that Fill applies to the columns; any other index gives 0.
		 */
		public int getColumnWidth(int column) {

			switch (column) {
			case sColFileName:
				return 100;
			case sColURL:
				return 100;
			case sColAvailable:
				return 50;
			case sColFileType:
				return 80;
			default:
				return 0;
			}
		}

		/**
		 * Returns the full URL text for the URL column only, and null for rows without a URL.
		 */
		public String getToolTipText(int row, int col) {

			if (col != sColURL)
				return null;
			Hashtable externalRef = (Hashtable) iTableData.elementAt(getIndexes()[row]);
			BG_TURL url = null;
			if (externalRef.containsKey("URL")) {
				Object temp = externalRef.get("URL");
				url = (BG_TURL) temp;
			}
			if (url != null)
				return url.toString2();
			return null;
		}

		/**
		 * Uses row directly as an index into iTableData, without getIndexes(). Rows without a URL
		 * show "-" in every column but the file name, and unchecked rows show an empty string. A
		 * yes label is replaced by the UpToDate label when one exists, so a checked file with
		 * stamps shows up-to-date yes or no instead.
		 */
		public Object getRealValueAt(int row, int col) {

			if (iTableData == null)
				return null;
			Hashtable externalRef = (Hashtable) iTableData.elementAt(row);
			BG_TURL url = null;
			if (externalRef.containsKey("URL")) {
				Object temp = externalRef.get("URL");
				url = (BG_TURL) temp;
			}
			switch (col) {
			case sColFileName:
				return externalRef.get("FileName");
			case sColURL:
				if (url == null)
					return "-";
				String s = url.FileName();
				if (s == null || s.equals(""))
					return url.toString2();
				return s;

			case sColAvailable:
				if (url == null)
					return "-";
				if (!externalRef.containsKey("Available"))
					return "";
				String available = (String) externalRef.get("Available");
				if (Loc.translate("fi.lab.yes").equals(available)
						&& externalRef.containsKey("UpToDate"))
					return externalRef.get("UpToDate");
				return available;
			case sColFileType:
				if (url == null)
					return "-";
				if (!externalRef.containsKey("Type"))
					return "";
				return externalRef.get("Type");
			default:
				return null;
			}
		}

		public BG_TURL getURLAt(int row) {
			if (iTableData == null)
				return null;
			Hashtable externalRef = (Hashtable) iTableData.elementAt(getIndexes()[row]);
			if (externalRef.containsKey("URL")) {
				Object temp = externalRef.get("URL");
				return (BG_TURL) temp;
			}
			return null;
		}

		/**
		 * Returns null unless the row has all three of FileSize, ModificationTime and MD5Hash, so
		 * a partial stamp never reaches isLinkUpToDate.
		 */
		public Hashtable<String, String> getStampInfo(int row) {
			if (iTableData == null)
				return null;
			Hashtable externalRef = (Hashtable) iTableData.elementAt(getIndexes()[row]);
			Hashtable<String, String> allStamps = new Hashtable<String, String>(3);
			if (externalRef.containsKey("FileSize")) {
				allStamps.put("FileSize", (String) externalRef.get("FileSize"));
			} else
				return null;
			if (externalRef.containsKey("ModificationTime")) {
				allStamps.put("ModificationTime", (String) externalRef.get("ModificationTime"));
			} else
				return null;
			if (externalRef.containsKey("MD5Hash")) {
				allStamps.put("MD5Hash", (String) externalRef.get("MD5Hash"));
			} else
				return null;
			return allStamps;

		}

		public Vector saveSelected(int[] rows) {
			return null;
		}

		public void setSelected(Vector save, JTable parentTable) {
		}

		public boolean sortingAllowed(int column) {
			return true;
		}
	}

	/**
	 * Any value that is not a Double, including null, gives the boxed default.
	 */
	private static Double getDouble(Hashtable data, String key, double defaultValue) {
		Object o = data.get(key);
		if (!(o instanceof Double))
			return Double.valueOf(defaultValue);
		return (Double) o;
	}

	/**
	 * Checks the BG unsigned types before the generic Number case; anything else, including null,
	 * gives defaultValue.
	 */
	private static int getInt(Hashtable data, String key, int defaultValue) {
		Object o = data.get(key);
		if (o instanceof BG_TUInt32)
			return ((BG_TUInt32) o).intValue();
		if (o instanceof BG_TUInt16)
			return ((BG_TUInt16) o).intValue();
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof Number)
			return ((Number) o).intValue();
		return defaultValue;
	}

}
