/*
 * Builds a Swing tab of job parameters and binds each widget to an option of the DFE_TOptionsModel
 * by its option key. The rows are print job name, substrate, copies and comments, plus finishing
 * marks or die-cut lead-in/out and ink rows depending on the task name. The constructor creates
 * the widgets and their choice providers, wraps them into captioned rows of one parameter group,
 * and registers revealers and lockers with the parameter manager. Afterwards, update() reloads
 * widget values and installs the substrate and input-ink providers. setDFETicketParameters()
 * supplies values read from a DFE ticket, which the info labels show whenever an option is
 * "<dfe:FromDFETicket/>"; optional widgets stay null when their row is not built.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFieldContainer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DFE_TGeneralTabPanel extends JPanel implements BG_IFreeable
{
  private DFE_TOptionsModel iModel;
  private DFE_TStepAndRepeatManager iStepAndRepeatManager;

  /**
   * Device capabilities source read by the substrate, finishing-mark and die-cut print-ink
   * providers.
   */
  private DFE_IDevCapsProvider iProvider;
  private TGC_TTemplateText iPrintJobName;
  private TGC_TSmartCombo iSubstrate;
  private TGC_TSmartCombo iCopies;
  /**
   * Stays null unless the ticket's task name is "dfevdp"; its info label and provider follow the
   * same rule.
   */
  private TGC_TSmartCombo iFinishingMarks = null;
  private TGC_TComboBox iCommentsType;
  private TGC_TTemplateTextField iComments;
  /**
   * The lead-in, lead-out and both die-cut ink combos, with their info labels, exist only for
   * die-cut tasks and otherwise stay null.
   */
  private TGC_TSmartCombo iNumberLeadIn;
  private TGC_TSmartCombo iNumberLeadOut;
  private TGC_TSmartCombo iDieCutInputInk;
  private TGC_TSmartCombo iDieCutPrintInk;

  /**
   * Info labels beside the combos show the ticket value in parentheses, or empty text when the
   * option is not taken from the DFE ticket.
   */
  private JLabel iSubstrateInfo;
  private JLabel iCopiesInfo;
  private JLabel iFinishingMarksInfo = null;
  /**
   * Read-only multi-line field for the ticket comment; it shares one smart-name model with the
   * editable comment field.
   */
  private SN_TTextField iCommentsInfo;
  private JLabel iNumberLeadInInfo;
  private JLabel iNumberLeadOutInfo;
  private JLabel iDieCutInputInkInfo;
  private JLabel iDieCutPrintInkInfo;

  /**
   * Recreated by each update(); until the first update() it is null, so the substrate info label
   * stays empty.
   */
  private SubstrateProvider iSubstrateProvider;
  private PPMLFinishingMarksProvider iFinishingMarksProvider = null;

  /**
   * Ticket values keyed by option name; null until setDFETicketParameters() runs, and every info
   * helper and the lock check treat null as nothing known.
   */
  private Map<String, Object> iDFETicketParameters = null;
  /**
   * Sent as RPC parameter P3 by the substrate and finishing-mark providers, but only when not
   * null.
   */
  private String iWorkflowType = null;

  /**
   * Translated once when the class loads and shared by all providers and info labels as the
   * caption for the empty value.
   */
  private static final String sNoneLoc = Loc.translate("dfetaskpanel.choice.none");

  /**
   * Which optional rows exist is decided here, from the ticket's task name and aDieCutTaskTypes,
   * and cannot change later. aModel, aProvider and aStepAndRepeatManager are kept for the
   * providers, while aTName and aParamManager are used only during construction.
   */
  public DFE_TGeneralTabPanel(DFE_TOptionsModel aModel,
      HashSet<String> aDieCutTaskTypes, DFE_IDevCapsProvider aProvider,
      T_TName aTName, TGC_TParameterManager aParamManager,
      DFE_TStepAndRepeatManager aStepAndRepeatManager)
  {
    super();

    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

    iModel = aModel;
    iProvider = aProvider;
    iStepAndRepeatManager = aStepAndRepeatManager;

    // ----- Print Job Name -----

    iPrintJobName = new TGC_TTemplateText(iModel, "PrintJobName");
    // The job name field resolves smart names against aTName and refuses backslash, slash, colon,
    // asterisk, question mark, double quote, angle brackets and pipe.
    iPrintJobName.setTemplate(aTName);
    char[] illegalJobChars =
      {
        '\\','/',':','*','?','"','<','>','|'
      };
    iPrintJobName.setIllegalCharacterSet(illegalJobChars);

    // ----- Substrate -----

    iSubstrate = new TGC_TSmartCombo(iModel, "substrate",
        new Vector(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel)),
        DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel,
        aTName);

    iSubstrateInfo = new JLabel("m,mmm,mmm"); // Make sure the width of this component is large enough for best possible useful info

    // ----- Copies -----
    iCopies = new TGC_TSmartCombo(iModel, "copies", new CopiesProvider(), aTName);
    iCopiesInfo = new JLabel("m,mmm,mmm"); // Make sure the width of this component is large enough for best possible useful info

    // ----- FinishingMarks -----

    // finishing marks for PPML

    if("dfevdp".equals(((AT_TTicket)iModel.M1()).TaskName()))
    {
      // The provider reads both finishing-mark lists, with and without step-and-repeat, from the
      // device capabilities as soon as it is created.
      iFinishingMarksProvider = new PPMLFinishingMarksProvider();
      iFinishingMarks = new TGC_TSmartCombo(iModel, "finishingMarks", iFinishingMarksProvider, aTName);

      // Every character of the longest mark text is turned into 'm', because the regex "." matches
      // any character. This creates the label as wide as its widest possible info text; for a
      // longest mark "Crop" the initial text is "(mmmm)".
      String fmd = "(" + iFinishingMarksProvider.getFinishingMarksInfoPlaceholder().replaceAll(".", "m") + ")";
      iFinishingMarksInfo = new JLabel(fmd); // Make sure the width of this component is large enough for best possible useful info
    }

    // ----- Comments -----

    // Sources

    Vector<String> sources1 = new Vector(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
    // Both source lists put the custom entry first, ahead of the same external-ticket entries.
    // Index 0 is therefore the stored value "custom" in sources1 and its localized caption in
    // sources2, and all later indices line up.
    sources1.add(0, "custom");

    Vector<String> sources2 = new Vector(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
    sources2.add(0, Loc.translate("dfetaskpanel.choice.custom"));

    // This one smart-name model, with URLs disallowed and bound to aTName, is shared by the source
    // combo, the editable comment field and the read-only info field.
    SN_TModel pCommentSN = new SN_TModel();
    pCommentSN.SetURLAllowed(false);
    pCommentSN.SetTName(aTName);

    iCommentsType = new TGC_TComboBox(iModel,
        "task:commentSource",
        sources1,
        sources2.toArray(new String[sources2.size()]));
    iCommentsType.setContainsSmartNames(pCommentSN);

    // Custom version
    iComments = new TGC_TTemplateTextField(iModel, "comment", pCommentSN, false);
    iComments.DefineIllegalCharacters(new char[0]);

    // Information version
    iCommentsInfo = new SN_TTextField(pCommentSN, false);
    // The info field only displays the ticket comment, so editing is disabled.
    iCommentsInfo.setEnabled(false);

    // Visual size settings

    iComments.setColumns(40);
    iComments.setRows(4);
    iCommentsInfo.setColumns(40);
    iCommentsInfo.setRows(4);

    // Informative text

    JLabel infoLabel = new JLabel(
        Loc.translate("dfetaskpanel.info.comments"));
    // The sizeVariant client property asks look and feels that honour it to draw this hint in a
    // smaller font, as is done for the info labels further down.
    infoLabel.putClientProperty(
        "JComponent.sizeVariant",
        "small");

    // ----- DieCut Ink and Lead In / Out -----

    boolean isDieCut =
        (aDieCutTaskTypes.contains("doLeadIn") &&
            "dfe".equals(((AT_TTicket)iModel.M1()).TaskName()));

    // Die-cut rows are built only when aDieCutTaskTypes contains "doLeadIn" and the task name is
    // exactly "dfe"; both conditions must hold.
    if(isDieCut)
    {
      // Lead In / Out

      // Number Lead In

      iNumberLeadIn = new TGC_TSmartCombo(iModel,
          "numberOfLeadInSheets",
          new NumberOfLeadInProvider(),
          aTName);

      iNumberLeadInInfo = new JLabel("m,mmm,mmm"); // Make sure the width of this component is large enough for best possible useful info

      // Number Lead Out

      iNumberLeadOut = new TGC_TSmartCombo(iModel,
          "numberOfLeadOutSheets",
          new NumberOfLeadOutProvider(),
          aTName);

      iNumberLeadOutInfo = new JLabel("m,mmm,mmm"); // Make sure the width of this component is large enough for best possible useful info

      // Die Cut Ink In
      // Die Cut Ink of inputs

      // combo is the same as substrate combo
      // getChoices handle the DieCutInputInk specific list of ink names

      iDieCutInputInk = new DieCutInputInkCombo(iModel,
          "DieCutInputInk",
          new Vector(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel)),
          DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel,
          aTName);

      iDieCutInputInkInfo = new JLabel("m,mmm,mmm"); // Make sure the width of this component is large enough for best possible useful info

      // Die Cut Ink Out
      // Die Cut Ink for printing of the sheet

      // provider depends on InkSet which is external to this combo box
      // combo is the same as substrate combo

      iDieCutPrintInk = new TGC_TSmartCombo(iModel,
          "dieCutPrintInk",
          new Vector(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel)),
          DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel,
          aTName);

      iDieCutPrintInkInfo = new JLabel("m,mmm,mmm"); // Make sure the width of this component is large enough for best possible useful info

    }

    // ----- back to visual size settings -----

    iPrintJobName.setColumns(20);

    // Equal column counts give the combos the same preferred width; optional combos are sized only
    // when they were built.
    iSubstrate.setColumns(25);

    iCopies.setColumns(25);

    if(iFinishingMarks != null)
    {
      iFinishingMarks.setColumns(25);
    }

    if(iNumberLeadIn != null)
    {
      iNumberLeadIn.setColumns(25);
    }

    if(iNumberLeadOut != null)
    {
      iNumberLeadOut.setColumns(25);
    }

    if(iDieCutInputInk != null)
    {
      iDieCutInputInk.setColumns(25);
    }

    if(iDieCutPrintInk != null)
    {
      iDieCutPrintInk.setColumns(25);
    }

    // ----- Parameter Groups and Containers -----

    TGC_TParameterGroup paramGroup = new TGC_TParameterGroup();

    // Each parameter box pairs a combo with its info label, separated by a 5-pixel horizontal
    // strut.
    TGC_TParameterBox substrateParams = new TGC_TParameterBox();
    substrateParams.add(iSubstrate);
    substrateParams.add(Box.createHorizontalStrut(5));
    substrateParams.add(iSubstrateInfo);

    TGC_TParameterBox copiesParams = new TGC_TParameterBox();
    copiesParams.add(iCopies);
    copiesParams.add(Box.createHorizontalStrut(5));
    copiesParams.add(iCopiesInfo);

    // not initialized by default, initialized on demand
    TGC_TParameterBox finishingParams = null;
    if(iFinishingMarks != null)
    {
      finishingParams = new TGC_TParameterBox();
      finishingParams.add(iFinishingMarks);
      finishingParams.add(Box.createHorizontalStrut(5));
      finishingParams.add(iFinishingMarksInfo);
    }

    // not initialized by default, initialized on demand
    TGC_TParameterBox numberInParams = null;
    if(iNumberLeadIn != null)
    {
      numberInParams = new TGC_TParameterBox();
      numberInParams.add(iNumberLeadIn);
      numberInParams.add(Box.createHorizontalStrut(5));
      numberInParams.add(iNumberLeadInInfo);
    }

    // not initialized by default, initialized on demand
    TGC_TParameterBox numberOutParams = null;
    if(iNumberLeadOut != null)
    {
      numberOutParams = new TGC_TParameterBox();
      numberOutParams.add(iNumberLeadOut);
      numberOutParams.add(Box.createHorizontalStrut(5));
      numberOutParams.add(iNumberLeadOutInfo);
    }

    // not initialized by default, initialized on demand
    TGC_TParameterBox dcInputParams = null;
    if(iDieCutInputInk != null)
    {
      dcInputParams = new TGC_TParameterBox();
      dcInputParams.add(iDieCutInputInk);
      dcInputParams.add(Box.createHorizontalStrut(5));
      dcInputParams.add(iDieCutInputInkInfo);
    }

    // not initialized by default, initialized on demand
    TGC_TParameterBox dcPrintParams = null;
    if(iDieCutPrintInk != null)
    {
      dcPrintParams = new TGC_TParameterBox();
      dcPrintParams.add(iDieCutPrintInk);
      dcPrintParams.add(Box.createHorizontalStrut(5));
      dcPrintParams.add(iDieCutPrintInkInfo);
    }

    // All rows join the same paramGroup. The two comment text rows get no caption, because the
    // source combo row above carries the comments caption.
    TGC_TParameterContainer jobnameRow = new TGC_TParameterContainer(paramGroup, iPrintJobName, Loc.translate("dfetaskpanel.label.printjobname"));
    TGC_TParameterContainer substrateRow = new TGC_TParameterContainer(paramGroup, substrateParams, Loc.translate("dfetaskpanel.label.substrate"));
    TGC_TParameterContainer copiesRow = new TGC_TParameterContainer(paramGroup, copiesParams, Loc.translate("dfetaskpanel.label.copies"));
    TGC_TParameterContainer finishingRow = null;
    if(finishingParams != null)
    {
      finishingRow = new TGC_TParameterContainer(paramGroup, finishingParams, Loc.translate("dfetaskpanel.label.finishingmarks"));
    }
    TGC_TParameterContainer commentsTypeRow = new TGC_TParameterContainer(paramGroup, iCommentsType, Loc.translate("dfetaskpanel.label.comments"));
    TGC_TParameterContainer customCommentsRow = new TGC_TParameterContainer(paramGroup, new TGC_TTemplateTextFieldContainer(iComments));
    TGC_TParameterContainer infoCommentsRow = new TGC_TParameterContainer(paramGroup, new SN_TTextFieldContainer(iCommentsInfo));

    TGC_TParameterContainer numberInRow = null;
    if(numberInParams != null)
    {
      numberInRow = new TGC_TParameterContainer(paramGroup, numberInParams, Loc.translate("dfetaskpanel.label.numberleadin"));
    }
    TGC_TParameterContainer numberOutRow = null;
    if(numberOutParams != null)
    {
      numberOutRow = new TGC_TParameterContainer(paramGroup, numberOutParams, Loc.translate("dfetaskpanel.label.numberleadout"));
    }
    TGC_TParameterContainer dcInputRow = null;
    if(dcInputParams != null)
    {
      dcInputRow = new TGC_TParameterContainer(paramGroup, dcInputParams, Loc.translate("dfetaskpanel.label.diecutinputink"));
    }
    TGC_TParameterContainer dcPrintRow = null;
    if(dcPrintParams != null)
    {
      dcPrintRow = new TGC_TParameterContainer(paramGroup, dcPrintParams, Loc.translate("dfetaskpanel.label.diecutprintink"));
    }

    // ----- associate labels with combos for accessibility -----

    jobnameRow.getLabel().setLabelFor(iPrintJobName);
    substrateRow.getLabel().setLabelFor(iSubstrate);
    copiesRow.getLabel().setLabelFor(iCopies);
    if(finishingRow != null)
    {
      finishingRow.getLabel().setLabelFor(iFinishingMarks);
    }
    // The comment source combo and the comment field have no caption linked with setLabelFor, so
    // they receive display names instead.
    iCommentsType.setDisplayName(Loc.translate("dfetaskpanel.pp.commentssource"));
    iComments.setDisplayName(Loc.translate("dfetaskpanel.pp.comments"));
    if(numberInRow != null)
    {
      numberInRow.getLabel().setLabelFor(iNumberLeadIn);
    }
    if(numberOutRow != null)
    {
      numberOutRow.getLabel().setLabelFor(iNumberLeadOut);
    }
    if(dcInputRow != null)
    {
      dcInputRow.getLabel().setLabelFor(iDieCutInputInk);
    }
    if(dcPrintRow != null)
    {
      dcPrintRow.getLabel().setLabelFor(iDieCutPrintInk);
    }

    // ----- layout -----

    setBorder(BorderFactory.createEmptyBorder(8, 20, 20, 20));
    // This border replaces the one set at the start of the constructor; rows then stack top to
    // bottom in the order they are added.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(jobnameRow);
    add(substrateRow);
    add(copiesRow);
    // Optional rows sit between copies and the comment rows, in the order finishing marks,
    // lead-in, lead-out, input ink, print ink.
    if(finishingRow != null)
    {
      add(finishingRow);
    }
    if(numberInRow != null)
    {
      add(numberInRow);
    }
    if(numberOutRow != null)
    {
      add(numberOutRow);
    }
    if(dcInputRow != null)
    {
      add(dcInputRow);
    }
    if(dcPrintRow != null)
    {
      add(dcPrintRow);
    }
    add(commentsTypeRow);
    add(customCommentsRow);
    add(infoCommentsRow);
    add(new TGC_TParameterContainer(paramGroup, infoLabel));
    // The vertical glue absorbs extra height, keeping the rows packed at the top of a taller tab.
    add(Box.createVerticalGlue());

    // ---- revealers -----

    aParamManager.addRevealer(customCommentsRow, new TGC_TParameterRevealer(iModel, "task:commentSource", "custom"));
    // The revealers tie the custom comment row and the info hint to the task:commentSource value
    // "custom", and the ticket comment row to "<dfe:FromDFETicket/>".
    aParamManager.addRevealer(infoLabel, new TGC_TParameterRevealer(iModel, "task:commentSource", "custom"));
    aParamManager.addRevealer(infoCommentsRow, new TGC_TParameterRevealer(iModel, "task:commentSource", "<dfe:FromDFETicket/>"));
    // Each ink row gets its own DieCutInkLocker, which locks the row when neither lead-in nor
    // lead-out sheets are in use.
    if(iDieCutInputInk != null)
    {
      aParamManager.addLocker(dcInputRow, new DieCutInkLocker());
    }
    if(iDieCutPrintInk != null)
    {
      aParamManager.addLocker(dcPrintRow, new DieCutInkLocker());
    }

    // ----- setup visual parts -----

    iSubstrateInfo.putClientProperty("JComponent.sizeVariant", "small");
    iCopiesInfo.putClientProperty("JComponent.sizeVariant", "small");
    if(iFinishingMarksInfo != null)
    {
      iFinishingMarksInfo.putClientProperty("JComponent.sizeVariant", "small");
    }
    if(iNumberLeadInInfo != null)
    {
      iNumberLeadInInfo.putClientProperty("JComponent.sizeVariant", "small");
    }
    if(iNumberLeadOutInfo != null)
    {
      iNumberLeadOutInfo.putClientProperty("JComponent.sizeVariant", "small");
    }

    if(iDieCutInputInkInfo != null)
    {
      iDieCutInputInkInfo.putClientProperty("JComponent.sizeVariant", "small");
    }
    if(iDieCutPrintInkInfo != null)
    {
      iDieCutPrintInkInfo.putClientProperty("JComponent.sizeVariant", "small");
    }
  }

  /**
   * Refreshes every widget from the model. A fresh SubstrateProvider replaces the constructor's
   * fixed external-ticket substrate choices on each call. It is kept in iSubstrateProvider so
   * updateSubstrateInfo() can turn substrate IDs into names. The input ink provider receives the
   * proxy provider and the current chain inputs before it is installed, because it reads its ink
   * names from the input files on the file server.
   */
  public void update()
  {
    iPrintJobName.update();

    iSubstrateProvider = new SubstrateProvider();
    iSubstrate.setDataProviderAsync(iSubstrateProvider, null);
    iSubstrate.update();

    iCopies.update();

    updateFinishingMarks();

    iCommentsType.update();
    iComments.update();

    if(iNumberLeadIn != null)
    {
      iNumberLeadIn.update();
    }

    if(iNumberLeadOut != null)
    {
      iNumberLeadOut.update();
    }

    if(iDieCutInputInk != null)
    {
      DieCutInputInkProvider inputinkprovider = new DieCutInputInkProvider();
      inputinkprovider.setProxyProvider(iModel.GetProxyProvider());
      inputinkprovider.setInputs(iModel.getChainInputs());

      iDieCutInputInk.setDataProviderAsync(inputinkprovider, null);
      iDieCutInputInk.update();
    }

    if(iDieCutPrintInk != null)
    {
      // The print ink info is refreshed right after its combo, since both read the dieCutPrintInk
      // option.
      iDieCutPrintInk.update();
      updateDieCutPrintInkInfo();
    }
  }

  /* (non-Javadoc)
   * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
   */
  public void BGFree()
  {
    // Frees each widget created in the constructor, skipping optional combos that were never
    // built.
    iPrintJobName.BGFree();
    iSubstrate.BGFree();
    iCopies.BGFree();
    if(iFinishingMarks != null)
    {
      iFinishingMarks.BGFree();
    }
    iCommentsType.BGFree();
    iComments.BGFree();
    if(iNumberLeadIn != null)
    {
      iNumberLeadIn.BGFree();
    }
    if(iNumberLeadOut != null)
    {
      iNumberLeadOut.BGFree();
    }
    if(iDieCutInputInk != null)
    {
      iDieCutInputInk.BGFree();
    }
    if(iDieCutPrintInk != null)
    {
      iDieCutPrintInk.BGFree();
    }
  }

  /**
   * The stored value is read each time the substrate and finishing-mark providers build their RPC
   * parameters; setting it refreshes nothing by itself.
   */
  void setDFEWorkflowType(String aWorkflowType)
  {
    iWorkflowType = aWorkflowType;
  }

  /**
   * Stores the ticket values, then refreshes the info labels, the finishing-mark choices and the
   * print ink choices. The print ink step comes after the map is stored because its provider reads
   * inkSet from these parameters when the inkSet option is "<dfe:FromDFETicket/>".
   */
  void setDFETicketParameters(Map<String,Object> aTicketParms)
  {
    iDFETicketParameters = aTicketParms;

    updateInfo();

    updateFinishingMarks();

    updateDieCutPrintInk();
  }

  /**
   * A new DieCutPrintInkProvider is installed on every call, so the ink set map is read again and
   * the selected ink set is evaluated anew. This is how a changed inkSet option or new ticket
   * parameters reach the print ink choices.
   */
  void updateDieCutPrintInk()
  {
    if(iDieCutPrintInk != null)
    {
      iDieCutPrintInk.setDataProviderAsync(new DieCutPrintInkProvider(), null);

      updateDieCutPrintInkInfo();
    }
  }

  /**
   * Reloads the choice list, then the value. The list can differ between calls because
   * PPMLFinishingMarksProvider picks marks by the current step-and-repeat state.
   */
  void updateFinishingMarks()
  {
    if(iFinishingMarks != null)
    {
      iFinishingMarks.updateChoices();
      iFinishingMarks.update();
    }
  }

  /**
   * Each helper fills its label only when the matching option equals "<dfe:FromDFETicket/>" and
   * ticket parameters are present; otherwise it empties the label. Helpers for optional rows run
   * only when their widget exists.
   */
  void updateInfo()
  {
    updateSubstrateInfo();
    updateCopiesInfo();
    if(iFinishingMarks != null)
    {
      updateFinishingMarksInfo();
    }
    updateCommentsInfo();
    if(iNumberLeadIn != null)
    {
      updateNumberLeadInInfo();
    }
    if(iNumberLeadOut != null)
    {
      updateNumberLeadOutInfo();
    }
    if(iDieCutInputInkInfo != null)
    {
      updateDieCutInputInkInfo();
    }
    if(iDieCutPrintInkInfo != null)
    {
      updateDieCutPrintInkInfo();
    }
  }

  /**
   * Example: with the option set to the ticket marker and a ticket substrate ID the provider maps
   * to "Gloss 150", the label reads "(Gloss 150)". It stays empty when the ticket holds no
   * substrate or update() has not yet created a provider.
   */
  private void updateSubstrateInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("substrate"))
      &&
      iDFETicketParameters != null)
    {
      Object subs = iDFETicketParameters.get("substrate");
      iSubstrateInfo.setText((subs != null && iSubstrateProvider != null) ? "("+iSubstrateProvider.getLocalizedChoice(subs)+")" : "");
    }
    else
    {
      iSubstrateInfo.setText("");
    }
  }

  /**
   * The ticket value's toString() is shown in parentheses, so a count of 250 reads "(250)"; a
   * missing value empties the label.
   */
  private void updateCopiesInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("copies"))
      &&
      iDFETicketParameters != null)
    {
      Object copies = iDFETicketParameters.get("copies");
      iCopiesInfo.setText(copies == null ? "" : "("+copies.toString()+")");
    }
    else
    {
      iCopiesInfo.setText("");
    }
  }

  /**
   * The ticket's print ink name is shown unchanged in parentheses; a null or empty value empties
   * the label.
   */
  private void updateDieCutPrintInkInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("dieCutPrintInk"))
      &&
      iDFETicketParameters != null)
    {
      Object pInk = iDFETicketParameters.get("dieCutPrintInk");
      iDieCutPrintInkInfo.setText((pInk != null && !"".equals(pInk)) ? "("+pInk+")" : "");
    }
    else
    {
      iDieCutPrintInkInfo.setText("");
    }
  }

  /**
   * The ticket stores the input ink as a name and a book, and the CMS proxy turns the pair into a
   * display name. The proxy is fetched from the proxy provider's resource registry under its class
   * name. If absent, it is created for the provider's host and registered, so later lookups
   * through the same proxy provider reuse it. Any exception is printed and leaves the label empty.
   */
  private void updateDieCutInputInkInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("DieCutInputInk"))
      &&
      iDFETicketParameters != null)
    {
      // Index 0 holds the ink name and index 1 the book; the proxy call below takes the book first
      // and the name second.
      String[] inkNames = new String[2];
      inkNames[0] = (String)iDFETicketParameters.get("dieCutInputInkName");
      inkNames[1] = (String)iDFETicketParameters.get("dieCutInputInkBook");

      try
      {
        CMS_TProxy proxy = (CMS_TProxy)iModel.GetProxyProvider().GetResource("com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy");
        if(proxy==null)
        {
          proxy = new CMS_TProxy(iModel.GetProxyProvider().GetHost());
          iModel.GetProxyProvider().RegisterResource("com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy",proxy);
        }
        String guiName = proxy.TIDB_BGNameToGUINameOfInk(inkNames[1], inkNames[0]);
        iDieCutInputInkInfo.setText((guiName != null && !"".equals(guiName)) ? "("+guiName+")" : "");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        iDieCutInputInkInfo.setText("");
      }

    }
    else
    {
      iDieCutInputInkInfo.setText("");
    }
  }

  /**
   * Depends on the ticket's doLeadIn flag. A missing flag gives an empty label, false gives the
   * translated none in parentheses, and true shows the sheet count, e.g. "(3)". With true but no
   * count, the label is empty.
   */
  private void updateNumberLeadInInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("numberOfLeadInSheets"))
      &&
      iDFETicketParameters != null)
    {
      // doLeadIn must be a Boolean in the map, or this cast throws ClassCastException.
      Boolean isDoLeadIn = (Boolean)iDFETicketParameters.get("doLeadIn");
      if(isDoLeadIn == null)
      {
        iNumberLeadInInfo.setText("");
      }
      else
      {
        if(!isDoLeadIn)
        {
          iNumberLeadInInfo.setText("("+sNoneLoc+")");
        }
        else
        {
          Object numLeadIn = iDFETicketParameters.get("numberOfLeadInSheets");
          iNumberLeadInInfo.setText(numLeadIn == null ? "" : "("+numLeadIn.toString()+")");
        }
      }
    }
    else
    {
      iNumberLeadInInfo.setText("");
    }
  }

  /**
   * Follows updateNumberLeadInInfo() step by step, using the doLeadOut flag and the
   * numberOfLeadOutSheets count.
   */
  private void updateNumberLeadOutInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("numberOfLeadOutSheets"))
      &&
      iDFETicketParameters != null)
    {
      Boolean isDoLeadOut = (Boolean)iDFETicketParameters.get("doLeadOut");
      if(isDoLeadOut == null)
      {
        iNumberLeadOutInfo.setText("");
      }
      else
      {
        if(!isDoLeadOut)
        {
          iNumberLeadOutInfo.setText("("+sNoneLoc+")");
        }
        else
        {
          Object numLeadOut = iDFETicketParameters.get("numberOfLeadOutSheets");
          iNumberLeadOutInfo.setText(numLeadOut == null ? "" : "("+numLeadOut.toString()+")");
        }
      }
    }
    else
    {
      iNumberLeadOutInfo.setText("");
    }
  }

  /**
   * The ticket value goes through the provider's getLocalizedChoice(). An empty value reads as the
   * translated none in parentheses, and any other mark name is shown unchanged.
   */
  private void updateFinishingMarksInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("finishingMarks"))
      &&
      iDFETicketParameters != null)
    {
      Object finishingMarks = iDFETicketParameters.get("finishingMarks");

      iFinishingMarksInfo.setText(finishingMarks == null ? "" : "("+iFinishingMarksProvider.getLocalizedChoice(finishingMarks)+")");
    }
    else
    {
      iFinishingMarksInfo.setText("");
    }
  }

  /**
   * Unlike the other info helpers, this one shows the comment without parentheses, in the
   * multi-line info field.
   */
  private void updateCommentsInfo()
  {
    if("<dfe:FromDFETicket/>".equals(iModel.getOption("task:commentSource"))
      &&
      iDFETicketParameters != null)
    {
      Object comment = iDFETicketParameters.get("comment");

      iCommentsInfo.setText(comment == null ? "" : comment.toString());
    }
    else
    {
      iCommentsInfo.setText("");
    }
  }

  /**
   * Substrate choices whose stored values are substrate IDs and whose displayed values are
   * substrate names, with the empty string shown as the translated none. The local lists come from
   * iProvider. The RPC getters name a "GetSubstrates" call on the "dfe" server with the server,
   * press and optional workflow type as parameters.
   */
  private class SubstrateProvider extends TGC_TSmartCombo.TAbstractDataProvider
  {
    private Vector<String> iSubstrateModel;
    private String[] iSubstrateLoc;
    private HashMap<String,String> iSubstrateModel2Loc;
    private boolean iInitialized = false;

    public SubstrateProvider()
    {
    }

    /**
     * Builds three aligned views. The model list is "", the IDs and then the external-ticket
     * choices. The localized array is the translated none, the names and then the same external
     * choices. The ID-to-name map leaves out the external choices. With two substrates and n
     * external choices, both lists hold 3 + n entries and the map holds 3.
     */
    private void initialize()
    {
      Collection<? extends DFE_ISubstrate> substratesPC = iProvider.getSubstrates();

      Vector<String> substratesModel = new Vector<String>(1 + substratesPC.size() + DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length);
      Vector<String> substratesLoc = new Vector<String>(1 + substratesPC.size() + DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length);

      iSubstrateModel2Loc = new HashMap<String,String>(1 + substratesPC.size());

      // default substrate is ""

      substratesModel.add("");
      substratesLoc.add(Loc.translate("dfetaskpanel.choice.none"));
      iSubstrateModel2Loc.put("", Loc.translate("dfetaskpanel.choice.none"));

      for(DFE_ISubstrate substrate : substratesPC)
      {
        substratesModel.add(substrate.getID());
        substratesLoc.add(substrate.getName());
        iSubstrateModel2Loc.put(substrate.getID(), substrate.getName());
      }

      substratesModel.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
      substratesLoc.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

      iSubstrateModel = substratesModel;

      iSubstrateLoc = substratesLoc.toArray(new String[substratesLoc.size()]);
    }

    /**
     * Each getter runs initialize() first whenever iInitialized is false; the clean flag is
     * ignored.
     */
    public Vector<?> getChoices(boolean clean)
    {
      if(!iInitialized)
      {
        initialize();
      }

      return iSubstrateModel;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#getLocalizedChoices(boolean)
     */
    @Override
    public String[] getLocalizedChoices(boolean clean)
    {
      if(!iInitialized)
      {
        initialize();
      }

      return iSubstrateLoc;
    }

    public boolean isRPC()
    {
      return true;
    }

    /**
     * Maps a substrate ID to its name, with "" mapping to the translated none. IDs outside the
     * device list, including the external-ticket markers, give null.
     */
    String getLocalizedChoice(Object choice)
    {
      if(!iInitialized)
      {
        initialize();
      }

      return iSubstrateModel2Loc.get(choice);
    }

    @Override
    public boolean isLocalized()
    {
      return true;
    }

    public String getRPCServer()
    {
      return "dfe";
    }

    public String getRPCMethod()
    {
      return "GetSubstrates";
    }

    /**
     * P1 and P2 come from the model, and P3 only when a workflow type was set. Hashtable refuses
     * null values, so a null server or press ID also lands in the catch block. Any exception is
     * printed, and the parameters gathered so far are returned.
     */
    public Hashtable<String,Object> getRPCParameters()
    {
      Hashtable<String,Object> params = new Hashtable<String,Object>(2);

      try
      {
        params.put("P1", iModel.getDFEServer());
        params.put("P2", iModel.getPressID());

        if(iWorkflowType != null)
        {
          params.put("P3", iWorkflowType);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return params;
    }

    public boolean isAddNone()
    {
      return true;
    }

  }

  /**
   * The copies combo lists only the external-ticket choices; each call returns a new Vector, so a
   * caller changing it does not affect later calls.
   */
  private class CopiesProvider extends TGC_TSmartCombo.TAbstractDataProvider
  {
    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
     */
    public Vector<?> getChoices(boolean clean)
    {
      return new Vector(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddRestrictedValues()
     */
    @Override
    public boolean isAddRestrictedValues()
    {
      return false;
    }
  }

  /**
   * Finishing-mark choices for the "dfevdp" task, held as two device lists keyed by whether
   * step-and-repeat is active. Both lists are read once, in the constructor. The choice list
   * starts with an empty entry, ends with the external-ticket choices, and has the JDF ticket
   * marker removed.
   */
  private class PPMLFinishingMarksProvider extends TGC_TSmartCombo.TAbstractDataProvider
  {
    /**
     * Boolean.FALSE maps to the marks offered without step-and-repeat, Boolean.TRUE to those
     * offered with it.
     */
    private HashMap<Boolean, Collection<String>> iSAndRActive2FinishingMarksClassic;
    /**
     * Longest text among the none caption and all marks; the constructor uses it to size the info
     * label.
     */
    private String iFinishingMarksInfoPlaceholder;

    public PPMLFinishingMarksProvider()
    {
      Collection<String> fmNoSAndR = iProvider.getFinishingMarks(false);
      Collection<String> fmWithSAndR = iProvider.getFinishingMarks(true);

      iSAndRActive2FinishingMarksClassic = new HashMap<Boolean, Collection<String>>(2);
      iSAndRActive2FinishingMarksClassic.put(Boolean.FALSE, fmNoSAndR);
      iSAndRActive2FinishingMarksClassic.put(Boolean.TRUE, fmWithSAndR);

      ArrayList<String> allFM = new ArrayList<String>(fmNoSAndR);
      allFM.addAll(fmWithSAndR);

      iFinishingMarksInfoPlaceholder = sNoneLoc;

      // Only a strictly longer mark replaces the current text, so ties keep the earlier one. With
      // none caption "None" and marks "Crop" and "Bleed", the placeholder becomes "Bleed".
      for(String fm : allFM)
      {
        if(fm.length()>iFinishingMarksInfoPlaceholder.length())
        {
          iFinishingMarksInfoPlaceholder = fm;
        }
      }
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
     */
    @Override
    public Vector<?> getChoices(boolean readDevCapsOnDemand)
    {
      // With readDevCapsOnDemand true both device lists are appended, and marks present in both
      // appear twice. Otherwise only the list for the current step-and-repeat state is used, with
      // a null state counting as inactive.
      Vector<Object> choices = new Vector<Object>();

      choices.add("");

      if(readDevCapsOnDemand)
      {
        choices.addAll(iSAndRActive2FinishingMarksClassic.get(Boolean.FALSE));
        choices.addAll(iSAndRActive2FinishingMarksClassic.get(Boolean.TRUE));
      }
      else
      {
        Boolean activeHelper = iStepAndRepeatManager.isStepAndRepeatActive();
        if(activeHelper == null)
        {
          activeHelper = Boolean.FALSE;
        }

        choices.addAll(iSAndRActive2FinishingMarksClassic.get(activeHelper));
      }

      choices.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

      // Vector.remove(Object) drops only the first entry equal to "<dfe:FromJDFTicket/>".
      choices.remove("<dfe:FromJDFTicket/>");

      return choices;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#getLocalizedChoices(boolean)
     */
    @Override
    public String[] getLocalizedChoices(boolean readDevCapsOnDemand)
    {
      // Built from getChoices(), so both lists line up index by index. Only index 0, the empty
      // value, is swapped for the translated none; mark names are displayed as they are.
      Vector choices = getChoices(readDevCapsOnDemand);

      choices.remove(0); // none replaced by localized new none

      choices.add(0, sNoneLoc); // add new localized none at first place

      return  (String[])choices.toArray(new String[choices.size()]);
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isLocalized()
     */
    @Override
    public boolean isLocalized()
    {
      return false;
    }

    public boolean isRPC()
    {
      return true;
    }

    public String getRPCServer()
    {
      return "dfe";
    }

    public String getRPCMethod()
    {
      return "GetFinishingMarks";
    }

    public Hashtable<String,Object> getRPCParameters()
    {
      Hashtable<String,Object> params = new Hashtable<String,Object>(3);

      try
      {
        params.put("P1", iModel.getDFEServer());
        params.put("P2", iModel.getPressID());
        if(iWorkflowType != null)
        {
          params.put("P3", iWorkflowType);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return params;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddNone()
     */
    @Override
    public boolean isAddNone()
    {
      return true;
    }

    String getFinishingMarksInfoPlaceholder()
    {
      return iFinishingMarksInfoPlaceholder;
    }

    /**
     * Used by updateFinishingMarksInfo(): "" becomes the translated none, and any other value is
     * cast to String and returned unchanged.
     */
    String getLocalizedChoice(Object choicevalue)
    {
      if("".equals(choicevalue))
      {
        return sNoneLoc;
      }
      else
      {
        return (String)choicevalue;
      }
    }
  }

  /**
   * Lead-in count choices are the external-ticket choices plus a trailing empty value, which is
   * displayed as the translated none. Both lists keep the same order, so the empty value and its
   * caption share the last index.
   */
  private class NumberOfLeadInProvider extends TGC_TSmartCombo.TAbstractDataProvider
  {
    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
     */
    public Vector<?> getChoices(boolean clean)
    {
      Vector<Object> result = new Vector<Object>(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

      result.add("");

      return result;
    }

    public String[] getLocalizedChoices(boolean clean)
    {
      Vector<Object> result = new Vector<Object>(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

      result.add(sNoneLoc);

      return result.toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isLocalized()
     */
    @Override
    public boolean isLocalized()
    {
      return true;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddRestrictedValues()
     */
    @Override
    public boolean isAddRestrictedValues()
    {
      return false;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddNone()
     */
    @Override
    public boolean isAddNone()
    {
      return true;
    }
  }

  /**
   * Same choices and flags as NumberOfLeadInProvider, used for the lead-out combo.
   */
  private class NumberOfLeadOutProvider extends TGC_TSmartCombo.TAbstractDataProvider
  {
    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
     */
    public Vector<?> getChoices(boolean clean)
    {
      Vector<Object> result = new Vector<Object>(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

      result.add("");

      return result;
    }

    public String[] getLocalizedChoices(boolean clean)
    {
      Vector<Object> result = new Vector<Object>(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

      result.add(sNoneLoc);

      return result.toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isLocalized()
     */
    @Override
    public boolean isLocalized()
    {
      return true;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddRestrictedValues()
     */
    @Override
    public boolean isAddRestrictedValues()
    {
      return false;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddNone()
     */
    @Override
    public boolean isAddNone()
    {
      return true;
    }
  }

  /**
   * Locks the die-cut ink rows when both lead-in and lead-out are off. Each side starts as on. An
   * option of "<dfe:FromDFETicket/>" takes the ticket's doLeadIn or doLeadOut flag, staying on if
   * the flag or the parameters are missing. Any other option is on only when it parses as an
   * integer above zero. Example: lead-in "0" and lead-out "" are both off, so the rows lock, while
   * lead-in "2" keeps them unlocked.
   */
  private class DieCutInkLocker implements TGC_ILocker
  {
    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker#isLocked()
     */
    public boolean isLocked()
    {
      Object doLeadInHelper = iModel.getOption("numberOfLeadInSheets");

      Boolean leadInHelper = Boolean.TRUE;

      if("<dfe:FromDFETicket/>".equals(doLeadInHelper))
      {
        if(iDFETicketParameters != null)
        {
          leadInHelper = (Boolean)iDFETicketParameters.get("doLeadIn");

          if(leadInHelper == null)
          {
            leadInHelper = Boolean.TRUE;
          }
        }
      }
      else
      {
        try
        {
          // An empty option means no sheets. A non-numeric or non-String option makes the parse or
          // cast throw, and the empty catch leaves the side on.
          leadInHelper = !"".equals(doLeadInHelper) && Integer.valueOf((String)doLeadInHelper) > 0;
        }
        catch(Exception e)
        {
        }
      }

      Object doLeadOutHelper = iModel.getOption("numberOfLeadOutSheets");

      Boolean leadOutHelper = true;

      if("<dfe:FromDFETicket/>".equals(doLeadOutHelper))
      {
        if(iDFETicketParameters != null)
        {
          leadOutHelper = (Boolean)iDFETicketParameters.get("doLeadOut");

          if(leadOutHelper == null)
          {
            leadOutHelper = Boolean.TRUE;
          }
        }
      }
      else
      {
        try
        {
          leadOutHelper = !"".equals(doLeadOutHelper) && Integer.valueOf((String)doLeadOutHelper) > 0;
        }
        catch(Exception e)
        {
        }
      }

      if(!leadInHelper && !leadOutHelper)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  /**
   * Lists the inks found in the chain's input files as display names, sorted and without
   * duplicates, followed by the DFE and JDF ticket markers. The class is static and gets its file
   * access only through setProxyProvider() and setInputs(), which update() calls before installing
   * it.
   */
  private static class DieCutInputInkProvider extends TGC_TSmartCombo.TAbstractDataProvider
  {
    private PL_TProxyProvider iProxyProvider;
    private BG_TFileInfo[] iInputFiles;

    private static final String sInks = "Inks";
    private static final String sType = "Type";
    private static final String sColor = "Color";

    public void setProxyProvider(PL_TProxyProvider aProxyProvider)
    {
      iProxyProvider = aProxyProvider;
    }

    public void setInputs(BG_TFileInfo[] aInputFiles)
    {
      iInputFiles = aInputFiles;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddRestrictedValues()
     */
    @Override
    public boolean isAddRestrictedValues()
    {
      return false;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
     */
    public Vector<?> getChoices(boolean clean)
    {
      Vector<Object> result = new Vector<Object>();

      result.addAll(getInkNames());

      result.add("<dfe:FromDFETicket/>");

      result.add("<dfe:FromJDFTicket/>");

      return result;
    }

    /**
     * Filled on the first getInkNames() call and reused afterwards, even when empty; a later
     * setInputs() does not clear it.
     */
    private Set<String> iInkNames = null;

    private Set<String> getInkNames()
    {
      if(iInkNames == null)
      {
        iInkNames = new TreeSet<String>();

        // With no inputs the set stays empty. A failure for one file is printed, and the loop
        // moves on to the next file.
        if(iInputFiles != null)
        {
          for(BG_TFileInfo fi : iInputFiles)
          {
            try
            {
              Vector<Map<String,Object>> inks = getInks(fi.GetURL());

              if(inks != null)
              {
                for(Map<String,Object> ink : inks)
                {
                  String inkName = getGUINameOfInk(ink);

                  if(inkName != null)
                  {
                    iInkNames.add(inkName);
                  }
                }
              }
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
          }
        }
      }

      return iInkNames;
    }

    /**
     * Asks the file server for the "Inks" entry of one input URL. A result other than a Vector,
     * including a missing entry, yields null.
     */
    private Vector<Map<String,Object>> getInks(BG_TURL aInputURL) throws Exception
    {
      FS_TProxy fileServerProxy = iProxyProvider.GetFileServerProxy();

      Hashtable<String,Object> query = new Hashtable<String,Object>(1);
      query.put(sInks, BG_TAnyNull.sInstance);

      Map<String,Object> result = fileServerProxy.Query(aInputURL, query);

      Object o = result.get(sInks);

      return (o instanceof Vector ? (Vector<Map<String,Object>>)o : null);
    }

    /**
     * Process inks use the fixed letter table, so "C" becomes "Cyan" and an unknown process letter
     * gives null, which getInkNames() skips. Other inks, with an empty type treated as "designer",
     * start from the raw color name. The CMS proxy's display name replaces it when one is
     * returned, and a proxy error keeps the raw name.
     */
    @SuppressWarnings("unchecked")
    private String getGUINameOfInk(Map<String, Object> aInk)
    {
      Object result = null;

      String type = (String)aInk.get(sType);
      if(type == null || type.length() <= 0)
      {
        type = "designer";
      }

      String bgName = (String)aInk.get(sColor);

      if("process".equals(type))
      {
        result = sInkNames.get(bgName);
      }
      else
      {
        result = bgName;

        try
        {
          // The proxy is looked up in the provider's resource registry and created and registered
          // on first use, so the lookup in updateDieCutInputInkInfo() can reuse the same instance.
          CMS_TProxy cmsProxy = (CMS_TProxy)iProxyProvider.GetResource("com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy");
          if(cmsProxy==null)
          {
            cmsProxy = new CMS_TProxy(iProxyProvider.GetHost());
            iProxyProvider.RegisterResource("com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy",cmsProxy);
          }
          result = cmsProxy.TIDB_BGNameToGUINameOfInk(type, bgName);
          if(result==null)
          {
            result = bgName;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      return (String)result;
    }

    /**
     * Display names for the four process ink letters C, M, Y and K; the map cannot be changed
     * after the static block.
     */
    private static final Map<String,String> sInkNames;

    static
    {
      Map<String,String> tmp = new HashMap<String,String>();

      tmp.put("C", "Cyan");
      tmp.put("M", "Magenta");
      tmp.put("Y", "Yellow");
      tmp.put("K", "Black");

      sInkNames = Collections.unmodifiableMap(tmp);
    }
  }

  /**
   * Smart combo that overrides createPublishable(), so its published type info is a SeparationName
   * simple type; the constructors only pass their arguments on.
   */
  private static class DieCutInputInkCombo extends TGC_TSmartCombo
  {

    public DieCutInputInkCombo(TGF_IOptions aModel, String aOption,
      TAbstractDataProvider aProvider, T_TName aTestTName)
    {
      super(aModel, aOption, aProvider, aTestTName);
    }

    public DieCutInputInkCombo(TGF_IOptions aModel, String aOption,
                               Vector aChoices, String[] aLocItems,
                               T_TName aTestTName)
    {
      super(aModel, aOption, aChoices, aLocItems, aTestTName);
    }

    @Override
    protected Publishable createPublishable()
    {
      return new Publishable(this);
    }

    private static class Publishable extends TGC_TSmartCombo.Publishable
    {

      public Publishable(TGC_TSmartCombo aCombo)
      {
        super(aCombo);
      }

      @Override
      protected AT_ITypeInfo createTypeInfo()
      {
        return new AT_TSimpleType(AT_TSimpleType.Type.SeparationName);
      }

    }
  }

  /**
   * Print ink choices come from the ink set chosen for the job: the inkSet option, or the ticket's
   * inkSet when that option is "<dfe:FromDFETicket/>". If iProvider does not implement
   * DFE_IDevCapsProvider2, only the external-ticket choices are offered.
   */
  private class DieCutPrintInkProvider extends TGC_TSmartCombo.TAbstractDataProvider
  {
    private Map<String,Collection<String>> iInkSetPressInksMap;

    private boolean iInitialized = false;

    public DieCutPrintInkProvider()
    {
    }

    /**
     * The flag is set first, so the map is requested at most once per provider, even when
     * iProvider lacks the extended interface or returns null.
     */
    private void initialize()
    {
      iInitialized = true;

      if(iProvider instanceof DFE_IDevCapsProvider2)
      {
        iInkSetPressInksMap = ((DFE_IDevCapsProvider2)iProvider).getInkSetsAndPressInkNames();
      }
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo$TAbstractDataProvider#isAddRestrictedValues()
     */
    @Override
    public boolean isAddRestrictedValues()
    {
      return false;
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
     */
    public Vector<?> getChoices(boolean clean)
    {
      Vector<Object> result = new Vector<Object>(2);

      if(!iInitialized)
      {
        initialize();
      }

      if(iInkSetPressInksMap != null)
      {
        String inkSet = (String)iModel.getOption("inkSet");

        if("<dfe:FromDFETicket/>".equals(inkSet)
          &&
          iDFETicketParameters != null)
        {
          inkSet = (String)iDFETicketParameters.get("inkSet");
        }

        // An ink set name with no entry in the map falls back to the union of all ink sets' names.
        Collection<String> inks = iInkSetPressInksMap.get(inkSet);

        if(inks == null)
        {
          // use union of separation names of all ink sets

          Vector<String> union = new Vector<String>();

          // The union keeps the order in which names are first seen across ink sets and holds each
          // name once.
          for(Collection<String> avail : iInkSetPressInksMap.values())
          {
            for(String avInk : avail)
            {
              if(!union.contains(avInk))
              {
                union.add(avInk);
              }
            }
          }

          inks = union;
        }

        result = new Vector<Object>(inks);
      }

      // External-ticket choices are appended after the inks in every case, and are the only
      // choices when no map is available.
      result.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

      return result;
    }
  }// end class DieCutPrintInkProvider

}
