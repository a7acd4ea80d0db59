package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_SeparationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ScreeningParameters;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.TGC_TSmartComboWithDisabledItems;
import com.ralletor.bg.core.scr.screenserver.javaproxy.AngleSet;
import com.ralletor.bg.core.scr.screenserver.javaproxy.DotShape;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTaskFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTicketInspector;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the contone separations panel; iLayout, iSNModel, iSNTemplate, iPlateContainer,
 * iPressContainer, iParameterManager and iSeparationsPreviewPanel come from the superclass and are
 * used here as they are.
 */
public class HS_SeparationsPanel extends CS_SeparationsPanel {
   /**
    * The same object passed to super, kept with its concrete type so HS-specific calls such as
    * getAvailableRulingValues and overruleDefaultsEnabled can be made without casts.
    */
   private HS_OptionsModel iModel;   
   private TGC_TTemplateCheckBox iSeamlessPrinting;
   private TGC_TParameterContainer iSeamlessContainer;

   private TGC_TSmartCombo iScreenFromPDFCombo;   
   private TGC_TParameterContainer iScreenFromPDFContainer;
   private TGC_TParameterContainer iScreenSettingsGroupContainer;
   private TGC_TParameterContainer iScreenSettingsGroupInfoContainer;
   
   private TGC_TSmartComboWithDisabledItems iDotshapeCombo;
   private TGC_TParameterContainer iDotshapeContainer;
   
   private TGC_TSmartCombo iScreenTypeCombo;
   private TGC_TParameterContainer iScreenTypeContainer;
  
   private TGC_TSmartCombo iRulingCombo;
   private TGC_TFormattedTemplateTextField iRulingTF;
   private TGC_TParameterContainer iRulingContainer;
   private TGC_TParameterContainer iRulingContainerTF;
   private SN_TUnitFormat iRulingFormat;

   private TGC_TSmartComboWithDisabledItems iAngleSetCombo;
   private TGC_TParameterContainer iAngleSetContainer;

   /**
    * Index 0 must stay "AM": updateScreenTypes writes sScreenTypeModelValues[0] when HF screening
    * is not supported.
    */
   private static String[] sScreenTypeModelValues = new String[] { "AM", "FM" };
   /**
    * Ticket mnemonics of the loaded dot shapes, index-aligned with the DotShapeManager entries; it
    * is static and replaced each time a panel is constructed.
    */
   private static Vector<String> sDotModelValues;
   private static DotShapeManager sDotShapeManager;
   /**
    * Keys of the Hashtable returned by getDotShapeLists: the enable list is a Vector of Boolean
    * and the name list is a String[], both in dot order.
    */
   static final public String sKeyEnableList = "KEY_ENABLELIST";
   static final public String sKeyNameList = "KEY_NAMELIST";
   /**
    * Filter flags that are rewritten on every pass of updateDotshapesAndConsolidate and read by
    * consolidateDotName and the static getDotShapeLists; sShowHDScreens starts out true so HD dots
    * are selectable until the first filter pass.
    */
   private static boolean sShowHDScreens = false;
   private static boolean sShowCrystalScreens = false;
   private static boolean sOnlyShowSeamlessScreens = false;
   private static boolean sOnlyShowCCWScreens = false;
   /**
    * Set to true by DotShapeRepresentation whenever it disables a dot for that category;
    * updateDotshapesAndConsolidate only filters the combo while at least one is true, and the
    * seamless one starts true so the first pass always runs.
    */
   private boolean iHDScreensFound = false;
   private boolean iCrystalScreensFound = false;
   private boolean iSeamlessScreensFound = true;

   /**
    * Numeric rulings in the order the model supplies them; getClosestRuling treats this order as
    * ascending.
    */
   private Vector<Double> iRulingValues = new Vector<>();

   private HS_AdvancedSettingsButton iAdvancedSettings;
   /**
    * Guards the one-time template wiring and angle-direction check in update().
    */
   private boolean initialized = false;
   /**
    * Dot shape and angle set used by the last successful updateRulings; when both are unchanged
    * the ruling rebuild is skipped.
    */
   private String iLastDotshape = "";
   private String iLastAngleSetName = "";
   /**
    * Fallback dot mnemonic, written when dot shapes load: the first sorted mnemonic, or "r" if
    * none loaded.
    */
   public static String sFirstDotshape = "";
   /**
    * Re-entrancy guards for the option listener, because it calls setOption on the option it is
    * handling, and that change fires the listener again.
    */
   private boolean iRulingIsUpdating = false;
   private boolean iDotIsUpdating = false;
   private ScreeningPanelListener iOptionListener = null;

   /**
    * Screen-server access used to load dot shapes and angle sets and to query dot properties such
    * as built-in yellow moire.
    */
   private ScreeningParameters iScreening = null;

   // true if the default screen direction is already in the ticket (and we should
   // not ask the user on how to handle this ticket)
   private static boolean iDefaultScreenAngleDirectionPresentInTicket = true;
   /**
    * Order matters: iScreening must exist before initializeComponents loads dot shapes through it,
    * and every container must exist before buildOnPanel adds them.
    */
   public HS_SeparationsPanel(HS_OptionsModel aModel) {
      super(aModel);
      iModel = aModel;  
      iScreening = new ScreeningParameters(aModel.GetHost());
      initializeComponents();
      buildOnPanel();
   }
   

