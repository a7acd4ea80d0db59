/*
 * Shows, as one tab of the file information dialog, a sortable table of the files that a document
 * depends on. The rows come from the "DependenciesEx" list in the info hashtable of the FI_IData
 * given to SetData, minus any entry whose URL also appears in "CADFiles". Each row is a Hashtable
 * keyed by names such as "URL", "Type", "PageNr", "Ext" and "Count". The model reads those keys,
 * and Check writes "Available", "UpToDate" and the two resolutions back into the same row
 * hashtables. Selecting rows enables the Check and Properties buttons, whose shared listener
 * re-checks the chosen files and opens a property dialog for those it finds. Resolutions are kept
 * in inches and converted to the unit in iRes only when they are rendered or exported by
 * getInfoAsElement, which first re-checks every row and then writes the table as DOM elements.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Gives information about the dependencies plugin.
 *
 */
public class FI_TExternalRef
   extends FI_ITab
{
   //Columns
   private static final short sColFileName = 0;
   /**
    * Column indices of the model. getColumnName, getColumnWidth, getRealValueAt, getColumnClass
    * and both cell renderers switch on these same values, so a new or moved column must be changed
    * in all of them and in sColCount.
    */
   private static final short sColType = 1;
   private static final short sColAvailable = 2;
   private static final short sColHResolution = 3;
   private static final short sColVResolution = 4;
   private static final short sColPageNr = 5;
   private static final short sColUsage = 6;
   private static final short sColOcc = 7;

   /**
    * Returned by getColumnCount. It must be one more than the highest column index, or the last
    * columns are not shown.
    */
   private static final short sColCount = 8;

   protected static String numberFormat = "###,###,###,##0.00";

   /**
    * Created by Fill only when at least one non-CAD dependency remains. Until then it is null,
    * which is why SetResolution and setDistanceFractionDigits test it before firing.
    */
   DependenciesDataModel iModel;
   JTable                iTable;
   ActionListener        iAL = null;
   MyHeaderRenderer      iHeaderRenderer;
   /**
    * Unit index used to display resolutions, starting at millimetres. It indexes
    * FI_IData.IOB_TLocMUnitsPerPix and is the target unit of IOB_Res2Res in both the renderer and
    * the export.
    */
   int                   iRes = FI_IData.IOB_cMM;
   /**
    * Maximum fraction digits for resolution text. A negative value, including the default -1,
    * keeps whatever the locale NumberFormat uses.
    */
   int                   iDistanceFractionDigits = -1;
   FI_IData              iData;
   JPanel                iPanel;
   BG_TButton            iBCheck,
                         iBSelectAll,
                         iBProperties;


   //---------------------------------------------------------
   public FI_TExternalRef()
   {
      // The panel, table and buttons exist from construction, so getPanel returns a usable panel
      // even before SetData is called.
      Build();
   }




                                                            /////////////////////
                                                            // Ovr'd interface //
                                                            /////////////////////



   public boolean SetData( FI_IData d )
   {
      // The data is stored before Fill runs because Fill and every later Check read it. Fill
      // returns false when no dependency rows remain, for example when every dependency is also
      // listed as a CAD file.
      iData = d;
      return Fill();
   }


   public String getName()
   {
      // Without data, or without an info table, the generic dependencies title is used. A file
      // whose "Type" entry is "PDF" gets its own title instead.
      if ( iData != null )
      {
         Hashtable desc;
         //Specify a different name for PDF files
         desc = (Hashtable)iData.getInfo();
         if ( desc != null && "PDF".equals( (String)desc.get("Type") ) )
           return Loc.translate( "fi.name.PDFPLUSDEPENDENCIES");
      }
      return Loc.translate( "fi.name.DEPENDENCIES");
   }


   public JPanel  getPanel()
   {
      return iPanel;
   }


   public void SetUnit(int anUnit)
   {
   }


   public void SetResolution(int aRes)
   {
      // Only the display unit changes here; the stored values stay in inches. Firing a data change
      // is enough to make ResolutionRenderer redraw them in the new unit.
      iRes = aRes;

      if (iModel != null)
         iModel.fireTableDataChanged();
   }

   public void setDistanceFractionDigits(int distanceFractionDigits){
      // Takes effect on the next repaint of the resolution cells and on the next export, both of
      // which read this field when they format.
      iDistanceFractionDigits = distanceFractionDigits;
      if (iModel != null)
         iModel.fireTableDataChanged();
   }



                                                            ////////////////////
                                                            // Local methods  //
                                                            ////////////////////



   private void Build()
   {
      iPanel = new JPanel();

      // The table is reused for every Fill; only its model is replaced.
      iTable = new JTable();
      iTable.setShowVerticalLines(false);
      iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      iTable.setColumnSelectionAllowed(false);
      // Columns whose model class is String use StringRenderer. The two resolution columns report
      // Double and therefore use ResolutionRenderer.
      iTable.setDefaultRenderer(String.class, new StringRenderer());
      iTable.setDefaultRenderer(Double.class, new ResolutionRenderer());
      iTable.getTableHeader().setReorderingAllowed(false);
      iHeaderRenderer = new MyHeaderRenderer();
      // Kept in a field because Fill passes the same renderer to the model's sort listener.
      iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

       //Depending on the selection, enable/disable the 'Check' and 'Properties' buttons
      iTable.getSelectionModel().addListSelectionListener(
         new ListSelectionListener()
         {
            public void valueChanged(ListSelectionEvent e)
            {
               // The listener reads the button fields only when a selection event arrives, and
               // Build assigns them before it returns, so they exist by the first selection.
               int[] rows = iTable.getSelectedRows();

               // With several rows both buttons are enabled, since AL simply skips unavailable
               // files in that case. With one row, Properties is disabled only when its Available
               // cell reads the localized "no", so a row not yet checked, whose cell is empty,
               // still allows it.
               if ( rows.length > 1 )
               {
                  iBCheck.setEnabled( true );
                  iBProperties.setEnabled( true );
               }
               else if ( rows.length == 1 )
               {
                  //Only one file selected
                  iBCheck.setEnabled( true );
                  //if the file is not available, don't allow getting properties
                  if ( !Loc.translate("fi.lab.no").equals(iModel.getValueAt(rows[0], sColAvailable)) )
                     iBProperties.setEnabled( true );
                  else
                     iBProperties.setEnabled( false );
               }
               else
               {
                  // Nothing selected: both actions need at least one row.
                  iBCheck.setEnabled( false );
                  iBProperties.setEnabled( false );
               }
            }
         }
      );

      // All three buttons share one listener built from AL through FI_ITab.CursorController, and
      // AL tells them apart by the action command set on each button. Check and Properties start
      // disabled until the selection listener enables them.
      iAL = FI_ITab.CursorController.createGlobalBusyActionListener(iTable, new AL());
      iBCheck = new BG_TButton(Loc.translate("fi.but.CHECK"));
      iBCheck.addActionListener(iAL);
      iBCheck.setActionCommand("Check");
      iBCheck.setEnabled(false);
      iBProperties = new BG_TButton(Loc.translate("fi.but.PROP"));
      iBProperties.setActionCommand("Properties");
      iBProperties.addActionListener(iAL);
      iBProperties.setEnabled(false);
      iBSelectAll = new BG_TButton(Loc.translate("fi.but.SELECTALL"));
      iBSelectAll.setActionCommand("SelectAll");
      iBSelectAll.addActionListener(iAL);

      // One row of three equal cells with 5-pixel gaps, holding Select all, Check and Properties
      // in that order.
      JPanel jp = new JPanel(new GridLayout(1, 3, 5, 5));
      jp.add(iBSelectAll);
      jp.add(iBCheck);
      jp.add(iBProperties);

      JScrollPane js = new JScrollPane(iTable);
      // The viewport takes the table background so the area below the last row matches the rows.
      js.getViewport().setBackground(iTable.getBackground());

      iPanel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      // Row 0 holds the scroll pane, which takes all spare width and height.
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.fill = gbc.BOTH;
      iPanel.add(js, gbc);
      //After the scrollpane, place the button panel
      gbc.insets.top = 5;
      // Reusing gbc works because GridBagLayout keeps its own copy of the constraints passed to
      // add. Row 1 holds the button panel right-aligned at its preferred size, with a 5-pixel gap
      // above and no vertical weight, so resizing only grows the table.
      gbc.anchor = GridBagConstraints.EAST;
      gbc.gridy = 1;
      gbc.weighty = 0.0;
      gbc.fill = gbc.NONE;

      gbc.insets.bottom = 0;
      iPanel.add(jp, gbc);
   }


   private boolean Fill()
   {
      //copy the table data from the dependencies plugin interface to the
      //table
      Hashtable desc = (Hashtable)iData.getInfo();
      // "DependenciesEx" is read as a list of Hashtables that each carry a BG_TURL under "URL".
      // "CADFiles" is read as a list of BG_TURL values.
      Object temp1 = desc.get("DependenciesEx");
      Object temp2 = desc.get("CADFiles");
      BG_TList cadList;

      // A missing, non-list or empty dependency list leaves any current model in place and makes
      // Fill return false.
      if ( temp1 instanceof BG_TList && ((BG_TList)temp1).size() > 0 )
      {
         BG_TList list = new BG_TList();
         Hashtable ht1;
         BG_TURL url1, url2;
         Enumeration enu;

         //Make a copy of the list because if we remove CAD files, the original
         //list shall change, which might have a negative impact on other code
         enu = ((BG_TList)temp1).elements();

         // Elements are copied one by one into a new BG_TList, so the removals below change only
         // the copy.
         while (enu.hasMoreElements())
         {
            list.insertElement(enu.nextElement());
         }

         // Each CAD URL removes at most one dependency row: the first one whose "URL" equals it.
         // For example, dependencies A, B, A with CAD files A leave B, A.
         if ( temp2 != null && temp2 instanceof BG_TList && ((BG_TList)temp2).size() != 0 )
         {
            // if there are CAD files, subtract them from the other files list
            cadList = (BG_TList)temp2;
            enu = cadList.elements();
            while ( enu.hasMoreElements() )
            {
               url2 = (BG_TURL) enu.nextElement();
               //find the matching URL in the dependency files list
               Enumeration enu2 = list.elements();
               while (enu2.hasMoreElements())
               {
                  ht1 = (Hashtable)enu2.nextElement();
                  url1 = (BG_TURL)ht1.get("URL");
                  // The break follows the removal at once, so the enumeration is never advanced
                  // after the list has changed.
                  if (url1.equals(url2))
                  {
                     //remove the element from the vector
                     list.removeElementAt(list.indexOf(ht1));
                     break;
                  }
               }
            }
         }

         // If the CAD removal empties the list, Fill returns false and the tab has nothing to
         // show, even though dependencies exist.
         if ( !list.isEmpty() )
         {
            // A new model replaces any earlier one. Its sort listener is attached to the header
            // together with the header renderer the table already uses.
            iModel = new DependenciesDataModel(list);
            iTable.setModel(iModel);
            iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));

            // Columns are looked up by their header name and given the preferred widths from
            // getColumnWidth.
            for (int i = 0; i < iModel.getColumnCount(); i++)
               iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));

            // The last column keeps its width when the user drags column borders.
            iTable.getColumn(iTable.getColumnName(iTable.getColumnCount()-1)).setResizable(false);

            // Select all depends only on whether the table has rows. Check and Properties follow
            // the selection instead.
            if ( iTable.getRowCount() > 0 )
               iBSelectAll.setEnabled( true );
            else
               iBSelectAll.setEnabled( false );

            return true;
         }
         else
            return false;
      }
      else
         return false;
   }


   public void BGFree()
   {
   }


   /**
    * Asks the data provider for the vertical resolution of aFile, its measurement unit and its
    * image subtype, and returns the resolution in inches. Null means nothing should be stored; it
    * is returned for the "LW" subtype, for a missing resolution, or when any exception occurs.
    */
   private Double vresolution(BG_TURL aFile)
   {
      try
      {
         Hashtable ht = new Hashtable(2);
         boolean bVector = true;
         // The keys name the properties requested from queryFile. The returned desc holds the
         // values under the same keys.
         ht.put("IOB.VResolution",       BG_TAnyNull.sInstance);
         ht.put("IOB.$MeasurementUnits", BG_TAnyNull.sInstance);
         ht.put("IOB.$ImageSubtype",     BG_TAnyNull.sInstance);

         Hashtable desc = iDataProvider.queryFile(aFile.ToURI(), ht);

         // No resolution is reported for line-work images
         Object oTemp = desc.get("IOB.$ImageSubtype");
         // The comparison ignores case, so "lw" also suppresses the resolution.
         if (oTemp instanceof String)
            if (((String)oTemp).equalsIgnoreCase("LW"))
               bVector = false;


         if ( !bVector )
            return null;

         // -1.0 is passed as the fallback and then treated as "no resolution", so a reported value
         // of exactly -1.0 is also dropped.
         double res = FI_IData.getDouble(desc, "IOB.VResolution", -1.0);
         if (res == -1.0)
            return null;
         String unit = (String)desc.get("IOB.$MeasurementUnits");

         // Convert the resolution to inch per pixel
         if (!unit.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch]))
         {
            int srcUnit = -1;
            // Linear search for the index of the reported unit name in FI_IData.IOB_TMUnits. The
            // first match wins.
            for (int i = 0; i < FI_IData.NrOfUnits; i++)
            {
               if (unit.equals(FI_IData.IOB_TMUnits[i]))
               {
                  srcUnit = i;
                  break;
               }
            }

            // Unknown unit: leave the value as it is
            if (srcUnit != -1)
               res = FI_IData.IOB_Res2Res(res, srcUnit, FI_IData.IOB_cInch);
         }

         // Autoboxed to Double. Callers hand it to setVResolution, which stores it as the inch
         // value that the renderer converts.
         return res;
      }

      catch (Exception ex)
      {
         // The failure is printed and null returned. Because setVResolution ignores null, a failed
         // query keeps any value stored by an earlier check.
         ex.printStackTrace();
         return null;
      }
   }


   /**
    * Follows the same steps as vresolution but reads "IOB.HResolution". Any change to the subtype
    * or unit handling has to be made in both methods.
    */
   private Double hresolution(BG_TURL aFile)
   {
      try
      {
         Hashtable ht = new Hashtable(2);
         boolean bVector = true;
         ht.put("IOB.HResolution",       BG_TAnyNull.sInstance);
         ht.put("IOB.$MeasurementUnits", BG_TAnyNull.sInstance);
         ht.put("IOB.$ImageSubtype",     BG_TAnyNull.sInstance);

         Hashtable desc = iDataProvider.queryFile(aFile.ToURI(), ht);

         // No resolution is reported for line-work images
         Object oTemp = desc.get("IOB.$ImageSubtype");
         if (oTemp instanceof String)
            if (((String)oTemp).equalsIgnoreCase("LW"))
               bVector = false;


         if ( !bVector )
            return null;

         double res = FI_IData.getDouble(desc, "IOB.HResolution", -1.0);
         if (res == -1.0)
            return null;
         String unit = (String)desc.get("IOB.$MeasurementUnits");

         // Convert the resolution to inch per pixel
         if (!unit.equals(FI_IData.IOB_TMUnits[FI_IData.IOB_cInch]))
         {
            int srcUnit = -1;
            for (int i = 0; i < FI_IData.NrOfUnits; i++)
            {
               if (unit.equals(FI_IData.IOB_TMUnits[i]))
               {
                  srcUnit = i;
                  break;
               }
            }

            // Unknown unit: leave the value as it is
            if (srcUnit != -1)
               res = FI_IData.IOB_Res2Res(res, srcUnit, FI_IData.IOB_cInch);
         }

         return res;
      }

      catch (Exception ex)
      {
         ex.printStackTrace();
         return null;
      }
   }


   /**
    * Re-checks every view row and then refreshes the table. getInfoAsElement calls it so the
    * export carries current availability, resolution and up-to-date values.
    */
   private void CheckAll()
   {
      for (int i=0; i < iTable.getRowCount(); i++)
      {
         Check(i);
      }
      // The model setters write straight into the row hashtables without firing model events, so
      // the table is refreshed here to show the new values.
      iTable.updateUI();
   }


   /**
    * Checks whether the file at the given view row exists and, if so,
    * gathers its resolution and up-to-date status. The results are placed
    * in iModel at the given index.
    *
    * @param viewRow
    * @return true in case file is found, false otherwise.
    */
   private boolean Check(int viewRow)
   {
      // viewRow is a view index; the model maps it through its sort indexes to the row hashtable.
      BG_TURL         url  = iModel.getURLAt(viewRow);
      boolean         fileFound = FI_IData.fileExists(url, iData.getDataProvider());
      // Availability is written for every row, found or not, so a file that has disappeared
      // switches to "no". Resolutions and the stamp comparison run only for found files, so a
      // missing file keeps resolutions from an earlier check.
      iModel.setAvailable(viewRow, fileFound);

      if ( fileFound )
      {
         iModel.setVResolution(viewRow, vresolution(url));
         iModel.setHResolution(viewRow, hresolution(url));

         //Compare old and new stamp info
         Hashtable oldStampInfo = iModel.getStampInfo(viewRow);

         // An up-to-date status needs all three stamp entries. Without them getStampInfo returns
         // null, no "UpToDate" is written, and the Available column shows plain yes.
         if ( oldStampInfo != null )
         {
            try
            {
               // An exception from isLinkUpToDate is ignored and leaves any earlier "UpToDate"
               // value unchanged.
               boolean upToDate = FI_IData.isLinkUpToDate(url, iData.getDataProvider(), oldStampInfo);
               iModel.setUptoDate(viewRow, upToDate);
            }
            catch (Exception ex)
            {
            }
         }
      }

      return fileFound;
   } //end Check()


   private class AL
      implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Each command matches the action command given to one button in Build.
         String command = e.getActionCommand();

         if ("Check".equals(command))
         {
            // Each selected view row is checked in turn, and the table is refreshed once at the
            // end.
            int[] rows = iTable.getSelectedRows();
            if (rows.length >= 0)
            {
               rows = iTable.getSelectedRows();
               for (int i=0; i < rows.length; i++)
               {
                  Check(rows[i]);
               }
               iTable.updateUI();
            }
         }
         else if ("Properties".equals(command))
         {
            if ( iTable.getSelectedRows().length >= 0 )
            {
               int[]   rows = iTable.getSelectedRows();
               int     i;
               BG_TURL url;

               // With one file, Check both refreshes the row and decides whether the dialog can
               // open.
               if (rows.length == 1) // one file
               {
                  i   = rows[0];
                  url = iModel.getURLAt(i);
                  if (Check(i)) // the file is available
                  {
                     // The dialog is parented to the window holding the buttons. Any Throwable
                     // from building or showing it is printed and reported through iDelegate with
                     // its message.
                     Window parent = SwingUtilities.getWindowAncestor(iBCheck);
                     try
                     {
                        FI_TDialog.ShowInfo( parent,
                                             true,
                                             new FI_TData(url, iData.getDataProvider()),
                                             iDelegate,
                                             true);
                     }
                     catch (Throwable error)
                     {
                        error.printStackTrace();
                        iDelegate.error(parent, Loc.translate("fs.err.FILEINFO", error.getMessage()));
                     }
                  }
                  else
                  {
                     Window parent = SwingUtilities.getWindowAncestor(iTable);
                     // The error text includes the file's URL as produced by toString2(false), the
                     // same text the file name tooltip shows.
                     iDelegate.error(parent, Loc.translate("fi.err.PROP_NOTFOUND", url.toString2(false)));
                  }
               }
               else // multiple files
               {
                  // Every selected row is checked, but only found files are collected. With three
                  // rows selected and one file missing, the summary covers two files and the
                  // missing one raises no error.
                  ArrayList fileList = new ArrayList();
                  for(i=0; i<rows.length; i++) //check whether each file is available
                  {
                     int myRow = rows[i];
                     url = iModel.getURLAt(myRow);
                     if( Check(myRow) ) // the file is available
                     {
                        fileList.add(url);
                     }
                  }
                  if (!fileList.isEmpty())
                  {
                     // FI_TSumData takes a typed array, so the collected list is converted here.
                     BG_TURL[] urls = (BG_TURL[]) fileList.toArray(new BG_TURL[fileList.size()]);
                     FI_TSumData sumData = new FI_TSumData(urls, iData.getDataProvider());
                     FI_TDialog.ShowInfo(SwingUtilities.getWindowAncestor(iBCheck), true, sumData, iDelegate, true);
                  }
                  else
                  {
                     // Reported only when none of the selected files could be found.
                     iDelegate.error(iTable, Loc.translate("fi.err.PROPS_NOTFOUND"));
                  }
               }
               //Update what check might have updated
               iTable.updateUI();
            }
         }
         else if ("SelectAll".equals(command))
         {
            // Selecting all rows fires the selection listener, which then enables Check and
            // Properties.
            iTable.selectAll();
         }
      }
   }


   /**
    * A cell renderer which renders values as string. The renderer is registered
    * for class String.class.
    */
   private class StringRenderer
      extends DefaultTableCellRenderer
   {
      /**
       * The foreground at construction time is restored for every cell that is neither selected
       * nor an alert.
       */
      Color defaultColor;
      Color alertColor = new Color(255, 0, 0); // red

      public StringRenderer()
      {
         defaultColor = getForeground();
      }

      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column)
      {
         // The superclass sets the text and the default colors, and this method adjusts them
         // afterwards.
         super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         // Three pixels of margin on both sides
         this.setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0, 3, 0, 3)));

         // Selected cells use the selection color even when they read "no", so the red alert shows
         // only on unselected rows. Any cell whose value equals the localized "no" turns red; in
         // this model that is the Available column.
         if (isSelected)
            setForeground(table.getSelectionForeground());
         else
            if (value != null && value.equals(Loc.translate("fi.lab.no")) ) //the file is not available
               setForeground( alertColor );
            else
               setForeground( defaultColor );

         // Set tooltip text
         setToolTipText( iModel.getToolTipText(row, column) );

         // Only the file name column gets a tooltip, the full URL text. Page number and occurrence
         // count are right-aligned to match MyHeaderRenderer.
         if (column == sColPageNr || column == sColOcc)
            setHorizontalAlignment(RIGHT);
         else
            setHorizontalAlignment(LEFT);

         return this;
      }
   }



   /**
    * Renders the Double value in the cell by formatting it according to
    * the currently required resolution. Register this renderer for the
    * Double.class.
    */
   class ResolutionRenderer
      extends DefaultTableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column)
      {
         super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

         if (value != null)
         {
            // The stored value is in inches and is converted to the unit index in iRes for display
            // only.
            double res = FI_IData.IOB_Res2Res( ((Double)value).doubleValue(),
                                              FI_TSumData.IOB_cInch,
                                              iRes);

            // A fresh locale formatter is made for each cell. With iDistanceFractionDigits set to
            // 2, a converted value of 0.08467 shows as 0.08 in an English locale, followed by the
            // unit label.
            NumberFormat numFormat = DecimalFormat.getInstance();
            if (iDistanceFractionDigits >= 0){
               numFormat.setMaximumFractionDigits(iDistanceFractionDigits);
            }

            setText(numFormat.format(res) + " " + Loc.translate(FI_IData.IOB_TLocMUnitsPerPix[iRes]));

            setHorizontalAlignment(RIGHT);
         }
         else
         {
            // A row without a stored resolution, whether unchecked, "LW" or failed, shows an empty
            // cell.
            setText("");
         }

         return this;
      }
   }


   /**
    * A renderer for table headers. Based on the column, sets the
    * alignment of the value in the header.
    */
   class MyHeaderRenderer
      extends BG_TSortTableHeaderRenderer
   {
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column)
      {
         super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

         // The four numeric columns are right-aligned in the header to line up with their cells.
         // The resolution cells are aligned by ResolutionRenderer, page and occurrence cells by
         // StringRenderer.
         if (column == sColHResolution || column == sColVResolution || column == sColPageNr || column == sColOcc)
            setHorizontalAlignment(SwingConstants.RIGHT);
         else
            setHorizontalAlignment(SwingConstants.LEFT);

         return this;
      }
   }


   /**
    * Model for the dependencies plugin data.
    */
   public class DependenciesDataModel
      extends BG_ISortTableModel<Hashtable<String, Object>, Object>
   {
      /**
       * Constructor. Creates a mapping from the list.
       * The table works with a Vector of Hashtables, one per row.
       */
      public DependenciesDataModel(BG_TList aList)
      {
         // The list elements are added in list order to a Vector, one Hashtable per row, which
         // becomes the model's table data.
         Vector tempTable = new Vector(aList.size());
         for (int i = 0; i < aList.size(); i++)
            tempTable.add(aList.elementAt(i));
         super.setTableData(tempTable, true);
      }


      /**
       * Sets the selected row to the Vertical Resolution value. The resolution
       * is expressed in inch units.
       *
       * @param viewRow is the row in view coordinate system.
       */
      public void setVResolution(int viewRow, Double value)
      {
         // A null value is ignored so a failed lookup does not clear an earlier resolution.
         // viewRow is mapped through iIndexes to the model row.
         if (value != null)
            iTableData.get(iIndexes[viewRow]).put("VResolution", value);
      }


      /**
       * Sets the selected row to the Horizontal Resolution value. The resolution
       * is expressed in inch units.
       *
       * @param viewRow is the row in view coordinate system.
       */
      public void setHResolution(int viewRow, Double value)
      {
         // Same null rule and view-to-model mapping as setVResolution.
         if (value != null)
            iTableData.get(iIndexes[viewRow]).put("HResolution", value);
      }


      /**
       * Sets whether the file at the selected row exists or not.
       *
       * @param viewRow is the row in view coordinate system.
       */
      public void setAvailable(int viewRow, boolean value)
      {
         // Stored as localized text; StringRenderer and the selection listener in Build compare
         // against the same localized "no".
         iTableData.get(iIndexes[viewRow]).put( "Available",
                                                value?Loc.translate("fi.lab.yes"):Loc.translate("fi.lab.no"));
      }


      /**
       * Sets whether the file at the selected row is up to date or not.
       *
       * @param viewRow is the row in view coordinate system.
       */
      public void setUptoDate(int viewRow, boolean value)
      {
               // Shown in the "Available" column when the file is available
               iTableData.get(iIndexes[viewRow]).put( "UpToDate",
                                                      value ?
                                                      Loc.translate("fi.lab.uptodateyes") :
                                                      Loc.translate("fi.lab.uptodateno"));
      }

      public int getColumnCount()
      {
         // Always sColCount. The export adds its own up-to-date header and does not use this
         // value.
         return sColCount;
      }


      public String getColumnName(int column)
      {
         // An index outside the known columns yields null.
         switch (column)
         {
            case sColFileName:   return Loc.translate("fi.external.col.url");
            case sColType:       return Loc.translate("fi.external.col.type");
            case sColAvailable:  return Loc.translate("fi.external.col.available");
            case sColHResolution:return Loc.translate("fi.external.col.hresolution");
            case sColVResolution:return Loc.translate("fi.external.col.vresolution");
            case sColPageNr:     return Loc.translate("fi.external.col.pagenr");
            case sColUsage:      return Loc.translate("fi.external.col.usage");
            case sColOcc:        return Loc.translate("fi.external.col.occ");
         }
         return null;
      }


      public int getColumnWidth(int column)
      {
         switch (column)
         {
            // Preferred widths in pixels, applied by Fill. The file name column gets 80, each
            // other column 50, and an unknown index 0.
            case sColFileName:   return 80;
            case sColType:       return 50;
            case sColAvailable:  return 50;
            case sColHResolution:return 50;
            case sColVResolution:return 50;
            case sColPageNr:     return 50;
            case sColUsage:      return 50;
            case sColOcc:        return 50;
         }
         return 0;
      }


      public BG_TURL getURLAt(int viewRow)
      {
         // Null before any table data is set. Otherwise viewRow is mapped through iIndexes.
         if (iTableData == null)
            return null;

         return (BG_TURL)iTableData.get(iIndexes[viewRow]).get("URL");
      }


      /**
       * Returns the URL decoded short tooltip suitable for rendering the
       * row where the column is.
       *
       * @param row, index of the row in view coordinate system.
       */
      public String getToolTipText(int row, int column)
      {
         // getIndexes()[row] maps the view row to the model row, so the tooltip follows sorting.
         if (column == sColFileName)
            return ((BG_TURL)iTableData.get(getIndexes()[row]).get("URL")).toString2(false);
         else
            return null;
      }


      /**
       * Returns an hashtable with the minimum information necessary for
       * us to say if the file was changed or not.
       *
       * @param viewRow is the row in view coordinate system.
       * @return Hashtable contains FileSize, ModificationTime and MD5Hash.
       */
      public Hashtable<String, String> getStampInfo(int viewRow)
      {
         // Null without table data, so Check then skips the up-to-date comparison.
         if (iTableData == null)
            return null;

         Hashtable<String, Object> htRow = iTableData.get(iIndexes[viewRow]);
         Hashtable<String, String> htStampInfo = new Hashtable<String, String>(3);

         // Returns null as soon as one of the three keys is missing; the values are read as
         // Strings.
         if ( !htRow.containsKey("FileSize") )
            return null;

         htStampInfo.put( "FileSize", (String)htRow.get("FileSize") );

         if ( !htRow.containsKey("ModificationTime") )
            return null;

         htStampInfo.put( "ModificationTime", (String)htRow.get("ModificationTime") );

         if ( !htRow.containsKey("MD5Hash") )
         {
            return null;
         }

         htStampInfo.put("MD5Hash",
                         (String)htRow.get("MD5Hash"));

         // Holds exactly FileSize, ModificationTime and MD5Hash, which Check passes to
         // FI_IData.isLinkUpToDate.
         return htStampInfo;
      }


      /**
       * Gets the value at the given row and column.
       */
      public Object getRealValueAt(int row, int col)
      {
         // row indexes iTableData directly, not through iIndexes, so it is a model row.
         // getInfoAsElement relies on this to export rows in list order, whatever the current
         // sort.
         if (iTableData == null)
            return null;

         Hashtable ht = iTableData.get(row);
         BG_TURL   url = (BG_TURL)ht.get("URL");

         switch (col)
         {
            case sColFileName:
               return url.FileName();

            case sColType:
               // The file type is looked up once and cached in the row. A null type is not cached,
               // so the lookup is repeated on every read.
               if (!ht.containsKey("Type"))
               {
                  String fileType = FI_IData.fileType(url, iData.getDataProvider());
                  if (fileType != null)
                     ht.put( "Type", fileType);
               }
               return ht.get("Type"); // missing type, return null

            case sColAvailable:
               // Before the first check the cell is empty rather than yes or no.
               if( !ht.containsKey("Available"))
                  return "";
               String value = (String)ht.get("Available");
               // For a found file with an up-to-date status, the column shows that status text
               // instead of yes. A missing file shows no, and a found file without stamp data
               // shows yes.
               if( Loc.translate("fi.lab.yes").equals(value) && ht.containsKey("UpToDate") )
                  return ht.get("UpToDate");
               else
                  return value;

            case sColHResolution:
               if (ht.containsKey( "HResolution"))
               {
                  return ht.get("HResolution");
               }
               return null;

            case sColVResolution:
               if (ht.containsKey( "VResolution"))
               {
                  return ht.get("VResolution");
               }
               return null;

            case sColPageNr:
               if (ht.containsKey("PageNr"))
               {
                  // The stored page number is zero-based and is shown one-based: a stored 0 shows
                  // "1".
                  return Integer.toString(((Integer)ht.get("PageNr")).intValue()+1);
               }
               return null;

            case sColUsage:
               // Without "Ext", control falls through, so the usage column shows the occurrence
               // count or the localized unknown text.
               if ( ht.containsKey( "Ext") )
                  return ht.get( "Ext" );
               // without usage, fall through to the occurrence count
            case sColOcc:
               //return the occurrence count
               if (ht.containsKey( "Count" )){
                  // Count is read as an Integer and shown as its decimal text.
                  return ((Integer)ht.get("Count")).toString();
               }
               else
                  return Loc.translate("fi.unknown");
         }

         return null;
      }


      public Class getColumnClass(int column)
      {
         // Reporting Double for the resolution columns selects ResolutionRenderer. Every other
         // column is String and uses StringRenderer.
         if (column == sColVResolution || column == sColHResolution)
            return Double.class;
         else
            return String.class;
      }



      public boolean sortingAllowed(int column)
      {
         // Sorting is allowed on every column.
         return true;
      }


      public boolean isCellEditable(int row, int column)
      {
         return false;
      }


      public Vector saveSelected(int[] rows)
      {
         return null;
      }


      public void setSelected(Vector selection, javax.swing.JTable table)
      {
      }
   }

   /**
    * Builds the report element for this tab, including a column header
    * for the up-to-date status.
    */
   public Element getInfoAsElement(Document doc)
   {
      //check availability and get up-to-date status
      CheckAll();

      // The result is table with a title, one column element (name, width) per header, and one
      // table_element of col/val children per row, all wrapped in an extrefs element at the end.
      Element table = doc.createElement("table");
      appendTextElement(doc, table, "title", getName() );

      // The URL column gets twice the proportional width of each other column.
      appendColumnElement(doc, table, Loc.translate("fi.external.col.url"), "proportional-column-width(2)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.type"), "proportional-column-width(1)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.available"), "proportional-column-width(1)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.hresolution"), "proportional-column-width(1)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.vresolution"), "proportional-column-width(1)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.pagenr"), "proportional-column-width(1)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.usage"), "proportional-column-width(1)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.occ"), "proportional-column-width(1)" );
      appendColumnElement(doc, table, Loc.translate("fi.external.col.uptodate"), "proportional-column-width(1)");

      //append data
      int rows = iModel.getRowCount();
      // Rows are read in model order through getRealValueAt, and each row writes its values in the
      // same order as the headers above.
      for ( int row = 0; row < rows; row++ )
      {
         Element row_element = doc.createElement("table_element");
         appendColElement(doc, row_element, iModel.getRealValueAt(row, sColFileName));
         appendColElement(doc, row_element, iModel.getRealValueAt(row, sColType));

         // Availability and the two resolutions start as empty strings so a missing value exports
         // as empty text. The other columns pass the model value straight to appendColElement.
         String available = "";
         Object o = iModel.getRealValueAt(row, sColAvailable);
         if ( o != null ) available = o.toString();
         appendColElement(doc, row_element, available);

         String hres = "";
         o = iModel.getRealValueAt(row, sColHResolution);
         if ( null != o )
         {
            // Same conversion and formatting as ResolutionRenderer, so the export shows the same
            // numbers and unit label as the table.
            NumberFormat numFormat = DecimalFormat.getInstance();
            if (this.iDistanceFractionDigits >= 0){
               numFormat.setMaximumFractionDigits(this.iDistanceFractionDigits);
            }

            double dres = FI_IData.IOB_Res2Res( ((Double)o).doubleValue(),
                                   FI_TSumData.IOB_cInch,
                                   iRes);
            hres =  numFormat.format(dres) + " " + Loc.translate(FI_IData.IOB_TLocMUnitsPerPix[iRes]);
         }
         appendColElement(doc, row_element, hres);

         String vres = "";
         o = iModel.getRealValueAt(row, sColVResolution);
         if ( null != o )
         {
            // Same steps as for the horizontal resolution above.
            NumberFormat numFormat = DecimalFormat.getInstance();
            if (this.iDistanceFractionDigits >= 0){
               numFormat.setMaximumFractionDigits(this.iDistanceFractionDigits);
            }

            double dres = FI_IData.IOB_Res2Res( ((Double)o).doubleValue(),
                                   FI_TSumData.IOB_cInch,
                                   iRes);
            vres = numFormat.format(dres) + " " + Loc.translate(FI_IData.IOB_TLocMUnitsPerPix[iRes]);
         }
         appendColElement(doc, row_element, vres);

         appendColElement(doc, row_element, iModel.getRealValueAt(row, sColPageNr)); //PageNr
         appendColElement(doc, row_element, iModel.getRealValueAt(row, sColUsage)); //usage
         appendColElement(doc, row_element, iModel.getRealValueAt(row, sColOcc)); //occ

         table.appendChild(row_element);
      }

      // The table is wrapped in a single extrefs element, which is what the caller receives.
      Element extrefs = doc.createElement("extrefs");
      extrefs.appendChild(table);
      return extrefs;
   }

   /**
    * Adds a child element named tag whose only content is value as a text node.
    */
   private void appendTextElement(Document doc, Element parent, String tag, String value )
   {
      Element title = doc.createElement(tag);
      title.appendChild( doc.createTextNode(value) );
      parent.appendChild( title );
   }

   /**
    * A column header is a column element holding a name and a width element.
    */
   private void appendColumnElement(Document doc, Element parent, String title, String width )
   {
      Element col = doc.createElement("column");
      appendTextElement( doc, col, "name", title );
      appendTextElement( doc, col, "width", width );
      parent.appendChild( col );
   }

   /**
    * String.valueOf turns a null value into the text "null", so only values replaced by ""
    * beforehand export as empty text.
    */
   private void appendColElement(Document doc, Element parent, Object value )
   {
      Element col = doc.createElement("col");
      appendTextElement( doc, col, "val", String.valueOf(value) );
      parent.appendChild( col );
   }
}
