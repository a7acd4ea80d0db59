/*
 * Holds one verification rule as a table of named options and turns it into display text and an
 * icon. The static tables pair each stored operator or action value with a localized label at the
 * same index. setOptions fills in any missing Source, Target, Oper, Action or Active entry.
 * getCondition, getAction and getActionIcon then read those entries through getOption, where the
 * keys Dummy1 and Dummy2 are computed and read-only.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

// model for a rule which can be added to the Verification list
class QuickStep_TRuleModel implements TGF_IOptions {

   //*******************************************
   // Oper set here, string set in class Loc
   public static Vector OperatorValues = new Vector(6); 
   /**
    * Index i here labels element i of OperatorValues; the static block fills both in the same
    * order, so reordering one alone mislabels operators.
    */
   public static String OperatorStrings[] = new String[6]; 

   // Action set here, string set in class Loc
   public static Vector ActionValues = new Vector(2); 
   /**
    * Same pairing: label 0 belongs to action value 0 and label 1 to action value 2.
    */
   public static String ActionStrings[] = new String[2]; 
   //*******************************************

   static {
      OperatorValues.addElement("=");             OperatorStrings[0] = Loc.translate("quickstep.operator.nequal");
      OperatorValues.addElement(">");             OperatorStrings[1] = Loc.translate("quickstep.operator.nmore");
      OperatorValues.addElement(">=");            OperatorStrings[2] = Loc.translate("quickstep.operator.nmoreeq");
      OperatorValues.addElement("!=");            OperatorStrings[3] = Loc.translate("quickstep.operator.nnot");
      OperatorValues.addElement("<");             OperatorStrings[4] = Loc.translate("quickstep.operator.nless");
      OperatorValues.addElement("<=");            OperatorStrings[5] = Loc.translate("quickstep.operator.nlesseq");

      ActionValues.addElement(new BG_TUInt32(0L));        ActionStrings[0] = Loc.translate("quickstep.action.error");
      ActionValues.addElement(new BG_TUInt32(2L));        ActionStrings[1] = Loc.translate("quickstep.action.warning");
   }


   /**
    * Refers to the caller's table itself, not a copy, so defaults and setOption writes land in
    * that table.
    */
   private Hashtable iOptions = null;

   //==========================================
   // constructor
   //==========================================
   QuickStep_TRuleModel(Hashtable theOptions) {
      super();
      setOptions(theOptions);
   }

   //==========================================
   // public set
   //==========================================
   // in
   public void setOptions(Hashtable theOptions) { 
       iOptions = theOptions;
       // A default is added only when its key is absent, so existing values are kept; theOptions
       // must not be null, or containsKey throws a NullPointerException.
       if (!iOptions.containsKey("Source")) iOptions.put("Source", "");
       if (!iOptions.containsKey("Target")) iOptions.put("Target", "");
       if (!iOptions.containsKey("Oper")) iOptions.put("Oper", OperatorValues.elementAt(0));
       if (!iOptions.containsKey("Action")) iOptions.put("Action", new BG_TUInt32(0L));
       if (!iOptions.containsKey("Active")) iOptions.put("Active", new Boolean(true));
    }


   // out
   public Hashtable getOptions() { 
      return iOptions; 
   }


   //==========================================
   // public get/set
   //==========================================

   //-----------------------------------
   // implementation for TGF_IOptions
   //-----------------------------------
   // optional impl. for TGF_ISetOption
   public Object getOption(String iOptName)
      { 
        // Dummy1 and Dummy2 are not stored keys but the condition and action text built from the
        // stored options; any other name reads the table directly.
        if (iOptName.equals("Dummy1")) return getCondition();
        else
        if (iOptName.equals("Dummy2")) return getAction();
        else
           return iOptions.get(iOptName);
      }
   
   public Object setOption(String iOptName, Object iOptValue)
      {
        // Writes to the computed keys are dropped and return null; other writes return the value
        // Hashtable.put replaced, or null.
        if (iOptName.equals("Dummy1") || iOptName.equals("Dummy2")) {
          System.out.println("set option ignored");          
          return null;
        } else
          return iOptions.put(iOptName, iOptValue);
      }


   //-----------------------------------
   // public parameters
   //-----------------------------------
   public TGFS_TPublicParametersModel getPublicParametersModel() 
   { return null; }


   //---------------------
   // display strings and icon
   //---------------------
   public String getCondition() { 
      if (iOptions == null) 
          return null;
      String cstrpart = "";
      cstrpart += (String)getOption("Source");
      String strOper = (String)getOption("Oper");
      // Example: Source "a", Oper ">" and Target "b" give index 1, so the text is "a", the
      // translated nmore label and "b", joined by spaces; an unknown operator drops the middle
      // part.
      int inxOper = OperatorValues.indexOf(strOper);
      if (inxOper >= 0 && inxOper < OperatorStrings.length) {
         cstrpart += " " + OperatorStrings[inxOper];
      } 
      cstrpart += " " + (String)getOption("Target"); 

      return cstrpart;
   }


   public String getAction() { 
      if (iOptions == null) 
          return null;
      BG_TUInt32 intAction = (BG_TUInt32)getOption("Action");
      // The stored value is matched by equals against the values 0 and 2; no match yields an empty
      // string.
      int inxAction = ActionValues.indexOf(intAction);
      if (inxAction >= 0 && inxAction < ActionStrings.length) {
         return ActionStrings[inxAction];
      }
      return "";
   }

   public Icon getActionIcon() { 
      if (iOptions == null)
          return null;
      BG_TUInt32 intAction = (BG_TUInt32)getOption("Action");
      // Value 0 gives the failed icon; every other value gives the warning icon.
      if (intAction.intValue() == 0)
        return new BG_TImageIcon("status_failed");
      else
        return new BG_TImageIcon("status_warning_done");
   }

}