   /**
    * Creates each widget and wraps it in a TGC_TParameterContainer bound to a model option name;
    * the dot shape step also fills the static dot state used elsewhere.
    */
   private void initializeComponents() {
      // seamless printing
      iSeamlessPrinting = new TGC_TTemplateCheckBox(iModel, "SeamlessPrinting", Loc.translate("ie.output.label.seamless"), iSNModel);
      // The empty label string and the true flag are passed the same way for every container built
      // here.
      iSeamlessContainer = new TGC_TParameterContainer(iLayout, iSeamlessPrinting, "", true);
      
      // screen settings options
      {
         JLabel label = new JLabel(Loc.translate("ie.output.label.screendefaults"));         
         iScreenSettingsGroupContainer = new TGC_TParameterContainer(iLayout, label, "", true);
      }
      
      // screen settings options (info label)
      {
         JLabel label = new JLabel(Loc.translate("ie.output.info.screendefaults"));         
         iScreenSettingsGroupInfoContainer = new TGC_TParameterContainer(iLayout, label, "", true);
      }

      // screen settings
      String label = (Loc.translate("ie.separations.label.fromPDF") + ":");
      {
         // valuesStr and vector are parallel: entry i of vector is the model value written to the
         // ticket, and entry i of valuesStr is its translated label under the sSeparationsBase key
         // prefix.
         String[] valuesStr = new String[sScreenSettingOptions.length];
         Vector vector = new Vector();
         for (int i = 0; i < sScreenSettingOptions.length; i++) {
            String val = sScreenSettingOptions[i];
            vector.add(val);
            valuesStr[i] = Loc.translate(sSeparationsBase + val);
         }
         // advanced settings button
         iAdvancedSettings = new HS_AdvancedSettingsButton(iModel, iSNTemplate);
         // screen settings combo
         iScreenFromPDFCombo = new TGC_TSmartCombo(iModel, "ScreenSettingsFromFile", vector, valuesStr, iSNTemplate);
         // screen settings container
         BG_TLineBox iScreenFromPDFLineBox = new BG_TLineBox();
         iScreenFromPDFLineBox.add(iScreenFromPDFCombo);
         iScreenFromPDFLineBox.add(Box.createHorizontalStrut(4));
         iScreenFromPDFLineBox.add(iAdvancedSettings);

         // mount the screen settings widget
         iScreenFromPDFContainer = new TGC_TParameterContainer(iLayout, iScreenFromPDFLineBox, label, true);
         // The short label ends with a colon; the display name gets the longer translated text.
         iScreenFromPDFContainer.getLabel().setDisplayName(Loc.translate("ie.separations.label.fromPDFFull"));
         iScreenFromPDFContainer.getLabel().setLabelFor(iScreenFromPDFCombo);
      }

      // dotshape options
      {
         // Load, then sort by display name, then build the manager, so the model values, view
         // names and DotShape objects share one index order.
         Vector<DotShape> dotShapesVector = loadDotShapes();
         dotShapesVector = orderDots(dotShapesVector);
         sDotShapeManager = new DotShapeManager(dotShapesVector);
         sDotModelValues = sDotShapeManager.getDotModelValues();
         // With no dot shapes the combo is empty; sFirstDotshape then falls back to "r" so
         // update() still has a value to write.
         if (sDotModelValues.isEmpty()) {
            Msg.warning((Component) null, Loc.translate("ie.model.warning.screening"));
            sFirstDotshape = "r";
         } else {
            sFirstDotshape = sDotModelValues.get(0);
         }

         String[] dotViewVersions = sDotShapeManager.getDotViewVersions();
         // Start with HD dots shown; updateDotshapesAndConsolidate narrows this once resolution
         // and file type are known.
         sShowHDScreens = true;
         // The model-value vector and view-name array come from the same manager and share index
         // order.
         iDotshapeCombo = new TGC_TSmartComboWithDisabledItems(iModel, "Dotshape", sDotModelValues, null, dotViewVersions, iSNTemplate);
         iDotshapeCombo.setPlaceholderText(Loc.translate("ie.printingcondition.value"));
         iDotshapeCombo.setAutoCompleteAllowed(true);
         iDotshapeContainer = new TGC_TParameterContainer(iLayout, iDotshapeCombo, Loc.translate("ie.separations.label.dot") + ":", true);
         iDotshapeContainer.getLabel().setLabelFor(iDotshapeCombo);
      }

      // screen type options
      {
         String[] valuesStr = new String[sScreenTypeModelValues.length];
         
         Vector vector = new Vector();
         for (int idx = 0; idx < sScreenTypeModelValues.length; idx++) {
            String val = sScreenTypeModelValues[idx];
            vector.add(val);
            valuesStr[idx] = Loc.translate(sSeparationsBase + val);
         }

         iScreenTypeCombo = new TGC_TSmartCombo(iModel, "ScreeningType", vector, valuesStr, iSNTemplate);
         iScreenTypeCombo.setAutoCompleteAllowed(true);
         iScreenTypeContainer = new TGC_TParameterContainer(iLayout, iScreenTypeCombo, Loc.translate("ie.separations.label.screenType") + ":", true);
         iScreenTypeContainer.getLabel().setLabelFor(iScreenTypeCombo);
      }
      

      // angleset options
      iAngleSetCombo = new TGC_TSmartComboWithDisabledItems(iModel, "AngleSet", new Vector(), null, new String[0], iSNTemplate);
      iAngleSetContainer = new TGC_TParameterContainer(iLayout, iAngleSetCombo, Loc.translate("ie.separations.label.angleSet") + ":", true);
      iAngleSetContainer.getLabel().setLabelFor(iAngleSetCombo);


      // ruling options
      iRulingCombo = new TGC_TSmartCombo(iModel, "Ruling", new Vector(), new String[0], iSNTemplate);
      iRulingCombo.setPlaceholderText(Loc.translate("ie.printingcondition.value"));
      iRulingCombo.setAutoCompleteAllowed(true);
      iRulingTF = new TGC_TFormattedTemplateTextField(iModel, "Ruling", iSNModel);
      iRulingTF.setPlaceholderText(Loc.translate("ie.printingcondition.value"));
      iRulingContainer = new TGC_TParameterContainer(iLayout, iRulingCombo, Loc.translate("ie.separations.label.ruling") + ":", true);
      iRulingContainer.getLabel().setLabelFor(iRulingCombo);
      iRulingContainerTF = new TGC_TParameterContainer(iLayout, iRulingTF, Loc.translate("ie.separations.label.ruling") + ":", true);
      iRulingContainerTF.getLabel().setLabelFor(iRulingTF);
      // Ruling unit and display precision come from the current user's preferences; the format
      // displays lpi values in that unit with at most that many fraction digits.
      String unit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RULING_UNIT");
      int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
      // format
      iRulingFormat = new SN_TUnitFormat("lpi", unit, Loc.translate("tgc.units." + unit));
      iRulingFormat.setMaximumFractionDigits(precision);
      iRulingTF.setFormat(iRulingFormat);
      
      // override parameters
      setLabelForPressCurve(Loc.translate("ie.separations.label.defaultPressCurve"));

      // public parameter support
      iSeparationsPreviewPanel.setAllowPublicParameterSupport(true);
   }
   
   /**
    * Returns the dot shapes as one batch from the screen server, or, if the batch is empty or
    * null, builds them one mnemonic at a time. A failing mnemonic is skipped and reported, while
    * the others are still added.
    */
   private Vector<DotShape> loadDotShapes() {
      // Only the left element of the returned pair is used here.
      Vector<DotShape> dotShapes = iScreening.getDotShapesWithParameters2().getLeft();
      if (dotShapes == null) {
         // dot shape loading failed, so setup empty list
         dotShapes = new Vector<DotShape>();
      }
      if (dotShapes.isEmpty()) {
         // build the dot shapes one by one from the mnemonics
         try {
            Vector<String> mnemonics = iScreening.getMnemonics();
            // Names of failed screens, each quoted and joined with ", ", shown in one error
            // message after the loop.
            String dotErrorList = "";
            for (String mnem : mnemonics) {
               String name = null;
               try {
                  boolean isHDDot = iScreening.isHDFlexoScreen(mnem);
                  boolean isSeamless = iScreening.isSeamlessSupported(mnem);
                  boolean hasYellowMoire = iScreening.hasYellowMoireBuiltIn(mnem);
                  boolean hasCCWSupport = iScreening.isCCWCompatibleScreen(mnem);
                  boolean isCrystal = iScreening.isCrystalScreen(mnem);
                  boolean isCrystalStoch = iScreening.isCrystalStochScreen(mnem);
                  boolean usesQCells = iScreening.usesQCells(mnem);
                  name = iScreening.getLongName(mnem);
                  dotShapes.add(new DotShape(mnem, name, isHDDot, isSeamless, hasYellowMoire, hasCCWSupport, isCrystal, isCrystalStoch, usesQCells));
               } catch (Exception ex) {
                  // failed to load dot screen
                  String nameError = mnem;
                  // Uses the long name when getLongName succeeded before the failure; otherwise it
                  // uses the mnemonic.
                  if (name != null) {
                     nameError = name;
                  }
                  if (!dotErrorList.isEmpty()) {
                     dotErrorList += ", ";
                  }
                  dotErrorList += "\"" + nameError + "\"";
               }
            }
            // A partial failure reports the failed names; only a run with no failures and no dots
            // reports that no screening is available.
            if (!dotErrorList.isEmpty()) {
               Msg.error(iDotshapeCombo, Loc.translate("ie.model.warning.screenloadingerror", dotErrorList));
               System.out.println("Failed to load screen data for: " + dotErrorList);
            } else if (dotShapes.isEmpty()) {
               // no screens available
               Msg.error(iDotshapeCombo, Loc.translate("ie.model.warning.screening"));
            }
         } catch (Exception e) {
            // A failure while fetching the mnemonic list is printed only, and whatever was
            // collected is returned.
            e.printStackTrace();
         }
      }

      return dotShapes;
   }
   
