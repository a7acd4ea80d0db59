package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class FRPPROOF_TOutputInksDialog extends JDialog 
{
   /**
    * The model in MVC.
    */
   private FRPProof_IUIitems iOptionsModel;
   
   /**
    * A table displaying the different output inks that can be used for the
    * simulation.
    */
   private JTable iTable;
   private JScrollPane iSTable;
   
   /**
    * The TableModel for the iTable.
    */
   private TableModel iTableModel;
   
   /**
    * A button to close the dialog and accept the chosen output inks.
    */
   private JButton iB_OK;
   
   /**
    * A button to close the dialog and not accept the chosen output inks.
    */
   private JButton iB_Cancel;
   
   /**
    * The CMS proxy object.
    */
   private CMS_TProxy iCMSProxy;  // the colour server
   
   /**
    * The maximal number of output inks.
    */
   private static int maxNbrInks = 7;
   
   /**
    * The current profile.
    */
   private String theProfile;
   
   /**
    * Create the column names.
    */
   String[] iColumnNames = {
      "printer",
      "name",
      "book"};
   
   /**
    * Initialize the table.
    */
   Object[][] iTableData = {
      {new Boolean("false"), "",""},
      {new Boolean("false"), "",""},
      {new Boolean("false"), "",""},
      {new Boolean("false"), "",""},
      {new Boolean("false"), "",""},
      {new Boolean("false"), "",""},
      {new Boolean("false"), "",""}};
   
   public FRPPROOF_TOutputInksDialog(FRPProof_IUIitems anOptionsModel, String aCaption)
   {
      // create the dialog
      super((JFrame) null, Loc.translate("frpproof.output.caption.OUTPUTINKS2"));
      iOptionsModel = anOptionsModel;
      
      iCMSProxy = Finder.getCMSServer();
      theProfile = "";
      iTableModel = new AbstractOutputInkTableModel();
      iTable = new JTable(iTableModel);
      iSTable = new JScrollPane(iTable);
      iTable.setRowSelectionAllowed(false);
      iTable.setColumnSelectionAllowed(false);
      // Selection is still tracked although it is not highlighted. TableClickListener reads the
      // clicked row from it.
      iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      iTable.addMouseListener(new TableClickListener());
      
      // create the renderers
      PrinterCellRenderer printerRenderer = new PrinterCellRenderer();
      iTable.getColumn(iTable.getColumnName(0)).setCellRenderer(printerRenderer);

      NameCellRenderer nameRenderer = new NameCellRenderer();
      iTable.getColumn(iTable.getColumnName(1)).setCellRenderer(nameRenderer);
      
      // create the renderer for the header
      iTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
            
      // create OK and Cancel button
      iB_OK = new JButton(Loc.translate("frpproof.output.caption.OK"));
      iB_Cancel = new JButton(Loc.translate("frpproof.output.caption.CANCEL"));
      
      // set the commands
      iB_OK.addActionListener(new DialogButtonListener());
      iB_Cancel.addActionListener(new DialogButtonListener());

      // layout stuff
      layoutonpanel();
      setSizesObjs();
      
      // Modal, so a later setVisible(true) by the caller blocks until OK, Cancel or a click on the
      // dialog hides it.
      setModal(true);
      addMouseListener(new ClickListener());
   }

   /**
    * Layout stuff.
    */
   private void layoutonpanel()
   {
      //prepare
      GridBagLayout layout = new GridBagLayout();
      setLayout(layout);
      GridBagConstraints c = new GridBagConstraints();
      
      c.insets = new Insets(5, 5, 5, 5); // integre un espace autour des composants
      c.fill = GridBagConstraints.NONE; // ne complete pas la grille y compris la derniere
      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridwidth = 1;
      c.weightx = 1;
      
      //ajoute les elements :
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth=3;
      c.insets = new Insets(10, 10, 5, 5);
      layout.setConstraints(iSTable,c);
      add(iSTable);

      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth=1;
      // The 80-pixel left inset moves the OK and Cancel pair away from the left edge, under the
      // table.
      c.insets = new Insets(3, 80, 3, 3);
      layout.setConstraints(iB_OK,c);
      add(iB_OK);      

      c.gridx = 1;
      c.gridy = 1;
      c.insets = new Insets(3, 3, 3, 3);      
      layout.setConstraints(iB_Cancel,c);
      add(iB_Cancel);
      
      JLabel oVSep = new JLabel();
      c.gridx = 0;
      // An empty label far down with weighty soaks up the spare height, keeping the table and
      // buttons at the top.
      c.gridy = 10;
      c.insets = new Insets(0, 0, 0, 0);
      c.weightx = 0;
      c.weighty = 100;
      c.fill = GridBagConstraints.BOTH;
      layout.setConstraints(oVSep, c);
      add(oVSep);      

      // trick to fill the bottom row
      JLabel iSep = new JLabel();
      // An empty label far to the right with weightx soaks up the spare width, keeping the content
      // on the left.
      c.gridx=20;
      c.gridy=0;
      c.weightx=100;
      c.weighty=0;
      c.fill = GridBagConstraints.BOTH;
      layout.setConstraints(iSep, c);
      add(iSep);
   }

   /**
    * Set dialog at 260x270
    * Set table at 225x180 and the column widths
    * Set buttons at 75x25
    */
   private void setSizesObjs()
   {
      // Fixed size: a 10-pixel left inset, the 225-pixel table and a 5-pixel right inset take 240
      // of the 260 pixels.
      Dimension tsize = new Dimension(260, 270);
      this.setSize(tsize);
      this.setPreferredSize(tsize);
      this.setMaximumSize(tsize);
      this.setMinimumSize(tsize);
      
      //set table
      Dimension t2size = new Dimension(225, 180);
      iSTable.setSize(t2size);
      iSTable.setPreferredSize(t2size);
      iSTable.setMaximumSize(t2size);
      iSTable.setMinimumSize(t2size);
            
      // set column widths
      TableColumn lcol = iTable.getColumn(iTable.getColumnName(0));
      // 35 + 190 = 225, the scroll pane width set above, so the visible columns fill it exactly.
      lcol.setMinWidth(35); lcol.setMaxWidth(35); lcol.setPreferredWidth(35);

      lcol = iTable.getColumn(iTable.getColumnName(1));
      lcol.setMinWidth(190); lcol.setMaxWidth(190); lcol.setPreferredWidth(190);

      lcol = iTable.getColumn(iTable.getColumnName(2)); 
      // The book column has zero width, so it is hidden. It must stay in the model because do_OK
      // reads the book from column 2.
      lcol.setMinWidth(0); lcol.setMaxWidth(0); lcol.setPreferredWidth(0);

      //set buttons
      Dimension t3size = new Dimension(75, 25);
      iB_OK.setSize(t3size);
      iB_OK.setPreferredSize(t3size);
      iB_OK.setMaximumSize(t3size);
      iB_OK.setMinimumSize(t3size);
      iB_Cancel.setSize(t3size);
      iB_Cancel.setPreferredSize(t3size);
      iB_Cancel.setMaximumSize(t3size);
      iB_Cancel.setMinimumSize(t3size);
   }
   
   /**
    * Update the dialog. Reset the profile and clear the output inks.
   */
   public void update()
   {
      try
      {
         // With the profile empty, do_OK will not store inks until update(String, Vector, int)
         // sets a profile again.
         theProfile = "";
         clear();
      }
      catch (Exception anExc)
      { // ignore
      }   
   }
   
   /**
    * Update the dialog. Remove any old dialog stuff and fill in the new output 
    * inks based on the new proofing profile.
    * @param aProfile the working profile.
    * @param anOutputInks a vector of output ink names that can be used for 
    *        simulation.
    * @param aNbrOutputChanels the number of output chanels; if positive, the
    *        book and ink names are converted to their GUI names.
   */
   public void update(String aProfile, Vector anOutputInks, int aNbrOutputChanels)
   {
      try
      {
         // Clearing first resets every row, so a shorter ink list does not leave rows from the
         // previous profile behind.
         clear();  // clear everything
         theProfile = aProfile;  // save the current profile in theProfile
         
         if (anOutputInks.size() > 0)
         {
            for (int lNdx = 0; lNdx < anOutputInks.size(); lNdx++)
            {
               Vector lInk = (Vector) anOutputInks.elementAt(lNdx);
               Boolean lPrinter = (Boolean) lInk.elementAt(0);
               String lName = (String) lInk.elementAt(1);
               String lBook = (String) lInk.elementAt(2);
               // Names are shown in GUI form only when aNbrOutputChanels > 0. do_OK always
               // converts from GUI to internal names, so both paths assume the conversion leaves
               // names that are already internal unchanged.
               if (aNbrOutputChanels > 0)
               {
                  String lGUIBook = iCMSProxy.BGNameToGUINameOfBook(lBook);
                  // Rows are filled by position, and the table only has maxNbrInks (7) rows. An
                  // eighth entry throws an index error, the catch ends the loop, and only the
                  // first seven inks are kept.
                  setValueAtRow(lNdx, lPrinter, iCMSProxy.TIDB_BGNameToGUINameOfInk(lBook, lName), lGUIBook);
               }
               else
               {
                  setValueAtRow(lNdx, lPrinter, lName, lBook);
               }
            }
         }
      }
      catch (Exception anExc)
      { // ignore
      }      
   }
   
   /**
    * Set the value of the object in the table at row.
    * @param aRow row.
    * @param aPrinter the value for the printable.
    * @param aName the value for the name.  
    * @param aBook the value for the book.  
    */
   private void setValueAtRow(int aRow, Boolean aPrinter, String aName, String aBook)
   {
      iTableData[aRow][0] = aPrinter;  // set printable
      iTableData[aRow][1] = aName;  // set name
      iTableData[aRow][2] = aBook;  // set book
   }
   
   /**
    * Get the values of the different fields in the table at row.
    * @param aRow row.
    * @return an array with the objects in the columns.
    */
   public Object[] getValueAtRow(int aRow)
   {
      Object[] lValue = new Object[3];
      
      lValue[0] = iTableData[aRow][0];  // Boolean
      lValue[1] = iTableData[aRow][1];  // String
      lValue[2] = iTableData[aRow][2];  // String
      
      return lValue;
   }
   
   /**
    * Launch the dialog; does nothing.
    */
   public void launch()
   {
   }
   
   /**
    * Clear the table data.
    */
   public void clear()
   {
      for (int lNdx = 0; lNdx < maxNbrInks; lNdx++)
      {
         iTableData[lNdx][0] = new Boolean("false");
         iTableData[lNdx][1] = "";
         iTableData[lNdx][2] = "";
      }
   }
   
   /**
    * Called when OK clicked.
    */
   public void do_OK()
   {
      try
      {
         Vector lOutputInks4Sim = new Vector();
         for (int lNdx = 0; lNdx < maxNbrInks; lNdx++)
         {
            Object[] lValue = getValueAtRow(lNdx);
            if (lValue != null)
            {
               if ((lValue != null) && (lValue[1] != null))
               {
                  Boolean lPrinter = (Boolean) lValue[0];
                  String lName = (String) lValue[1]; // actually a String
                  String lBook = (String) lValue[2]; // actually a String
                  
                  // The book is converted first because the ink conversion takes the converted
                  // book name as its context.
                  lBook = iCMSProxy.GUINameToBGNameOfBook(lBook);
                  lName = iCMSProxy.TIDB_GUINameToBGNameOfInk(lBook, lName);
                  // Rows cleared to "" are dropped here, as is any row whose conversion yields
                  // null or an empty name.
                  if ((lName != null && lBook != null) && (lName.length() > 0 && lBook.length() > 0))
                  {
                     // get only the names of the chosen inks
                     Vector lValue2 = new Vector(3);
                     lValue2.addElement(lPrinter);
                     lValue2.addElement(lName);
                     lValue2.addElement(lBook);
                     
                     lOutputInks4Sim.addElement(lValue2);
                  }
               }
            }
         }
         
         // Nothing is stored unless at least one ink survived and a profile was set by
         // update(String, Vector, int). The dialog still closes either way, so OK with no inks
         // acts like Cancel.
         if (lOutputInks4Sim.size() > 0 && theProfile.length() > 0)
         {         
            iOptionsModel.setOption("OutputInks4Sim", lOutputInks4Sim);
            iOptionsModel.setOption("OutputInks4SimProfile", theProfile);
         }
         
         setVisible(false);
      }
      catch (Exception anExc)
      { // ignore
      }
   }
   
   /**
    * Called when Cancel clicked.
    */
   public void do_Cancel()
   {
      setVisible(false);
   }
   
   /**
    * Get the icon of an ink.
    * @return a RGBIcon if it is found, otherwise null.
    */
   private Icon GetIcon(String anInk)
   {
      if      (anInk == null)      return null;
      else if (anInk.length() == 0)   return null;

      String lCInk = anInk.toLowerCase();
      
      // Process colours are matched by case-insensitive prefix and looked up under their canonical
      // name.
      if (lCInk.startsWith("cyan"))
      {
         return CreateIcon("Cyan", "Process");
      }
      
      if (lCInk.startsWith("magenta"))
      {
         return CreateIcon("Magenta" , "Process");
      }
      
      if (lCInk.startsWith("yellow"))
      {
         return CreateIcon("Yellow" , "Process");
      }
      
      if (lCInk.startsWith("black"))
      {
         return CreateIcon("Black" , "Process");
      }
      
      Icon lIcon = CreateIcon(anInk , "Process");
      if (lIcon != null)
      {
         return lIcon;
      }
      
      // The suffix test uses the original name, so both the prefix and the suffix are removed,
      // e.g. "PANTONE 185 C" becomes "185".
      String lUInk = anInk.toUpperCase();
      if (lUInk.startsWith("PANTONE "))
      {
         anInk = anInk.substring(8);
      }
      if (lUInk.endsWith(" C"))
      {
         anInk = anInk.substring(0,anInk.length()-2);
      }

      // Lookup order is Process (exact name), then pms1000c, then Designer. The first book that
      // gives a preview wins.
      lIcon = CreateIcon(anInk , "pms1000c");
      if (lIcon != null)
      {
         return lIcon;
      }

      lIcon = CreateIcon(anInk , "Designer");
      if (lIcon != null)
      {
         return lIcon;
      }
      
      return null;
   }
   
   /**
    * Create an icon of a given ink and ink book.
    * @return a RGBIcon if it is found, otherwise null.
    */
   private Icon CreateIcon(String anInk, String aBook)
   {
      if (aBook.equals("Process"))
      {
         try
         {
            // The preview is expected to hold Doubles for R, G and B at indices 0 to 2. A missing
            // preview, a short vector or another type returns null, so GetIcon tries the next
            // book.
            Vector lC = iCMSProxy.GetPreviewForInk(anInk, "Process", "Calibrator");
            if (lC == null)
            {
               return null;
            }
            
            float lR = ((Double) lC.elementAt(0)).floatValue();
            float lG = ((Double) lC.elementAt(1)).floatValue();
            float lB = ((Double) lC.elementAt(2)).floatValue();
            
            return new RGBIcon(lR,lG,lB);
         }
         catch (Throwable lE)
         {
         }
         return null;
      }
      
      if (aBook.equals("pms1000c"))
      {
         try
         {
            Vector lC = iCMSProxy.GetPreviewForInk(anInk, "pms1000c", "Calibrator");
            if (lC == null)
            {
               return null;
            }
            
            float lR = ((Double) lC.elementAt(0)).floatValue();
            float lG = ((Double) lC.elementAt(1)).floatValue();
            float lB = ((Double) lC.elementAt(2)).floatValue();
            
            return new RGBIcon(lR,lG,lB);
         }
         catch (Throwable lE)
         {
         }
         return null;
      }
      
      if (aBook.equals("Designer"))
      {
         try
         {
            // The proxy receives the book name in lower case here, unlike the "Designer" key this
            // branch tests for.
            Vector lC = iCMSProxy.GetPreviewForInk(anInk, "designer", "Calibrator");
            if (lC == null)
            {
               return null;
            }
            
            float lR = ((Double) lC.elementAt(0)).floatValue();
            float lG = ((Double) lC.elementAt(1)).floatValue();
            float lB = ((Double) lC.elementAt(2)).floatValue();
            
            return new RGBIcon(lR,lG,lB);
         }
         catch (Throwable lE)
         {
         }
         return null;
      }
      
      return null;
   }
   
   /**
    * Internal class.
    * The AbstractTableModel for the output ink table.
    */
   class AbstractOutputInkTableModel extends AbstractTableModel
   {
      public int getColumnCount() 
      {
         return iColumnNames.length;
      }
      public int getRowCount() 
      {
         return iTableData.length;
      }
      public Object getValueAt(int aRow, int aCol) 
      {
         return iTableData[aRow][aCol];
      }
      public void setValueAt(Object aValue, int aRow, int aCol) 
      {
         try
         {
            if (aCol == 0)  // is the printable parameter changed
            {
               Boolean lValue = (Boolean) aValue;
               iTableData[aRow][aCol] = lValue;
            }
               
            if ((aCol == 1) || (aCol == 2))  // is the name of the ink changed or the book
            {
               String lValue = (String) aValue;
               // An empty string is ignored, so a name or book cannot be cleared through the
               // model. clear() writes the array directly instead.
               if (lValue.length() > 0)
               {
                  iTableData[aRow][aCol] = lValue;
               }
            }
         }
         catch (Exception anExc) { ; }
      }

      public String getColumnName(int aCol) 
      {
         return iColumnNames[aCol];
      }
      public Class getColumnClass(int aCol) 
      {
         // The class is taken from row 0, so row 0 must hold a non-null value in every column.
         // clear() keeps Boolean, String and String there.
         return getValueAt(0, aCol).getClass();
      }
      public boolean isCellEditable(int aRow, int aCol) 
      {
         // No cell is editable in place. The printable flag changes only through
         // TableClickListener.
         return false;
      }
      public int getActualRowCount() 
      {
         // Counts the leading rows that have a name. It stops at the first null or empty name,
         // e.g. "Cyan", "Orange", "" gives 2. All seven filled gives maxNbrInks.
         for (int lNdx = 0; lNdx < maxNbrInks; lNdx++)
         {
            if (iTableData[lNdx][1] == null)
            {
               return lNdx;
            }
            
            if (((String) iTableData[lNdx][1]).length() == 0)
            {
               return lNdx;
            }
            
            if (lNdx == (maxNbrInks - 1))
            {
               return maxNbrInks;
            }
         }
         return 0;
      }
   }
   
   /**
    * Internal class.
    * The Renderer for the name. First the icon and then the text.
    */
   class NameCellRenderer extends DefaultTableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable aTable, Object aInk, boolean isSelected, boolean hasFocus, int aRow, int aColumn)
      {
         // Resets text, colours and border for the reused renderer before the icon is set.
         super.getTableCellRendererComponent(aTable, aInk, isSelected, hasFocus, aRow, aColumn);
         if ((aColumn == 1) && (aInk != null))
         {
            String lInk = (String) aInk;  // retrieve the name of the chosen ink
            setText(lInk);
            Icon lIcon = GetIcon(lInk);
            if (lIcon != null)
            {
               setIcon(lIcon);
            }
            else
            {
               setIcon(new BG_TImageIcon("empty"));
            }
         }
         // The super call above resets the border on each call, so this wrapping does not pile up
         // over repaints.
         setBorder(new CompoundBorder(getBorder(), new EmptyBorder(0, 2, 0, 0)));
         setHorizontalAlignment(JLabel.LEFT);
         return this;
      }
   }
   
   /**
    * Internal class.
    * The Renderer for the printable flag.
    */
   class PrinterCellRenderer extends DefaultTableCellRenderer
   {
      /**
       * Overriding setValue stops the Boolean's "true"/"false" text from being drawn. Only the
       * icon shows.
       */
      public void setValue(Object aBool)
      {
         Boolean lBool = (Boolean) aBool;
         if (lBool.booleanValue())
         {
            setIcon(new BG_TImageIcon("layer_printable_1"));
         }
         else
         {
            setIcon(new BG_TImageIcon("v_no_status"));
         }
      }
      
      public Component getTableCellRendererComponent(JTable aTable, Object aBool, boolean isSelected, boolean hasFocus, int aRow, int aColumn)
      {
         super.getTableCellRendererComponent(aTable, aBool, isSelected, hasFocus, aRow, aColumn);
         if (aBool != null)
         {
            Boolean lBool = (Boolean) aBool;
            if (lBool.booleanValue())
            {
               setIcon(new BG_TImageIcon("layer_printable_1"));
            }
            else
            {
               setIcon(new BG_TImageIcon("v_no_status"));
            }
         }
         setBorder(new CompoundBorder(getBorder(), new EmptyBorder(0, 2, 0, 0)));
         setHorizontalAlignment(JLabel.CENTER);
         return this;
      }
   }
   
   /**
    * Internal class.
    * Listener for OK and Cancel button.
    */
   class DialogButtonListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            if (e.getSource() == iB_OK)
            {
               do_OK();
            }
            else if (e.getSource() == iB_Cancel)
            {
               do_Cancel();
            }
         }
         catch (Exception anExc)
         { // ignore
         }
      }
   }
   
   /** 
    * Internal class.
    * Renderer for the table header.
    */
   class HeaderRenderer extends DefaultTableCellRenderer 
   {
      HeaderRenderer() 
      {
         super();
         setBorder(new CompoundBorder(UIManager.getBorder("TableHeader.cellBorder"), new EmptyBorder(0, 2, 0, 0)));
         setIconTextGap(5);
         setHorizontalTextPosition(JLabel.LEFT);
      }
    
      public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean isSelected, boolean hasFocus, int row, int col) 
      {
         if (aValue != null)
         {
            if (col == 0)
            {
               // The printable column header shows only an icon. A single space keeps the label
               // from collapsing.
               setText(" ");
               setIcon(new BG_TImageIcon("layer_printable_1"));
            }
            else if (col == 1)
            {
               setText(Loc.translate("frpproof.output.caption.OUTPUTINKS2"));
               setIcon(new BG_TImageIcon("empty"));
            }
         }
         
         return this;
      }
   }
   
   /**
    * Class RGBIcon is a basic Icon class containing only one color as in an RGB
    * mixture.
    * One can build with an RGB mixture or with a CMYK color.
    */
   static public class RGBIcon implements Icon
   {
      int iHeight = 11;
      int iWidth = 11;
      
      float iR;
      float iB;
      float iG;
      
      /**
       * RGBIcon constructor.
       * @param r a color between 0.0 .. 1,0 .
       * @param g a color between 0.0 .. 1,0 .
       * @param b a color between 0.0 .. 1,0 .
       */
      public RGBIcon(float r, float g, float b)
      {
         iR = r;
         iG = g;
         iB = b;
      }
      
      /**
       * RGBIcon constructor.
       * @param c a color between 0.0 .. 1,0 .
       * @param m a color between 0.0 .. 1,0 .
       * @param y a color between 0.0 .. 1,0 .
       * @param k a color between 0.0 .. 1,0 .
       */
      public RGBIcon(float c, float m, float y, float k)
      {
         // Each channel is multiplied by (1 - k). For example, c=1, m=0, y=0, k=0 gives R=0, G=1,
         // B=1 (pure cyan), and c=0, k=0.5 gives R=0.5.
         iR = (1.0f-c) * (1.0f-k);
         iG = (1.0f-m) * (1.0f-k);
         iB = (1.0f-y) * (1.0f-k);
      }
      
      public int getIconHeight()
      {
         return iHeight;
      }
      
      public int getIconWidth()
      {
         return iWidth;
      }
      
      public void paintIcon(Component c, Graphics g, int x, int y)
      {
         try
         {
            // Color(float, float, float) throws if a component is outside 0.0 to 1.0. The catch
            // then skips painting, leaving the icon blank.
            g.setColor( new Color (iR,iG,iB) );
            g.fillRect(x,y,iWidth,iHeight);
         }
         catch ( Throwable t)
         {
         }
      }
   }
   
   /**
    * To close the dialog when the user clicks the window, not on an item in the
    * window.
    */
   class ClickListener implements MouseListener
   {
      public void mouseClicked(MouseEvent e) 
      { 
         // Any click on the dialog's own surface, outside its components, hides it without saving,
         // like Cancel.
         setVisible(false);
      }
      public void mouseEntered(MouseEvent e) {}
      public void mouseReleased(MouseEvent e) {}
      
      public void mousePressed(java.awt.event.MouseEvent e) {}
      public void mouseExited(java.awt.event.MouseEvent e) {}
   }
   
   /**
    * Listener for the table.
    */
   class TableClickListener implements MouseListener
   {
      public void mouseClicked(MouseEvent e) 
      { 
         try
         {
            // toggle the printable flag of the selected row
            int lSelRow = iTable.getSelectedRow();
            // Keeps the row index inside iTableData before reading it.
            if ((lSelRow > -1) && (lSelRow < maxNbrInks))
            {
               Object[] lValue = getValueAtRow(lSelRow);
               if ((lValue != null) && (lValue[1] != null))
               {
                  String lInkName = (String) lValue[1];
                  if (lInkName.length() > 0)
                  {
                     String lLCInkName = lInkName.toLowerCase();
                     // The process test matches the colour name anywhere, case-insensitively. A
                     // name like "Light Cyan" is therefore locked, although GetIcon only treats
                     // names that start with a process colour as process inks.
                     if ((lLCInkName.indexOf("cyan") > -1) || (lLCInkName.indexOf("magenta") > -1) 
                         || (lLCInkName.indexOf("yellow") > -1) || (lLCInkName.indexOf("black") > -1))
                     {
                        // don't do anything for one of the process colors
                     }
                     else
                     {
                        if (((Boolean) lValue[0]).booleanValue())
                        {
                           // JTable.setValueAt goes straight to the model and does not check
                           // isCellEditable. This is the only path that edits a cell.
                           iTable.setValueAt(new Boolean(false), lSelRow, 0);
                        }
                        else
                        {
                           iTable.setValueAt(new Boolean(true), lSelRow, 0);
                        }
                     }
                  }
                  
                  // The model never fires change events, so the view is refreshed by hand after a
                  // toggle.
                  iTable.revalidate();  // to update the table
                  iTable.repaint();
               }
            }
         }
         catch (Exception anExc)
         { // ignore
         }
      }

      public void mouseEntered(MouseEvent e) {}
      public void mouseReleased(MouseEvent e) {}
      
      public void mousePressed(java.awt.event.MouseEvent e) {}
      public void mouseExited(java.awt.event.MouseEvent e) {}
   }
}
// eof
