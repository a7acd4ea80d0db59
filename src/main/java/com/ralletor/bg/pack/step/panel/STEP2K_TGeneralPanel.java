/*
 * Provides a Swing panel that edits step-and-repeat options stored in a STEP2K_TOptionsModel: the
 * output format, the template file, a station table of substitutions, the status to report when
 * borders do not fit, removal of unsubstituted templates, and registration marks. Each control is
 * bound to a named model option, and a model listener reacts to changes of the template option by
 * calling updateTemplate. updateTemplate derives a CAD mode from the template's extension, then
 * setCADMode enables or disables controls and fires a "CAD" property change. The Select button
 * opens a modal dialog whose file browser reports a folder and name back into panel fields, and OK
 * writes them into every selected table row. Callers use update() to push the current job id and
 * refresh every control.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class STEP2K_TGeneralPanel
	extends JPanel {
  /**
   * Set by fireTSubsitutedFileBrowserOutputSpecChange and read by the dialog's OK handler; it
   * stays null until the browser first reports a change, and it keeps its value between dialog
   * openings.
   */
  private String iTemporarySubstFileName = null;
  private BG_TURL iTemporarySubstOutput = null;
  /**
   * Starts true; while true, both resource filters also accept PDF-typed resources and their
   * descriptions list PDF patterns.
   */
  private boolean PDFNativeSupport = true;

  /**
   * Shared model: the bound controls read and write their options in it by key, and this panel
   * listens to its property changes.
   */
  private STEP2K_TOptionsModel iModel;

  private STEP2K_TStepAndRepeatTable iTab_substTable;
  private TGC_TLabel iL_templateBrowse;
  private TGC_TSmartDestinationSelector iTemplateBrowse;
  private JButton iBut_substSelect;
  private TGC_TCheckBox iChB_deleteNotSubstTempl, iChB_scaleToFit;
  private TGC_TCheckBox iCB_MarksAtBottom;
  private TGC_TMarksComboBox iCoB_regMark;
  private TGC_TLabel iL_format;
  private TGC_TComboBox iCmb_Format;
  private TGC_TLabel iL_regmark;

  private TGC_TRadioGroup iR_bordersNotSame;
  /**
   * Created lazily on the first Select click and reused on later clicks.
   */
  private SubstituteSelectDialog iSubstituteSelectDialog;

  /**
   * CAD mode derived from the template extension in updateTemplate: 0 for none, 1 for .MFG, 2 for
   * .CF2, 3 for .JDF and 4 for .DXF.
   */
  private int iCadmode;


  public STEP2K_TGeneralPanel(STEP2K_TOptionsModel model) {
    iModel = model;
    // Registered first so that any later change of the template option refreshes both the template
    // browser and the station table.
    iModel.addPropertyChangeListener(new ModelListener());

    iSubstituteSelectDialog = null;
    iCadmode = 0;

    // Stored values and translated captions are parallel by index; for example, picking the second
    // caption stores "FatNPDF" in the "Format" option.
    Vector ChoiceValues = new Vector(3);
    String ChoiceNames[] = new String[3];
    ChoiceValues.addElement("PDFPLA");
    ChoiceValues.addElement("FatNPDF");
    ChoiceValues.addElement("FatPDF");
    ChoiceNames[0] = Loc.translate("step.caption.format.sPDFPLA");
    ChoiceNames[1] = Loc.translate("step.caption.format.sSelfContainedNPDF");
    ChoiceNames[2] = Loc.translate("step.caption.format.sPDF");
    iCmb_Format = new TGC_TComboBox(iModel, "Format",
                                    ChoiceValues,
                                    ChoiceNames);

    iL_format = new TGC_TLabel(Loc.translate("step.caption.format") + ": ");
    iL_format.setLabelFor(iCmb_Format);

    iL_templateBrowse = new TGC_TLabel(Loc.translate(
 "step2k.panel.caption.FileName"));

    // Bound to the same option key that updateTemplate reads to work out the CAD mode and that
    // ModelListener watches.
    iTemplateBrowse = new TGC_TSmartDestinationSelector(iModel, "_SRInputfileNameForTemplate");
    iTemplateBrowse.addFilter(new Step2K_TTemplateResourceFilter());
    iTemplateBrowse.setDisplayName(Loc.translate("step2k.panel.caption.templateFileName"));
    iL_templateBrowse.setLabelFor(iTemplateBrowse);

    // Template names are collected in three passes into one T_TName: the default scope, then the
    // step2k and the quickstep task template names.
    T_TName iTemplates = new T_TName();
    try {
      CFS_TProxy ConfigServer = Finder.getConfigServer();
      String ServerTree = ConfigServer.GetServerTreeName().toLowerCase();
      T_TCFS.FillTempl(iTemplates, ConfigServer, ServerTree, null, null, null);
      T_TCFS.FillTempl(iTemplates, ConfigServer, ServerTree,
                       "TaskTemplateNames", "batchbrix.step2k", null);
      T_TCFS.FillTempl(iTemplates, ConfigServer, ServerTree,
                       "TaskTemplateNames", "batchbrix.quickstep", null);
      J_TJobParamWrapper[] params = null;
      iTemplateBrowse.setTemplate(iTemplates);
    }
    catch (Throwable tt) {
      // Any failure, errors included, is only printed; if it happens before setTemplate, the
      // browser gets no template names and construction continues.
      tt.printStackTrace();
    }

    // BUT_SELE
    iBut_substSelect = new JButton(Loc.translate("step2k.panel.caption.select") +
                                   "...");
    // Disabled until the table has a selection; the selection listener below keeps it in step with
    // the table.
    iBut_substSelect.setEnabled(false);
    iBut_substSelect.addActionListener(new ButtonListener());

    // The table shows the template names in the same smart-name bag as the template browser.
    SN_TModel lTableTemplateModel = new SN_TModel();
    lTableTemplateModel.SetTName(iTemplates);
    iTab_substTable = new STEP2K_TStepAndRepeatTable(iModel, lTableTemplateModel);
    iTab_substTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    iTab_substTable.getSelectionModel().addListSelectionListener(new
        ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Intermediate events while a selection is still being dragged are skipped, so only the
        // settled selection toggles the button.
        if (e.getValueIsAdjusting()) {
          return;
        }
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        iBut_substSelect.setEnabled(!lsm.isSelectionEmpty());
      }
    });
    JScrollPane sp = new JScrollPane(iTab_substTable);
    JPanel p1ScrollPanel = new JPanel(new BorderLayout(200, 20));
    p1ScrollPanel.add(sp, BorderLayout.CENTER);

    // COB_REG
    iCoB_regMark = new TGC_TMarksComboBox("SRMarkSet",
                                          iModel);
    iCoB_regMark.setAllowPublicParameterSupport(true);

    // CHB_ATBOT
    iCB_MarksAtBottom = new TGC_TCheckBox(iModel,
        Loc.translate("step2k.panel.caption.marksatbottom"),
                                          "SRMarkSetAtBack",
                                          false);

    iL_regmark = new TGC_TLabel(Loc.translate("step2k.panel.caption.regmark") + ":");
    iL_regmark.setLabelFor(iCoB_regMark);

    iChB_deleteNotSubstTempl = new TGC_TCheckBox(iModel,
 Loc.translate("step2k.panel.caption.deleteNotSubstitutedTemplateFiles"),
                                                 "SRRemoveTemplates",
                                                 false);

    String labels[] = new String[3];
    labels[0] = Loc.translate("step2k.panel.caption.info");
    labels[1] = Loc.translate("step2k.panel.caption.warning");
    labels[2] = Loc.translate("step2k.panel.caption.error");

    // Parallel to labels: 0 for info, 1 for warning and 2 for error is the value stored in
    // "SRStatusWhenBordersNotFit".
    BG_TUInt32 values[] = new BG_TUInt32[3];
    values[0] = new BG_TUInt32(0L);
    values[1] = new BG_TUInt32(1L);
    values[2] = new BG_TUInt32(2L);

    iR_bordersNotSame = new TGC_TRadioGroup(iModel,
                                            "SRStatusWhenBordersNotFit",
                                            values, labels,
                                            Loc.translate(
        "step2k.panel.caption.bordersDontFit"));

    // Main rows: 0 format, 1 template panel, 2 stations caption, 3 table with the Select button, 4
    // border radio group, 5 delete checkbox, 6 separator, 7 registration marks panel.
    setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();

    JPanel iTemplatePanel = new JPanel(new GridBagLayout());
    JPanel iRegMarksPanel = new JPanel(new GridBagLayout());

    // One GridBagConstraints is reused for both sub-panels and the main panel, so each field is
    // reset before use; a stale gridheight or weight would otherwise carry over to the next
    // component.
    gc.weightx = 0;
    gc.weighty = 0;
    gc.gridwidth = 1;
    iTemplatePanel.setBorder(new TitledBorder(Loc.translate(
        "step2k.panel.caption.template")));

    gc.gridy = 0;
    gc.gridx = 0;
    gc.insets = new Insets(0, 0, 0, 0);
    gc.anchor = GridBagConstraints.NORTHEAST;
    gc.fill = GridBagConstraints.NONE;
    iTemplatePanel.add(iL_templateBrowse, gc);
    gc.gridx = 1;
    gc.gridy = 0;
    // The browser spans two rows and takes all spare space, so it stretches while its label stays
    // in the top-right corner of column 0.
    gc.gridheight = 2;
    gc.insets = new Insets(0, 2, 0, 0);
    gc.anchor = GridBagConstraints.NORTH;
    gc.fill = GridBagConstraints.BOTH;
    gc.weighty = 1;
    gc.weightx = 1;
    iTemplatePanel.add(iTemplateBrowse, gc);

    gc.weightx = 0;
    gc.weighty = 0;
    gc.gridx = 0;
    gc.gridy = 0;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.insets = new Insets(0, 0, 0, 0);
    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.NONE;
    iRegMarksPanel.add(iL_regmark, gc);

    gc.gridx = 1;
    gc.gridwidth = 2;
    gc.weightx = .5;
    gc.insets = new Insets(0, 4, 0, 0);
    gc.anchor = GridBagConstraints.NORTH;
    gc.fill = GridBagConstraints.HORIZONTAL;
    iRegMarksPanel.add(iCoB_regMark, gc);
    gc.gridx = 3;
    gc.weightx = .5;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.anchor = GridBagConstraints.EAST;
    // An empty panel in column 3 takes half the horizontal weight, so the marks combo only gets
    // the other half of any spare width.
    iRegMarksPanel.add(new JPanel(), gc);

    gc.gridx = 1;
    gc.gridy = 1;
    gc.gridwidth = 2;
    gc.insets = new Insets(0, 0, 0, 0);
    iRegMarksPanel.add(iCB_MarksAtBottom, gc);

    // First row 'General'
    gc.gridy = 0;
    gc.gridx = 0;
    gc.gridwidth = 1;
    gc.weighty = 0;
    gc.weightx = 0;
    gc.insets = new Insets(2, 15, 2, 2);
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.fill = GridBagConstraints.NONE;
    add(iL_format, gc);
    gc.gridx = 1;
    gc.gridwidth = 1;
    gc.weighty = 0;
    gc.weightx = 0;
    gc.insets = new Insets(2, 15, 2, 2);
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.fill = GridBagConstraints.NONE;
    add(iCmb_Format, gc);
    gc.gridx = 2;
    add(new JLabel(), gc);

    // Second row 'Template'
    gc.gridy = 1;
    gc.gridx = 0;
    // The template panel spans all three columns of the main grid.
    gc.gridwidth = 3;
    gc.fill = GridBagConstraints.HORIZONTAL;
    add(iTemplatePanel, gc);

    // Third row 'Stations'
    gc.gridy = 2;
    gc.gridx = 0;
    gc.gridwidth = 1;
    gc.weighty = 0;
    gc.insets = new Insets(2, 15, 2, 2);
    gc.fill = GridBagConstraints.NONE;
    add(new JLabel(Loc.translate("step2k.panel.caption.stations") + ":"), gc);

    gc.gridy = 3;
    gc.insets = new Insets(2, 15, 2, 2);
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.weightx = 1;
    gc.weighty = 1;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.BOTH;
    // The table spans columns 0 and 1 and takes all spare space both ways; the Select button sits
    // in column 3 with a top inset of 32 and does not stretch.
    add(p1ScrollPanel, gc);
    gc.gridx = 3;
    gc.gridwidth = 1;
    gc.insets = new Insets(32, 2, 2, 2);
    gc.anchor = GridBagConstraints.NORTHEAST;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    add(iBut_substSelect, gc);

    gc.gridx = 0;
    gc.gridy = 4;
    gc.gridwidth = 2;
    gc.insets = new Insets(2, 15, 2, 2);
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.fill = GridBagConstraints.HORIZONTAL;
    add(iR_bordersNotSame, gc);

    gc.gridx = 0;
    gc.gridy = 5;
    gc.gridwidth = 2;
    gc.insets = new Insets(2, 15, 2, 2);
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    add(iChB_deleteNotSubstTempl, gc);

    gc.weightx = 0;
    gc.weighty = 0;
    gc.gridx = 0;
    gc.gridy = 6;
    gc.gridwidth = 3;
    gc.insets = new Insets(4, 15, 4, 2);
    gc.fill = GridBagConstraints.HORIZONTAL;
    add(new JSeparator(), gc);

    gc.gridy = 7;
    gc.insets = new Insets(2, 15, 2, 2);
    gc.anchor = GridBagConstraints.WEST;
    gc.weightx = .25;
    gc.fill = GridBagConstraints.HORIZONTAL;
    add(iRegMarksPanel, gc);

    // iCadmode is already 0 here, so no "CAD" event fires; this call only applies the non-CAD
    // label and enabled states.
    setCADMode(0);
  }

  /**
   * Stores the mode, fires "CAD" with old and new values only when the mode changes, then adjusts
   * controls. Example: moving from a .pla template to a .cf2 one passes 2, so the event fires with
   * 0 and 2, the delete checkbox is disabled and forced off, and the radio group is relabelled.
   */
  private void setCADMode(int mode) {
    // Store the value
    int cadssmode = iCadmode;
    iCadmode = mode;

    // If different fire an event
    if (cadssmode != mode) {
      iModel.firePropertyChange("CAD", cadssmode, iCadmode);
    }

    // Determine (de)activation of certain components
    if (mode != 0) {
      iChB_deleteNotSubstTempl.setEnabled(false);
      iChB_deleteNotSubstTempl.update();
      iR_bordersNotSame.setLabel(Loc.translate(
          "step2k.panel.caption.cadDontMatch"));
      // In any CAD mode template removal is switched off in the model itself, not only greyed out
      // in the UI.
      iModel.setOption("SRRemoveTemplates", new Boolean(false));
      // Only mode 3 (.JDF) also disables the mismatch status choice; modes 1, 2 and 4 keep it
      // enabled.
      iR_bordersNotSame.setEnabled(mode == 3 ? false : true);
    }
    else {
      // Leaving CAD mode re-enables the checkbox but does not restore its earlier value; the false
      // stored on entering CAD mode remains.
      iChB_deleteNotSubstTempl.setEnabled(true);
      iR_bordersNotSame.setLabel(Loc.translate(
          "step2k.panel.caption.bordersDontFit"));
      iR_bordersNotSame.setEnabled(true);
    }
  }

  public boolean containsCAD() {
    // True for any nonzero mode, including .MFG and .JDF.
    return iCadmode != 0;
  }

  public boolean isCFF2() {
    // CFF2 == 2 !!!
    return iCadmode == 2;
  }

  public boolean isDXF() {
    // DXF == 4
    return iCadmode == 4;
  }

  public void update() {
    // The job id is passed to the marks combo before its update so that it refreshes for the
    // current job.
    iCoB_regMark.SetJID(iModel.GetJID());
    iChB_deleteNotSubstTempl.update();
    iCoB_regMark.update();
    iTab_substTable.update();
    iR_bordersNotSame.update();
    iCB_MarksAtBottom.update();
    iCmb_Format.update();
    // Run last because it may change the CAD mode, which changes the enabled state of controls
    // refreshed above.
    updateTemplate();
  }

  private void updateTemplate() {
    // Gives the browser the current job and, when the job has a URL, starts browsing from there.
    iTemplateBrowse.SetJID(iModel.GetJID());
    BG_TURL url = iModel.GetJobURL();
    if (url != null) {
      iTemplateBrowse.setBrowseStartPoint( url, "");
    }

    // A BG_TURL value is rewritten as its toString2 string form, because the code below casts the
    // option to String before parsing it back with FromString2.
    Object obj = iModel.getOption("_SRInputfileNameForTemplate");
    if(obj != null && obj instanceof BG_TURL) {
      String url2 = ((BG_TURL) obj).toString2();
      iModel.setOption("_SRInputfileNameForTemplate",(Object) url2);
    }

    iTemplateBrowse.update();

    // Check if it is a cadchannel request
    try {
      // Any exception here, such as a value that is not a String, is swallowed and the CAD mode
      // stays as it was.
      BG_TURL url2 = BG_TURL.FromString2( (String) iModel.getOption(
          "_SRInputfileNameForTemplate"));
      if (url2 != null) {
        String ext = url2.Extension();
        // The extension is compared with its dot and ignoring case; for example "plate.Cf2"
        // selects 2, while ".pla" or any other extension selects 0 and leaves CAD mode.
        int selected = 0;
        if (ext.equalsIgnoreCase(".MFG")) {
          selected = 1;
        }
        else if (ext.equalsIgnoreCase(".CF2")) {
          selected = 2;
        }
        else if (ext.equalsIgnoreCase(".DXF")) {
          selected = 4;
        }
        else if (ext.equalsIgnoreCase(".JDF")) {
          selected = 3;
        }
        setCADMode(selected);
      }
    }
    catch (Exception ss) { ;}
    ;
  }
  public void launch() {
   // Delegates to the station table.
   iTab_substTable.launch();
  }

  /**
   * Callback from the substitution browser; it only records the folder and name, which the
   * dialog's OK handler later applies to the selected rows.
   */
  private void fireTSubsitutedFileBrowserOutputSpecChange(BG_TURL aOutput,
      String theName) {
    System.out.println("fireTSubsitutedFileBrowserOutputSpecChange " + aOutput + " - " + theName );
    try {
      // Create the child
      if (aOutput != null) {
        // If Child throws, neither field below is assigned, so the previous folder and name are
        // kept.
        aOutput.Child(theName);
      }
      iTemporarySubstFileName = theName;
      iTemporarySubstOutput = aOutput;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Limits the template browser to template and CAD files plus, while PDF support is on, PDF
   * templates.
   */
  protected class Step2K_TTemplateResourceFilter extends ResourceFilter {
    public Step2K_TTemplateResourceFilter() {
      super();
    }

    public boolean accept(IResource resource) {
      boolean bResult = true;
      // Null resources and directories always pass, so folders stay navigable.
      if (resource != null && !resource.isDirectory()) {
        String fileName = resource.getName().toLowerCase();
        // The name is lowercased first, so ".PLA" and ".pla" both match.
        bResult = (fileName.endsWith(".grs") || fileName.endsWith(".grq") ||
                   fileName.endsWith(".gri") ||
                   fileName.endsWith(".pla") || fileName.endsWith(".mfg") ||
                   fileName.endsWith(".cf2") || fileName.endsWith(".dxf") || fileName.endsWith(".jdf"));
        if (PDFNativeSupport) {
          // Resources typed PDFSC or PDFPLA pass whatever their name.
          bResult = (bResult || resource.getType().equals("PDFSC") ||
                     resource.getType().equals("PDFPLA"));
          if (!bResult) {
            // File could be a PDF document without extension
            try {
              // As a last check the file server is asked whether the content is PDFSC; if that
              // call fails, the file stays rejected.
              FS_TProxy lFileServer = Finder.getFileServer();
              BG_TURL url = new BG_TURL(resource.getPath());
              bResult = bResult || lFileServer.IsOfType(url, "PDFSC");
            }
            catch (Throwable t) {
              t.printStackTrace();
            }
          }
        } // Native PDF support
        if (!bResult) {
          return false;
        }
      }
      return true;
    }

    public String getDescription() {
      // Builds the caption shown for this filter from the translated label and the accepted
      // patterns.
      String lFiles = Loc.translate("step2k.panel.caption.templateFileName");
      if (PDFNativeSupport) {
        lFiles += " (*.pdf;*.pdfpla;";
      }
      else {
        lFiles += " (";
      }
      lFiles += "*.grs;*.grq;*.pla;*.gri;*.mfg;*.cf2;*.jdf;*.dxf)";
      return lFiles;
    }
  }

  /**
   * Dialog to select the substituted file for the selected stations.
   */
  private class SubstituteSelectDialog
      extends JDialog {
    Frame iOwner = null;
    /**
     * Browser whose changes reach the panel through fireTSubsitutedFileBrowserOutputSpecChange.
     */
    private TSubsitutedFileBrowser iChooser;
    private JSeparator iS_sep;
    private JButton iB_OK, iB_Cancel;

    @Override
    public Dimension getPreferredSize() {
      // A fixed 400 by 150 size overrides the computed one, so pack() below sizes the dialog to
      // it.
      return new Dimension(400, 150);
    }

    public SubstituteSelectDialog(Frame ow) {
      super(ow);
      setTitle(Loc.translate(
          "step2k.panel.caption.selectSubstitutedFileName"));
      setPreferredSize(new Dimension(400, 150));
      setModal(true);
      Point p = super.getLocation();
      setLocation(p.x + 300, p.y + 250);

      //__ Create controls _______________________
      iChooser = new TSubsitutedFileBrowser(false);

      iS_sep = new JSeparator(JSeparator.HORIZONTAL);
      iB_OK = new JButton(Loc.translate("step2k.panel.caption.ok"));
      iB_Cancel = new JButton(Loc.translate("step2k.panel.caption.cancel"));

      // OK and CANCEL button should be same size
      Dimension ButtonSize = iB_OK.getPreferredSize();
      if (ButtonSize.width > iB_Cancel.getPreferredSize().width) {
        // OK button is larger, so set Cancel button to larger size
        iB_Cancel.setPreferredSize(new Dimension(ButtonSize.width,
                                                 iB_Cancel.getPreferredSize().height));
      }
      else {
        // Cancel button is larger
        iB_OK.setPreferredSize(new Dimension(iB_Cancel.getPreferredSize().width,
                                             ButtonSize.height));
      }

      //__ Add listener on Buttons _______________
      iB_OK.addActionListener(new DialogButtonListener());
      // Both buttons share one listener class, which tells them apart by event source.
      iB_Cancel.addActionListener(new DialogButtonListener());

      //__ Layout components _____________________
      GridBagLayout thisLayout = new GridBagLayout();

      //__ Main panel ____________________________
      {
        JPanel MainPanel = new JPanel(thisLayout);
        this.getContentPane().add(MainPanel);

        GridBagConstraints gc = new GridBagConstraints();

        //__ SubPanel _______________
        JPanel SubPanel = new JPanel(new GridBagLayout());
        // OK & Cancel
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridy = 0;
        gc.gridx = 0;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        SubPanel.add(iB_OK, gc);
        gc.gridx = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        SubPanel.add(iB_Cancel, gc);
        // End of Subpanel

        //__ MainPanel ______________
        // #1 AttachChooser
        gc.insets = new Insets(2, 2, 2, 2);
        // gridy is still 0 from the button sub-panel, so the chooser lands in row 0 of the main
        // panel.
        gc.gridx = 0;
        gc.gridwidth = 2;
        // The chooser gets all spare vertical space; the separator and the button row get none.
        gc.weighty = 10;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        MainPanel.add(iChooser, gc);
        // #2 Separator
        gc.gridy = 1;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        MainPanel.add(iS_sep, gc);
        // #3 Dummy
        gc.gridy = 2;
        gc.gridwidth = 1;
        // The empty label in column 0 of row 2 takes the spare width, pushing the button sub-panel
        // to the right.
        gc.weightx = 10;
        gc.weighty = 0;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        MainPanel.add(new JLabel(), gc);
        // #4 Buttons
        gc.gridx = 1;
        gc.weightx = 0;

        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        MainPanel.add(SubPanel, gc);
        // End of MainPanel

        //__ Pack dialog ________________
        pack();
      }
    }

    /**
     * Rebuilds the template names on each call, adds the job's parameters when a job id is given,
     * then fills the chooser from the first selected row or resets it.
     */
    public void update(String aJID) {
      T_TName iTemplates = new T_TName();
      try {
        CFS_TProxy ConfigServer = Finder.getConfigServer();
        String ServerTree = ConfigServer.GetServerTreeName();
        T_TCFS.FillTempl(iTemplates, ConfigServer, ServerTree, null, null, null);
        T_TCFS.FillTempl(iTemplates, ConfigServer, ServerTree,
                         "TaskTemplateNames", "batchbrix.step2k", null);
        T_TCFS.FillTempl(iTemplates, ConfigServer, ServerTree,
                         "TaskTemplateNames", "batchbrix.quickstep", null);
        J_TJobParamWrapper[] params = null;
        if (aJID != null) {
          params = Finder.getJobServer().GetJobParameters(aJID);
          if (params != null) {
            // Job parameters go into the same T_TName, so the chooser's allowed templates also
            // cover names defined by this job.
            J_TProxy.JP2TName(params, iTemplates);
          }
        }
      }
      catch (Throwable tt) {
        tt.printStackTrace();
      }

      // Set template filter
      try {
        iChooser.allowTemplate(iTemplates);
      }
      catch (Exception ignore) {
        ignore.printStackTrace();
      }
      int[] selRows = iTab_substTable.getSelectedRows();
      // Only the first selected row fills the chooser, even when several are selected; OK still
      // applies the choice to all of them.
      if(selRows.length >= 1) {
        // Get the path and name
        try {
          // Table columns 2 and 3 hold the substitution path and name; a failed cast or lookup
          // falls through to Reset.
          BG_TURL path = (BG_TURL) iTab_substTable.getSubstitution(selRows[0],2);
          String name = (String) iTab_substTable.getSubstitution(selRows[0],3);
          iChooser.update(path, name);
          return;
        }
        catch (Exception ex) {;}
      }
      // No usable selection: reset the chooser
      iChooser.Reset();
    }

    public class DialogButtonListener
        implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        try {
          if (e.getSource() == iB_OK) { // OK button
            // Modify the substituted filename for all selected rows
            int[] selRows = iTab_substTable.getSelectedRows();
            for (int i = 0; i < selRows.length; i++) {
              iTab_substTable.setSubstitution(iTemporarySubstOutput,
                                              iTemporarySubstFileName,
                                              selRows[i], true);
            }
            // dispose releases the dialog, but the panel keeps the instance and shows it again on
            // the next Select click.
            dispose();
          }
          else if (e.getSource() == iB_Cancel) { // Cancel button
            dispose();
          }
        }
        catch (Exception ex) { // An exception
          ex.printStackTrace();
        }
      }
    }
  }

  /**
     * Button listener class
     */
    public class ButtonListener
        implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        try {
          // Display the substitute select dialog

          // If not exists create one
          if(iSubstituteSelectDialog == null) {
            // The dialog's owner is the nearest enclosing Frame, which is null when the panel is
            // not inside one.
            Frame Owner = (Frame) SwingUtilities.getAncestorOfClass(
                Frame.class,
                STEP2K_TGeneralPanel.this);
            iSubstituteSelectDialog = new SubstituteSelectDialog(Owner);
          }
          // Update data
          iSubstituteSelectDialog.update(iModel.GetJID());
          // Show dialog
          iSubstituteSelectDialog.setVisible(true);
        }
        catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
    /**
     * Refreshes the template and the station table when the template option changes.
     */
    public class ModelListener implements PropertyChangeListener {
      public void propertyChange(PropertyChangeEvent evt) {
        // Only changes of the template option trigger a refresh; all other model properties are
        // ignored here.
        if(evt.getPropertyName().equals("_SRInputfileNameForTemplate")) {
          // Update the table
          updateTemplate();
          // The table is refreshed after updateTemplate, so it sees the template value already
          // converted to a string.
          iTab_substTable.update();
        }
      }
    }
   private class TSubsitutedFileBrowser extends BG_TBG_TURL
   implements BG_IBG_TURLChangeListener{
     public TSubsitutedFileBrowser(boolean isAssociatedWithDocument) {
       // Registers itself as its own change listener so that every folder or name change is
       // forwarded to the panel's temporary fields.
       super(isAssociatedWithDocument, true, true, true);

       // Register the interface
       AddOutputSpecChangeListener(this);

       setTextOutputInLabel(Loc.translate("step2k.panel.caption.FolderName") + ":");
       setTextFileNameLabel(Loc.translate("step2k.panel.caption.FileName") + ":");
       AddFilter(new Step2K_TSubstitutedResourceFilter());
     }
     public void OutputSpecChanged(final BG_TURL aUrl, final String aName){
       // Forwards unchanged to the panel, which stores the values for the dialog's OK handler.
       fireTSubsitutedFileBrowserOutputSpecChange(aUrl, aName);
     }

   /**
    * Limits the substitution browser to .grs and .sta files plus, while PDF support is on, PDF
    * documents.
    */
   protected class Step2K_TSubstitutedResourceFilter extends ResourceFilter {
     public Step2K_TSubstitutedResourceFilter() {
       super();
     }

     public boolean accept(IResource resource) {
       boolean bResult = true;
       // Null resources and directories always pass, so folders stay navigable.
       if (resource != null && !resource.isDirectory()) {
         String fileName = resource.getName().toLowerCase();
         bResult = (fileName.endsWith(".grs") || fileName.endsWith(".sta"));
         if (PDFNativeSupport) {
           // Resources typed PDFSC or PDFSTA pass whatever their name.
           bResult = (bResult || resource.getType().equals("PDFSC") ||
                      resource.getType().equals("PDFSTA"));
           if (!bResult) {
             // File could be a PDF document without extension
             try {
               FS_TProxy lFileServer = Finder.getFileServer();
               BG_TURL url = new BG_TURL(resource.getPath());
               // As a last check the file server is asked whether the content is PDFSC; if that
               // call fails, the file stays rejected.
               bResult = bResult || lFileServer.IsOfType(url, "PDFSC");
             }
             catch (Throwable t) {
               t.printStackTrace();
             }
           }
         } // Native PDF support
         if (!bResult) {
           return false;
         }
       }
       return true;
     }

     public String getDescription() {
       String lFiles = Loc.translate("step2k.panel.caption.substitutedFileName");
       if (PDFNativeSupport) {
         lFiles += " (*.pdf; *.pdfsta)";
       }
       else {
         lFiles += " (";
       }
       lFiles += "*.grs; *.sta)";
       return lFiles;
     }
    }
   }
}