   /**
    * Sorts by GUI name with the natural-order comparator. For each sorted name, the first
    * remaining dot whose GUI name matches ignoring case is moved to the result. Removing from both
    * pVector and lGUINames keeps their indices aligned and makes duplicate names each pick a
    * different dot. The input vector is emptied as a side effect.
    */
   private static Vector<DotShape> orderDots(Vector<DotShape> pVector) {
      // sort the dot shapes by GUI name in natural order
      Vector<DotShape> lVector = new Vector<>();
      Vector<String> lGUINames = new Vector<String>();

      for (DotShape dotShape : pVector) {
         lGUINames.add(dotShape.getGUIName());
      }
      String[] lGUINameArray = lGUINames.toArray(new String[lGUINames.size()]);
      Arrays.sort(lGUINameArray, BG_TStringComparator.NATURAL_ORDER);
      for (String pName : lGUINameArray) {
         for (int i = 0; i < lGUINames.size(); i++) {
            if (lGUINames.get(i).equalsIgnoreCase(pName)) {
               lVector.add(pVector.remove(i));
               lGUINames.remove(i);
               break;
            }
         }
      }

      return lVector;
   }

   /**
    * Add order sets the on-screen order from top to bottom; the screen type, info and ruling
    * text-field containers start hidden and are toggled later by update() and updateRulings.
    */
   private void buildOnPanel() {
      removeAll();
      
      // seamless printing
      add(iSeamlessContainer);
      // pdf screen settings combo box
      add(iScreenFromPDFContainer);
      // 3-pixel gap between the PDF settings row and the screen defaults group.
      add(Box.createVerticalStrut(3));
      // screen settings options
      add(iScreenSettingsGroupContainer);
      add(iScreenTypeContainer);
      iScreenTypeContainer.setVisible(false);
      // screen settings info
      add(iScreenSettingsGroupInfoContainer);
      iScreenSettingsGroupInfoContainer.setVisible(false);

      add(iDotshapeContainer);  
      add(iAngleSetContainer);        
      add(iRulingContainer);         
      add(iRulingContainerTF);
      iRulingContainerTF.setVisible(false);

      // plate settings
      add(TGC_TParameterSeparator.createGradientSeparator());      
      add(iPlateContainer);     
      // press curve options  
      add(iUsePressCurvesFromFileContainer);
      add(iPressContainer);
      add(TGC_TParameterSeparator.createGradientSeparator());      
      // preview options
      add(iSeparationsPreviewPanel);
   }

   @Override
   public void update() {
      // Superclass update first, so inherited widgets and iSNTemplate are current before they are
      // copied to the combos below.
      super.update();

      // force the rulings to be updated
      iLastDotshape = "";

      // The combos were built before the template was final, so they are rewired once here; at the
      // same time, the ticket's angle direction state is recorded as present only when the option
      // holds a String.
      if (!initialized) {
         iScreenFromPDFCombo.setSNTemplate(iSNTemplate);
         iDotshapeCombo.setSNTemplate(iSNTemplate);
         iRulingCombo.setSNTemplate(iSNTemplate);
         iAngleSetCombo.setSNTemplate(iSNTemplate);
         iAdvancedSettings.setSNTemplate(iSNTemplate);
         iScreenTypeCombo.setSNTemplate(iSNTemplate);
         
         Object angleDirection = iModel.getOption("ScreenAngleDirection");
         iDefaultScreenAngleDirectionPresentInTicket = angleDirection instanceof String ? true : false;
         initialized = true;
      }
      
      // seamless option initialization (make sure it's always serialized in the ticket)
      String seamless = (String) iModel.getOption("SeamlessPrinting");
      // An empty or null value becomes "false", so the option is always serialized.
      if (StringUtils.isEmpty(seamless)) {
         iModel.setOption("SeamlessPrinting", "false");   
      }

      // DOT 
      iDotshapeContainer.setVisible(iModel.overruleDefaultsEnabled("Dotshape"));
      
      // RULING
      iRulingContainer.setVisible(iModel.overruleDefaultsEnabled("Ruling"));
      
      // AngleSet options
      iAngleSetContainer.setVisible(iModel.overruleDefaultsEnabled("AngleSet"));
      
      // ScreenType options
      iScreenTypeContainer.setVisible(iModel.overruleDefaultsEnabled("ScreeningType"));
      // ScreenType info
      iScreenSettingsGroupInfoContainer.setVisible(iModel.overruleDefaultsEnabled("ScreeningType") 
            && !iModel.overruleDefaultsEnabled("Ruling"));
      
      // Without a valid printing condition an empty dotshape is set to the first one in the list.
      Object dots  = iModel.getOption("Dotshape");
      // Handles a missing or empty dot shape. With a valid printing condition it stays empty
      // behind a placeholder; without one it becomes sFirstDotshape.
      if(!(dots instanceof String) || "".equalsIgnoreCase((String)dots)){
         if(iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true)) {
            iDotshapeCombo.setPlaceholderText(Loc.translate("ie.printingcondition.value"));
            String printingCondition = (String) iModel.getOption("PrintingCondition");
            boolean isTemplate = SmartName.ContainsTemplates(printingCondition);
            // With a concrete printing condition, the angle set combo is disabled when the current
            // angle set is not a valid option.
            if (!isTemplate) { // PC has a value (non template)
               // angle set
               boolean angleSetValid = iModel.isValidOption("AngleSet", null, false);
               if (!angleSetValid) {
                  iAngleSetCombo.setEnabled(false);
               }
            }
            else { // PC is template
               // A template printing condition re-enables the dot and ruling widgets, which may
               // have been disabled by an earlier update.
               iDotshapeCombo.setEnabled(true); // reset
               iRulingTF.setEnabled(true); // reset
               iRulingCombo.setEnabled(true); // reset
            }
         }
         else {
            // set dotshape the first one
            iDotshapeCombo.setPlaceholderText("");
            iModel.setOption("Dotshape", sFirstDotshape);  
         }
      }
      // Concrete dot names are stored in lower case, matching the lower-casing done by the option
      // listener; templates are left untouched.
      if (dots instanceof String && !SmartName.ContainsTemplates((String) dots)) {
          //convert dotshape to lower case
          iModel.setOption("Dotshape", ((String) dots).toLowerCase());
      }

      // The dot list is rebuilt on a later event-queue turn, while angle sets and rulings are
      // rebuilt now from the Dotshape value currently in the model.
      updateDotshapesAndConsolidateLater();
      updateAngleSetsAndConsolidate();
      updateRulings();

