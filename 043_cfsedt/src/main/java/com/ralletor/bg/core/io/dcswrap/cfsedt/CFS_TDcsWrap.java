/*
 * Provides a configuration-editor panel for the DCSWRAP module: an editable two-column table of
 * ink short names and full names with a fixed number of rows. GetConfigPanel builds the panel once
 * and keeps it. RecallConfigPanel fills the table from the dictionary stored under
 * "Resources/Modules/DCSWRAP" on the config server. Consolidate reads the rows back into a
 * Hashtable and writes it to the same place. Both of these use the table field, so the panel must
 * have been created before either is called.
 */
package com.ralletor.bg.core.io.dcswrap.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
* This class implement the CFSEdt plugin interface for the dcswrap module
*/
public class CFS_TDcsWrap extends CFS_TDefaultDummyPlugIn {

   /**
    * Row capacity of the table; the allocation and the loops in RecallConfigPanel and Consolidate
    * all stop at this count.
    */
   private int iNumberOfInksMax = 20;

   static {
      // Registers the localized strings when the class loads, before the constructor's
      // Loc.translate call needs them.
      Loc.addDatabase("cfs_dcswrap");
   }

   /**
    * Builds iNumberOfInksMax rows of two empty strings each, so with 20 rows this gives a 20 by 2
    * array with no null cells.
    */
   protected Object [] [] AllocInkTable() {

	  System.out.println("+++++AllocInkTable - "+iNumberOfInksMax);
      Object [] [] aTableValues = new Object[iNumberOfInksMax][];

      for (int i = 0 ; i < iNumberOfInksMax ; i++) {
         aTableValues[i] = new Object[] { "" , "" };
      }

      return aTableValues;
   }


  /**
   * Handles the table cell rendering.
   */


   public  class InksTableCellRenderer extends DefaultTableCellRenderer {
      /**
       * Keeps the selection and focus styling from the superclass and only changes alignment:
       * short names in column 0 are centered and every other column is left-aligned.
       */
      public Component getTableCellRendererComponent(JTable aTable,
                                                  Object    aValue,
                                                  boolean   aSelected,
                                                  boolean   aFocused,
                                                  int        aRow,
                                                  int        aColumn) {
         // The cast holds because DefaultTableCellRenderer is itself a JLabel and returns itself.
         JLabel aLabel = (JLabel) super.getTableCellRendererComponent(aTable,
                                                                      aValue,
                                                                      aSelected,
                                                                      aFocused,
                                                                      aRow,
                                                                      aColumn);

         if (aColumn == 0) {
            aLabel.setHorizontalAlignment(SwingConstants.CENTER);
         } else {
            aLabel.setHorizontalAlignment(SwingConstants.LEFT);
         }

         return aLabel;
      }
   }


   private JPanel iPanel;

   private JTable iTableInksDefinition;

   public CFS_TDcsWrap() {
      super(Loc.translate("cfsdcswrap.caption.DcsWrap"));
      System.out.println("CFS_TDcsWrap constructor");
   }

   /**
    * The panel is created only on the first call and reused afterwards, so table contents persist
    * between calls.
    */
   public JPanel GetConfigPanel() {
   System.out.println("+++++GetConfigPanel - "+iPanel);
      if (iPanel == null ) {
         iPanel = CreateConfigPanel();
      }
      return iPanel;
   }

    /**
     * Creates the config dialog.
     */

    public JPanel CreateConfigPanel() {
    System.out.println("+++++CreateConfigPanel");
      iTableInksDefinition = new JTable();

      iTableInksDefinition.setColumnModel(iTableInksDefinition.getColumnModel());
      // The model's headers are the translated captions; the anonymous subclass reports String for
      // both columns and makes every cell editable.
      iTableInksDefinition.setModel(new DefaultTableModel(AllocInkTable(), new String[]{Loc.translate("cfsdcswrap.caption.InksTable.ShortName"), Loc.translate("cfsdcswrap.caption.InksTable.FullName")}) {
         Class[]  aTypeForColumn = new Class[] {
            java.lang.String.class, java.lang.String.class
         };

         public Class getColumnClass(int aColumn) {
            // Valid only for column 0 or 1, the length of aTypeForColumn.
            return aTypeForColumn [aColumn];
         }

         public boolean isCellEditable(int aRow, int aColumn) {
            return true;
         }
      });

      //Put the JTable in a scrolling Pane
      JScrollPane aScrollPane = new JScrollPane();
      aScrollPane.setViewportView(iTableInksDefinition);

     //Get the table colonnes and setup them
      TableColumn aColumnShortName = iTableInksDefinition.getColumn(iTableInksDefinition.getColumnName(0));
      // Columns are looked up by header text, so the two translated captions must differ for each
      // lookup to find its own column.
      TableColumn aColumnFullName  = iTableInksDefinition.getColumn(iTableInksDefinition.getColumnName(1));
      aColumnShortName.setMinWidth(0);
      // Caps the short-name column at 80 pixels so the full-name column takes the remaining width.
      aColumnShortName.setMaxWidth(80);
      aColumnShortName.setPreferredWidth(80);
      aColumnShortName.setCellRenderer(new InksTableCellRenderer());
      aColumnFullName.setCellRenderer(new InksTableCellRenderer());


      JPanel  aMainPanel = new JPanel();

      aMainPanel.setLayout(new BorderLayout());
      aMainPanel.setBorder(new TitledBorder(new BevelBorder(BevelBorder.LOWERED), Loc.translate("cfsdcswrap.caption.Inks")));

      aMainPanel.add(aScrollPane, BorderLayout.CENTER);


      return aMainPanel;
   }

