/*
 * Shows the CAD files that a document refers to in a file-info tab, and lets the user check those
 * files and open their properties. SetData stores the query, and Fill builds the rows. Fill takes
 * each URL from the info's "CADFiles" list and joins it with the size, modification time and MD5
 * stamp stored for the same URL in "DependenciesEx". It then installs a sortable CADDataModel in
 * the table. The buttons go through ActionHandler, which writes availability, resolutions and
 * up-to-date state into each row's hashtable; the renderers and getInfoAsElement read them back
 * from there. Resolutions are stored in inches and are converted to the unit in iRes only when
 * they are shown or exported.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.summary.FI_TSumData;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Tab made of one table above a row of three buttons; Build runs once from the constructor, while
 * Fill runs again on every SetData.
 */
public class FI_TCAD extends FI_ITab
{

  JTable iTable;
  CADDataModel iModel;
  BG_TButton iBCheck;
  BG_TButton iBSelectAll;
  BG_TButton iBProperties;

  ActionListener iAL = null;

  MyHeaderRenderer iHeaderRenderer;

  /**
   * Display unit for resolutions, also used as an index into FI_IData.IOB_TLocMUnitsPerPix for the
   * unit label.
   */
  int iRes = FI_IData.IOB_cMM;
  /**
   * Maximum fraction digits for resolution text; a negative value keeps the NumberFormat default
   * of three digits.
   */
  int iDistanceFractionDigits = -1;

  /**
   * Set by SetData and required by Fill, Check, check and the Type column, which all call through
   * it without a null test.
   */
  FI_IData iData;
  JPanel   iPanel;

  public FI_TCAD()
  {
    super();
    Build();
  }

  /**
   * Returns false when the info has no non-empty "CADFiles" list, and in that case the table keeps
   * the model it had before.
   */
  public boolean SetData(FI_IData aBGQuery)
  {
    iData = aBGQuery;

    return Fill();
  }

  public String getName()
  {
    // The PDFPLUSCAD label is used only when the info's "Type" is exactly "PDF"; missing data or
    // any other type gives PDFSCCAD.
    if (iData != null)
    {
      Hashtable lInfo = (Hashtable)iData.getInfo();

      if (lInfo != null && "PDF".equals((String)lInfo.get("Type")))
        return Loc.translate("fi.name.PDFPLUSCAD");
      else
        return Loc.translate("fi.name.PDFSCCAD");
    }
    else
      return Loc.translate("fi.name.PDFSCCAD");
  }

  public JPanel getPanel()
  {
    return iPanel;
  }

  /**
   * Changes only how the stored inch values are shown; the data-change event makes the table
   * repaint every cell in the new unit.
   */
  public void SetResolution(int aUnits)
  {
    iRes = aUnits;
    if (iModel != null)
      iModel.fireTableDataChanged();
  }

  /**
   * Left empty: iRes, set through SetResolution, is the only unit this tab applies when
   * formatting.
   */
  public void SetUnit(int aUnits)
  {
  }

  /**
   * Like SetResolution, this only affects formatting, so a repaint is enough and the stored values
   * stay as they are.
   */
  public void setDistanceFractionDigits(int aDigits)
  {
    iDistanceFractionDigits = aDigits;
    if (iModel != null)
      iModel.fireTableDataChanged();
  }


  // vanaf hier data en GUI-building

