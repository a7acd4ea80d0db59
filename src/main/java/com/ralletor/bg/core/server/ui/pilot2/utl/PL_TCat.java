/*
 * Builds one category row for a job form: a label, a combo box of category IDs fetched from the
 * job server, and a button that opens a category browser. iCat ("CAT1" to "CAT7") picks which of
 * the job's seven category fields Model2GUI and GUI2Model read and write. The static helpers read
 * names from a job setup tree that is loaded once from the config server and cached. A static
 * event broker handler clears that cache when the setup path is changed or the connection is
 * restored, so the next read loads it again.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.elm.job.J_TCatWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PL_TCat implements BG_IFreeable {
  // Pilot Setup Data
  private static final String CFS_JOB_SETUP_PATH = "/Resources/PilotPlus/JobSetup";
  /**
   * Lazily loaded cache of the setup tree; null means the next getJobSetup call loads it. It is
   * only touched through the two synchronized accessors below, so it is guarded by the class lock.
   */
  private static BG_TTree sJobSetup;
  
  // Member Data
  private String iCat;
  /**
   * The category name cut off at its first colon; this is what gets passed to the category
   * browser.
   */
  private String iCatNam;
  
  private JLabel iLab;
  private JComboBox iCombo;
  private BG_TButton iBtn;
  
  /**
   * Kept so that BGFree can detach it from the button; it is null after BGFree.
   */
  private ActionHandler iAL;

  static {
    //Handle changes in the underlying Setup
    try {
      // Runs once, when the class is loaded. An exception here is only printed, and the cache is
      // then not cleared by events.
      BG_TEBListener theEventBroker = BG_TEBListener.GetInstance();
      Hashtable theFilter = new Hashtable();
      theFilter.put("Type","CFS");
      theEventBroker.AddFilter(theFilter);
      EventBrokerHandler theEBHandler = new EventBrokerHandler();
      theEventBroker.AddEBListener(theEBHandler);
      theEventBroker.addConnectionListener(theEBHandler);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the IDs of the categories under theCat in the server's order. Any exception or a null
   * result gives an empty vector, never null.
   */
  public static Vector<String> GetCategories(String theCat) {
    J_TCatWrapper theCats[]=null;
    J_TProxy   theJbServer = Finder.getJobServer();
    try {
      theCats = theJbServer.GetCategories(theCat);
    } catch(Exception e) {e.printStackTrace();} finally {
      // The finally block still runs after a caught exception, so the loop below always has an
      // array to work on.
      if(theCats == null) theCats = new J_TCatWrapper[0];
    }
    //Create a list of all Categories
    Vector<String> Ret = new Vector<String>(2+theCats.length);
    
    synchronized(Ret) {
      //Add Categories to List
        for(int i=0; i<theCats.length; ++i) {
          //The ID is used as display-name for the categories.
          String theID   = theCats[i].getCatId();
          Ret.add(theID);
        }
    }
    
    return Ret;
  }
  
  /**
   * Returns entry 47 of child theID in the setup tree, or null if that entry is missing or any
   * Throwable occurs, including a failed config lookup.
   */
  public static String getCategoryName(String theID) {
    String theName = null;
    try {
      theName = (String)(getJobSetup().GetDataOfChild(theID, 47));
    } catch(Throwable e) {
    }
    return theName;
  }
  
  // Translates theLocKey with the configured value of theID; falls back to the translation of theDefaultKey.
  public static String GetCustomName(String theID, String theLocKey, String theDefaultKey) {
    String theName = null;
    try {
      String theValue = (String)(getJobSetup().GetDataOfChild(theID, 47));
      // The configured value becomes the translation argument; for example a value "Region" is
      // passed with theLocKey.
      if(theValue!=null) theName = Loc.translate(theLocKey, theValue);
    } catch(Throwable e) {
    } finally {
      // The finally block also runs after an exception, so a missing value, a failed lookup or a
      // null translation all fall back to theDefaultKey.
      if(theName==null) theName = Loc.translate(theDefaultKey);
    }
    return theName;
  }
  
  // Provides the extra category names for category-names 4,5,6 and 7. NULL-Elements indicate, that nothing has been assigned for the category name.
  public static String[] GetExtraCatNames() {
      //Get the extra category names 4,5,6,7
      String ret[] = new String[4];
      try {
        BG_TTree jobSetup = getJobSetup();
        // i = 0..3 maps to the children "Cat4" to "Cat7". Empty strings are treated like missing
        // values and left null.
        for(int i=0; i<ret.length; ++i) {
          int catNumber = 4+i;
          String theCatName = (String)(jobSetup.GetDataOfChild("Cat"+(catNumber), 47));
          if(theCatName!=null && theCatName.length()>0) {
            ret[i]=theCatName;
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    return ret;
  }
  
  
  public PL_TCat(String theCat, String theCatNam, String theBtnName) {
    iCat = theCat;
    iCatNam = theCatNam;
    String theLabTxt = theCatNam;
    
    // "Priority:" gives iCatNam "Priority" and the label "Priority:"; "Priority" gives the label
    // "Priority:". A colon at index 0 does not count, so ":x" becomes ":x:".
    int theEnd = theCatNam.indexOf(":");
    if(theEnd > 0) iCatNam = theCatNam.substring(0,theEnd);
    else theLabTxt = theCatNam + ":";
    
    //Build GUI
    iLab  = new JLabel(theLabTxt);
    iCombo = new JComboBox(PL_TCat.GetCategoryItems(iCat));
    // Selects the blank first entry so that Model2GUI treats the field as not yet set.
    iCombo.setSelectedItem(" ");
    // The prototype fixes the combo's preferred width, whatever the lengths of the items.
    iCombo.setPrototypeDisplayValue("Category 12345878987");
        
    iAL = new ActionHandler();
    iBtn = new BG_TButton(theBtnName);
    iBtn.addActionListener(iAL);
  }
  
  public JLabel     GetLab() {return iLab;}
  public JComboBox  GetCombo() {return iCombo;} 
  public JButton    GetBtn() {return iBtn;}
    
  /**
   * Lays out row theLn with the label in column 0, the stretching combo in column 1 and the button
   * in column 2. One constraints object can be reused because GridBagLayout copies the constraints
   * on each add.
   */
  public void TakePlaceOnPanel(JPanel thePan, int theLn) {
    GridBagConstraints theCon = new GridBagConstraints();
    theCon.insets.top += 2;
    theCon.insets.left += 3;
    
    theCon.gridy = theLn;
    theCon.gridx = 0;
    thePan.add(iLab, theCon);
    
    theCon.insets.right+=30;
    theCon.gridx = 2;
    thePan.add(iBtn, theCon);
    // Takes back the 30px right inset so the combo added next does not get it.
    theCon.insets.right-=30;
    
    theCon.weightx = 1;
    theCon.fill = GridBagConstraints.HORIZONTAL;
    theCon.gridx = 1;
    thePan.add(iCombo, theCon);
  }
  
  /**
   * Without bForce, the combo is filled only when it is empty or blank and a job is given. A
   * forced call with a null job resets it to blank. On a non-editable JComboBox, a value that is
   * not in the list leaves the selection unchanged.
   */
  public void Model2GUI(J_TJobWrapper theJob, boolean bForce) {
    boolean bSetVal = bForce;
    
    if(!bSetVal) {
      //Only update value if it was not yet set
      Object obVal = iCombo.getSelectedItem();
      if( ((obVal==null)||(obVal.equals(" "))) && (theJob!=null)) {
        bSetVal = true;
      }
    }
    
    if(bSetVal) {
      String theVal = " ";
      if(theJob!=null) theVal = GetVal(theJob);
      iCombo.setSelectedItem(theVal);
    }
  }
  
  /**
   * Writes to the job only when the selection differs from the stored value, comparing in a
   * null-safe way; a blank selection is written as " ".
   */
  public void GUI2Model(J_TJobWrapper theJob) {
    String theOldVal = GetVal(theJob);
    String theNewVal = (String)(iCombo.getSelectedItem());
    if(theOldVal==null) {
      if(theNewVal!=null) {
        SetVal(theJob, theNewVal);
      }
    } else {
      if(!theOldVal.equals(theNewVal)) {
        SetVal(theJob, theNewVal);
      }
    }
  }
  
  public void BGFree() {
    if((iAL!=null) && (iBtn!=null)) iBtn.removeActionListener(iAL);
    iAL=null;
  }
  
  /**
   * An iCat outside "CAT1" to "CAT7" gives null here, and SetVal does nothing for it.
   */
  private String GetVal(J_TJobWrapper theJob) {
    String theRet = null;
    if("CAT1".equals(iCat)) theRet = theJob.getCategory();
    else if("CAT2".equals(iCat)) theRet = theJob.getCategory2();
    else if("CAT3".equals(iCat)) theRet = theJob.getCategory3();
    else if("CAT4".equals(iCat)) theRet = theJob.getCategory4();
    else if("CAT5".equals(iCat)) theRet = theJob.getCategory5();
    else if("CAT6".equals(iCat)) theRet = theJob.getCategory6();
    else if("CAT7".equals(iCat)) theRet = theJob.getCategory7();
    return theRet;
  }
  
  private void SetVal(J_TJobWrapper theJob, String theVal) {
    if("CAT1".equals(iCat)) theJob.setCategory(theVal);
    else if("CAT2".equals(iCat)) theJob.setCategory2(theVal);
    else if("CAT3".equals(iCat)) theJob.setCategory3(theVal);
    else if("CAT4".equals(iCat)) theJob.setCategory4(theVal);
    else if("CAT5".equals(iCat)) theJob.setCategory5(theVal);
    else if("CAT6".equals(iCat)) theJob.setCategory6(theVal);
    else if("CAT7".equals(iCat)) theJob.setCategory7(theVal);
  }
  
  private static Vector<String> GetCategoryItems(String theCat) {
    Vector<String> Ret = PL_TCat.GetCategories(theCat);
    // The blank at index 0 stands for "no category" in the combo.
    Ret.add(0, " ");
    
    return Ret;
  }
  
  /**
   * Being synchronized, concurrent callers share a single load. If the load throws, the exception
   * propagates and the cache stays null, so the next call tries again.
   */
  private static synchronized BG_TTree getJobSetup() throws Exception {
    if(sJobSetup==null) {
      sJobSetup =  (BG_TTree) Finder.getConfigServer().Get(CFS_JOB_SETUP_PATH);
    }
    return sJobSetup;
  }
  private static synchronized void refreshJobSetup() {
    sJobSetup = null;
  }
  
  /** Handler for Event Broker Events */
  private static class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {

    /**
     * For example, the event {Type=CFS, Action=SetAt, Key=/Resources/PilotPlus/JobSetup} clears
     * the cache. Keys of sub-paths do not match, because the comparison is exact equality.
     */
    public void HandleEvent(Hashtable<?, ?> theEvent) {
      //If Type is CFS, Action is SetAt and key is CFS_JOB_SETUP_PATH -> refresh
      if(!"CFS".equals(theEvent.get("Type"))) return;
      if(!"SetAt".equals(theEvent.get("Action"))) return;
      Object obPath = theEvent.get("Key");
     
      if(CFS_JOB_SETUP_PATH.equals(obPath)) {
        refreshJobSetup();
      }
    }

    public void connectionLost(EB_TConnectionEvent e) {}

    /**
     * Events sent while the connection was down may have been missed, so the cache is dropped.
     */
    public void connectionRestored(EB_TConnectionEvent e) {
      refreshJobSetup();
    }
  }
  
  private class ActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent theE) {
      //Get Cursor
      Cursor oldCurs = BGUtilities.setGlobalBusyOn(iBtn);
      
      //Open Browser
      Component eCom = BGUtilities.WOAForComponent(iBtn);
      PL_TCategoryBrowser theBrow = null;
      Frame theTop = null;
      if(eCom instanceof JDialog) {
        theBrow = new PL_TCategoryBrowser((JDialog)eCom, iCat, iCatNam);
      } else if(eCom instanceof JFrame) {
        theBrow = new PL_TCategoryBrowser((JFrame)eCom, iCat, iCatNam);
      } else { // neither dialog nor frame
        // Fallback when the window found is neither a dialog nor a frame; with no Frame ancestor
        // the browser gets a null owner.
        theTop = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, iBtn);
        theBrow = new PL_TCategoryBrowser(theTop, iCat, iCatNam);
      }
      
      
      //Remember the current selection
      String preSelect = (String)iCombo.getSelectedItem();
      
      // GetCategoryID is read straight after this call returns.
      theBrow.setVisible(true);
      
      //Get results
      String CatID = theBrow.GetCategoryID();
      
      theBrow.dispose();
      
      //Set new categories
      iCombo.setModel(new DefaultComboBoxModel(GetCategoryItems(iCat)));
      if(CatID!=null) {
        iCombo.setSelectedItem(CatID);
      } else {
        // If preSelect is no longer in the list, the blank stays selected. newVal then differs
        // from preSelect, and the blank is set again.
        iCombo.setSelectedItem(preSelect);
        Object newVal = iCombo.getSelectedItem();
        if((newVal!=null)&&(!newVal.equals(preSelect))) iCombo.setSelectedItem(" ");
      }
      
      //Free Cursor
      BGUtilities.setGlobalBusyOff(iBtn, oldCurs);
    }
  }
}