    /**
     * ReCall the Configuration panel
     * To init the panel when begin
     */
    public void RecallConfigPanel(JPanel While /** not use **/ ) {
    System.out.println("+++++RecallConfigPanel");
       try {
          CFS_TProxy aConfigServer = Finder.getConfigServer();

          BG_TTree aLeaf = (BG_TTree) aConfigServer.Get("Resources/Modules/DCSWRAP");
          Dictionary aDictionary = (Dictionary) aLeaf.GetDataOfChild("Default", 47);

          System.out.println("++++++++++Dictionary: "+ aDictionary);
          
          // Names and values come from two separate enumerations; a pair stays on one row only if
          // keys() and elements() yield entries in matching order.
          Enumeration  aEnumNames = aDictionary.keys();
          Enumeration  aEnumValues = aDictionary.elements();

          int i = 0;
          // Rows are filled in enumeration order, starting at row 0; more entries than
          // iNumberOfInksMax makes setValueAt fail and lands in the catch below.
          while (aEnumValues.hasMoreElements() && aEnumNames.hasMoreElements())
          {
             iTableInksDefinition.setValueAt(aEnumNames.nextElement().toString(), i, 0);
             iTableInksDefinition.setValueAt(aEnumValues.nextElement().toString(), i, 1);
             i++;
          }

          // Blanks the rows after the last entry so rows left from an earlier recall or from edits
          // do not remain.
          for (; i < iNumberOfInksMax ; i++) {
             iTableInksDefinition.setValueAt("", i, 0);
             iTableInksDefinition.setValueAt("", i, 1);
          }
       }
       catch (Exception e) {
          // Any failure, such as a missing node or an unexpected data type, is only printed, and
          // the rows already set stay as they are.
          e.printStackTrace();
       }
   }

    /**
     * Consolidate the data
     */
    public String Consolidate() throws Exception {
    System.out.println("+++++Consolidate");
       String aError = null;
       try {
          CFS_TProxy aConfigServer = Finder.getConfigServer();

          //We use a HashTable cause Dictionary is Abstract
          Hashtable aDictionary = new Hashtable ();

          // Commits an edit that is still in progress so the text in the active cell is included
          // in the saved data.
          if (iTableInksDefinition.isEditing()) {
             iTableInksDefinition.getCellEditor().stopCellEditing();
          }

          // A row is saved only if both cells are non-empty after trimming; for example, the row
          // (" K ", "Black ") is stored as "k" -> "Black", and a later row whose name differs only
          // in case overwrites it.
          for (int i = 0 ; i < iNumberOfInksMax; i++) {
             //Skip rows with a null or empty cell
             if ( iTableInksDefinition.getValueAt(i, 0) == null  ||
                  iTableInksDefinition.getValueAt(i, 1) == null  ||
                  iTableInksDefinition.getValueAt(i, 0).toString().trim().isEmpty() ||
                  iTableInksDefinition.getValueAt(i, 1).toString().trim().isEmpty() ) continue;
                  aDictionary.put(iTableInksDefinition.getValueAt(i, 0).toString().toLowerCase().trim(),   //Put names in lowercase
                                                                       iTableInksDefinition.getValueAt(i, 1).toString().trim());
          }
          System.out.println("++++++++++Dictionary: "+ aDictionary);

          // Branches are requested from the root down, each parent before its child, before the
          // dictionary is written to the Default leaf.
          aConfigServer.BranchAt("Resources");
          aConfigServer.BranchAt("Resources/Modules");
          aConfigServer.BranchAt("Resources/Modules/DCSWRAP");

          aConfigServer.SetAt("Resources/Modules/DCSWRAP/Default", aDictionary);
       } catch (Exception e) {
          e.printStackTrace();
          // Returns null on success, otherwise the exception's text, so callers get failures as a
          // string rather than as a thrown exception.
          aError = e.toString();
       }

       return aError;
    }


}

// vi: set ts=3 :