  private void Build()
  {
    iPanel = new JPanel();

    iTable = new JTable();
    iTable.setShowVerticalLines(false);
    iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    iTable.setColumnSelectionAllowed(false);
    // String cells get the red "no" highlighting and tooltips. Double cells would be converted
    // from inches and given a unit label.
    iTable.setDefaultRenderer(String.class, new StringRenderer());
    iTable.setDefaultRenderer(Double.class, new ResolutionRenderer());

    // Column order is fixed because the model's switch statements address columns by index; the
    // sort listener on the header is added in Fill.
    iTable.getTableHeader().setReorderingAllowed(false);

    iHeaderRenderer = new MyHeaderRenderer();
    iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

    // Check is enabled for any selection. With several rows, Properties is enabled as well. With
    // one row, Properties is enabled unless its availability text equals the translated "no", so
    // an unchecked row with empty text still enables it. iBCheck and iBProperties are created
    // further down, which works only because selection events arrive after Build has finished.
    iTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        int lSelected[] = iTable.getSelectedRows();
        if (lSelected.length > 1)
        {
          iBCheck.setEnabled(true);
          iBProperties.setEnabled(true);
        }
        else if (lSelected.length == 1)
        {
          iBCheck.setEnabled(true);
          if (!Loc.translate("fi.lab.no").equals(iModel.getValueAt(lSelected[0], sColAvailable)))
            iBProperties.setEnabled(true);
          else
            iBProperties.setEnabled(false);
        }
        else
        {
          iBCheck.setEnabled(false);
          iBProperties.setEnabled(false);
        }
      }
    });
    // A single listener wraps ActionHandler through FI_ITab.CursorController and is shared by all
    // three buttons, which differ only by their action command.
    iAL = FI_ITab.CursorController.createGlobalBusyActionListener(iTable, new ActionHandler());

    iBCheck = new BG_TButton(Loc.translate("fi.but.CHECK"));
    iBCheck.addActionListener(iAL);
    iBCheck.setActionCommand("Check");
    // Stays disabled until the selection listener sees at least one selected row.
    iBCheck.setEnabled(false);

    iBProperties = new BG_TButton(Loc.translate("fi.but.PROP"));
    iBProperties.setActionCommand("Properties");
    iBProperties.addActionListener(iAL);
    iBProperties.setEnabled(false);

    iBSelectAll = new BG_TButton(Loc.translate("fi.but.SELECTALL"));
    iBSelectAll.setActionCommand("SelectAll");
    // Select All starts enabled; Fill disables it when the new model has no rows.
    iBSelectAll.addActionListener(iAL);

    JPanel lPan = new JPanel(new GridLayout(1, 3, 5, 5));
    lPan.add(iBSelectAll);
    lPan.add(iBCheck);
    lPan.add(iBProperties);

    JScrollPane lScroll = new JScrollPane(iTable);
    // Painting the viewport in the table's background gives the empty space below the last row the
    // same color as the rows.
    lScroll.getViewport().setBackground(iTable.getBackground());

    iPanel.setLayout(new GridBagLayout());
    GridBagConstraints lConstraints = new GridBagConstraints();
    // Row 0 holds the scroll pane, which takes all extra space. The same constraints object is
    // then reused for row 1, which keeps the button panel at its natural size on the right with a
    // 5-pixel gap above it.
    lConstraints.anchor = GridBagConstraints.NORTHWEST;
    lConstraints.insets = new Insets(0, 0, 0, 0);
    lConstraints.weightx = 1.0;
    lConstraints.weighty = 1.0;
    lConstraints.fill = GridBagConstraints.BOTH;
    iPanel.add(lScroll, lConstraints);
    lConstraints.insets.top = 5;
    lConstraints.anchor = GridBagConstraints.EAST;
    lConstraints.gridy = 1;
    lConstraints.weighty = 0.0;
    lConstraints.fill = GridBagConstraints.NONE;
    lConstraints.insets.bottom = 0;
    iPanel.add(lPan, lConstraints);

  }

  private boolean Fill()
  {

    // iData and its info must be non-null here; unlike getName, Fill does not test for null.
    Hashtable lInfo = (Hashtable)iData.getInfo();

    Object lDepEx = lInfo.get("DependenciesEx");
    Object lCadFiles = lInfo.get("CADFiles");


    BG_TList lV = new BG_TList();
    if ((lCadFiles instanceof BG_TList) && (((BG_TList)lCadFiles).size() > 0))
    {
      BG_TURL lCURL;
      Enumeration lETemp = ((BG_TList)lCadFiles).elements();
      while (lETemp.hasMoreElements())
      {
        // Each row is a new hashtable holding "URL" and, if a matching dependency exists, its
        // stamp strings. A row lacking any of the three stamps gives no stamp info, so Check skips
        // its up-to-date test.
        Hashtable lTemp = new Hashtable();
        lCURL = (BG_TURL)lETemp.nextElement();

        lTemp.put("URL", lCURL);
        if (lDepEx instanceof BG_TList && ((BG_TList)lDepEx).size() > 0)
        {
          Enumeration lETemp1 = ((BG_TList)lDepEx).elements();
          // Every dependency entry is compared with this URL, and when several match, keys from a
          // later entry overwrite earlier ones. Each entry must be a Hashtable whose "URL" is a
          // BG_TURL, or the casts throw.
          while (lETemp1.hasMoreElements())
          {
            Object lData = lETemp1.nextElement();
            if (((BG_TURL)(((Hashtable)lData).get("URL"))).equals(lCURL))
            {
              if (((Hashtable)lData).containsKey("FileSize"))
                lTemp.put("FileSize", (String)((Hashtable)lData).get("FileSize"));
              if (((Hashtable)lData).containsKey("ModificationTime"))
                lTemp.put("ModificationTime", (String)((Hashtable)lData).get("ModificationTime"));
              if (((Hashtable)lData).containsKey("MD5Hash"))
                lTemp.put("MD5Hash", (String)((Hashtable)lData).get("MD5Hash"));
            }
          }
        }

        lV.insertElement(lTemp);
      }

      iModel = new CADDataModel(lV);
      iTable.setModel(iModel);

      // Clicks on the header go to a listener built by the model, which is passed the table and
      // iHeaderRenderer.
      iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));

      // Preferred widths of 100, 70 and 50 come from getColumnWidth. The last column is made
      // fixed, so resizing only moves space among the other columns.
      for (int i = 0; i < iModel.getColumnCount(); i++)
        iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));

      iTable.getColumn(iTable.getColumnName(iTable.getColumnCount() - 1)).setResizable(false);

      if (iTable.getRowCount() > 0) iBSelectAll.setEnabled(true);
      else iBSelectAll.setEnabled(false);

      return true;
    }
    else
      return false;

  }


  public void BGFree()
  {

  }

  /**
   * Queries the data provider for the vertical resolution and its measurement unit, and returns
   * the value in inches. It returns null when getDouble falls back to -1 or any exception occurs,
   * including a missing unit string making equals throw. A unit other than the inch that matches
   * no name in IOB_TMUnits leaves the value unconverted.
   */
  private Double vresolution(BG_TURL fileURL)
  {
    try
    {
      Hashtable lT = new Hashtable(2);
      lT.put("IOB.VResolution", BG_TAnyNull.sInstance);
      lT.put("IOB.$MeasurementUnits", BG_TAnyNull.sInstance);

      lT = iDataProvider.queryFile(fileURL.ToURI(), lT);

      double lRes = FI_IData.getDouble(lT, "IOB.VResolution", -1);
      if (lRes == -1) return null; //res. not found

      String lUnits = (String)lT.get("IOB.$MeasurementUnits");
      System.out.println("Res: " + lRes);
      System.out.println("Measurement unit: " + lUnits);
      //convert to Inches
      if (!lUnits.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch]))
      {
        int lMU = -1;
        // Linear search for the index of the reported unit name, which IOB_Size2Size needs as its
        // source unit.
        for (int units = 0; units < FI_IData.NrOfUnits; units++)
        {
          if (lUnits.equals(FI_IData.IOB_TMUnits[units]))
          {
            System.out.println("UNIT FOUND: " + units);
            lMU = units;
            break;
          }
        }
        if (lMU != -1) lRes = FI_IData.IOB_Size2Size(lRes, lMU, FI_IData.IOB_cInch);
      }
      return new Double(lRes);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Same steps as vresolution, applied to the horizontal resolution key and without the console
   * output.
   */
  private Double hresolution(BG_TURL fileURL)
  {
    try
    {
      Hashtable lT = new Hashtable(2);
      lT.put("IOB.HResolution", BG_TAnyNull.sInstance);
      lT.put("IOB.$MeasurementUnits", BG_TAnyNull.sInstance);

      lT = iDataProvider.queryFile(fileURL.ToURI(), lT);

      double lRes = FI_IData.getDouble(lT, "IOB.HResolution", -1);
      if (lRes == -1) return null; //res. not found

      String lUnits = (String)lT.get("IOB.$MeasurementUnits");
      //convert to Inches
      if (!lUnits.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch]))
      {
        int lMU = -1;
        for (int units = 0; units < FI_IData.NrOfUnits; units++)
        {
          if (lUnits.equals(FI_IData.IOB_TMUnits[units]))
          {
            lMU = units;
            break;
          }
        }
        if (lMU != -1) lRes = FI_IData.IOB_Size2Size(lRes, lMU, FI_IData.IOB_cInch);
      }
      return new Double(lRes);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Checks one displayed row. It records yes or no availability and, for a file that exists, both
   * resolutions. If the row carries a complete stamp, it also records whether the file still
   * matches that stamp. A null resolution or a failing up-to-date test leaves the earlier value in
   * place. Returns whether the file exists. The setters fire no model events, so callers must
   * repaint the table.
   */
  private boolean Check(int aRow)
  {
    BG_TURL fileURL = iModel.getURLAt(aRow);
    boolean found = FI_IData.fileExists(fileURL, iData.getDataProvider());

    iModel.setAvailable(aRow, found);
    if (found)
    {
      iModel.setVResolution(aRow, vresolution(fileURL));
      iModel.setHResolution(aRow, hresolution(fileURL));

      Hashtable lLinkInfo = iModel.getStampInfo(aRow);
      if (lLinkInfo != null)
      {
        try
        {
          boolean lLinkUpToDate = FI_IData.isLinkUpToDate(fileURL, iData.getDataProvider(), lLinkInfo);
          iModel.setUptoDate(aRow, lLinkUpToDate);
        }
        catch (Exception lEx)
        {
        }
      }
    }
    return found;
  }

  /**
   * Receives the commands "Check", "Properties" and "SelectAll" through the shared busy-cursor
   * wrapper.
   */
  private class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      String lC = e.getActionCommand();

      if ("Check".equals(lC))
      {
        if (iTable.getSelectedRows().length >= 0)
        {
          // Each selected view row is checked in turn, and updateUI then repaints the table with
          // the new availability text.
          int lRows[] = iTable.getSelectedRows();
          for (int i = 0; i < lRows.length; i++)
            Check(lRows[i]);
          iTable.updateUI();
        }
      }
      else if ("Properties".equals(lC))
      {
        if (iTable.getSelectedRows().length >= 0)
        {
          int lRows[] = iTable.getSelectedRows();
          // With one selected row, the file is checked first, and only a file that exists opens a
          // modal dialog on its own FI_TData. A failure while opening is printed and reported
          // through iDelegate.error.
          if (lRows.length == 1)
          {
            BG_TURL fileURL = iModel.getURLAt(lRows[0]);
            if (Check(lRows[0]))
            {
              // The nearest Frame ancestor of the Check button owns the dialog; it is null if the
              // tab is not inside a frame.
              Frame lFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, iBCheck);
              try
              {
                FI_TDialog.ShowInfo(lFrame, true, new FI_TData(fileURL, iData.getDataProvider()), iDelegate, false);
              }
              catch (Throwable ex)
              {
                ex.printStackTrace();
                iDelegate.error(lFrame, Loc.translate("fs.err.FILEINFO", ex.getMessage()));
              }
            }
            else
              iDelegate.error(iTable, Loc.translate("fi.err.PROP_NOTFOUND", fileURL.toString2(false)));
          }
          else
          {
            // With several rows, every row is checked, and only the files found go into one
            // combined FI_TSumData summary. For example, three selected rows with one missing file
            // open a summary of the other two. If no file is found, a single error is shown
            // instead.
            ArrayList lListFiles = new ArrayList();

            for (int i = 0; i < lRows.length; i++)
            {
              int lRow = lRows[i];
              BG_TURL fileURL = iModel.getURLAt(lRow);

              if (Check(lRow))
                lListFiles.add(fileURL);
            }

            if (!lListFiles.isEmpty())
            {
              BG_TURL lFiles[] = (BG_TURL[])lListFiles.toArray(new BG_TURL[lListFiles.size()]);
              FI_TSumData lQ = new FI_TSumData(lFiles, iData.getDataProvider());
              FI_TDialog.ShowInfo((Frame)SwingUtilities.getAncestorOfClass(Frame.class, iBCheck), true, lQ, iDelegate, false);
            }
            else
              iDelegate.error(iTable, Loc.translate("fi.err.PROPS_NOTFOUND"));
          }
          iTable.updateUI();
        }
      }
      else if ("SelectAll".equals(lC))
      {
        // Selecting all rows fires the selection listener, which then enables Check and
        // Properties.
        iTable.selectAll();
      }

    }
  }

  /**
   * Renders text cells with padding, a per-cell tooltip, and red text for the translated "no"
   * availability label.
   */
  class StringRenderer extends DefaultTableCellRenderer
  {
    Color defaultColor;
    Color alertColor;

    public StringRenderer()
    {
      super();
      alertColor = new Color(255, 0, 0);
      defaultColor = getForeground();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The parent renderer sets a new border on every call, so wrapping it here adds the 3-pixel
      // side padding once per paint without piling up borders.
      setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
      // Selected rows keep the selection foreground, so the red alert shows only on unselected
      // rows.
      if (isSelected)
        setForeground(table.getSelectionForeground());
      else if ((value != null) && (value.equals(Loc.translate("fi.lab.no"))))
        setForeground(alertColor);
      else
        setForeground(defaultColor);

      setToolTipText(iModel.getToolTipText(row, column));

      setHorizontalAlignment(SwingConstants.LEFT);

      return this;
    }
  }  // End of StringRenderer


  /**
   * Converts a stored inch value to the unit in iRes and appends the localized per-pixel unit
   * label. For example, with two fraction digits in an English locale, a converted 3.14159 shows
   * as 3.14 followed by the label.
   */
  class ResolutionRenderer extends DefaultTableCellRenderer
  {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (value != null)
      {
        double lRes = ((Double)value).doubleValue();
        //from Inches to current resolution
        lRes = FI_IData.IOB_Res2Res(lRes, FI_TSumData.IOB_cInch, iRes);
        NumberFormat lNF = DecimalFormat.getInstance();
        if (iDistanceFractionDigits >= 0)
          lNF.setMaximumFractionDigits(iDistanceFractionDigits);
        setText(lNF.format(lRes) + " " + Loc.translate(FI_IData.IOB_TLocMUnitsPerPix[iRes]));
        setHorizontalAlignment(SwingConstants.RIGHT);
      }
      else
        setText("");
      return this;
    }
  }

  /**
   * Same as the sort header renderer, but with captions aligned left.
   */
  class MyHeaderRenderer extends BG_TSortTableHeaderRenderer
  {
    public Component getTableCellRendererComponent(JTable aTable, Object aCaption, boolean aSelected, boolean aHasFocus, int aRowIndex, int aColumnIndex)
    {
      super.getTableCellRendererComponent(aTable, aCaption, aSelected, aHasFocus, aRowIndex, aColumnIndex);

      setHorizontalAlignment(javax.swing.SwingConstants.LEFT);

      return this;
    }
  }  // End of MyHeaderRenderer

  /**
   * Each row is a Hashtable that may hold "URL", "Type", "Available", "UpToDate", "VResolution",
   * "HResolution" and the stamp strings. The row-based setters and getters map a view row to its
   * storage position through the inherited iIndexes.
   */
  public class CADDataModel extends BG_ISortTableModel
  {
    //----- implement the Table model --------------------------------

    public CADDataModel(BG_TList aList)
    {
      super();

      // Elements that are not hashtables are wrapped in a hashtable holding only "URL", so every
      // row has the same form.
      Vector lV = new Vector(aList.size());

      for (int i = 0; i < aList.size(); i++)
        if (aList.elementAt(i) instanceof Hashtable) lV.add(aList.elementAt(i));
        else
        {
          Hashtable lTemp = new Hashtable(3);
          lTemp.put("URL", aList.elementAt(i));

          lV.add(lTemp);
        }

      super.setTableData(lV, true);
    }

    /**
     * A null value is ignored, so a failed query keeps any resolution found earlier.
     */
    public void setVResolution(int aRow, Double aVRes)
    {
      if (aVRes != null)
        ((Hashtable)iTableData.get(iIndexes[aRow])).put("VResolution", aVRes);
    }

    public void setHResolution(int aRow, Double aHRes)
    {
      if (aHRes != null)
        ((Hashtable)iTableData.get(iIndexes[aRow])).put("HResolution", aHRes);
    }

    /**
     * Stores the translated yes or no text; StringRenderer and the selection listener compare
     * cells against the same translated labels.
     */
    public void setAvailable(int aRow, boolean aAvailable)
    {
      ((Hashtable)iTableData.get(iIndexes[aRow])).put("Available", ((aAvailable) ? Loc.translate("fi.lab.yes") : Loc.translate("fi.lab.no")));
    }

    public void setUptoDate(int aRow, boolean aUpToDate)
    {
      ((Hashtable)iTableData.get(iIndexes[aRow])).put("UpToDate", ((aUpToDate) ? Loc.translate("fi.lab.uptodateyes") : Loc.translate("fi.lab.uptodateno")));
    }

    /**
     * Only three columns are shown; the resolutions and up-to-date state appear only in the
     * export.
     */
    public int getColumnCount()
    {
      return 3;
    }

    public String getColumnName(int columnIndex)
    {
      switch (columnIndex)
      {
        case sColFileName:
          return Loc.translate("fi.external.col.url");
        case sColType:
          return Loc.translate("fi.external.col.type");
        case sColAvailable:
          return Loc.translate("fi.external.col.available");
      }
      return null;
    }

    public int getColumnWidth(int columnIndex)
    {
      switch (columnIndex)
      {
        case sColFileName:
          return 100;
        case sColType:
          return 70;
        case sColAvailable:
          return 50;
        default:
          return 0;
      }
    }

    /**
     * Maps a view row through iIndexes; returns null before any table data has been set.
     */
    public BG_TURL getURLAt(int aRow)
    {
      if (iTableData == null) return null;
      return (BG_TURL)((Hashtable)iTableData.get(iIndexes[aRow])).get("URL");
    }

    /**
     * aRow indexes iTableData directly, not through iIndexes, so it is a storage position;
     * getInfoAsElement loops over these positions.
     */
    private Object getStoredValue(int aRow, String aKey)
    {
      if (iTableData == null) return null;
      return ((Hashtable)iTableData.get(aRow)).get(aKey);
    }

    /**
     * Only the file-name column has a tooltip: the full URL text, because the cell may show just
     * the file name.
     */
    public String getToolTipText(int aRow, int aCol)
    {
      switch (aCol)
      {
        case 0:
          BG_TURL lURL = (BG_TURL)((Hashtable)iTableData.get(getIndexes()[aRow])).get("URL");
          return lURL.toString2(false);
        case 1:
        case 2:
        default:
          return null;
      }
    }

    /**
     * Returns all three stamp strings, or null as soon as one is missing, so isLinkUpToDate is
     * only ever given a complete stamp.
     */
    public Hashtable<String, String> getStampInfo(int aRow)
    {
      if (iTableData == null) return null;
      Hashtable lData = (Hashtable)iTableData.get(iIndexes[aRow]);
      Hashtable<String, String> lLinkInfo = new Hashtable<String, String>(3);
      if (lData.containsKey("FileSize"))
        lLinkInfo.put("FileSize", (String)lData.get("FileSize"));
      else
        return null;
      if (lData.containsKey("ModificationTime"))
        lLinkInfo.put("ModificationTime", (String)lData.get("ModificationTime"));
      else
        return null;
      if (lData.containsKey("MD5Hash"))
        lLinkInfo.put("MD5Hash", (String)lData.get("MD5Hash"));
      else
        return null;
      return lLinkInfo;
    }

    /**
     * aRow here is also a storage position in iTableData, not a displayed row.
     */
    public Object getRealValueAt(int aRow, int aCol)
    {
      if (iTableData == null) return null;
      Hashtable lData = (Hashtable)iTableData.get(aRow);

      BG_TURL lURL = (BG_TURL)lData.get("URL");
      String lName;

      switch (aCol)
      {
        case sColFileName:
          // A URL whose file name is null or empty is shown as its full text.
          lName = lURL.FileName();
          return (lName != null && !lName.equals("")) ? lName : lURL.toString2(false);
        case sColType:
          //make sure we get file type
          if (!lData.containsKey("Type"))
          {
            String lMT = FI_IData.fileType(lURL, iData.getDataProvider());
            if (lMT != null)
              lData.put("Type", lMT);
          }
          return lData.get("Type");

        case sColAvailable:
          // Empty until the row has been checked. For a file that exists and has an up-to-date
          // result, that result is shown in place of "yes".
          if (!lData.containsKey("Available")) return "";

          String lS = (String)lData.get("Available");

          if (Loc.translate("fi.lab.yes").equals(lS) && lData.containsKey("UpToDate"))
          {
            lS = (String)lData.get("UpToDate");
          }
          return lS;
        default:
          return null;
      }
    }

    /**
     * Every column reports String, so all visible cells go through StringRenderer.
     */
    public Class getColumnClass(int columnIndex)
    {
      return String.class;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return false;
    }

    public Vector saveSelected(int[] aTableIndices)
    {
      return null;
    }

    public boolean sortingAllowed(int column)
    {
      return true;
    }

    public void setSelected(Vector aSelected, JTable aTable)
    {
    }

  }  //End of CADDataModel


  // For use in created Infofile
  public org.w3c.dom.Element getInfoAsElement(org.w3c.dom.Document aDoc)
  {
    // Builds a "cadfiles" element for an info file. It first runs checkAll so availability and
    // resolutions are current. The table holds a title, six column definitions (the URL column
    // twice as wide as the others) and one table_element per row, each with six col/val children.
    // Rows follow storage order, not the sorted view. UpToDate comes only from earlier Check runs,
    // because check does not test stamps.
    checkAll();

    org.w3c.dom.Element lRoot = aDoc.createElement("cadfiles");

    org.w3c.dom.Element lTable = aDoc.createElement("table");
    appendTextElement(aDoc, lTable, "title", getName());

    appendColumnElement(aDoc, lTable, Loc.translate("fi.external.col.url"), "proportional-column-width(2)");
    appendColumnElement(aDoc, lTable, Loc.translate("fi.external.col.type"), "proportional-column-width(1)");
    appendColumnElement(aDoc, lTable, Loc.translate("fi.external.col.available"), "proportional-column-width(1)");
    appendColumnElement(aDoc, lTable, Loc.translate("fi.external.col.hresolution"), "proportional-column-width(1)");
    appendColumnElement(aDoc, lTable, Loc.translate("fi.external.col.vresolution"), "proportional-column-width(1)");
    appendColumnElement(aDoc, lTable, Loc.translate("fi.external.col.uptodate"), "proportional-column-width(1)");

    int rows = iModel.getRowCount();
    for (int i = 0; i < rows; i++)
    {
      org.w3c.dom.Element lVal = aDoc.createElement("table_element");
      appendColElement(aDoc, lVal, iModel.getRealValueAt(i, sColFileName));
      appendColElement(aDoc, lVal, iModel.getRealValueAt(i, sColType));

      String val = "";
      // A null availability value becomes an empty string rather than text.
      Object o = iModel.getRealValueAt(i, sColAvailable);
      if (o != null) val = o.toString();
      appendColElement(aDoc, lVal, val);
      // Resolutions are read from the stored row values, which lets the export include them even
      // though the table has no such columns.
      appendColElement(aDoc, lVal, formatResolution(iModel.getStoredValue(i, "HResolution")));
      appendColElement(aDoc, lVal, formatResolution(iModel.getStoredValue(i, "VResolution")));
      Object lUp = iModel.getStoredValue(i, "UpToDate");
      appendColElement(aDoc, lVal, (lUp != null) ? lUp : "");

      lTable.appendChild(lVal);
    }
    lRoot.appendChild(lTable);
    return lRoot;
  }

  /**
   * Uses the same conversion and formatting as ResolutionRenderer, and returns an empty string for
   * a value never stored.
   */
  private String formatResolution(Object aValue)
  {
    if (aValue == null) return "";
    double lRes = FI_IData.IOB_Res2Res(((Double)aValue).doubleValue(), FI_TSumData.IOB_cInch, iRes);
    NumberFormat lNF = DecimalFormat.getInstance();
    if (iDistanceFractionDigits >= 0)
      lNF.setMaximumFractionDigits(iDistanceFractionDigits);
    return lNF.format(lRes) + " " + Loc.translate(FI_IData.IOB_TLocMUnitsPerPix[iRes]);
  }

  private void appendTextElement(org.w3c.dom.Document aDoc, org.w3c.dom.Element aParent, String aTag, String aValue)
  {
    org.w3c.dom.Element lElement = aDoc.createElement(aTag);
    lElement.appendChild(aDoc.createTextNode(aValue));
    aParent.appendChild(lElement);
  }

  /**
   * String.valueOf writes a null value as the text "null", for example the Type of a file whose
   * type lookup returned null.
   */
  private void appendColElement(org.w3c.dom.Document aDoc, org.w3c.dom.Element aParent, Object aValue)
  {
    org.w3c.dom.Element lCol = aDoc.createElement("col");
    appendTextElement(aDoc, lCol, "val", String.valueOf(aValue));
    aParent.appendChild(lCol);
  }

  private void appendColumnElement(org.w3c.dom.Document aDoc, org.w3c.dom.Element aParent, String aName, String aWidth)
  {
    org.w3c.dom.Element lElement = aDoc.createElement("column");
    appendTextElement(aDoc, lElement, "name", aName);
    appendTextElement(aDoc, lElement, "width", aWidth);
    aParent.appendChild(lElement);
  }

  /**
   * Lighter form of Check used by checkAll: it sets availability and resolutions only and leaves
   * UpToDate as it was.
   */
  private void check(int aRow)
  {
    BG_TURL fileURL = iModel.getURLAt(aRow);
    boolean found = FI_IData.fileExists(fileURL, iData.getDataProvider());

    iModel.setAvailable(aRow, found);
    if (found)
    {
      iModel.setVResolution(aRow, vresolution(fileURL));
      iModel.setHResolution(aRow, hresolution(fileURL));
    }
  }

  private void checkAll()
  {
    // Row indexes run over the view rows 0 to rowCount-1; the setters map each one through
    // iIndexes, and updateUI repaints once at the end.
    for (int row = 0; row < iTable.getRowCount(); row++)
    {
      check(row);
    }
    iTable.updateUI();
  }

  /**
   * Column indexes shared by the model's switch statements, the selection listener and the export.
   */
  private static final short sColFileName  = 0;
  private static final short sColType      = 1;
  private static final short sColAvailable = 2;
  private static final short sColCount     = 3;

}