      updateScreenTypes();

      //update structures
      iScreenFromPDFCombo.update();
      iScreenTypeCombo.update();
      // The dot combo is refreshed here only while the panel is visible; the deferred dot update
      // refreshes it again anyway.
      if(isVisible()){
         iDotshapeCombo.update();
      }
      iRulingCombo.update();
      iRulingTF.update();
      iSeamlessPrinting.update();
      iSeparationsPreviewPanel.update();

      // update advanced screening settings panel
      updateAdvancedPanel();

      // listen to changes of the screening related options
      if (iOptionListener == null) {
         iOptionListener = new ScreeningPanelListener();
         iModel.addOptionChangeListener(iOptionListener);
      }
   }

   /**
    * Runs only when the ticket had no screen angle direction. It shows a dialog and either closes
    * the ticket (through the Cancel button or a window-closing event) or sets the direction to CW.
    * It returns true when the caller should pause opening because the direction was just set.
    */
   public boolean initializeScreenAngleDirection() {
      boolean pauseTicketOpening = false;
      if (!iDefaultScreenAngleDirectionPresentInTicket) {
         // Inside the parameter inspector there is no ticket to close, so the dialog is
         // informational and CW is always applied.
         if (runningInsideParameterInspector()) {
            // running inside Parameter Inspector

            // show the info dialog, then set direction to CW
            showAngleDirectionInfo(false); // always lets user proceed
            setScreenAngleDirectionCW();
            pauseTicketOpening = true;
         }
         else {
            JButton cancelButton = getCancelButton();
            if (cancelButton != null) {
               // showAngleDirectionInfo returns true when Cancel was pressed in the dialog, which
               // here means the user chose to close the ticket.
               if (showAngleDirectionInfo(true)) { // ask if user wants to proceed with direction chosen in dialog
                  // simulate clicking the 'Cancel' button to close the ticket
                  cancelButton.doClick();
               }
               else {
                  // set direction to cw
                  setScreenAngleDirectionCW();
                  pauseTicketOpening = true;
               }
            }
            else {
               // no cancel button -> look for the task frame
               TGFS_TNewTaskFrame iFrame = getTaskFrame();
               if (iFrame != null) {
                  if (showAngleDirectionInfo(true)) { // ask if user wants to proceed with direction chosen in dialog
                     // close the ticket
                     iFrame.dispatchEvent(new WindowEvent(iFrame, WindowEvent.WINDOW_CLOSING));
                  }
                  else {
                     // set direction to cw
                     setScreenAngleDirectionCW();
                     pauseTicketOpening = true;
                  }
               }
               else {
                  // unknown context -> set direction and report it
                  showAngleDirectionInfo(false); // always lets user proceed
                  setScreenAngleDirectionCW();
                  pauseTicketOpening = true;
                  System.out.println("Image to Screened Separations Ticket openend in unknonw context");
               }
            }
         }
      }

      return pauseTicketOpening;
   }

   /**
    * Walks up the parent chain until it finds a TGFS_TSWFTTicketInspector or reaches the root.
    */
   private boolean runningInsideParameterInspector() {
      boolean insideParamInspector = false;

      Container test = this.getParent();
      while (test != null && !(test instanceof TGFS_TSWFTTicketInspector)) {
         test = test.getParent();
      }
      if (test instanceof TGFS_TSWFTTicketInspector) {
         insideParamInspector = true;
      }

      return insideParamInspector;
   }

   /**
    * Same parent walk as runningInsideParameterInspector, but returns the first enclosing
    * TGFS_TNewTaskFrame, or null.
    */
   private TGFS_TNewTaskFrame getTaskFrame() {
      TGFS_TNewTaskFrame result = null;
      
      Container test = this.getParent();
      while (test != null && !(test instanceof TGFS_TNewTaskFrame)) {
         test = test.getParent();
      }
      if (test instanceof TGFS_TNewTaskFrame) {
         result = (TGFS_TNewTaskFrame) test;
      }
      
      return result;
   }

   /**
    * Breadth-first search through every component of the enclosing window: nested children are
    * appended to the same list while it is being iterated, so the loop reaches all depths. It
    * stops at the first BG_TOptionPane and returns its Cancel button only if that button is
    * visible and enabled; otherwise it returns null.
    */
   private JButton getCancelButton() {
      JButton cancelButton = null;

      Window window = SwingUtilities.getWindowAncestor(this);
      if (window != null) {
         ArrayList<Component> children = new ArrayList<Component>(Arrays.asList(window.getComponents()));
         for (int k = 0; k < children.size(); ++k) {
            Component child = children.get(k);
            if (child instanceof BG_TOptionPane) {
               cancelButton = ((BG_TOptionPane) child).getCancelButton();
               break;
            }

            if (child instanceof Container) {
               ArrayList<Component> nestedChildren = new ArrayList<Component>(Arrays.asList(((Container) child).getComponents()));
               children.addAll(nestedChildren);
            }
         }
      }
      if (cancelButton != null) {
         if (!cancelButton.isVisible() || !cancelButton.isEnabled()) {
            cancelButton = null;
         }
      }

      return cancelButton;
   }

   private boolean showAngleDirectionInfo(boolean cancelWillCloseTicket) {
      // dialog that asks the user how to open a ticket with undefined screen angle direction
      HS_AngleDirectionInfoDialog aDialog = new HS_AngleDirectionInfoDialog(SwingUtilities.windowForComponent(this), cancelWillCloseTicket);
      aDialog.setLocationRelativeTo(getParent());
      aDialog.setVisible(true);

      // Read after setVisible(true) returns; the callers treat true as the user choosing to
      // cancel.
      boolean cancelPressed = aDialog.isCancelPressed();
      return cancelPressed;
   }

   /**
    * The angle exceptions are refreshed right after the direction is written, so they match the
    * new CW value.
    */
   private void setScreenAngleDirectionCW() {
      // set the option
      iModel.setOption("ScreenAngleDirection", "CW");

      // update angleException options
      iModel.updateAngleExceptions();
   }

   /**
    * Defers the dot rebuild to a later event-queue turn, after the current event finishes.
    */
   private void updateDotshapesAndConsolidateLater() {
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            updateDotshapesAndConsolidate();
         }
      });
   }

   /**
    * Recomputes which dot shapes are selectable from resolution, file type (LEN support), seamless
    * printing and angle direction, then reloads the combo and replaces the current dot if it is no
    * longer allowed, warning with the reason.
    */
   private void updateDotshapesAndConsolidate() {
      boolean resolution4000 = false;
      boolean lenOutput = false;
      boolean seamlessEnabled = false;
      boolean CCWDirection = false;
      
      // The static filters are reset first, so they reflect only the options read below; if any
      // option is missing or not a String, they stay off.
      sOnlyShowSeamlessScreens = seamlessEnabled;
      sOnlyShowCCWScreens = CCWDirection;
      
      // Filtering is skipped while no dot has ever been disabled for an HD, crystal or seamless
      // reason; iSeamlessScreensFound starts true so the first call always filters.
      if(iHDScreensFound || iSeamlessScreensFound || iCrystalScreensFound){
         boolean isTemplate;
         Object resolution = iModel.getOption("Resolution");
         Object fileType = iModel.getOption("FileType");
         Object seamless = iModel.getOption("SeamlessPrinting");
         Object dir = iModel.getOption("ScreenAngleDirection");
         if (dir == null) {
            // A missing direction is treated as "CW", so CCW-only filtering stays off.
            dir = "CW"; // setting may not have been initialized yet, default to CW
         }
         
         // check types
         if (resolution instanceof String && fileType instanceof String && seamless instanceof String && dir instanceof String) {
            String resolutionStr = (String) resolution;
            String seamlessStr = (String) seamless;
            String dirStr = (String) dir;
            
            // resolution
            isTemplate = SmartName.ContainsTemplates(resolutionStr);
            // Examples: "4000" gives true, "2400" gives false, a non-numeric value leaves it
            // false, and an empty or template resolution counts as 4000.
            if (!StringUtils.isEmpty(resolutionStr) && !isTemplate) {
               try {
                  double res = Double.valueOf(resolutionStr);
                  if(res == 4000){
                     resolution4000 = true;
                  }
               } catch (Exception ex) {
               }
            } else {
               resolution4000 = true;
            }
            
            // LEN files
            if (iModel.supportLENOutput()) {
               lenOutput = true;
            }
            
            // seamless
            if (seamlessStr.equalsIgnoreCase("true")) {
               sOnlyShowSeamlessScreens = true;
            }
            
            // angle direction
            if (dirStr.equalsIgnoreCase("ccw")) {
               sOnlyShowCCWScreens = true;
            }
         }
         
         // HD dots need both conditions; for example, resolution "4000" with no LEN output hides
         // HD dots. Crystal dots depend on LEN output alone.
         sShowHDScreens = resolution4000 && lenOutput;
         sShowCrystalScreens = lenOutput; // Crystal screening limitation relates to file type only
         
         // dot model values, unique identifiers for the ticket
         Vector dotModelValues = (Vector) sDotModelValues.clone();
         // display names
         String[] dotViewVersions = null;
         // enable list based on resolution and sOnlyShowSeamlessScreens
         Vector enableList = null;

         // Builds the enable list and display names for every dot; as a side effect it can set the
         // found flags used by the gate above.
         Hashtable<String, Object> dotShapeLists = sDotShapeManager.getDotShapeLists(sOnlyShowSeamlessScreens, sShowHDScreens, sShowCrystalScreens, sOnlyShowCCWScreens, HS_OptionsModel.isCrystalLicenseAvailable(), HS_OptionsModel.isCrystalStochLicenseAvailable());
         dotViewVersions = (String[]) dotShapeLists.get(sKeyNameList);
         enableList = (Vector) dotShapeLists.get(sKeyEnableList);

         if(dotModelValues != null & dotViewVersions != null){
            iDotshapeCombo.getCombo().SetChoices(dotModelValues, dotViewVersions);
            iDotshapeCombo.setEnabledItems(enableList);
         }
      }

      // get current dotshape and warn if it had to be changed
      String dotshape = (String) iModel.getOption("Dotshape");
      if (consolidateDotName()) {
         String oldDot = getGUINameOfDot(dotshape);
         String newDot = getGUINameOfDot((String) iModel.getOption("Dotshape"));
         // getGUINameOfDot returns its input unchanged for an unknown dot, so this branch covers
         // unknown dots and dots whose GUI name equals the mnemonic, and it warns only when the
         // name actually changed.
         if (oldDot.equalsIgnoreCase(dotshape)) {
            if (!oldDot.isEmpty() && !oldDot.equalsIgnoreCase(newDot)) {
               // mismatch
               Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.DotGeneral"), new Object[] {oldDot, newDot});
            }
         } else {
            // both resolution and file type can affect dot name
            DotShape dot = getDotShape(dotshape);
            // Within the HD case, the message key is chosen from the resolution4000 and lenOutput
            // values computed above.
            if (dot.isHDDot() && !sShowHDScreens) {
               if (resolution4000 || lenOutput) {
                  if (resolution4000) {
                     Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.HDdotFileType"), new Object[] {oldDot, newDot});
                  } else {
                     Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.HDdotResolution"), new Object[] {oldDot, newDot});
                  }
               } else {
                  if (!lenOutput) {
                     Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.HDdotBoth"), new Object[] {oldDot, newDot});
                  }
               }
            }
            else if (dot.isCrystalDot() && !sShowCrystalScreens) {
               if (!lenOutput) {
                  Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.CRSdotFileType"), new Object[] {oldDot, newDot});
               }
            }
            else if (dot.isCrystalStochDot() && !sShowCrystalScreens) {
               if (!lenOutput) {
                  Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.CRSdotFileType"), new Object[] {oldDot, newDot});
               }
            }
            else if (!dot.supportSeamless() && sOnlyShowSeamlessScreens) {
               Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.Seamless"), new Object[] {oldDot, newDot});
            }
            else if (!dot.hasCCWSupport() && sOnlyShowCCWScreens) {
               Msg.warning(iDotshapeCombo, Loc.translate("ie.separations.warning.AngleDirection"), new Object[] {oldDot, newDot});
            }
         }
      }
      
      iDotshapeCombo.update();
      
      // refresh the available dotshapes
      iModel.getSeparationsTableModel().getDotShapeComboModel().getAvailableDotShapes();
   }

   /**
    * Rebuilds the angle set combo from the model's list. Each entry gives the model value, a
    * display name of the value plus its translated remark in parentheses, and an enabled flag.
    * Without a valid printing condition it may also correct the stored angle set.
    */
   private void updateAngleSetsAndConsolidate() {
      Vector availableAngleSets = iModel.getAvailableAngleSets();
      Vector guiNames = new Vector();
      Vector modelNames = new Vector();
      Vector angleSetEnableList = new Vector();
      // build model names, translated display names and enable list
      Iterator iter = availableAngleSets.iterator();
      while( iter.hasNext() ) {
         HS_OptionsModel.ListEntry entry = (HS_OptionsModel.ListEntry)iter.next();
         modelNames.add((String)entry.value);
         // An entry with an empty remark shows just its value; otherwise the remark is translated
         // and appended.
         if(entry.remark.isEmpty()){
            guiNames.add((String)entry.value);
         }
         else{
            guiNames.add((String)entry.value + " (" + Loc.translate(entry.remark) +")"); // translation happening here
         }
         if(entry.enabled){
            angleSetEnableList.add(true);
         }
         else{
            angleSetEnableList.add(false);
         }
      }
      try{
         String curAngleSetName = (String) iModel.getOption("AngleSet");
         boolean isTemplate = SmartName.ContainsTemplates(curAngleSetName);
         // Without a valid printing condition the angleset is set to a default or the first enabled one.
         boolean idConditionValid = iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true);
         // Corrections apply only to a concrete value when no valid printing condition exists and
         // the angle set shows a placeholder.
         if(!isTemplate && !idConditionValid && iModel.showPlaceholder("AngleSet")){
            // An empty angle set becomes the first angle set of type offset; if there is none, the
            // empty value is written back.
            if(StringUtils.isEmpty(curAngleSetName)){
               // If no angleset is given find the first Offset set as default
               Vector<AngleSet> angleSets = iScreening.getAngleSets();
               for (AngleSet angleSet : angleSets) {
                  if(angleSet.getType() == AngleSet.AngleSetType.offset  ){
                     curAngleSetName = angleSet.getName();
                     break;
                  }
               }
               iModel.setOption("AngleSet", curAngleSetName);
            }
            if (angleSetEnableList != null) {
               // A value that is not listed, or that is disabled, is replaced by the first enabled
               // entry; if none is enabled, the option is left as it is.
               int findIndex = modelNames.indexOf(curAngleSetName);
               if (findIndex < 0 || !((Boolean) angleSetEnableList.get(findIndex))) {
                  // use first enabled item                 
                  for (int i = 0; i < angleSetEnableList.size(); i++) {
                     if (((Boolean) angleSetEnableList.get(i))) {
                        iModel.setOption("AngleSet", modelNames.get(i));  
                        break;
                     }
                  }
               }
            }
         }
         // With a valid printing condition, a placeholder entry with an empty model value goes
         // first, and all three lists are shifted together so they stay index-aligned.
         if (iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true) && iModel.showPlaceholder("AngleSet")) {
            guiNames.add(0, Loc.translate("ie.printingcondition.value"));
            modelNames.add(0, "");
            angleSetEnableList.add(0, true);
         }
         // The combo stays enabled when the angle set may be overruled or a concrete name was read
         // above.
         iAngleSetCombo.setEnabled(iModel.overruleDefaultsEnabled("AngleSet") || !StringUtils.isEmpty(curAngleSetName));
         iAngleSetCombo.setEnabledItems(angleSetEnableList);
         iAngleSetCombo.getCombo().SetChoices(modelNames, (String[]) guiNames.toArray(new String[guiNames.size()]));
         iAngleSetCombo.update();
      }
      catch(Exception e){
         Msg.error((Component) null, Loc.translate("ie.model.warning.screening"));
      }
   }

   /**
    * Rebuilds the ruling choices and snaps the ruling to an available value. The work is skipped
    * when neither the dot shape nor the angle set changed since the last success; the names are
    * compared ignoring case, and two nulls count as equal.
    */
   private void updateRulings() {
      String dot = (String) iModel.getOption("Dotshape");
      String angleSet = (String) iModel.getOption("AngleSet");
      if(StringUtils.equalsIgnoreCase(dot, iLastDotshape) && StringUtils.equalsIgnoreCase(angleSet, iLastAngleSetName)){
         return; // don't update dot or angleset
      }
      
      try {
          //get model values
          String res = (String) iModel.getOption("Resolution");
          // This must run before the checks below, since it refills both the combo choices read by
          // comboboxContains and iRulingValues read by getClosestRuling.
          updateAvailableRulingValues(); // this one sets the ruling data structures used below, not just the ruling combo on screen
          String ruling = (String) iModel.getOption("Ruling");
          // is there a value assigned to it?
          if (!ruling.isEmpty()) {
              // Templates, or a value already offered by the combo, are kept. Any other value is
              // parsed as a double and replaced by the nearest available ruling.
              if (SmartName.ContainsTemplates(ruling) || SmartName.ContainsTemplates(dot) || SmartName.ContainsTemplates(res) || comboboxContains(iRulingCombo, ruling)) {
                  // it's a valid template or one of the model values, don't change it
              } else {
                  // find the model value closest to entered value
                  ruling = getClosestRuling(Double.valueOf(ruling));
                  iModel.setOption("Ruling", ruling);
              }
          } else { 
              // by default use printing condition if present
              boolean idConditionValid = iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true);
              // An empty ruling with no valid printing condition gets the first available ruling,
              // since getClosestRuling(0.0) returns the first entry for positive values.
              if(!idConditionValid ){
                 ruling = getClosestRuling(0.0); // find the lowest value
                 iModel.setOption("Ruling", ruling);
              }
          }
          iRulingCombo.update(); // update structures
          iRulingTF.update(); // update structures
          // display the ruling combo depending on dotshape
          boolean idConditionValid = iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true);
          // Without a valid printing condition, a template dot shows the free text field, because
          // fixed choices cannot be known; a concrete dot shows the combo.
          if(!idConditionValid ){
             if (SmartName.ContainsTemplates(dot)) {
                iRulingContainer.setVisible(false);
                iRulingContainerTF.setVisible(true);
            } else {
                iRulingContainerTF.setVisible(false);
                iRulingContainer.setVisible(true);
            }
          }
          // The cache is updated only after success. A failure, such as a non-numeric ruling,
          // falls into the catch and leaves the old values, so the next call tries again.
          iLastDotshape = dot;
          iLastAngleSetName = angleSet;
      }
      catch (Exception ex) {
          // failed set ruling value continue
      }
   }

   /**
    * Refills iRulingValues and the ruling combo from the model. Model names are String.valueOf of
    * the Double, so 150 becomes "150.0". Display names go through iRulingFormat in the user's
    * unit, with a translated remark appended when there is one.
    */
   private void updateAvailableRulingValues() {
      // get the available ruling values
      Vector guiNames = new Vector();
      Vector modelNames = new Vector();
      Vector availableRulingValues = iModel.getAvailableRulingValues();
      iRulingValues.clear();
      Iterator iter = availableRulingValues.iterator();
      while( iter.hasNext() ) {
         HS_OptionsModel.ListEntry entry = (HS_OptionsModel.ListEntry)iter.next();
         Double rulingValue = (Double)entry.value;
         iRulingValues.add(rulingValue);
         String rulingValueAsString = String.valueOf(entry.value);
         modelNames.add(rulingValueAsString);
         if(entry.remark.isEmpty()){
            guiNames.add(iRulingFormat.format(rulingValueAsString)); // localized format
         }
         else{
            guiNames.add(iRulingFormat.format(rulingValueAsString) + " (" + Loc.translate(entry.remark) +")"); // localized format
         }
      }
      iRulingCombo.getCombo().SetChoices(modelNames, (String[]) guiNames.toArray(new String[guiNames.size()]));         
   }
   
   /**
    * Returns the ruling nearest to value, as a string. With rulings [100, 120, 150]: 130 stops at
    * 150, and 150-130=20 is more than 130-120=10, so "120.0" is returned; 140 returns "150.0"; 200
    * runs off the end and returns "150.0"; 50 returns "100.0". A tie goes to the larger value, and
    * an empty list returns "".
    */
   private String getClosestRuling(double value) {
      if (iRulingValues.size() == 0) {
         return ""; // no ruling values available --> return empty ruling
      }
      double closest = iRulingValues.get(0);

      int i;
      for (i = 1; i < iRulingValues.size(); i++) {
         closest = iRulingValues.get(i);
         if (closest >= value) {
            break;
         }
      }

      // pick the nearer of the two
      if (closest != value) {
         double previous = iRulingValues.get(i - 1);
         if (closest - value > value - previous) {
            closest = previous;
         }
      }

      return String.valueOf(closest);
   }

   /**
    * Without HF screening support the screening type is forced to AM and the combo is locked; with
    * support, the combo is only re-enabled.
    */
   public void updateScreenTypes() {
      if (iModel.supportsHFScreening()) {
         iScreenTypeCombo.setEnabled(true);

      } else {
         iModel.setOption("ScreeningType", sScreenTypeModelValues[0]); // AM
         
         iScreenTypeCombo.setEnabled(false);
      }
   }

   /**
    * Refreshes the advanced settings button and disables its yellow moire option when the current
    * dot has yellow moire built in.
    */
   public void updateAdvancedPanel() {
      iAdvancedSettings.update();

      // yellow moire
      String dotShape = null;
      try {
         dotShape = (String) iModel.getOption("Dotshape");
         // disable yellow moire if dot shape has it built-in
         iAdvancedSettings.setYellowMoireEnabled(!iScreening.hasYellowMoireBuiltIn(dotShape));
      } catch (Exception e) {
         // dot shape unknown: keep yellow moire enabled
         iAdvancedSettings.setYellowMoireEnabled(true);
      }
   }

   /**
    * 
    * @return true if the dot was changed
    */
   private boolean consolidateDotName() {
      // Replaces the stored Dotshape with "r" and returns true in these cases: a concrete dot that
      // is unknown or excluded by the current static filters; an empty dot without a valid
      // printing condition; or an empty or template dot when the printing condition passes the
      // non-strict validity check and the dot may overrule defaults. A template dot without a
      // valid printing condition is left alone.
      boolean dotChanged = false;

      Object oldDot = iModel.getOption("Dotshape");
      if (oldDot instanceof String) {
         String oldDotStr = (String) oldDot;
         
         if (!oldDotStr.isEmpty() && !SmartName.ContainsTemplates(oldDotStr)) {
            DotShape dot = getDotShape(oldDotStr);
            if (dot != null) {
               // These conditions mirror DotShapeRepresentation's disabling rules, apart from the
               // licence checks, so a dot disabled in the combo for those reasons is also replaced
               // here.
               if ((sOnlyShowSeamlessScreens && !dot.supportSeamless()) || (!sShowHDScreens && dot.isHDDot())
                     || (!sShowCrystalScreens && dot.isCrystalDot())
                     || (!sShowCrystalScreens && dot.isCrystalStochDot())
                     || (sOnlyShowCCWScreens && !dot.hasCCWSupport())) {
                  // change to r
                  dotChanged = true;
               }
            } else {
               // not found?
               dotChanged = true;
            }
         }
         else if (!iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true)) {
            // no valid printing condition and empty dot
            if (oldDotStr.isEmpty()) {
               dotChanged = true;
            }
         }
         else if (iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, false)
               && iModel.overruleDefaultsEnabled("Dotshape")) {
            dotChanged = true;
         }
      }

      if (dotChanged) {
         iModel.setOption("Dotshape", "r");
      }

      return dotChanged;
   }

   /**
    * Returns the dot's GUI name, or the input unchanged when no dot matches it ignoring case.
    */
   public static String getGUINameOfDot(String screen) {
      DotShape dot = getDotShape(screen);
      if (dot != null) {
         return dot.getGUIName();
      }
      return screen;
   }

   private static DotShape getDotShape(String screen) {
      int idx = getIndexOfDotCaseInsensitive(screen);
      if (idx != -1) {
         return sDotShapeManager.getDotShape(idx);
      }
      return null;
   }

   /**
    * Linear, case-insensitive search over the static mnemonics; it returns -1 before any panel has
    * loaded them.
    */
   private static int getIndexOfDotCaseInsensitive(String screen) {
      if (sDotModelValues != null) {
         for (int i = 0; i < sDotModelValues.size(); i++) {
            if (screen.equalsIgnoreCase(sDotModelValues.get(i))) {
               return i;
            }
         }
      }
      return -1; // not found
   }

   public static Vector<String> getDotModelValues() {
      return sDotModelValues;
   }

   /**
    * Uses the static filter flags as last set by updateDotshapesAndConsolidate, so callers get the
    * same enable list the panel last showed.
    */
   public static Hashtable<String, Object> getDotShapeLists() {
      return sDotShapeManager.getDotShapeLists(sOnlyShowSeamlessScreens, sShowHDScreens, sShowCrystalScreens, sOnlyShowCCWScreens, HS_OptionsModel.isCrystalLicenseAvailable(), HS_OptionsModel.isCrystalStochLicenseAvailable());
   }
   
   
   /**
    * Maps each screening-related option change to the rebuild steps it affects; the option names
    * are matched ignoring case, except "ScreenAngleDirection".
    */
   private class ScreeningPanelListener implements TGF_IOptionChangeListener {
      @Override
      public void optionChange(TGF_TOptionChangeEvent optionChangeEvent) {
         String optionName = optionChangeEvent.getOptionName();
         
         // SCREEN TYPE
         if (optionName.equalsIgnoreCase("ScreeningType")) {
            // A screen type change only refreshes the inherited parameter manager.
            iParameterManager.update();
         }
         // DOT CHANGE
         else if (optionName.equalsIgnoreCase("Dotshape")) {         
            // Lower-casing below calls setOption("Dotshape"), which fires this listener again; the
            // flag makes that nested call a no-op, and the finally block clears it even if a step
            // throws.
            if (!iDotIsUpdating) {
               iDotIsUpdating = true;
               try {
               Object def = iModel.getOption("Dotshape");
               String defStr = (String) def;
               String defStrLower = defStr.toLowerCase();

               boolean isTemplate = SmartName.ContainsTemplates(defStr);
               if (!isTemplate && !defStr.equals(defStrLower)) {
                  // convert user input to lower case
                  iModel.setOption("Dotshape", defStrLower);
               }

               // The order matters: the dot is normalized and consolidated first, then angle sets
               // and rulings are rebuilt for that dot.
               consolidateDotName();

               updateAngleSetsAndConsolidate();
               updateRulings();

               updateAdvancedPanel();
               iDotshapeCombo.update();
               } finally {
                  iDotIsUpdating = false;
               }
            }
         }
         else if (optionName.equalsIgnoreCase("AngleSet")) {
            //force ruling update
            updateRulings();
         }
         // RESOLUTION CHANGE
         else if (optionName.equalsIgnoreCase("Resolution")) {            
            updateDotshapesAndConsolidate();
            // Invalidates the ruling cache so updateRulings rebuilds for the new resolution even
            // when the dot and angle set are the same.
            iLastDotshape = "forceUpdate";
            updateRulings();
         }
         // FILE TYPE CHANGE
         else if (optionName.equalsIgnoreCase("FileType")) {            
            updateDotshapesAndConsolidate();
         }
         // SEAMLESS CHANGE
         else if (optionName.equalsIgnoreCase("SeamlessPrinting")) {           
            updateDotshapesAndConsolidate();
         }
         else if (optionName.equalsIgnoreCase("Ruling")) {
            // The guard stops the setOption calls below from re-entering this branch.
            if (!iRulingIsUpdating) {
               iRulingIsUpdating = true;
               Object def = iModel.getOption("Ruling");
               String defStr = (String)def;
               
               // check if combo box contains the given value
                try {
                    // A value already offered by the combo is left as it is. Otherwise it is
                    // parsed through the unit format, and nothing changes if the parsed string
                    // equals the input.
                    boolean comboContains = comboboxContains(iRulingCombo, defStr);
                    if (!comboContains) {
                        Object object = iRulingFormat.parseObject(defStr);
                        String defStrAfterParseObjectSuccessful = (String) object;

                        if (!defStrAfterParseObjectSuccessful.equals(defStr)) {
                            boolean contains = comboboxContains(iRulingCombo, defStrAfterParseObjectSuccessful);
                            if (contains) {
                                iModel.setOption("Ruling", defStrAfterParseObjectSuccessful);
                                // because the "Ruling" model is updated before view, we need to update the views.
                                iRulingCombo.update(); 
                                iRulingTF.update();
                            } else {
                                // A parsed value that the combo does not offer is snapped to the
                                // nearest ruling; with no rulings available, the parsed value
                                // itself is kept.
                                Double enteredValue = Double.parseDouble(defStrAfterParseObjectSuccessful);
                                // find the model value closest to entered value
                                String closestAvailableRuling = getClosestRuling(enteredValue);
                                if (closestAvailableRuling.isEmpty()) {
                                    closestAvailableRuling = String.valueOf(enteredValue);
                                }
                                iModel.setOption("Ruling", closestAvailableRuling);
                                // because the "Ruling" model is updated before view, we need to update the views.
                                iRulingCombo.update();
                                iRulingTF.update();
                            }
                        }
                    }
                } catch (Exception ex) {

                }
               iRulingIsUpdating = false;
            }
         }
         else if(optionName.equals("ScreenAngleDirection")) {
            // update DotShapes to take into account that just CCW screens are available
            updateDotshapesAndConsolidate();

         }
      }      
   }

   /**
    * Holds the sorted dots as three index-aligned views: wrapped DotShape objects, ticket
    * mnemonics and GUI names. The index is the same one getIndexOfDotCaseInsensitive returns.
    */
   private class DotShapeManager {
      Vector<DotShapeRepresentation> iDotRepresentations;
      Vector<String> iDotModelNames;
      String[] iDotViewNames;

      public DotShapeManager(Vector<DotShape> dots) {
         iDotRepresentations = new Vector<>();
         iDotModelNames = new Vector<>();
         Vector names = new Vector();
         for (DotShape dot : dots) {
            iDotRepresentations.add(new DotShapeRepresentation(dot));
            // dot mnemonic is serialized to the ticket
            iDotModelNames.add(dot.getMnemonic());
            // what's displayed in the gui
            names.add(dot.getGUIName());
         }
         iDotViewNames = (String[]) names.toArray(new String[names.size()]);
      }

      public Vector<String> getDotModelValues() {
         return iDotModelNames;
      }

      public String[] getDotViewVersions() {
         return iDotViewNames;
      }

      public DotShape getDotShape(int dotIdx) {
         return iDotRepresentations.get(dotIdx).getDotShape();
      }

      /**
       * Asks every dot for its state under the given filters and returns the results in dot order:
       * an enable list of Booleans and the display names as a String[], stored under
       * sKeyEnableList and sKeyNameList.
       */
      public Hashtable<String, Object> getDotShapeLists(boolean onlyShowSeamless, boolean showHDScreens, boolean showCrystalScreens, boolean onlyShowCCWScreens, boolean isCrystalLicenseAvailable, boolean isCrystalStochLicenseAvailable) {
         // enable list based on resolution and onlyShowSeamless
         Vector list = new Vector();
         Vector names = new Vector();
         for (DotShapeRepresentation dotRepr : iDotRepresentations) {
            Hashtable<String, Object> dotReprData = dotRepr.getRepresentation(onlyShowSeamless, showHDScreens, showCrystalScreens, onlyShowCCWScreens, isCrystalLicenseAvailable, isCrystalStochLicenseAvailable);
            Boolean active = (Boolean) dotReprData.get(DotShapeRepresentation.sDotActiveKey);
            list.add(active);
            String name = (String) dotReprData.get(DotShapeRepresentation.sDotNameKey);
            names.add(name);
         }
         String[] viewVersions = (String[]) names.toArray(new String[names.size()]);

         Hashtable<String, Object> data = new Hashtable<String, Object>();
         data.put(sKeyEnableList, list);
         data.put(sKeyNameList, viewVersions);
         return data;
      }
   }

   /**
    * Decides whether one dot is selectable under a set of filters and what name to show for it;
    * disabling also marks the matching found flag on the enclosing panel.
    */
   private class DotShapeRepresentation {
      public static final String sDotActiveKey = "DR_KEY_ACTIVE";
      public static final String sDotNameKey = "DR_KEY_NAME";
      /**
       * The reason suffixes are translated once per representation, when it is constructed.
       */
      private final String sHDNotSelectable = " (" + Loc.translate("ie.separations.info.HDnotSelectable") + ")";
      private final String sCrystalNotSelectable = " (" + Loc.translate("ie.separations.info.CRSnotSelectable") + ")";
      private final String sCrystalNoLicense = " (" + Loc.translate("ie.separations.info.CRSnoLicense") + ")";
      private final String sSeamlessNotSelectable = " (" + Loc.translate("ie.separations.info.SeamlessnotSelectable") + ")";
      private final String sCWOnlyNotSelectable = " (" + Loc.translate("ie.separations.info.cwOnlynotSelectable") + ")";
      private DotShape iDot;

      public DotShapeRepresentation(DotShape dot) {
         iDot = dot;
      }

      public DotShape getDotShape() {
         return iDot;
      }

      public Hashtable<String, Object> getRepresentation(boolean onlyShowSeamless, boolean showHDScreens, boolean showCrystalScreens, boolean onlyShowCCWScreens, boolean isCrystalLicenseAvailable, boolean isCrystalStochLicenseAvailable) {
         boolean active = true;
         String name = iDot.getGUIName();
         String message = "";

         // Checks run in priority order: seamless, crystal licence, crystal stochastic licence,
         // crystal file type, HD, then CCW. Only the first failing reason is shown. The CCW case
         // sets no found flag.
         if (onlyShowSeamless && !iDot.supportSeamless()) {
            active = false;
            message = sSeamlessNotSelectable;
            iSeamlessScreensFound = true;
         }
         else if (!isCrystalLicenseAvailable && iDot.isCrystalDot()) {
            active = false;
            message = sCrystalNoLicense;
            iCrystalScreensFound = true;
         }
         else if (!isCrystalStochLicenseAvailable && iDot.isCrystalStochDot()) {
            active = false;
            message = sCrystalNoLicense;
            iCrystalScreensFound = true;
         }
         else if (!showCrystalScreens && iDot.isCrystalDot()) {
            active = false;
            message = sCrystalNotSelectable;
            iCrystalScreensFound = true;
         }
         else if (!showCrystalScreens && iDot.isCrystalStochDot()) {
            active = false;
            message = sCrystalNotSelectable;
            iCrystalScreensFound = true;
         }
         else if (!showHDScreens && iDot.isHDDot()) {
            active = false;
            message = sHDNotSelectable;
            iHDScreensFound = true;
         }
         else if (onlyShowCCWScreens && !iDot.hasCCWSupport()) {
            active = false;
            message = sCWOnlyNotSelectable;
         }

         // A disabled dot shows its mnemonic in upper case followed by the parenthesized reason,
         // instead of its GUI name.
         if (!active) {
            name = iDot.getMnemonic().toUpperCase() + message;
         }

         Hashtable<String, Object> data = new Hashtable<String, Object>();
         data.put(sDotActiveKey, active);
         data.put(sDotNameKey, name);
         return data;
      }
   }
}
