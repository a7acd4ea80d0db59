/*
 * Holds the ink names of one option as the rows of a one-column table in which every cell is
 * editable. update() splits the option string on ';' or ',' into rows, moves any trimbox entry
 * into the InternalCutPathTrimBox option and keeps at least one row. Every edit, insert and
 * removal then calls Save(), which joins the rows with ';' and appends trimbox when that option is
 * true. A listener re-saves when InternalCutPathTrimBox changes, so toggling it rewrites the
 * string as well. Until update() runs, the list is null and the row count is 0.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class ICUT_TSmartInkTableModel extends AbstractTableModel {

   private Vector iInkNames;
   private TGF_TDefaultOptionsModel iModel;
   private String iKey;

   ICUT_TSmartInkTableModel(TGF_TDefaultOptionsModel aModel, String aKey) {
      super();
      iModel = aModel;
      iKey = aKey;

      iModel.addPropertyChangeListener(new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("InternalCutPathTrimBox"))
               Save();
         }
      });
   }

   public int getColumnCount() {
      return 1;
   }

   public int getRowCount() {
      if (iInkNames == null)
         return 0;
      return iInkNames.size();
   }

   public boolean isCellEditable(int row, int col) {
    
      return true;
   }

   public String getColumnName(int column) {
     return Loc.translate("icut.table.inkname");
   }

   /**
    * A row past the end reads as an empty string.
    */
   public Object getValueAt(int row, int column) {
      if (row >= iInkNames.size())
         return "";
      else
         return iInkNames.elementAt(row);
   }

   /**
    * Same lookup without a column index; the panel uses it to read the row it moves.
    */
   public Object getValueAt(int row) {
      if (row >= iInkNames.size())
         return "";
      else
         return iInkNames.elementAt(row);
   }
   public void setValueAt(Object value, int row, int column) {
      System.out.println("set value " + value + " at row " + row + " (" + iInkNames.size() + ")");

      // Replaces the entry and writes the whole list back at once.
      if (row <= iInkNames.size()) {
         iInkNames.setElementAt(value, row);
         Save();
      }
   }

   /**
    * A ';' goes in only after non-empty text, so a blank first row leaves no trace. For example,
    * ["", "A"] saves as A, ["A", ""] saves as A; (with a trailing separator), and ["A"] with the
    * flag set saves as A;trimbox.
    */
   public void Save() {

      String lString = "";

      if (iInkNames != null) {
         System.out.println("number of entries " + iInkNames.size());
         for (int i = 0; i < iInkNames.size(); i++) {
            if (lString.length() > 0)
               lString = lString.concat(";");

            System.out.println("element  " + i + " val " + iInkNames.elementAt(i));
            lString = lString.concat((String)iInkNames.elementAt(i));
         }
      }

      Boolean lTrimBox = (Boolean)iModel.getOption("InternalCutPathTrimBox");
      if (lTrimBox != null && lTrimBox.booleanValue()) {
         if (lString.length() > 0)
            lString = lString.concat(";");

         lString = lString.concat("trimbox");
      }

      System.out.println("final Die shape :" + lString);
      iModel.setOption(iKey, lString);
   }

   public void removeGridLineAt(int aXIndex) {

      iInkNames.removeElementAt(aXIndex);
      fireTableRowsDeleted(aXIndex, aXIndex);
      Save();
   }

   public void addNewGridLine() {

      insertGridLineAt("", iInkNames.size());
   }

   public void insertGridLineAt(Object aNewName, int anIndex) {

      // Any index outside 0 to size is treated as an append.
      if (anIndex < 0 || anIndex > iInkNames.size())
         anIndex = iInkNames.size() + 1;

      if (anIndex > iInkNames.size())
         iInkNames.add(aNewName);
      else
         iInkNames.insertElementAt(aNewName, anIndex);

      fireTableRowsInserted(anIndex, anIndex);
      Save();
   }

   /** Read the 'iKey' option from the model and build up the vector */
   public void update() {

      // For example, "Cut, Crease;TRIM BOX" becomes "Cut; Crease;TRIM BOX". Its last token matches
      // after trim and lowercase, so the flag is set, while the rows keep their untrimmed text:
      // ["Cut", " Crease"]. Empty tokens are skipped.
      String lString = (String)iModel.getOption(iKey);

      System.out.println("tablemodel update " + lString);

      if (lString == null)
         lString = new String("");

      lString = lString.replace(',', ';'); // Allow also ',' as separator

      // Split into the separate entries
      String[] temp = lString.split(";", 0);

      boolean lTrimBox = false; // Reset it
      // iterate
      String name;
      iInkNames = new Vector();
      for (int j = 0; j < temp.length; j++) {

         // Check if it is the trimbox
         if (!temp[j].equals("")) {
            name = temp[j].trim().toLowerCase();
            System.out.println("clean str " + name);
            if (name.equals("trimbox") || name.equals("trim box")) {
               lTrimBox = true;
            } else {
               iInkNames.add(temp[j]);
            }
         }
      }

      if (iInkNames.size() == 0) {
         // Fill always at least one. It represents the empty row
         iInkNames.add("");
      }

      // Written even when false, so a string without trimbox clears a flag that was set before.
      iModel.setOption("InternalCutPathTrimBox", lTrimBox);
   }
}
