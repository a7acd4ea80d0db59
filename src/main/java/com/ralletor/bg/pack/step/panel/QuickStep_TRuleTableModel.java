package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.TemplateChooser.TemplateChooser;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

class QuickStep_TRuleTableModel extends AbstractTableModel {

   /**
    * The three arrays are indexed by column: 0 is the active check box, 1 is the condition, 2 is
    * the action. columnOptionNames names the rule options behind columns 1 and 2.
    */
   final String   columnNames[] = {"",  "quickstep.table.caption.condition", "quickstep.table.caption.action" };
   final String   columnOptionNames[] = {"",  "Dummy1", "Dummy2" };
   final int[]    columnWidths  = {   5,     200,                   200};

   /**
    * iRules and iRuleLines are parallel: element i of iRuleLines wraps table i of iRules. Every
    * add, set and remove must change both.
    */
   private Vector iRules; // contains Hashes
   private Vector iRuleLines; // contains QuickStep_TRuleModel === rows in the table (and dialog)
   private TemplateChooser         iValueChooser;
   private T_TName        iFormulaTNameBag;
   private QuickStep_TOptionsModel      iModel;

   QuickStep_TRuleTableModel(QuickStep_TOptionsModel theModel) {
      iModel = theModel;
   
      // update() must run before any add, set, remove or getValueAt, because those use iRules
      // without a null check.
      iRuleLines = null; // init, missing update
   }

   //=======================
   // Fill the list with data
   //=======================

   // append RuleLines at the end of the list
   public void addNewRuleLine(Hashtable options) { 
      setRuleLineAt(iRules.size(), options);
   }

   // Set RuleLines at a given position (out of range -> end of list)
   public void setRuleLineAt(int rowIndex, Hashtable options) {
      // For example, with 3 rules, an index of -1, 3 or 7 all append at row 3.
      if (rowIndex<0 || rowIndex>iRules.size()) 
          rowIndex = iRules.size(); 
      QuickStep_TRuleModel rule = new QuickStep_TRuleModel(options);
      if (rowIndex>=iRules.size()) {
        iRules.addElement(options);
        iRuleLines.addElement(rule);
        this.fireTableRowsInserted(rowIndex, rowIndex);
      } else {
        iRules.setElementAt(options, rowIndex);
        iRuleLines.setElementAt(rule, rowIndex);
        this.fireTableRowsUpdated(rowIndex, rowIndex);
      }
   }


   // Get Rule whose getOptions() gives you the Hashtable
   public QuickStep_TRuleModel getRuleAt(int rowIndex) {
      if (rowIndex>=0 && rowIndex<iRules.size()) 
          return (QuickStep_TRuleModel)iRuleLines.elementAt(rowIndex);
      else
	      return null;
   }
 

   // remove a Rule at a given position from list
   public void removeRuleLineAt(int rowIndex) { 
	  iRules.removeElementAt(rowIndex);
      iRuleLines.removeElementAt(rowIndex);
      this.fireTableRowsDeleted(rowIndex, rowIndex);
   }


   //=======================
   // update model data
   //=======================
   public void update() {
      iRuleLines = new Vector();
      // This Vector is the same object stored under "Rules", so changes here go straight into the
      // options model. If none exists, an empty one is stored so later additions are kept.
      iRules = (Vector)iModel.getOption("Rules");
      if (iRules == null) {
        iRules = new Vector();
        iModel.setOption("Rules", iRules);
      }
      if (iRules.size() > 0) {
         for (int i = 0; i < iRules.size(); i++) {
  		    // Each wrapper fills any missing default keys into the stored rule table.
  		    QuickStep_TRuleModel arule = new QuickStep_TRuleModel((Hashtable)iRules.elementAt(i));
            iRuleLines.addElement(arule);
         }
      }
   }


   //=======================
   // AbstractTableModel Interface impl.
   //=======================
   public int getColumnCount() {
		return columnNames.length;
   }

   public int getRowCount() {
      if (iRules == null) return 0;                             
		return iRules.size();
   }

   public String getColumnName(int col) {   
		return Loc.translate(columnNames[col]);
   }

   public int getColumnWidth(int col) { 
		return columnWidths[col];
   }

   public Object getValueAt(int rowIndex, int columnIndex) {
         // A row past the end gives null instead of throwing.
         if (rowIndex >= iRules.size()) {
            return null;
         } else {
            if (columnIndex == 0) { 
               return ((Hashtable)iRules.elementAt(rowIndex)).get("Active");
            } else if (columnIndex == 2) {
               return ((QuickStep_TRuleModel)iRuleLines.elementAt(rowIndex)).getOption("Dummy2");
            } else
               return ((QuickStep_TRuleModel)iRuleLines.elementAt(rowIndex)).getOption("Dummy1");
         }
  	}

    public String getActionString(int row) {
      return (String)((QuickStep_TRuleModel)iRuleLines.elementAt(row)).getOption("Dummy2");
    }

    public Icon getActionIcon(int row) {
      return ((QuickStep_TRuleModel)iRuleLines.elementAt(row)).getActionIcon();
    }


   /*
    * JTable uses this method to determine the default editor/
    * renderer for each cell.  If we didn't implement this method,
    * then the first column would contain text ("true"/"false"),
    * rather than a check box.
    */
   public Class getColumnClass(int col) {
		return  getValueAt(0, col).getClass();
   }


   // Only the "active" column is editable.
   public boolean isCellEditable(int rowIndex, int colIndex) {
	  if (colIndex == 0) {
		     return true;
	  } else {
		     return false;
	  }
   }


   public void setValueAt(Object value, int rowIndex, int columnIndex) {
      Hashtable ruleOptions = (Hashtable)iRules.elementAt(rowIndex);
      // Writes into the stored rule table, which the row's wrapper reads directly, so no wrapper
      // needs rebuilding.
      ruleOptions.put("Active", value);
   }

}
