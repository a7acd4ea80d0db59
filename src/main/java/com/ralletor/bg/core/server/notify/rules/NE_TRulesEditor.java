/*
 * Modal Swing dialog that edits one notification rule held as a Hashtable with string keys.
 * SetRule stores the table and copies it into the controls through Model2GUI. yes() copies the
 * controls back into that same table through GUI2Model, so the caller's table is changed in place,
 * and wasCanceled reports whether that happened. The left panel chooses when the rule fires and
 * which execution results count; the right panel chooses the action: e-mail to the owner or to an
 * address, or XML or text output to a folder or a file. One shared item listener shows and hides
 * controls as the combos change, and two nested field classes rebuild their name templates
 * whenever a JID or a name factory is supplied.
 */
package com.ralletor.bg.core.server.notify.rules;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.notify.rules.templateeditor.TE_TDialog;
import com.ralletor.bg.core.server.templatenames.T_ITNameFac;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/** Dialog for editing a notification action */
class NE_TRulesEditor extends BG_TOptionDialog
                                                implements BG_IFreeable {
  /**
   * Bits of the State value, one per result checkbox. ErrorMask is 28, the three bits 4, 8 and 16:
   * ticking Error writes all three, and on reading any one of them ticks Error, so a State of 8
   * shows Error checked.
   */
  static final int OkMask = 1;
  static final int WarningMask = 2;
  static final int ErrorMask = 28;
  static final int CanceledMask = 32;

  /**
   * Keys of the rule table; sEMail, sFile, sXML and sText are also stored as values under the
   * Method and Format keys.
   */
  private static final String sMethod = "Method";
  private static final String sOperation = "Operation";
  private static final String sFormat = "Format";
  private static final String sAddress = "Address";
  private static final String sFile = "File";
  private static final String sLocation = "Location";
  private static final String sAttachm = "Attachm";
  private static final String sTemplate = "Template";
  private static final String sEMail = "E-Mail";
  private static final String sXML = "XML";
  private static final String sText = "Text";
  /**
   * Returned by getPreferredSize, so pack() in build sizes the dialog to 680 by 450 whatever the
   * content would need.
   */
  private static Dimension sStartUpsize = new Dimension(680, 450);

  /**
   * The caller's table itself, not a copy, so the writes in GUI2Model are visible to the caller.
   */
  private Hashtable<String, Object> iRule;
  private JComboBox iWhenCombo;
  private JComboBox iThenCombo;
  private JLabel iLTo;
  private TEMTempl iEMail;
  private JLabel iLLocation;
  private URLTempl iLocation;
  private JLabel iLTemplate;
  private NE_TTemplateCombo iTemplCombo;
  private BG_TButton iBTemplates;
  private JLabel iLAddAtt;
  private JCheckBox iAttInput;
  private JCheckBox iAttOutput;
  private JCheckBox iAttLog;
  private JCheckBox iAttTic;
  private JCheckBox iAttRep;
  private JCheckBox iOk;
  private JCheckBox iWarning;
  private JCheckBox iError;
  private JCheckBox iCanceled;
    /**
     * Stays true unless yes() runs after the latest SetRule, so leaving the dialog any other way
     * reports it as canceled.
     */
    private boolean iWasCanceled = true;

  /**
   * pAttention decides whether the When combo gets its third, attention entry. The controls are
   * built once here, so the rule has to be supplied afterwards through SetRule.
   */
  NE_TRulesEditor(Window title, boolean pAttention) {
      super (title, Loc.translate("ntrulesed.caption.edit.title"));
    setModal(true);
    setDefaultCloseOperation(HIDE_ON_CLOSE);    
    build(pAttention);
  }

    @Override
    public Dimension getPreferredSize() {
      return (sStartUpsize);
    }

    @Override
    public void dispose() {
      // The content pane's components are freed after the base class has released the window.
      super.dispose();
      BGFree ();
    }

    @Override
    public void BGFree () {
        BG_TFree.BGFree(getContentPane());
    }

    @Override
    public void yes() {
        // The controls are copied into the rule before the flag is cleared and before the base
        // yes() runs, so the table is already updated by the time wasCanceled turns false.
        GUI2Model();
        iWasCanceled = false;
        super.yes();
    }

    @Override
    public void cancel() {
        iWasCanceled = true;
        super.cancel();
    }


  /**
   * Each target field rebuilds its name template only when a factory is already set, so SetJID and
   * SetTNameFac may be called in either order.
   */
  void SetJID (String pJID) {
    if (iEMail != null) {
      iEMail.SetJID(pJID);
    }
    if (iLocation != null) {
      iLocation.SetJID(pJID);
    }
  }

  void SetTNameFac (T_ITNameFac pFac) {
    if (iEMail != null) {
      iEMail.SetTNameFac(pFac);
    }
    if (iLocation != null) {
      iLocation.SetTNameFac(pFac);
    }
  }

    /**
     * Resets the cancel flag so that an OK on an earlier rule does not carry over, then fills the
     * controls from the new table; call it before showing the dialog.
     */
    void SetRule (Hashtable<String, Object> pAction) {
      iRule = pAction;
      iWasCanceled = true;
      Recall ();
    }

    boolean wasCanceled () {
      return (iWasCanceled);
    }

    private void build(boolean pAttention) {
    // filling combo boxes
    Vector lWhen = new Vector(4);
    lWhen.addElement(Loc.translate("ntrulesed.text.when.combo.finished"));
    lWhen.addElement(Loc.translate("ntrulesed.text.when.combo.executed"));
    if (pAttention) {
      lWhen.addElement(Loc.translate("ntrulesed.text.when.combo.attention"));
    }
    // Index contract for the Then combo: 0 e-mail to owner, 1 e-mail to address, 2 XML folder, 3
    // XML file, 4 text folder, 5 text file.
    Vector lThen = new Vector(8);
    lThen.addElement(Loc.translate("ntrulesed.text.then.combo.emailowner"));
    lThen.addElement(Loc.translate("ntrulesed.text.then.combo.email"));
    lThen.addElement(Loc.translate("ntrulesed.text.then.combo.xmlfolder"));
    lThen.addElement(Loc.translate("ntrulesed.text.then.combo.xmlfile"));
    lThen.addElement(Loc.translate("ntrulesed.text.then.combo.textfolder"));
    lThen.addElement(Loc.translate("ntrulesed.text.then.combo.textfile"));
    // One listener serves the When, Then and template combos and tells them apart by the event
    // source.
    IL1 il = new IL1 ();
    iWhenCombo = new JComboBox(lWhen);
    iWhenCombo.addItemListener(il);
    iThenCombo = new JComboBox(lThen);
    iThenCombo.addItemListener(il);
    // The combo's width comes from this prototype rather than from measuring the translated
    // entries.
    iThenCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXX");

    // creating the checkboxes for execution result
    iOk = new JCheckBox
      (Loc.translate("ntrulesed.caption.ifexec.ok"));
    iWarning = new JCheckBox
      (Loc.translate("ntrulesed.caption.ifexec.warning"));
    iError = new JCheckBox
      (Loc.translate("ntrulesed.caption.ifexec.error"));
    iCanceled = new JCheckBox
      (Loc.translate("ntrulesed.caption.ifexec.canceled"));

    JLabel lWhenLabel = new JLabel(Loc.translate("ntrulesed.caption.when"));

    // control objects for the condition panel
    JPanel lPWhen = new JPanel(new GridBagLayout());
    lPWhen.setBorder
    (new CompoundBorder
     (new TitledBorder(Loc.translate("ntrulesed.cap.if")),
      new EmptyBorder (8, 8, 8, 8)));
    // add copies the constraints, so this one object is reused and edited between adds.
    GridBagConstraints lGBC = new GridBagConstraints();
    lGBC.insets = new Insets (0, 0, 0, 0);
    lGBC.gridx = 0;
    lGBC.anchor = GridBagConstraints.WEST;
    lGBC.gridy = 0;
    lGBC.fill = GridBagConstraints.NONE;
    lGBC.weightx = 0;
    lPWhen.add(lWhenLabel, lGBC);
    lGBC.anchor = GridBagConstraints.NORTHWEST;
    lGBC.gridx = 1;
    lGBC.weightx = 1;
    lGBC.fill = GridBagConstraints.HORIZONTAL;
    lGBC.insets.left = 6;
    lPWhen.add(iWhenCombo, lGBC);
    lGBC.insets.top = 6;
    lGBC.insets.left = 0;
    lGBC.gridy = 1;
    lGBC.gridx = 0;
    lGBC.gridwidth = 2;
    lPWhen.add(new JSeparator (), lGBC);
    lGBC.gridy = 2;
    lGBC.gridx = 1;
    lGBC.gridwidth = 1;
    lGBC.insets.left = 6;
    lGBC.insets.top = 4;
    lPWhen.add(iOk, lGBC);
    lGBC.gridy ++;
    lPWhen.add(iWarning, lGBC);
    lGBC.gridy ++;
    lPWhen.add(iError, lGBC);
    lGBC.gridy ++;
    // The last row takes all spare height, which keeps the checkboxes packed at the top.
    lGBC.weighty = 1;
    lPWhen.add(iCanceled, lGBC);

    JPanel lPThen = new JPanel(new GridBagLayout());
    lPThen.setBorder
    (new CompoundBorder
     (new TitledBorder(Loc.translate("ntrulesed.cap.ac")),
      new EmptyBorder (8, 8, 8, 8)));
    lGBC = new GridBagConstraints();
    lGBC.insets = new Insets (0, 0, 0, 0);

    // attachment controls (for e-mail)
    iAttInput = new JCheckBox
      (Loc.translate("ntrulesed.cap.attinp"));
    iAttOutput = new JCheckBox
      (Loc.translate("ntrulesed.cap.attout"));
    iAttLog = new JCheckBox
      (Loc.translate("ntrulesed.cap.attlog"));
    iAttTic = new JCheckBox
      (Loc.translate("ntrulesed.cap.atttic"));
    iAttRep = new JCheckBox
      (Loc.translate("ntrulesed.cap.attrep"));
    // e-mail target control
    iEMail = new TEMTempl();
    // location control
    iLocation = new URLTempl();
    iTemplCombo = new NE_TTemplateCombo();
    iTemplCombo.addItemListener(il);
    iBTemplates = new BG_TButton (Loc.translate("ntrulesed.cap.templ"));
    iBTemplates.addActionListener(new AL1 ());
    iLAddAtt = new JLabel(Loc.translate("ntrulesed.cap.att"));
    iLTo = new JLabel(Loc.translate("ntrulesed.cap.to"));
    iLLocation = new JLabel(Loc.translate("ntrulesed.cap.loc"));
    iLTemplate = new JLabel(Loc.translate("ntrulesed.cap.usetempl"));
    JLabel lThenLabel = new JLabel(Loc.translate("ntrulesed.caption.then"));
    lGBC.anchor = GridBagConstraints.WEST;
    lGBC.gridx = 0;
    lGBC.gridy = 0;
    lGBC.fill = GridBagConstraints.NONE;
    lGBC.weightx = 0;
    lPThen.add(lThenLabel, lGBC);
    lGBC.insets.left = 6;
    lGBC.anchor = GridBagConstraints.NORTHWEST;
    lGBC.gridx = 1;
    lGBC.weightx = 1;
    lGBC.fill = GridBagConstraints.HORIZONTAL;
    lGBC.gridwidth = 2;
    lGBC.insets.left = 6;
    lPThen.add(iThenCombo, lGBC);
    lGBC.insets.left = 0;
    lGBC.insets.top = 6;
    lGBC.gridy = 1;
    lGBC.gridx = 0;
    lGBC.gridwidth = 3;
    lPThen.add(new JSeparator (), lGBC);
    lGBC.gridy = 2;
    lGBC.gridwidth = 1;
    lGBC.fill = GridBagConstraints.NONE;
    lGBC.weightx = 0;
    lGBC.anchor = GridBagConstraints.WEST;
    lPThen.add(iLTo, lGBC);
    lGBC.gridy = 3;
    lGBC.anchor = GridBagConstraints.NORTHWEST;
    lPThen.add(iLLocation, lGBC);
    lGBC.gridy = 4;
    lGBC.anchor = GridBagConstraints.WEST;
    lPThen.add(iLTemplate, lGBC);
    lGBC.gridy ++;
    lGBC.gridwidth = 2;
    // The attachments label sits on its own row, row 5, spanning two columns.
    lPThen.add(iLAddAtt, lGBC);
    lGBC.gridy = 2;
    lGBC.fill = GridBagConstraints.HORIZONTAL;
    lGBC.weightx = 1;
    lGBC.insets.left = 6;
    lGBC.gridx = 1;
    lGBC.anchor = GridBagConstraints.NORTHWEST;
    lPThen.add(iEMail, lGBC);
    lGBC.gridy = 3;
    lGBC.gridwidth = 2;
    lPThen.add(iLocation, lGBC);
    lGBC.gridy = 4;
    lGBC.gridwidth = 1;
    lPThen.add(iTemplCombo, lGBC);
    lGBC.gridx = 2;
    lGBC.fill = GridBagConstraints.NONE;
    lGBC.weightx = 0;
    lPThen.add(iBTemplates, lGBC);
    // The two increments move from the template row 4 past the label's row 5, so the attachment
    // checkboxes start at row 6 in column 1.
    lGBC.gridy ++;
    lGBC.fill = GridBagConstraints.HORIZONTAL;
    lGBC.weightx = 1;
    lGBC.gridwidth = 2;
    lGBC.gridy ++;
    lGBC.gridx = 1;
    lPThen.add(iAttInput, lGBC);
    lGBC.insets.top = 4;
    lGBC.gridy ++;
    lPThen.add(iAttOutput, lGBC);
    lGBC.gridy ++;
    lPThen.add(iAttLog, lGBC);
    lGBC.gridy ++;
    lPThen.add(iAttTic, lGBC);
    lGBC.gridy ++;
    lPThen.add(iAttRep, lGBC);
    // An empty panel holding the only vertical weight here absorbs spare height, so the rows above
    // keep their natural size.
    JPanel lSpacer = new JPanel ();
    lGBC.gridy ++;
    lGBC.weighty = 1;
    lPThen.add(lSpacer, lGBC);

    // Rules root panel
    JPanel lM = new JPanel (new GridBagLayout ());
    GridBagConstraints lGBCM = new GridBagConstraints ();
    lGBCM.insets = new Insets (0, 0, 0, 0);
    lGBCM.gridx = 0;
    lGBCM.gridy = 0;
    lGBCM.fill = GridBagConstraints.VERTICAL;
    lGBCM.anchor = GridBagConstraints.NORTHWEST;
    // The condition panel keeps its own width and stretches only vertically; the action panel
    // takes all extra width.
    lGBCM.weightx = 0;
    lGBCM.weighty = 1;
    lM.add(lPWhen, lGBCM);
    lGBCM.gridx = 1;
    lGBCM.weightx = 1;
    lGBCM.fill = GridBagConstraints.BOTH;
    lGBCM.insets.left = 6;
    lM.add(lPThen, lGBCM);

    setContent(lM);
    getYesButton ().setVisible(true);
    getCancelButton ().setVisible(true);
    pack();
    }

    /** writes model object to dialog configuration */
  private void Recall () {
    Model2GUI ();
  }

  /** writes model object to dialog configuration */
  private void Model2GUI () {
    // The template is set first, so any item events fired by the combo selections below already
    // see it.
    String lTempl = (String)iRule.get (sTemplate);
    iTemplCombo.SetValue(lTempl);
    String lOperation = (String)iRule.get (sOperation);
    String lMethod = (String)iRule.get (sMethod);
    boolean lExec = false;
    // Any operation other than Finished or Executed maps to the third When entry; only the first
    // two entries enable the result checkboxes.
    int lWhenIndex = 2;
    if ("Finished".equals(lOperation)) {
      lWhenIndex = 0;
      lExec = true;
    } else if ("Executed".equals(lOperation)) {
      lWhenIndex = 1;
      lExec = true;
    }
    iWhenCombo.setSelectedIndex(lWhenIndex);
    iOk.setEnabled(lExec);
    iWarning.setEnabled(lExec);
    iError.setEnabled(lExec);
    iCanceled.setEnabled(lExec);

    if (sEMail.equals(lMethod)) {
      boolean lTo = false;
      boolean lAtt = true;
      boolean lLoc = false;
      boolean lShowTempl = true;
      // A missing Address means e-mail to the owner; a present one selects index 1 and fills the
      // address field.
      String lAdrStr = (String)iRule.get (sAddress);
      if (lAdrStr == null) {// this is to the owner.
        iThenCombo.setSelectedIndex(0);
      } else {
        lTo = true;
        iThenCombo.setSelectedIndex(1);
        iEMail.setText(lAdrStr);
      }
      // The mere presence of the Template key hides the attachments, whatever its value.
      if (iRule.containsKey (sTemplate)) {
        lAtt = false;
      }
      SetVisible (lTo, lShowTempl, lAtt, lLoc);
      String lAttachm = (String)iRule.get (sAttachm);
      // Attachm holds one letter per checkbox, and each letter is tested with indexOf, so order
      // does not matter: "LI" ticks Input and Log. A missing value means none.
      if (lAttachm == null) {
        lAttachm = "";
      }
      iAttInput.setSelected(lAttachm.indexOf("I") >= 0);
      iAttOutput.setSelected(lAttachm.indexOf("O") >= 0);
      iAttLog.setSelected(lAttachm.indexOf("L") >= 0);
      iAttTic.setSelected(lAttachm.indexOf("T") >= 0);
      iAttRep.setSelected(lAttachm.indexOf("R") >= 0);
    } else {// "File"
      String lFormat = (String)iRule.get (sFormat);
      // A missing Format is read as text.
      if (lFormat == null) {
        lFormat = sText;
      }
      Object lFile = iRule.get (sFile);
      Object lLoc2 = iRule.get (sLocation);
      // File and Location may each hold a BG_TURL or a plain String (see FillLoc), so both forms
      // are extracted and the field gets whichever one is non-null.
      BG_TURL lFileURL = (lFile != null) && (lFile instanceof BG_TURL)
        ? (BG_TURL)lFile
        : null;
      BG_TURL lLoc2URL = (lLoc2 != null) && (lLoc2 instanceof BG_TURL)
        ? (BG_TURL)lLoc2
        : null;
      String lFileStr = (lFile != null) && (lFile instanceof String)
        ? (String)lFile
        : null;
      String lLoc2Str = (lLoc2 != null) && (lLoc2 instanceof String)
        ? (String)lLoc2
        : null;
      if (sXML.equals(lFormat)) {
        SetVisible (false, false, false, true);
        // The presence of the File key decides file mode versus folder mode; Location is read only
        // in folder mode.
        if (lFile == null) {// this is to directory.
          iThenCombo.setSelectedIndex(2);
          iLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
          iLocation.update (lLoc2URL, lLoc2Str);
          // Calling the listener method directly fills iOutputDir and iOutputNam as a user edit
          // would; FillLoc falls back on them when no URL can be built.
          iLocation.OutputSpecChanged
          (lLoc2URL, lLoc2Str);
        } else {
          iThenCombo.setSelectedIndex(3);
          iLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
          iLocation.update(lFileURL, lFileStr);
          iLocation.OutputSpecChanged
            (lFileURL, lFileStr);
          // The name is then overwritten with the raw string value, which is null when File held a
          // BG_TURL.
          iLocation.iOutputNam = lFileStr;
        }
      } else {// sText
        // Text output keeps the template controls visible, while the XML branch above hides them.
        SetVisible (false, true, false, true);
        if (lFile == null) {// this is to directory.
          iThenCombo.setSelectedIndex(4);
          iLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
          iLocation.update(lLoc2URL, lLoc2Str);
          iLocation.OutputSpecChanged
            (lLoc2URL, lLoc2Str);
        } else {
          iThenCombo.setSelectedIndex(5);
          iLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
          iLocation.update(lFileURL, lFileStr);
          iLocation.OutputSpecChanged
            (lFileURL, lFileStr);
          iLocation.iOutputNam = lFileStr;
        }
      }
    }
    // State is read whatever the When selection, and without it every result checkbox is cleared.
    // A State of 29 ticks Ok (bit 1) and Error (29 & 28 is non-zero) but not Warning (bit 2) or
    // Canceled (bit 32).
    BG_TUInt32 lState = (BG_TUInt32)iRule.get("State");
    if (lState != null) {
      int lStateI = lState.intValue();
      iOk.setSelected((lStateI & OkMask) != 0);
      iWarning.setSelected((lStateI & WarningMask) != 0);
      iError.setSelected((lStateI & ErrorMask) != 0);
      iCanceled.setSelected((lStateI & CanceledMask) != 0);
    } else {
      iOk.setSelected(false);
      iWarning.setSelected(false);
      iError.setSelected(false);
      iCanceled.setSelected(false);
    }
  }

  /**
   * The arguments control, in order, the address row, the template row, the attachment rows and
   * the location row.
   */
  private void SetVisible
  (boolean pTo, boolean pTemplate, boolean pAtts, boolean pLoc) {
    iLTemplate.setVisible(pTemplate);
    iBTemplates.setVisible(pTemplate);
    iTemplCombo.setVisible(pTemplate);
    SetAttachementsVisible (pAtts);
    iLLocation.setVisible(pLoc);
    iLocation.setVisible(pLoc);
    iLTo.setVisible(pTo);
    iEMail.setVisible(pTo);
  }

  private void SetAttachementsVisible (boolean pVisible) {
    iLAddAtt.setVisible(pVisible);
    iAttInput.setVisible(pVisible);
    iAttOutput.setVisible(pVisible);
    iAttLog.setVisible(pVisible);
    iAttRep.setVisible(pVisible);
    iAttTic.setVisible(pVisible);
  }

  /** writes dialog configuration to model object */
  private void GUI2Model () {
    // Only the first two When entries carry a State, and Attention removes it. With Ok and Error
    // ticked, State is 1 | 28 = 29.
    if (iWhenCombo.getSelectedIndex() <= 1) {
      int lState = 0;
      if (iOk.isSelected()) {
        lState |= OkMask;
      }
      if (iWarning.isSelected()) {
        lState |= WarningMask;
      }
      if (iError.isSelected()) {
        lState |= ErrorMask;
      }
      if (iCanceled.isSelected()) {
        lState |= CanceledMask;
      }
      if (iWhenCombo.getSelectedIndex() == 1) {
        iRule.put(sOperation, "Executed");
      } else {
        iRule.put(sOperation, "Finished");
      }
      iRule.put("State", new BG_TUInt32 (lState));
    } else {
      iRule.put(sOperation, "Attention");
      iRule.remove("State");
    }
    String lTempl = (String)iTemplCombo.getSelectedItem();
    switch (iThenCombo.getSelectedIndex()) {
    case 0: // e-mail to owner
      iRule.put (sMethod, sEMail);
      iRule.put(sAttachm, CalcAttachm());
      // Removing Address is what marks the rule as owner mail when Model2GUI reads it back.
      iRule.remove(sAddress);
      break;
    case 1: // e-mail to given address
      iRule.put (sMethod, sEMail);
      iRule.put(sAddress, iEMail.getText());
      iRule.put(sAttachm, CalcAttachm());
      break;
    case 2: // publish to XML folder
      iRule.put (sMethod, sFile);
      iRule.put(sFormat, sXML);
      // Folder modes store the target under Location and drop File; file modes do the reverse,
      // because Model2GUI picks the mode from the presence of File.
      FillLoc (sLocation);
      iRule.remove(sFile);
      iRule.remove(sTemplate);
      iRule.remove(sAttachm);
      break;
    case 3: // publish to XML file
      iRule.put (sMethod, sFile);
      iRule.put(sFormat, sXML);
      FillLoc (sFile);
      iRule.remove(sLocation);
      iRule.remove(sTemplate);
      iRule.remove(sAttachm);
      break;
    case 4: // publish to text folder
      iRule.put (sMethod, sFile);
      iRule.put(sFormat, sText);
      FillLoc (sLocation);
      iRule.remove(sFile);
      iRule.remove(sAttachm);
      break;
    case 5: // publish to text file
      iRule.put (sMethod, sFile);
      iRule.put(sFormat, sText);
      FillLoc (sFile);
      iRule.remove(sLocation);
      iRule.remove(sAttachm);
      break;
    }
    // Outside the XML modes, a non-blank template wins over attachments. It drops the Attachm value
    // written in the switch, so reading back with containsKey(sTemplate) means a template is in use.
    if ((iThenCombo.getSelectedIndex() != 2) && (iThenCombo.getSelectedIndex() != 3)
        && (lTempl != null) && (lTempl.trim().length() > 0)) {
      iRule.put(sTemplate, lTempl);
      iRule.remove(sAttachm);
    } else {
      iRule.remove(sTemplate);
    }
  }

  private void FillLoc (String pKey) {
    Object lTarget = null;
    try {
      // A valid BG_TURL from the field is stored as is. Otherwise the last name reported through
      // OutputSpecChanged is stored as a String, prefixed by the directory's toString2 text and
      // "/" when a directory is known; the name "out.txt" with no directory gives "out.txt".
      lTarget = iLocation.GetBG_TURL();
    } catch (Exception e) {// not a valid URL name
      if ((iLocation.iOutputNam != null) && (iLocation.iOutputNam.length() > 0)) {
        String lPath = iLocation.iOutputNam;
        if (iLocation.iOutputDir != null) {
          lPath = iLocation.iOutputDir.toString2() + "/" + lPath;
        }
        lTarget = lPath;
      }
    }
    try {
      // When nothing usable was found, lTarget is null, and Hashtable.put throws
      // NullPointerException on a null value, so the catch removes the key instead.
      iRule.put(pKey, lTarget);
    } catch (Exception e) {
      iRule.remove (pKey);
    }
  }

  private String CalcAttachm () {
    // Letters follow checkbox order I, O, L, T, R: Input and Log ticked give "IL", and none ticked
    // gives an empty string.
    StringBuffer lBuf = new StringBuffer (10);
    if (iAttInput.isSelected()) {
      lBuf.append("I");
    }
    if (iAttOutput.isSelected()) {
      lBuf.append("O");
    }
    if (iAttLog.isSelected()) {
      lBuf.append("L");
    }
    if (iAttTic.isSelected()) {
      lBuf.append("T");
    }
    if (iAttRep.isSelected()) {
      lBuf.append("R");
    }
    return (lBuf.toString());
  }

  /** ActionListener only for button "Templates"
   */
  private class AL1 implements ActionListener {
      @Override
    public void actionPerformed(ActionEvent e){
      Component lComp = (Component)e.getSource(); // one of the buttons
      if (lComp == iBTemplates) {
        // The template editor opens only while the combo has a selection. lDir is true for modes 0
        // to 3 and false for the text modes 4 and 5, and the combo's Recall is called once
        // setVisible returns.
        if (iTemplCombo.getSelectedItem() != null) {
          int lMode = iThenCombo.getSelectedIndex();
          boolean lDir = ((lMode != 4) && (lMode != 5));
          new TE_TDialog (NE_TRulesEditor.this, lDir).setVisible(true);
          iTemplCombo.Recall();
        }
      }
    }
  }

  //*******************************************************************
  // ItemListener for combo boxes inside the dialog

  private class IL1 implements ItemListener {
      @Override
    public void itemStateChanged(ItemEvent e) {
      // Runs for both deselection and selection events; each branch reads the current selections,
      // so repeated calls give the same result.
      Component lComp = (Component)e.getSource(); // one of the comboboxes
      if (lComp == iWhenCombo) {
        boolean lExec = false;
        if (iWhenCombo.getSelectedIndex() <= 1) {
          lExec = true;
        }
        iOk.setEnabled(lExec);
        iWarning.setEnabled(lExec);
        iError.setEnabled(lExec);
        iCanceled.setEnabled(lExec);
      } else if (lComp == iThenCombo) {
        int lMode = iThenCombo.getSelectedIndex();
        boolean lTo = lMode == 1;
        // Template controls show in every mode but the two XML ones. Attachments show only in the
        // two e-mail modes, and only while the template combo sits on its first entry.
        boolean lTemplate = (lMode != 2) && (lMode != 3);
        boolean lAtt = (lMode == 0) || (lMode == 1);
        // if there's a template then there are no attachements
        if (lAtt && lTemplate &&
            (iTemplCombo.getSelectedIndex() != 0)) {
          lAtt = false;
        }
        // Modes 2 to 5 use the location field; 2 and 4 browse folders, 3 and 5 browse files.
        boolean lLoc = lMode > 1;
        SetVisible (lTo, lTemplate, lAtt, lLoc);
        // set the location edit fields depending on the transfer mode
        if ((lMode == 2) || (lMode == 4)) {
          iLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
        } else {
          iLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
        }

      } else if (lComp == iTemplCombo) {
        String lTemplName = (String)iTemplCombo.getSelectedItem();
        // A non-empty template name hides the attachments; clearing it shows them again only in
        // the e-mail modes.
        if ((lTemplName != null) &&
            (lTemplName.length() > 0)) {
          SetAttachementsVisible (false);
        } else {
          int lMode = iThenCombo.getSelectedIndex();
          boolean lAtt = (lMode == 0) || (lMode == 1);
          SetAttachementsVisible (lAtt);
        }
      }
    }
  }

  /**
   * Location field that listens to its own output changes, so the last directory and name it
   * reported stay available for FillLoc's fallback; it rebuilds its name template from the JID and
   * the factory.
   */
  private static class URLTempl extends BG_TBG_TURL
  implements BG_IBG_TURLChangeListener {
    private String iJID;
    private T_ITNameFac iFac;
    String iOutputNam;
    BG_TURL iOutputDir;

    URLTempl () {
      super (true, false, true, false, false);
      try {
        // A default template name applies until a factory supplies one; any failure is printed and
        // ignored.
        allowTemplate(new T_TName());
      } catch (Throwable e) {
        e.printStackTrace();
      }
      AddOutputSpecChangeListener (this);
    }

    @Override
    public void SetJID (String pJID) {
      iJID = pJID;
      Recall ();
      super.SetJID (pJID);
    }

    void SetTNameFac (T_ITNameFac pFac) {
      iFac = pFac;
      Recall ();
    }

    /**
     * Without a factory nothing happens; with one, a Location template is made from the current
     * JID, which may still be null.
     */
    private void Recall () {
      if (iFac != null) {
        try {
          allowTemplate(iFac.MakeTName
                        ("Location", iJID));
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void BGFree () {
      // Clearing the factory first turns any later Recall into a no-op, and the listener is
      // removed before the base class frees itself.
      iFac = null;
      RemoveOutputSpecChangeListener (this);
      super.BGFree();
    }

    public void OutputSpecChanged(BG_TURL pDir, String pNam) {
      iOutputDir = pDir;
      iOutputNam = pNam;
    }
  }

  /**
   * Address field built on a smart-name text field inside a scroll pane; its template is the
   * factory's email name for the current JID.
   */
  private static class TEMTempl extends JPanel
  implements BG_IFreeable {
    private SN_TTextField iSNField;
    private SN_TModel iSNModel = new SN_TModel ();
    private String iJID;
    private T_ITNameFac iFac;

    TEMTempl () {
      super (new GridBagLayout ());
      iSNField = new SN_TTextField (iSNModel, true);
      iSNField.AllowURLNever();
      GridBagConstraints lGBC = new GridBagConstraints ();
      lGBC.weightx = 1;
      lGBC.anchor = GridBagConstraints.WEST;
      lGBC.fill = GridBagConstraints.HORIZONTAL;
      lGBC.insets = new Insets (0, 0, 0, 2);
      lGBC.gridx = 0;
      add(iSNField.GetScrollPane(), lGBC);
    }

    void setText (String pText) {
      iSNField.setText(pText);
    }

    String getText () {
      // Returns the model's string, not the displayed text.
      return (iSNField.getModelString());
    }

    void SetJID (String pJID) {
      iJID = pJID;
      Recall ();
    }

    void SetTNameFac (T_ITNameFac pFac) {
      iFac = pFac;
      Recall ();
    }

    private void Recall () {
      if (iFac != null) {
        iSNModel.SetTName(iFac.MakeTName
                                ("email", iJID));
      }
    }

    @Override
    public void BGFree () {
      // With iFac cleared, Recall no longer reaches the model nulled on the next line.
      iFac = null;
      iSNModel = null;
    }
  }
}
